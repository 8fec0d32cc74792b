/*
 * Shows one wallpaper image from URLs passed in the launching intent and offers share, download
 * and set-as actions, each of which can be gated behind a rewarded ad. onCreate checks
 * connectivity, starts or reuses an ad load and loads the image. The three action buttons stay
 * hidden until the ad path reports or a four-second timer fires, and a two-bit mask hides the
 * progress bar once both the ad path and the image have reported. A confirmed click stores an
 * action code in theAction and shows the ad, and the ad callbacks run the matching action. Each
 * action fetches the full bitmap with Glide, copies it on a single-thread executor, writes it to
 * app-specific or shared storage and hands the resulting content URI to a chooser.
 */
package com.pritavan.carswallpapers.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.models.Wallpaper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WallpaperActivity extends AppCompatActivity {
    /**
     * Collection name from the intent extra "collection"; the toolbar title is this string minus
     * its first four characters.
     */
    private String collection = "";
    /**
     * Wallpaper id from the intent; the save paths use it as the file's display name, id plus
     * ".jpg", so saving the same id twice below Android 10 overwrites the same file.
     */
    private String id = "";
    /**
     * Full-size image URL, loaded into the view and fetched again as a bitmap by every action.
     */
    private String url = "";
    /**
     * Smaller image URL, loaded as a Glide thumbnail so something shows while the full image
     * downloads.
     */
    private String url_mini = "";
    /**
     * Built once in onCreate from the four intent extras and passed to every action. It stays null
     * when onCreate returns early for lack of network, but no click listener is attached in that
     * case.
     */
    Wallpaper elW;
    /**
     * Action buttons; every ad load hides them, and they reappear from the ad callbacks or the
     * four-second fallback.
     */
    Button share, down, set;
    /**
     * Pending action code read after the ad or the permission prompt: 10 share, 20 download, 30
     * set. With zero, the ad callbacks and onRequestPermissionsResult run nothing.
     */
    int theAction = 0;
    /**
     * Main progress bar shown during startup and while an ad loads; removeProgressBar decides when
     * it hides.
     */
    ProgressBar progressBar;
    /**
     * Records finished startup events: bit 1 once the ad path (loaded, failed, reused or timed out)
     * has reported, bit 2 once the Glide image load has. The progress bar is hidden only when both
     * are set, so ad events alone never hide it, and a later ad reload that shows it again hides
     * it at its next ad event.
     */
    int removeProgressBar = 0;
    /**
     * Set by the reward listener while the ad is on screen and read on dismissal. The action runs
     * only if it is true, and it is reset afterwards so the next ad starts unearned.
     */
    boolean videoCompleto = false;
    /**
     * Ad ready to show, or null. Each click checks it to choose between the confirm-and-watch path
     * and running the action straight away. It is kept equal to Global.rewardedAd, so a later
     * instance of this activity can reuse an ad loaded here.
     */
    private RewardedAd rewardedAd;
    /**
     * The three ad units are tried in this order by loadRewardedAd: a failure on the first loads
     * the second, a failure on the second loads the third, and a failure on the third gives up.
     */
    private String adUnit1 = "ca-app-pub-0000000000000000/0000000001";
    private String adUnit2 = "ca-app-pub-0000000000000000/0000000002";
    private String adUnit3 = "ca-app-pub-0000000000000000/0000000003";
    /**
     * Main-thread handler for the timer fallback. The Timer thread can't touch views, so it posts
     * here, and onDestroy clears any pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Separate main-thread handler for posts from the ad load callbacks, also cleared in
     * onDestroy.
     */
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    /**
     * Message shown instead of the content when no network is active at creation.
     */
    TextView noInternet;
    /**
     * Single worker thread with a queue of ten. With AbortPolicy, an eleventh waiting task makes
     * execute throw; every call site catches that, so the request is dropped without feedback.
     */
    private ExecutorService executor;
    /**
     * Shared by every ad load for its four-second fallback. Once onDestroy cancels it, any further
     * schedule call throws IllegalStateException.
     */
    private final Timer timer = new Timer();


    /**
     * Cancels the ad timer and drops any pending button-reveal posts, so they cannot touch views
     * after destroy. Shutting down the executor makes every later isShutdown() check skip its
     * background work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        handler2.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    /**
     * Sets up the screen in a fixed order: secure window flag, layout, executor, hidden buttons,
     * then a connectivity check that can end setup early. After that come the ad load or reuse,
     * the intent data, the toolbar, the notification-permission check, the button listeners and
     * finally the image load. With no active network it returns before reading the intent, so no
     * listeners are attached and no image loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window and blanks it in the
        // recent-apps view.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_wallpaper);
        // One core and one maximum thread, so background work runs one task at a time in
        // submission order. The 60-second keep-alive only affects threads above the core count,
        // and there are none here.
        executor = new ThreadPoolExecutor(1, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(10),
                new ThreadPoolExecutor.AbortPolicy());
        share = findViewById(R.id.share);
        down = findViewById(R.id.down);
        set = findViewById(R.id.set);
        // Hidden at start so no action can begin before the ad path has reported; INVISIBLE keeps
        // their layout space.
        share.setVisibility(View.INVISIBLE);
        down.setVisibility(View.INVISIBLE);
        set.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress_bar);
        noInternet = findViewById(R.id.no_internet);
        // Only an active network is checked, not whether the image server or ad service is
        // reachable.
        if (!isNetworkAvailable()){
            progressBar.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            // Returning here skips everything below, so the buttons stay hidden and elW stays
            // null.
            return;
        } else {
            noInternet.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // With no cached ad, the load chain starts from the first unit and shows the buttons
            // itself through its callbacks or its timer.
            if (Global.rewardedAd == null) {
                loadRewardedAd(adUnit1);
            } else {
                // A cached ad from an earlier instance counts as the ad path finishing, so bit 1
                // is set now and the buttons appear at once while the progress bar waits for the
                // image. Example: removeProgressBar is 0 here and becomes 1, so the test against 3
                // fails until Glide sets bit 2.
                rewardedAd = Global.rewardedAd;
                removeProgressBar |= 1;
                if (removeProgressBar == 3)  {
                    progressBar.setVisibility(View.GONE);
                }
                share.setVisibility(View.VISIBLE);
                down.setVisibility(View.VISIBLE);
                set.setVisibility(View.VISIBLE);
            }
        }
        Intent intent = getIntent();
        // Extras are read without null checks; a missing collection extra makes the substring call
        // below throw.
        id = intent.getStringExtra("id");
        collection = intent.getStringExtra("collection");
        url = intent.getStringExtra("url");
        url_mini = intent.getStringExtra("url_mini");
        elW = new Wallpaper(id, url, url_mini, collection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Drops the first four characters of the collection for the title, e.g. "abcdSports" shows
        // "Sports". A collection shorter than four characters throws
        // StringIndexOutOfBoundsException.
        toolbar.setTitle(collection.substring(4));
        setSupportActionBar(toolbar);
        // Tints the up arrow white; requireNonNull throws if the toolbar has no navigation icon at
        // this point.
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Routes the up arrow through the back dispatcher, so any registered back
                    // callbacks run just as they would for the system back gesture.
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (Exception ignored) {}
            }
        });

        ImageView imageView = findViewById(R.id.image_view);
        // First-run flag: the first launch of this screen only clears it, and every later launch
        // checks the notification permission.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile3", Context.MODE_PRIVATE);
        if (prefs.getBoolean("my_first_time3", true)) {
            prefs.edit().putBoolean("my_first_time3", false).apply();
        } else {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    String permission = "android.permission.POST_NOTIFICATIONS";
                    String[] permissions = { permission };
                    // onRequestPermissionsResult acts only on request code 100, so the answer to
                    // this code 101 request triggers no follow-up.
                    int requestCode = 101;
                    ActivityCompat.requestPermissions(this, permissions, requestCode);
                }
            }
        }
        // Share flow: with an ad ready, a non-cancelable dialog asks whether to watch it; yes
        // records action 10 and shows the ad, and no does nothing. Without an ad, the share runs
        // straight away and a new ad load begins, which hides the buttons again until it reports.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperActivity.this);
                    builder.setMessage(R.string.titleShare)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yesWallpaper, new DialogInterface.OnClickListener() {
                                // The action code is stored before the ad shows so its callbacks
                                // know which action to run.
                                public void onClick(final DialogInterface dialog, final int id) {
                                    theAction = 10;
                                    showRewardedVideo();
                                }
                            })
                            .setNegativeButton(R.string.noWallpaper, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    theAction = 10;
                    shareWallpaper(elW);
                    try {
                        // Reloading after the free action means the next click is gated again once
                        // an ad arrives.
                        loadRewardedAd(adUnit1);
                    } catch (Exception ignored) {}
                }
            }
        });

        // Download flow, the same as share but with action code 20; below Android 10 the save step
        // may stop at the storage permission dialog.
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperActivity.this);
                    builder.setMessage(R.string.titleDownload)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yesWallpaper, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    theAction = 20;
                                    showRewardedVideo();
                                }
                            })
                            .setNegativeButton(R.string.noWallpaper, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Also set on the direct path, because the permission dialog text and
                    // onRequestPermissionsResult read it to know which action was requested.
                    theAction = 20;
                    downloadWallpaper(elW);
                    try {
                        loadRewardedAd(adUnit1);
                    } catch (Exception ignored) {}
                }
            }
        });

        // Set-as flow, the same as share but with action code 30.
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperActivity.this);
                    builder.setMessage(R.string.titleSet)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yesWallpaper, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    theAction = 30;
                                    showRewardedVideo();
                                }
                            })
                            .setNegativeButton(R.string.noWallpaper, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    theAction = 30;
                    setWallpaper(elW);
                    try {
                        loadRewardedAd(adUnit1);
                    } catch (Exception ignored) {}
                }
            }
        });

        // Loads the full image with the small URL as a thumbnail. Both listener methods set bit 2,
        // so a failed image also lets the progress bar hide once the ad bit is set. Returning
        // false leaves Glide to put the result or its error drawable into the view.
        Glide.with(this).load(url).thumbnail(Glide.with(this).load(url_mini)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                removeProgressBar |= 2;
                if (removeProgressBar == 3) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                removeProgressBar |= 2;
                if (removeProgressBar == 3) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        }).into(imageView);
    }

    /**
     * Shows the cached ad and uses its callbacks to decide whether to run the action stored in
     * theAction; does nothing when no ad is cached. The full-screen callback is attached before
     * show so that failure and dismissal events are not missed.
     */
    private void showRewardedVideo() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // If the ad cannot be shown, the stored action runs anyway, so the user still
                    // gets what they confirmed.
                    try {
                        if (theAction == 10) {
                            shareWallpaper(elW);
                        } else if (theAction == 20) {
                            downloadWallpaper(elW);
                        } else if (theAction == 30) {
                            setWallpaper(elW);
                        }
                        // Both references are cleared before reloading so no click reuses the ad
                        // that failed, and other instances also see that none is cached.
                        rewardedAd = null;
                        Global.rewardedAd = null;
                        loadRewardedAd(adUnit1);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    try {
                        // Runs the action only if the reward listener set the flag before
                        // dismissal; closing the ad without earning the reward skips it.
                        if (videoCompleto) {
                            if (theAction == 10) {
                                shareWallpaper(elW);
                            } else if (theAction == 20) {
                                downloadWallpaper(elW);
                            } else if (theAction == 30) {
                                setWallpaper(elW);
                            }
                            videoCompleto = false;
                        }
                        // Cleared and reloaded after every dismissal, earned or not, so the next
                        // click gets a fresh ad or the direct path.
                        rewardedAd = null;
                        Global.rewardedAd = null;
                        loadRewardedAd(adUnit1);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });

            // The reward listener only records the reward; the action itself waits for dismissal
            // so it does not start while the ad covers the screen.
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    try {
                        videoCompleto = true;
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Loads a rewarded ad from the given unit and, on failure, moves on to the next of the three
     * units. Each call hides the buttons, shows the progress bar and schedules its own four-second
     * fallback, so a chain of three failures schedules three fallbacks. The buttons reappear at
     * whichever comes first: the fallback, a successful load or the final failure.
     */
    public void loadRewardedAd(final String adUnit) {
        progressBar.setVisibility(View.VISIBLE);
        share.setVisibility(View.INVISIBLE);
        down.setVisibility(View.INVISIBLE);
        set.setVisibility(View.INVISIBLE);

        // A successful load does not cancel the fallback, so the buttons can be revealed twice
        // with no further effect. Example: a load that succeeds at 1.5 s reveals them then, and
        // the task at 4 s sets bit 1 and VISIBLE again.
        int delay = 4000; // Tiempo de espera en milisegundos
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view changes are posted to the
                // main thread.
                handler.post(new Runnable() {
                    public void run() {
                        // Sets the ad bit even if the load is still running, so a slow ad does not
                        // hold the progress bar or buttons past four seconds.
                        removeProgressBar |= 1;
                        if (removeProgressBar == 3)  {
                            progressBar.setVisibility(View.GONE);
                        }
                        share.setVisibility(View.VISIBLE);
                        down.setVisibility(View.VISIBLE);
                        set.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, delay);
        AdRequest adRequest = null;
        // PersonalizedAds.isPersonalized picks the request type. The other request passes the
        // "npa" extra set to "1", which the AdMob adapter reads as a request for non-personalized
        // ads.
        if (PersonalizedAds.isPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        RewardedAd.load(this, adUnit, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        try {
                            // A failed load clears both references first, so clicks take the
                            // direct path while the next unit loads.
                            rewardedAd = null;
                            Global.rewardedAd = null;
                            // Units are compared by value to pick the next one; any unit other
                            // than the first two counts as the last.
                            if (adUnit.equals(adUnit1)) {
                                loadRewardedAd(adUnit2);
                            } else if (adUnit.equals(adUnit2)) {
                                loadRewardedAd(adUnit3);
                            } else {
                                // After the last unit fails, the ad bit is set and the buttons
                                // return with no ad, so clicks run actions directly.
                                handler2.post(new Runnable() {
                                    public void run() {
                                        removeProgressBar |= 1;
                                        if (removeProgressBar == 3)  {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        share.setVisibility(View.VISIBLE);
                                        down.setVisibility(View.VISIBLE);
                                        set.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        try {
                            // Publishing to Global lets a later instance reuse this ad and skip
                            // its own load.
                            rewardedAd = ad;
                            Global.rewardedAd = ad;
                            // Posted through handler2 so onDestroy can drop it if the activity is
                            // gone by then.
                            handler2.post(new Runnable() {
                                public void run() {
                                    removeProgressBar |= 1;
                                    if (removeProgressBar == 3)  {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    share.setVisibility(View.VISIBLE);
                                    down.setVisibility(View.VISIBLE);
                                    set.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Fetches the full-size bitmap, copies it on the worker thread, writes it to app-private
     * storage, and shares it through a content URI. The second progress bar stays visible until a
     * share chooser is reached or the full image fails to load.
     */
    private void shareWallpaper(Wallpaper elWallpaper) {
        findViewById(R.id.progress_bar2).setVisibility(View.VISIBLE);

        // Glide.with throws for a destroyed activity, so the load starts only while the activity
        // is alive.
        if (!isDestroyed() && !isFinishing()) {

            try {
                // Loads into a CustomTarget as a Bitmap rather than into a view, so the pixels can
                // be written to a file.
                Glide.with(this)
                        .asBitmap()
                        .load(elWallpaper.url)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                try {
                                    // After onDestroy the executor is shut down, and the copy and
                                    // share are skipped.
                                    if (!executor.isShutdown()) {
                                        executor.execute(() -> {
                                            try {
                                                // getConfig can return null for some bitmap formats;
                                                // the copy then uses ARGB_8888.
                                                Bitmap.Config config = resource.getConfig();
                                                if (config == null) {
                                                    config = Bitmap.Config.ARGB_8888;
                                                }

                                                // Crear una copia
                                                Bitmap mutableBitmap = resource.copy(
                                                        config,
                                                        true
                                                );
                                                // copy returns null when it cannot allocate or
                                                // convert; the original bitmap is then used
                                                // directly.
                                                if (mutableBitmap == null) mutableBitmap = resource;
                                                final Bitmap argbBitmap = mutableBitmap;

                                                // Back on the UI thread to choose the save path: API
                                                // 24 and up saves asynchronously on the executor,
                                                // and older versions save synchronously here.
                                                runOnUiThread(() -> {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        // This callback is reached only after a successful
                                                        // write, and only then is progress_bar2 hidden on
                                                        // this path.
                                                        getLocalBitmapUri2(argbBitmap, uri -> {
                                                            try {
                                                                if (uri != null) {
                                                                    // ACTION_SEND with EXTRA_STREAM carries the image,
                                                                    // and the chooser lets the user pick the receiving
                                                                    // app.
                                                                    Intent share0 = new Intent(Intent.ACTION_SEND);
                                                                    share0.setType("image/*");
                                                                    share0.putExtra(Intent.EXTRA_STREAM, uri);
                                                                    startActivity(Intent.createChooser(
                                                                            share0,
                                                                            "Amazing Cars Wallpapers"
                                                                    ));
                                                                }
                                                                // Ocultar progreso
                                                                findViewById(R.id.progress_bar2).setVisibility(View.GONE);
                                                            } catch (Exception e) {
                                                                // Error
                                                            }
                                                        });
                                                    } else {
                                                        // Below API 24 the file is written synchronously on
                                                        // the UI thread before the chooser opens.
                                                        try {
                                                            Intent share0 = new Intent(Intent.ACTION_SEND);
                                                            share0.setType("image/*");
                                                            share0.putExtra(
                                                                    Intent.EXTRA_STREAM,
                                                                    getLocalBitmapUri(argbBitmap)
                                                            );
                                                            startActivity(Intent.createChooser(
                                                                    share0,
                                                                    "Amazing Cars Wallpapers"
                                                            ));

                                                            findViewById(R.id.progress_bar2)
                                                                    .setVisibility(View.GONE);
                                                        } catch (Exception e) {
                                                            // Error
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                                // captura general
                                            }
                                        });
                                    }
                                } catch (Exception e) {}
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // A failed full-image load only hides progress_bar2; no message is
                                // shown.
                                findViewById(R.id.progress_bar2).setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into app-specific external storage on the executor and passes a
     * FileProvider content URI to the callback on the UI thread. Before writing, it empties and
     * removes the Pictures folder, so only the latest shared image is kept. On any exception,
     * including a null storage directory, the callback is not called.
     */
    private void getLocalBitmapUri2(Bitmap bmp, java.util.function.Consumer<Uri> callback) {
        try {
            if (!executor.isShutdown()) {
                executor.execute(() -> {
                    try {
                        // This is the same folder that getExternalFilesDir(DIRECTORY_PICTURES)
                        // returns below, and that call recreates it after the delete.
                        File fileX = new File(getExternalFilesDir(null).getAbsolutePath() + "/Pictures");
                        if (fileX.isDirectory()) {
                            File[] children = fileX.listFiles();
                            if (children != null) {
                                // Deletes each child file; deleting the folder afterwards succeeds
                                // only if it is then empty.
                                for (File child : children) child.delete();
                            }
                            fileX.delete();
                        }
                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // The millisecond timestamp gives each share a new file name, in the form
                        // amazing_cars_wallpapers_<millis>.jpg.
                        File fileImage = new File(storageDir, "amazing_cars_wallpapers_" + System.currentTimeMillis() + ".jpg");

                        try (FileOutputStream out = new FileOutputStream(fileImage)) {
                            // JPEG at quality 90; any transparency in the bitmap is lost in this
                            // format.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }

                        // The authority is the package name plus ".provider"; getUriForFile throws
                        // unless a FileProvider with that authority is declared and its paths
                        // cover this file.
                        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", fileImage);

                        // Only shareWallpaper's API 24+ branch calls this method, so the check
                        // passes for that caller.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            runOnUiThread(() -> callback.accept(contentUri));
                        }

                    } catch (Exception e) {
                        // Error
                    }
                });
            }
        } catch (Exception e) {
            // captura general
        }
    }

    /**
     * Synchronous form of getLocalBitmapUri2, used below API 24. It has the same folder cleanup,
     * file name and JPEG settings, but it returns the content URI, or null on any exception,
     * instead of calling back.
     */
    private Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            File fileX = new File(getExternalFilesDir(null).getAbsolutePath() + "/Pictures");
            if (fileX.isDirectory()) {
                // list returns null if the folder can't be read; the loop then throws and the
                // method returns null.
                String[] children = fileX.list();
                for (String child : children) {
                    new File(fileX, child).delete();
                }
                fileX.delete();
            }
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            final String uniqueFileName = "amazing_cars_wallpapers_" + System.currentTimeMillis() + ".jpg";
            File file = new File(storageDir, uniqueFileName);

            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", file);
        } catch (Exception e) {
        }
        return bmpUri;
    }

    /**
     * Downloads the full image into shared storage and then offers an app to view it. It uses the
     * same Glide, copy and thread hand-off as shareWallpaper, saving through
     * saveWallpaperAndGetUri2 on API 24 and up or saveWallpaperAndGetUri below. progress_bar2
     * hides on load failure or once the save reports back.
     */
    private void downloadWallpaper(Wallpaper elWallpaper) {
        findViewById(R.id.progress_bar2).setVisibility(View.VISIBLE);

        if (!isDestroyed() && !isFinishing()) {
            try {
                Glide.with(this)
                        .asBitmap()
                        .load(elWallpaper.url)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                try {
                                    if (!executor.isShutdown()) {
                                        executor.execute(() -> {
                                            try {
                                                Bitmap.Config config = resource.getConfig();
                                                if (config == null) {
                                                    config = Bitmap.Config.ARGB_8888;
                                                }

                                                Bitmap mutableBitmap = resource.copy(
                                                        config,
                                                        true
                                                );
                                                if (mutableBitmap == null) mutableBitmap = resource;
                                                final Bitmap argbBitmap = mutableBitmap;

                                                runOnUiThread(() -> {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        // The wallpaper id becomes the saved file name. The
                                                        // callback runs only when a URI was produced, not
                                                        // when the permission dialog was shown instead.
                                                        saveWallpaperAndGetUri2(argbBitmap, elWallpaper.id, uri -> {
                                                            try {
                                                                if (uri != null) {
                                                                    Intent openImageIntent2 = new Intent(
                                                                            Intent.ACTION_VIEW
                                                                    );
                                                                    openImageIntent2.setDataAndType(
                                                                            uri,
                                                                            "image/*"
                                                                    );
                                                                    // The read grant lets the chosen viewer open the
                                                                    // content URI, which it could not read through the
                                                                    // provider otherwise.
                                                                    openImageIntent2.addFlags(
                                                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                    );
                                                                    startActivity(
                                                                            Intent.createChooser(
                                                                                    openImageIntent2,
                                                                                    "Amazing Cars Wallpapers"
                                                                            )
                                                                    );
                                                                }
                                                                // Ocultar progreso
                                                                findViewById(R.id.progress_bar2)
                                                                        .setVisibility(View.GONE);

                                                            } catch (Exception e) {
                                                                // Error
                                                            }
                                                        });
                                                    } else {
                                                        try {
                                                            Intent openImageIntent2 = new Intent(
                                                                    Intent.ACTION_VIEW
                                                            );
                                                            // Runs on the UI thread and returns null when the
                                                            // permission dialog was shown or the write failed;
                                                            // the viewer is then skipped.
                                                            Uri savedUri = saveWallpaperAndGetUri(
                                                                    argbBitmap,
                                                                    elWallpaper.id
                                                            );
                                                            if (savedUri != null) {
                                                                openImageIntent2.setDataAndType(
                                                                        savedUri,
                                                                        "image/*"
                                                                );
                                                                openImageIntent2.addFlags(
                                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                );
                                                                startActivity(
                                                                        Intent.createChooser(
                                                                                openImageIntent2,
                                                                                "Amazing Cars Wallpapers"
                                                                        )
                                                                );
                                                            }

                                                            findViewById(R.id.progress_bar2)
                                                                    .setVisibility(View.GONE);

                                                        } catch (Exception e) {
                                                            // Error
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                            }
                                        });
                                    }
                                } catch (Exception e) {}
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                findViewById(R.id.progress_bar2).setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Offers the full image through ATTACH_DATA to apps that handle it, such as a wallpaper
     * setter. It uses the same load, copy and save steps as downloadWallpaper, so the image is
     * also left in shared storage.
     */
    private void setWallpaper(Wallpaper elWallpaper) {
        findViewById(R.id.progress_bar2).setVisibility(View.VISIBLE);

        if (!isDestroyed() && !isFinishing()) {
            try {
                Glide.with(this)
                        .asBitmap()
                        .load(elWallpaper.url)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                try {
                                    if (!executor.isShutdown()) {
                                        executor.execute(() -> {
                                            try {
                                                Bitmap.Config config = resource.getConfig();
                                                if (config == null) {
                                                    config = Bitmap.Config.ARGB_8888;
                                                }

                                                Bitmap mutableBitmap = resource.copy(
                                                        config,
                                                        true
                                                );
                                                if (mutableBitmap == null) mutableBitmap = resource;
                                                final Bitmap argbBitmap = mutableBitmap;

                                                runOnUiThread(() -> {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        saveWallpaperAndGetUri2(argbBitmap, elWallpaper.id, uri -> {
                                                            try {
                                                                if (uri != null) {
                                                                    Intent setIntent2 = new Intent(
                                                                            "android.intent.action.ATTACH_DATA"
                                                                    );
                                                                    setIntent2.setDataAndType(
                                                                            uri,
                                                                            "image/*"
                                                                    );
                                                                    setIntent2.putExtra(
                                                                            "jpg",
                                                                            "image/*"
                                                                    );
                                                                    setIntent2.addFlags(
                                                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                    );
                                                                    startActivity(
                                                                            Intent.createChooser(
                                                                                    setIntent2,
                                                                                    "Set wallpaper as:"
                                                                            )
                                                                    );
                                                                }

                                                                findViewById(R.id.progress_bar2)
                                                                        .setVisibility(View.GONE);

                                                            } catch (Exception e) {
                                                                // Error
                                                            }
                                                        });
                                                    } else {
                                                        try {
                                                            Intent setIntent2 = new Intent(
                                                                    "android.intent.action.ATTACH_DATA"
                                                            );
                                                            Uri savedUri = saveWallpaperAndGetUri(
                                                                    argbBitmap,
                                                                    elWallpaper.id
                                                            );

                                                            if (savedUri != null) {
                                                                setIntent2.setDataAndType(
                                                                        savedUri,
                                                                        "image/*"
                                                                );
                                                                setIntent2.putExtra(
                                                                        "jpg",
                                                                        "image/*"
                                                                );
                                                                setIntent2.addFlags(
                                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                );
                                                                startActivity(
                                                                        Intent.createChooser(
                                                                                setIntent2,
                                                                                "Set wallpaper as:"
                                                                        )
                                                                );
                                                            }
                                                            findViewById(R.id.progress_bar2)
                                                                    .setVisibility(View.GONE);
                                                        } catch (Exception e) {
                                                            // Error
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                                // captura general
                                            }
                                        });
                                    }
                                } catch (Exception ignored) {}
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                findViewById(R.id.progress_bar2).setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Saves the bitmap to shared storage and passes a content URI to the callback on the UI
     * thread. Below Android 10 without WRITE_EXTERNAL_STORAGE, it shows a dialog instead and never
     * calls the callback; a later grant reruns the action through onRequestPermissionsResult. From
     * Android 10 it writes through MediaStore, and below that it writes a file under the external
     * storage root.
     */
    private void saveWallpaperAndGetUri2(Bitmap bmp, String idWallpaper, java.util.function.Consumer<Uri> callback) {
        if (ContextCompat.checkSelfPermission(WallpaperActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED
                &&
                (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            // No estamos en condiciones de guardar, mostramos un mensaje...
            AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperActivity.this);
            // Share never comes here, so only codes 20 and 30 set a message; any other code would
            // show a dialog with just the button.
            if (theAction == 20) {
                builder.setMessage(R.string.permissionDownload);
            } else if (theAction == 30) {
                builder.setMessage(R.string.permissionSet);
            }
            builder.setCancelable(false)
                    .setPositiveButton(R.string.permissionOk, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // shouldShowRequestPermissionRationale is true after an earlier
                            // denial, and the user is then sent to the app's settings page. On the
                            // first request, or after a permanent denial, it is false and the
                            // system prompt is tried with code 100.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(WallpaperActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                String[] strings = new String[1];
                                strings[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(WallpaperActivity.this,
                                        strings, 100);
                            }
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                if (sdkVersion >= Build.VERSION_CODES.Q) {
                    // API 29 (Android 10) o superior
                    if (!executor.isShutdown()) {
                        executor.execute(() -> {
                            try {
                                // IS_PENDING hides the new entry from other apps until the bytes
                                // are written, and the update below clears it.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DISPLAY_NAME, idWallpaper + ".jpg");
                                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                                // RELATIVE_PATH places the file in the shared Pictures folder.
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                                values.put(MediaStore.MediaColumns.IS_PENDING, true);

                                // insert returns null on failure, and the callback is then
                                // skipped.
                                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                if (uri != null) {
                                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                                    try {
                                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                                    } finally {
                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                    }

                                    // Clearing first makes the update change only the pending
                                    // flag.
                                    values.clear();
                                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                                    getContentResolver().update(uri, values, null, null);
                                    runOnUiThread(() -> callback.accept(uri));
                                }
                            } catch (Exception e) {
                                // Error
                            }
                        });
                    }
                } else {
                    if (!executor.isShutdown()) {
                        executor.execute(() -> {
                            // Below Android 10 the file goes into a folder at the external storage
                            // root, created on first use; saving the same id again overwrites the
                            // earlier file.
                            File folder = new File(Environment.getExternalStorageDirectory().toString() +
                                    "/Amazing Cars Wallpapers");

                            if (!folder.exists()) {
                                folder.mkdirs();
                            }

                            File file = new File(folder, idWallpaper + ".jpg");

                            try (FileOutputStream out = new FileOutputStream(file)) {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();

                                // The scan broadcast asks the media scanner to index the file so
                                // galleries show it.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                                sendBroadcast(intent);

                                // For a file outside app storage, getUriForFile works only if the
                                // provider's paths include this folder; otherwise it throws and
                                // the callback is skipped.
                                Uri contentUri = FileProvider.getUriForFile(
                                        this,
                                        getApplicationContext().getPackageName() + ".provider",
                                        file
                                );

                                // Only API 24+ branches call this method, so this check passes for
                                // them.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    runOnUiThread(() -> callback.accept(contentUri));
                                }

                            } catch (Exception e) {
                                // Error
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // captura general
            }
        }
    }

    /**
     * Synchronous twin of saveWallpaperAndGetUri2, used below API 24 and run on the UI thread. It
     * returns the content URI, or null when the permission dialog is shown, the insert fails or
     * any write step throws.
     */
    private Uri saveWallpaperAndGetUri(Bitmap bmp, String idWallpaper) {
        if (ContextCompat.checkSelfPermission(WallpaperActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED
                &&
                (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            // No estamos en condiciones de guardar, mostramos un mensaje...
            AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperActivity.this);
            if (theAction == 20) {
                builder.setMessage(R.string.permissionDownload);
            } else if (theAction == 30) {
                builder.setMessage(R.string.permissionSet);
            }
            builder.setCancelable(false)
                    .setPositiveButton(R.string.permissionOk, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(WallpaperActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                String[] strings = new String[1];
                                strings[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(WallpaperActivity.this,
                                        strings, 100);
                            }
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            // Null tells the caller to skip the viewer or chooser; if the permission is granted,
            // the action resumes from onRequestPermissionsResult.
            return null;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            // API 29 (Android 10) o superior
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, idWallpaper + ".jpg");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                values.put(MediaStore.MediaColumns.IS_PENDING, true);

                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    } finally {
                        outputStream.close();
                    }
                    // Reuses the same values, so the update rewrites the name, type and path along
                    // with the cleared pending flag.
                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                    getContentResolver().update(uri, values, null, null);
                    return uri;
                }

                return null;
            } catch (Exception e) {
                return null;
            }
        } else {
            File folder = new File(Environment.getExternalStorageDirectory().toString() +
                    "/Amazing Cars Wallpapers");
            // mkdirs returns false when the folder already exists; the result is ignored and the
            // write proceeds.
            folder.mkdirs(); // Crea la carpeta si no existe
            File file = new File(folder, idWallpaper + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                sendBroadcast(intent); // Actualiza MediaStore
                return FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file
                );
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Resumes a download or set-as once the storage permission requested with code 100 is granted.
     * Other request codes, such as 101 for notifications, and denials do nothing. Share is not
     * resumed because its path never asks for this permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int REQUEST_CODE = 100;
        if (requestCode == REQUEST_CODE) {
            // Code 100 requests a single permission, so the first result decides. An empty array,
            // which comes with an interrupted request, is ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (theAction == 20) {
                    downloadWallpaper(elW);
                } else if (theAction == 30) {
                    setWallpaper(elW);
                }
            }
        }
    }

    /**
     * Returns true whenever any network is active, even one without working internet access;
     * onCreate calls it once to choose between the content and the no-internet message.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
