/*
 * Tests the single-wallpaper screen, opened with the extras the grid's adapter sends for wallpaper
 * 5 of "001 Sports". They cover the title, the loading of the thumbnail and then the full image,
 * button visibility as ad loading settles, the offline state, and the notification permission
 * prompt. They also cover the three actions (share, download, set), each of which ends in a
 * chooser. AdServer decides per test whether ads fill and whether rewards are earned. A rewarded
 * ad left in Global by the grid is what this screen reuses.
 */
package com.pritavan.carswallpapers.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdServer;
import com.pritavan.carswallpapers.AppHarness;
import com.pritavan.carswallpapers.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

public class WallpaperActivityTest extends AppHarness {
    /**
     * Prefix of the screen's rewarded units; the tests expect it followed by "1", "2" and "3".
     */
    private static final String UNIT = "ca-app-pub-0000000000000000/000000000";

    /** The screen as the grid's adapter opens it, for wallpaper 5 of "001 Sports". */
    private static ActivityController<WallpaperActivity> screen() throws Exception {
        // Both URLs point at the harness's loopback server, so served records which of the two
        // images were fetched.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class)
                .putExtra("id", "5")
                .putExtra("collection", "001 Sports")
                .putExtra("url", images() + "/5.png")
                .putExtra("url_mini", images() + "/5-mini.png");
        // Returns the controller without driving the lifecycle, so a test can stop after create.
        return Robolectric.buildActivity(WallpaperActivity.class, intent);
    }

    private static WallpaperActivity openReady() throws Exception {
        WallpaperActivity activity = screen().setup().get();
        // The share button turning visible is the signal that ad loading has settled and the
        // actions can be tapped.
        waitUntil(() -> activity.share.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The intent that the chooser started by the activity offers. */
    private static Intent chosen(WallpaperActivity activity) throws InterruptedException {
        // The chooser may start only after background work, so the test waits for it.
        // getNextStartedActivity consumes it, so a later call sees the next started activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps the button and returns what its chooser offers, once the image is saved in MediaStore. */
    private static Intent savedAndChosen(WallpaperActivity activity, View button) throws InterruptedException {
        button.performClick();
        Intent chosen = chosen(activity);
        // A MediaStore authority on the data URI shows the image was inserted there. The last
        // insert is read because an earlier action in the same test may have inserted too.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), chosen.getData().getAuthority());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        ContentValues saved = inserts.get(inserts.size() - 1).getContentValues();
        // The display name is the wallpaper id "5" plus ".jpg", stored under Pictures.
        assertEquals("5.jpg", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_PICTURES, saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        return chosen;
    }

    /**
     * With fills off (the harness default), every rewarded request fails and the units are tried
     * in order 1, 2, 3. Only after the third fails do the buttons show.
     */
    @Test
    public void showsTheFullImageAfterItsThumbnailAndRevealsTheButtonsOnceAllThreeAdUnitsFail() throws Exception {
        WallpaperActivity activity = openReady();
        assertEquals("Sports", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of(UNIT + "1", UNIT + "2", UNIT + "3"), AdServer.requests);
        assertEquals(View.VISIBLE, activity.down.getVisibility());
        assertEquals(View.VISIBLE, activity.set.getVisibility());

        ImageView image = activity.findViewById(R.id.image_view);
        waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
        assertNotNull(image.getDrawable());
        // Both the thumbnail and the full image must have been requested from the loopback server.
        assertTrue(served.contains("/5-mini.png"));
        assertTrue(served.contains("/5.png"));
    }

    /**
     * Opening the grid with fills on leaves a loaded rewarded ad in Global before this screen is
     * created.
     */
    @Test
    public void hidesTheProgressBarOnlyOnceBothTheAdAndTheImageHaveReported() throws Exception {
        // The grid loads a rewarded ad, which the wallpaper screen then reuses: the ad's report.
        AdServer.setFills(true);
        Intent grid = new Intent(RuntimeEnvironment.getApplication(), WallpapersActivity.class)
                .putExtra("collection", "001 Sports");
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 3) + "}}}");
        Robolectric.buildActivity(WallpapersActivity.class, grid).setup();
        assertNotNull(Global.rewardedAd);

        ActivityController<WallpaperActivity> controller = screen().create();
        WallpaperActivity activity = controller.get();
        // With the ad already in Global, the buttons are visible right after create, while the
        // progress bar stays until the image reports.
        assertEquals(View.VISIBLE, activity.share.getVisibility());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        // The image loads only once the activity is started, resumed and made visible, and only
        // then does the bar go away.
        controller.start().resume().visible();
        waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
        assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
    }

    @Test
    public void showsOnlyTheNoInternetTextOffline() throws Exception {
        // Clearing the active network makes the screen see itself as offline.
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WallpaperActivity activity = screen().setup().get();
        assertEquals(View.VISIBLE, activity.noInternet.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // Offline, the buttons are INVISIBLE rather than GONE, and no ad is asked for.
        assertEquals(View.INVISIBLE, activity.share.getVisibility());
        assertEquals(View.INVISIBLE, activity.down.getVisibility());
        assertEquals(View.INVISIBLE, activity.set.getVisibility());
        assertTrue(AdServer.requests.isEmpty());
    }

    @Test
    public void asksForTheNotificationPermissionOnLaterOpensOnly() throws Exception {
        // Both opens run in one test and share the app's stored state, so the second counts as a
        // later open and requests POST_NOTIFICATIONS with code 101.
        assertNull(shadowOf(screen().setup().get()).getLastRequestedPermission());
        WallpaperActivity second = screen().setup().get();
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(second).getLastRequestedPermission().requestedPermissions);
        assertEquals(101, shadowOf(second).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareSavesAJpegInTheAppPicturesFolderAndSendsItsContentUri() throws Exception {
        WallpaperActivity activity = openReady();
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // No rewarded ad is loaded, so the share runs at once.
        activity.share.performClick();
        // Without a rewarded ad the action runs at once, and a new ad is asked for.
        assertEquals(UNIT + "1", AdServer.requests.get(AdServer.requests.size() - 1));
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a FileProvider URI under the app's authority, pointing at the single file
        // written to its external Pictures folder.
        assertEquals("com.pritavan.carswallpapers.provider", uri.getAuthority());
        File[] first = pictures.listFiles();
        assertEquals(1, first.length);
        assertTrue(uri.getPath().endsWith("/" + first[0].getName()));

        // A second share replaces the earlier copy.
        waitUntil(() -> activity.share.getVisibility() == View.VISIBLE);
        // Waiting for the button first ensures the first share has finished. Afterwards the folder
        // still holds exactly one file, under a new name that ends in ".jpg".
        activity.share.performClick();
        chosen(activity);
        File[] second = pictures.listFiles();
        assertEquals(1, second.length);
        assertNotEquals(first[0].getName(), second[0].getName());
        assertTrue(second[0].getName().endsWith(".jpg"));
    }

    @Test
    public void downloadSavesThroughMediaStoreAndOpensAViewChooser() throws Exception {
        WallpaperActivity activity = openReady();
        // Download hands the saved MediaStore image to a viewing chooser.
        assertEquals(Intent.ACTION_VIEW, savedAndChosen(activity, activity.down).getAction());
    }

    @Test
    public void setSavesTheSameWayAndSendsAnAttachDataChooser() throws Exception {
        WallpaperActivity activity = openReady();
        // Set saves the same way but offers the image for use as a wallpaper through ATTACH_DATA.
        assertEquals(Intent.ACTION_ATTACH_DATA, savedAndChosen(activity, activity.set).getAction());
    }

    @Test
    public void aLoadedRewardedAdIsConfirmedAndShownAndTheActionRunsOnlyWhenTheRewardIsEarned() throws Exception {
        // With fills on, the screen loads a rewarded ad while opening, and the share goes through
        // a confirmation dialog before anything starts.
        AdServer.setFills(true);
        WallpaperActivity activity = openReady();
        assertNotNull(Global.rewardedAd);

        activity.share.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Confirming shows the ad; the reward is earned, so the send chooser follows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_SEND, chosen(activity).getAction());

        // Closed before the reward: the ad is used up, a new one is asked for, nothing runs.
        AdServer.setRewards(false);
        // Waits for the replacement ad asked for after the first one was used, and for the buttons
        // to be ready again.
        waitUntil(() -> Global.rewardedAd != null && activity.down.getVisibility() == View.VISIBLE);
        int requests = AdServer.requests.size();
        activity.down.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no reward earned, the second progress bar is hidden again and no chooser is
        // started. The first request after the tap is for unit 1 again.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar2).getVisibility());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(UNIT + "1", AdServer.requests.get(requests));
    }
}
