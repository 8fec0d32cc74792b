/*
 * Tests the grid adapter's tap handling and the grid's ad loading. A tap opens WallpaperActivity
 * with that wallpaper's extras, either at once or, when an interstitial is loaded, after the ad is
 * dismissed. Failed loads fall back through three units for each ad kind. A three-wallpaper
 * collection is written before each test, and openGrid waits until the first cell is bound.
 */
package com.pritavan.carswallpapers.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdServer;
import com.pritavan.carswallpapers.AppHarness;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.activities.Global;
import com.pritavan.carswallpapers.activities.WallpaperActivity;
import com.pritavan.carswallpapers.activities.WallpapersActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

public class WallpapersAdapterTest extends AppHarness {
    /**
     * Prefix shared by the three interstitial units; requests filters by it.
     */
    private static final String INTERSTITIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/";
    private WallpapersActivity activity;
    private RecyclerView grid;

    @Before
    public void writeCollection() throws Exception {
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 3) + "}}}");
    }

    private void openGrid() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpapersActivity.class)
                .putExtra("collection", "001 Sports");
        activity = Robolectric.buildActivity(WallpapersActivity.class, intent).setup().get();
        grid = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);
    }

    private static List<String> requests(String prefix) {
        return AdServer.requests.stream().filter(unit -> unit.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Position 0 holds wallpaper 3, because the grid lists the newest first.
     */
    @Test
    public void opensTheTappedWallpaperAtOnceWithoutAnInterstitial() throws Exception {
        openGrid();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("id"));
        assertEquals("001 Sports", started.getStringExtra("collection"));
        // Comparing against wallpapers(3, 3) checks that url and url_mini are exactly the served
        // full-size and thumbnail paths.
        assertEquals(wallpapers(3, 3), String.format("{'3':{'url':'%s','url_mini':'%s'}}",
                started.getStringExtra("url"), started.getStringExtra("url_mini")));
        // And a new interstitial is asked for, for the next tap.
        assertEquals(INTERSTITIAL + "1111111111", AdServer.requests.get(AdServer.requests.size() - 1));
    }

    @Test
    public void showsALoadedInterstitialFirstAndOpensTheWallpaperOnDismissal() throws Exception {
        // With fills on, an interstitial is already loaded when the grid opens.
        AdServer.setFills(true);
        openGrid();
        assertNotNull(Global.mInterstitialAd);

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Nothing starts at the tap itself. The dismissal runs on the main looper, and only then
        // is WallpaperActivity started for position 1, which holds wallpaper 2.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void failedAdLoadsFallBackFromUnitOneToTwoToThreeAndStop() throws Exception {
        openGrid();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(INTERSTITIAL + "1111111111", INTERSTITIAL + "2222222222", INTERSTITIAL + "3333333333"),
                requests(INTERSTITIAL));
        // The grid's rewarded ad falls back the same way.
        assertEquals(List.of("YOUR_REWARDED_AD_UNIT_ID_1", "YOUR_REWARDED_AD_UNIT_ID_2", "YOUR_REWARDED_AD_UNIT_ID_3"),
                requests("YOUR_REWARDED"));
        assertNull(Global.mInterstitialAd);
        assertNull(Global.rewardedAd);
    }
}
