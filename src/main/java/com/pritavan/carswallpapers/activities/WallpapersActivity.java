/*
 * Shows one wallpaper collection from Firebase Realtime Database as a paged grid, newest first.
 * onCreate checks for a network, starts a rewarded-ad preload, reads the collection name from the
 * launching intent and sizes the grid from the screen width. It then reads the first page at once,
 * or after an anonymous Firebase sign-in. readFromDatabase1 must run first, because it sets
 * dbWallpapers and the lastID cursor that the scroll listener's calls to readFromDatabase2 use to
 * fetch each older page. The loading flag, lastID with lastIDBool, and contadorItems are shared
 * between these callbacks: they keep page requests to one at a time and adapter insert positions
 * in step with the list.
 */
package com.pritavan.carswallpapers.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.adapters.WallpapersAdapter;
import com.pritavan.carswallpapers.models.Wallpaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WallpapersActivity extends AppCompatActivity {
    ProgressBar progressBar;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    TextView noInternet;
    DatabaseReference dbWallpapers;
    RecyclerView recyclerView;
    TextView coming;
    WallpapersAdapter adapter;
    /**
     * Holds one page as the query returns it, in ascending key order; it is cleared and refilled
     * for each page and then copied in reverse into wallpapersList.
     */
    List<Wallpaper> wallList;
    /**
     * Backing list of the adapter; after the first page, pages are only appended, so it grows with
     * every scroll-triggered load.
     */
    List<Object> wallpapersList;
    /**
     * Grid column count, kept at 2 for widths up to 1079 pixels; it also sets the page size,
     * columnas*6, in both reads.
     */
    private int columnas = 2;
    private int width;
    private String collection ="";
    /**
     * Key cursor: the smallest key of the most recently read page; readFromDatabase2 asks for keys
     * strictly before it.
     */
    String lastID="";
    /**
     * False until the first child of a page has been seen, so only that child, which has the
     * lowest key, sets lastID.
     */
    boolean lastIDBool = false;
    /**
     * Adapter position for the next notifyItemInserted; it is raised once per item added to
     * wallpapersList, so the two stay equal.
     */
    int contadorItems = 0;
    /**
     * True when the scroll listener may start another page read; false while a read is in flight.
     */
    private boolean loading;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    ReviewManager manager;
    ReviewInfo reviewInfo;
    /**
     * Ad units tried in this order by loadRewardedAd, each one only after the one before it fails
     * to load.
     */
    private String adUnitRewarded1 = "YOUR_REWARDED_AD_UNIT_ID_1";
    private String adUnitRewarded2 = "YOUR_REWARDED_AD_UNIT_ID_2";
    private String adUnitRewarded3 = "YOUR_REWARDED_AD_UNIT_ID_3";

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up any pending callbacks to prevent leaks.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers);

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh_items);
        // The refresh gesture reloads no data; the posted task only turns the spinner off on the
        // next pass of the main loop.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                },0);  //0=duration variable
            }
        });

        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        progressBar = findViewById(R.id.progress_bar);
        noInternet = findViewById(R.id.no_internet);
        // Without an active network the method returns here, so the toolbar, grid, ads and
        // database reads are never set up and only the no-internet text stays on screen.
        if (!isNetworkAvailable()) {
            // No hay conexión a internet, manejar la situación en consecuencia
            progressBar.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            return;
        } else {
            // Hay conexión a internet, continuar con el flujo normal de la aplicación
            noInternet.setVisibility(View.GONE);
        }


        // Global.rewardedAd is a static slot, so an ad loaded earlier and still held is reused
        // instead of loading another.
        if (Global.rewardedAd == null) {
            loadRewardedAd(adUnitRewarded1);
        }

        Intent i = getIntent();
        collection = i.getStringExtra("collection");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title drops the first four characters of the collection extra; the extra must be
        // present and at least four characters long, or this line throws.
        toolbar.setTitle(collection.substring(4));
        setSupportActionBar(toolbar);
        // requireNonNull makes a toolbar without a navigation icon fail here instead of with a
        // later null dereference.
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (Exception ignored) {

                }
            }
        });
        // Uses the physical display width in pixels. Example: a width of 1080 fails the three
        // larger tests, passes width > 1079 and gets 3 columns, so pages of 18; 720 keeps the
        // default 2, so pages of 12; 3840 gets 4, so pages of 24.
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        if (width > 4320) {
            columnas = 4;
        } else {
            if (width > 3240) {
                columnas = 4;
            } else {
                if (width > 2160) {
                    columnas = 3;
                } else {
                    if (width > 1079) {
                        columnas = 3;
                    }
                }
            }
        }

        SharedPreferences someData = getSharedPreferences("MyPrefsFileWallpapersActivity", Context.MODE_PRIVATE);

        // The flag is cleared before the review flow is requested, so the prompt is attempted only
        // on the first opening, even if the request fails.
        if (someData.getBoolean("my_first_time_wallpapers_activity", true)) {
            // First time this screen is opened: ask for a review
            someData.edit().putBoolean("my_first_time_wallpapers_activity", false).apply();

            manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(WallpapersActivity.this, reviewInfo);
                        flow.addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                // The flow has finished.
                                reviewInfo = null;
                            }
                        });
                    }
                }
            });
        }

        wallpapersList = new ArrayList<>();
        wallList = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columnas));


        adapter = new WallpapersAdapter(this, wallpapersList);
        recyclerView.setAdapter(adapter);

        coming = findViewById(R.id.comingsoon);

        // With a signed-in user the first page is read right away; otherwise the read waits for
        // anonymous sign-in, and if that fails only the spinner is hidden.
        try {
            mAuth = FirebaseAuth.getInstance();
            currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                readFromDatabase1();
            } else {
                authenticateAnonymously1();
            }
        } catch (Exception ignored) {

        }


        // Starts true so that the first downward scroll near the end may fetch the next page.
        loading = true;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int visibleItemCount, totalItemCount, pastVisiblesItems;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(dy > 0) //check for scroll down
                {
                    visibleItemCount = Objects.requireNonNull(recyclerView.getLayoutManager()).getChildCount();
                    totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // Near the end means within 18 items of the last one. Example: 36 items, first
                    // visible position 14 and 6 children shown gives 20 >= 18, so a load starts;
                    // with a first page of 12, total minus 18 is negative and any downward scroll
                    // qualifies.
                    if (loading)
                    {
                        // Load the next page when close to the end of the list
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount-18)
                        {
                            // Cleared before the read starts, so further scroll events cannot
                            // start a second request for the same page.
                            loading = false;

                            try {
                                // The current user is read again at scroll time; without one, an
                                // anonymous sign-in comes first, and its failure sets loading back
                                // to true.
                                currentUser = mAuth.getCurrentUser();
                                if (currentUser != null) {
                                    readFromDatabase2();
                                } else {

                                    authenticateAnonymously2();
                                }
                            } catch (Exception ignored) {

                            }

                        }
                    }

                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                recyclerView.canScrollVertically(1);
            }
        });



    }

    /**
     * Builds a personalized or non-personalized request depending on
     * PersonalizedAds.isPersonalized, then loads the given unit; the result lands in
     * Global.rewardedAd.
     */
    public void loadRewardedAd(String adUnit) {

        AdRequest adRequest;

        if (PersonalizedAds.isPersonalized){
            adRequest = new AdRequest.Builder().build();
        }
        else {
            // The "npa" extra set to "1" is the AdMob network extra that asks for non-personalized
            // ads.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        RewardedAd.load(this, adUnit,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error: fall back to the next ad unit.
                        try {
                            // Example chain: unit 1 fails, so unit 2 is loaded; unit 2 fails, so
                            // unit 3 is loaded. A failure of unit 3 matches neither test, so
                            // loading stops with Global.rewardedAd left null.
                            Global.rewardedAd = null;

                            if (adUnit.equals(adUnitRewarded1)) {
                                loadRewardedAd(adUnitRewarded2);
                            } else {
                                if (adUnit.equals(adUnitRewarded2)) {
                                    loadRewardedAd(adUnitRewarded3);
                                }
                            }

                        }
                        catch (Exception ignored){

                        }

                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        // Ad successfully loaded.
                        try {
                            Global.rewardedAd = ad;
                        }
                        catch (Exception ignored){

                        }

                    }
                });
    }

    /**
     * Used for the first page; a failed sign-in hides the spinner and leaves the grid empty.
     */
    private void authenticateAnonymously1() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        readFromDatabase1();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Used for later pages; a failed sign-in resets loading so that the next scroll can retry.
     */
    private void authenticateAnonymously2() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        readFromDatabase2();
                    } else {
                        loading = true;
                    }
                });
    }

    private void readFromDatabase1() {

        // Also sets the reference that readFromDatabase2 reuses, which is why this read must
        // happen first.
        dbWallpapers =  FirebaseDatabase.getInstance().getReference("walls/007 Cars").child(collection);
        // limitToLast returns the highest keys but delivers them in ascending order. Example: 50
        // entries with 3 columns return keys 33 to 50, key 33 arrives first and becomes lastID,
        // and the grid shows 50 down to 33.
        Query lastQuery = dbWallpapers.orderByKey().limitToLast(columnas*6);
        progressBar.setVisibility(View.VISIBLE);
        coming.setVisibility(View.GONE);
        lastQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node means the collection has no wallpapers, so the coming-soon text
                // is shown instead of the grid.
                if (snapshot.exists()) {
                    coming.setVisibility(View.GONE);
                    int contadorTemp = 0;

                    wallList.clear();
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        String key = postSnapshot.getKey();

                        // An entry without url or url_mini gets null for that field, and its
                        // Wallpaper is still added.
                        String url = postSnapshot.child("url").getValue(String.class);
                        String url_mini = postSnapshot.child("url_mini").getValue(String.class);

                        if (!lastIDBool) {
                            lastID = key;
                            lastIDBool = true;
                        }
                        Wallpaper wall = new Wallpaper(key, url, url_mini, collection);
                        wallList.add(wall);
                        contadorTemp = contadorTemp+1;
                    }
                    // Inserts are notified one at a time starting from contadorItems, which is
                    // still 0 on this first read.
                    wallpapersList.clear();
                    try {
                        // Newest first
                        for(int a = wallList.size() - 1; a >= 0; a--){
                            wallpapersList.add(wallList.get(a));
                            adapter.notifyItemInserted(contadorItems);
                            contadorItems = contadorItems+1;
                        }
                    }
                    catch (Exception ignored){

                    }


                    // contadorTemp counts the children just read.
                    if(contadorTemp>0) {
                        coming.setVisibility(View.GONE);
                    } else {
                        coming.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);


                } else {
                    progressBar.setVisibility(View.GONE);
                    coming.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a cancelled read the grid stays empty and no coming-soon text is shown.
                progressBar.setVisibility(View.GONE);
            }
        });


    }

    private void readFromDatabase2() {

        Query lastQuery;

        // endBefore excludes the cursor key itself, so no entry repeats. Example: with lastID at
        // key 33 and 3 columns, this fetches keys 15 to 32.
        lastQuery = dbWallpapers.orderByKey().endBefore(lastID).limitToLast(columnas * 6);
        progressBar.setVisibility(View.VISIBLE);
        // Reset so that the first child of the new page, its lowest key, becomes the next cursor;
        // an empty result leaves lastID unchanged.
        lastIDBool = false;
        lastQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {

                    wallList.clear();
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        String key = postSnapshot.getKey();

                        String url = postSnapshot.child("url").getValue(String.class);
                        String url_mini = postSnapshot.child("url_mini").getValue(String.class);

                        if (!lastIDBool) {
                            lastID = key;
                            lastIDBool = true;
                        }

                        Wallpaper wall = new Wallpaper(key, url, url_mini, collection);
                        wallList.add(wall);
                    }
                    // Items are appended after the existing ones, highest key first, and their
                    // positions continue from contadorItems.
                    try {
                        // Append the next page, newest first
                        for (int a = wallList.size() - 1; a >= 0; a--) {
                            wallpapersList.add(wallList.get(a));
                            adapter.notifyItemInserted(contadorItems);
                            contadorItems = contadorItems + 1;
                        }
                    } catch (Exception ignored) {

                    }

                    progressBar.setVisibility(View.GONE);
                    // Loading is re-enabled when a page arrives, or when the read or the sign-in
                    // fails, so that a later scroll tries again. An empty result leaves it false,
                    // so scrolling requests no further pages after the end is reached.
                    loading = true;

                } else {

                    progressBar.setVisibility(View.GONE);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                loading = true;
            }
        });
    }

    /**
     * True whenever the system reports any active network, which does not prove that the internet
     * can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

}
