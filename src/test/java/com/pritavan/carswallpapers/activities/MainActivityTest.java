/*
 * Builds a database whose collections are named "001 Name1" onward, where collection i holds
 * wallpapers 1..i, and drives MainActivity against it. The tests check the listed names and the ad
 * slot, the thumbnail choice, the two-column layout on wide screens, and the intent a tap starts.
 * startWithCollections waits until the adapter reports the expected item count. That count
 * includes ad cards, so each caller passes the number of collections plus the ads it expects.
 */
package com.pritavan.carswallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.pritavan.carswallpapers.AppHarness;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.models.Collection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppHarness {

    /** Starts the launcher on collections "001 Name1".."NNN NameN" and waits for all items. */
    private static MainActivity startWithCollections(int collections, int items) throws Exception {
        // The %03d prefix makes the keys sort as strings in numeric order, so "010 Name10" comes
        // after "009 Name9".
        StringBuilder json = new StringBuilder("{'walls':{'007 Cars':{");
        for (int i = 1; i <= collections; i++) {
            json.append(i > 1 ? "," : "").append(String.format("'%03d Name%d':", i, i)).append(wallpapers(1, i));
        }
        database(json.append("}}}").toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The data arrives through background callbacks posted to the main thread, which waitUntil
        // keeps running. If the count is never reached, waitUntil fails with "timed out".
        waitUntil(() -> list.getAdapter().getItemCount() == items);
        return activity;
    }

    @Test
    public void listsEveryCollectionTrimmedWithAnAdCardAndOpensOneUntrimmed() throws Exception {
        MainActivity activity = startWithCollections(10, 11);
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        List<String> shown = new ArrayList<>();
        // Scrolling to each position and idling binds its view holder. An ad card has no name
        // view, so a null lookup is recorded as "ad".
        for (int position = 0; position < 11; position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = list.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.text_view_collection_name);
            shown.add(name != null ? name.getText().toString() : "ad");
        }
        assertEquals(List.of("Name1", "Name2", "Name3", "Name4", "Name5", "Name6", "Name7", "Name8",
                "ad", "Name9", "Name10"), shown);
        assertTrue(activity.collectionList.get(8) instanceof AdView);
        // The thumb is the newest wallpaper's thumbnail: collection 10 holds wallpapers 1..10.
        assertTrue(((Collection) activity.collectionList.get(10)).thumb.endsWith("/10-mini.png"));

        // Position 10 holds the tenth collection, which sits one place later because of the ad at
        // 8.
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpapersActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the untrimmed key, while the list showed "Name10".
        assertEquals("010 Name10", started.getStringExtra("collection"));
    }

    /**
     * At Robolectric's default density this width is more than 3240 pixels, so MainActivity picks
     * two columns.
     */
    @Test
    @Config(qualifiers = "w3400dp-h2000dp")
    public void standsTwoCardsInARowAndAnAdAfterSixteenOnScreensWiderThan3240Pixels() throws Exception {
        // 17 collections plus one ad at index 16 give 18 items.
        MainActivity activity = startWithCollections(17, 18);
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // Equal tops and a left edge at or past the first card's right edge mean the two cards sit
        // side by side.
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());
        // With two columns the ad moves from index 8 to index 16.
        assertFalse(activity.collectionList.get(8) instanceof AdView);
        assertTrue(activity.collectionList.get(16) instanceof AdView);
    }
}
