package com.pritavan.carswallpapers.activities;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Ads loaded on one screen and shared with the others. Each ad is single use: whoever shows it
 * sets its slot back to null.
 */
public class Global {
    /**
     * Null whenever no loaded ad is waiting to be shown; a screen that finds it null shows
     * nothing.
     */
    public static RewardedAd rewardedAd;
    public static InterstitialAd mInterstitialAd;
}
