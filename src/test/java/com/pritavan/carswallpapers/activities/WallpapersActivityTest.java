/*
 * Tests the collection grid against a database of numbered wallpapers. They check the trimmed
 * title, the first page in newest-first order, appending older pages on scroll until the oldest,
 * the coming-soon and offline states, pull to refresh, and the review prompt on the first visit.
 * Each test writes its database before opening the screen. Results arrive through background
 * callbacks, so the tests poll with waitUntil.
 */
package com.pritavan.carswallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdServer;
import com.pritavan.carswallpapers.AppHarness;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.models.Wallpaper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class WallpapersActivityTest extends AppHarness {

    private static WallpapersActivity open(String collection) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpapersActivity.class)
                .putExtra("collection", collection);
        return Robolectric.buildActivity(WallpapersActivity.class, intent).setup().get();
    }

    /**
     * Casts every item to Wallpaper, so it only suits lists holding wallpapers alone.
     */
    private static List<String> ids(WallpapersActivity activity) {
        List<String> ids = new ArrayList<>();
        for (Object wallpaper : activity.wallpapersList) ids.add(((Wallpaper) wallpaper).id);
        return ids;
    }

    /**
     * range(20, 9) gives "20", "19", …, "9": twelve ids, newest first.
     */
    private static List<String> range(int newest, int oldest) {
        List<String> ids = new ArrayList<>();
        for (int id = newest; id >= oldest; id--) ids.add(String.valueOf(id));
        return ids;
    }

    @Test
    public void listsTheNewestPageNewestFirstUnderTheTrimmedTitle() throws Exception {
        // Twenty wallpapers and a page of twelve give ids 20 down to 9 on the first page.
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 20) + "}}}");
        WallpapersActivity activity = open("001 Sports");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Sports", toolbar.getTitle().toString());

        // 320 px wide: 2 columns, so a page is 2*6 wallpapers.
        waitUntil(() -> activity.wallpapersList.size() == 12);
        assertEquals(range(20, 9), ids(activity));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.comingsoon).getVisibility());
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(12, grid.getAdapter().getItemCount());

        // The toolbar's navigation button is its ImageButton child, and clicking it finishes the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsComingSoonForAMissingCollectionAndOnlyTheNoInternetTextOffline() throws Exception {
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 3) + "}}}");
        // "002 Trucks" is not in the database, so the coming-soon view shows and the spinner
        // hides.
        WallpapersActivity missing = open("002 Trucks");
        waitUntil(() -> missing.coming.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, missing.progressBar.getVisibility());
        assertEquals(View.GONE, missing.noInternet.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clears the requests made by the first open, so the empty check covers only the offline
        // one.
        AdServer.requests.clear();
        WallpapersActivity offline = open("001 Sports");
        assertEquals(View.VISIBLE, offline.noInternet.getVisibility());
        assertEquals(View.GONE, offline.progressBar.getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.comingsoon).getVisibility());
        // Offline, the list is never created, so it stays null.
        assertNull(offline.wallpapersList);
        assertTrue(AdServer.requests.isEmpty());
    }

    @Test
    public void scrollingDownAppendsOlderPagesWithoutRepeatsOrGapsAndStopsAtTheEnd() throws Exception {
        // Thirty wallpapers load as pages of 12, 12 and 6. Each 2000-pixel scroll reaches the
        // bottom and asks for the next older page.
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 30) + "}}}");
        WallpapersActivity activity = open("001 Sports");
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> activity.wallpapersList.size() == 12);

        grid.scrollBy(0, 2000);
        waitUntil(() -> activity.wallpapersList.size() == 24);
        grid.scrollBy(0, 2000);
        waitUntil(() -> activity.wallpapersList.size() == 30);
        assertEquals(range(30, 1), ids(activity));

        // Past the oldest wallpaper the next query finds nothing, and no page is asked for again:
        // an older wallpaper added now is not fetched by further scrolling down.
        grid.scrollBy(0, 2000);
        waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
        // Adds wallpaper 0 below the oldest after the end was reached. Scrolling up and down again
        // must not fetch it, so the ids stay 30 down to 1.
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(0, 30) + "}}}");
        grid.scrollBy(0, -500);
        grid.scrollBy(0, 500);
        waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
        assertEquals(range(30, 1), ids(activity));
    }

    @Test
    public void pullToRefreshHidesTheSpinnerAgain() throws Exception {
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 3) + "}}}");
        WallpapersActivity activity = open("001 Sports");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh_items);
        swipe.setRefreshing(true);
        // Calls the refresh listener directly through its private field, because no swipe gesture
        // is simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void asksForAReviewOnTheFirstVisitOnly() throws Exception {
        database("{'walls':{'007 Cars':{'001 Sports':" + wallpapers(1, 3) + "}}}");
        // The first open creates a review manager and stores false under the first-time flag. The
        // second open reads that flag and leaves the manager null.
        assertNotNull(open("001 Sports").manager);
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyPrefsFileWallpapersActivity", Context.MODE_PRIVATE)
                .getBoolean("my_first_time_wallpapers_activity", true));
        assertNull(open("001 Sports").manager);
    }
}
