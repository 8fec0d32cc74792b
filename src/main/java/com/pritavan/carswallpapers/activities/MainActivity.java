/*
 * Lists the collections stored under "walls/007 Cars", signing in anonymously first when no user
 * is signed in. readFromDatabase registers a value listener. Each time the listener fires, it
 * rebuilds collectionList in place: for every collection it takes the last wallpaper's url_mini as
 * the thumbnail, inserts an AdView at every index the adapter types as ITEM_AD, and then appends
 * the Collection. The adapter holds the same list object, so notifyDataSetChanged is enough to
 * show the new contents. The column count is set once, in onCreate, from the screen's pixel width.
 */
package com.pritavan.carswallpapers.activities;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.adapters.CollectionsAdapter;
import com.pritavan.carswallpapers.models.Collection;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen: lists every collection, with an ad card at each position the adapter types as
 * an ad. Tapping a collection opens WallpapersActivity through the adapter.
 */
public class MainActivity extends AppCompatActivity {
    private FirebaseAuth mAuth;
    RecyclerView recyclerView;
    CollectionsAdapter adapter;
    /**
     * Mixes Collection and AdView items in display order; the adapter and the tests read this same
     * object.
     */
    List<Object> collectionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the adapter, because the adapter keeps this reference and the listener
        // later refills it rather than replacing it.
        collectionList = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view);
        // Two columns above 3240 px, where CollectionsAdapter sizes each card half the width.
        int columnas = 1;
        // Uses the whole display's width in pixels: 3240 gives one column and 3241 gives two.
        if (Resources.getSystem().getDisplayMetrics().widthPixels > 3240) {
            columnas = 2;
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, columnas));
        adapter = new CollectionsAdapter(this, collectionList);
        recyclerView.setAdapter(adapter);

        // Reading the database requires a signed-in user, as in WallpapersActivity.
        mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() != null) {
            readFromDatabase();
        } else {
            // If sign-in fails, readFromDatabase is not called and the list stays empty.
            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            readFromDatabase();
                        }
                    });
        }
    }

    private void readFromDatabase() {
        // A value listener fires once with the current data and again on every change below this
        // path, so each call must rebuild the list from scratch.
        FirebaseDatabase.getInstance().getReference("walls/007 Cars").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first keeps a second call from appending duplicates; the old ad views
                // are dropped and new ones are made.
                collectionList.clear();
                for (DataSnapshot collectionSnapshot : snapshot.getChildren()) {
                    // The thumb is the thumbnail of the newest (last) wallpaper.
                    String thumb = null;
                    // A collection with no wallpapers leaves thumb null. With keys 1..10 the last
                    // child is 10, because integer-like keys sort numerically.
                    for (DataSnapshot wallSnapshot : collectionSnapshot.getChildren()) {
                        thumb = wallSnapshot.child("url_mini").getValue(String.class);
                    }
                    // Asks for the view type of the index the next item will take. With one column
                    // the adapter types index 8 as an ad, so after Name8 an AdView fills slot 8
                    // and Name9 lands at 9. Ads are only added before a collection, so an ad slot
                    // after the last collection stays unfilled.
                    while (adapter.getItemViewType(collectionList.size()) == CollectionsAdapter.ITEM_AD) {
                        collectionList.add(new AdView(MainActivity.this));
                    }
                    // Keeps the full key, such as "010 Name10". The first four characters are cut
                    // only where the name is shown.
                    collectionList.add(new Collection(collectionSnapshot.getKey(), thumb));
                }
                adapter.notifyDataSetChanged();
            }

            // On cancellation the list keeps whatever it held before, which is empty if no data
            // ever arrived.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
