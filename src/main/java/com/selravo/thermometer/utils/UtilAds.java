package com.selravo.thermometer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial shared by every screen, and the stored count of screens that says when it is due.
 */
public class UtilAds {

    public static InterstitialAd INTERSTITIAL_AD;

    private static final String COUNTER_KEY = "AdsCounter";

    // An interstitial is due once this many screens have been shown since the last one.
    private static final int SCREENS_BETWEEN_ADS = 5;

    public static void init(Context context, boolean reset) {
        SharedPreferences preferences = Utils.getPreferences(context);
        if (reset || !preferences.contains(COUNTER_KEY)) {
            preferences.edit().putInt(COUNTER_KEY, 0).apply();
        }
    }

    public static void incCounter(Context context) {
        SharedPreferences preferences = Utils.getPreferences(context);
        preferences.edit().putInt(COUNTER_KEY, preferences.getInt(COUNTER_KEY, 0) + 1).apply();
    }

    public static boolean mustBeDisplayed(Context context) {
        return Utils.getPreferences(context).getInt(COUNTER_KEY, 0) >= SCREENS_BETWEEN_ADS;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
