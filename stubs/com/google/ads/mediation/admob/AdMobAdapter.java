// Stand-in for Google Mobile Ads (an ad service, not rebuilt here).
package com.google.ads.mediation.admob;

/** Names the AdMob network when a request carries network extras, such as npa=1. */
public class AdMobAdapter {
}
