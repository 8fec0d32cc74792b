// Stand-in for Google Mobile Ads (an ad service, not rebuilt here).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the place of the ad server, which can't be had here. Every load reports a no-fill error,
 * later on the main thread as the real SDK does. Only a test's own call to setFills(true) makes a
 * load deliver an ad; a shown ad then reports shown, the earned reward (unless a test's own call
 * to setRewards(false) has the user close it early), then dismissed.
 */
public final class AdServer {
    private static boolean fills = false;
    private static boolean rewards = true;
    /** The ad unit of each load, in order. */
    public static final List<String> requests = new ArrayList<>();

    private AdServer() {
    }

    public static void setFills(boolean on) {
        fills = on;
    }

    public static void setRewards(boolean on) {
        rewards = on;
    }

    public static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, AdT ad) {
        requests.add(adUnitId);
        boolean fill = fills;
        post(() -> {
            if (fill) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    /** Shows a full-screen ad; reward runs only for a rewarded ad watched to its end. */
    public static void show(FullScreenContentCallback callback, Runnable reward) {
        boolean earned = rewards;
        post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (reward != null && earned) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
