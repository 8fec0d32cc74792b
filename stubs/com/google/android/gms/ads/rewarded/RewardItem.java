// Stand-in for Google Mobile Ads (an ad service, not rebuilt here).
package com.google.android.gms.ads.rewarded;

/** The reward that a watched rewarded ad gives. */
public interface RewardItem {
}
