package com.pritavan.carswallpapers.activities;

/**
 * The user's consent to personalized ads. Until it is given, every ad request asks for
 * non-personalized ads.
 */
public class PersonalizedAds {
    /**
     * Static, so it starts false in every new process.
     */
    public static boolean isPersonalized = false;
}
