/*
 * Reads and writes the single private preferences file that also holds AppRater's and UtilAds'
 * counters, so every key in it must stay distinct.
 */
package com.selravo.thermometer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The app's stored settings (unit, source) and small shared helpers.
 */
public class Utils {

    private static final String PREFERENCES = "ThermometerPreferences";

    // Written by MainActivity.changeUnit through savePreferenceValue: true for Celsius.
    private static final String UNIT_KEY = "UnitKey";

    private static final String SOURCE_KEY = "SourceKey";

    // The extrapolated temperature, MainActivity's default source.
    private static final int DEFAULT_SOURCE = 1;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void savePreferenceValue(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isCelsiusUnit(Context context) {
        return getPreferences(context).getBoolean(UNIT_KEY, true);
    }

    /**
     * The index of the chosen source, 1 when none has been stored; MainActivityTest shows index 2
     * as the battery temperature.
     */
    public static int sourceKey(Context context) {
        return getPreferences(context).getInt(SOURCE_KEY, DEFAULT_SOURCE);
    }

    public static void storeSourceKey(Context context, int source) {
        getPreferences(context).edit().putInt(SOURCE_KEY, source).apply();
    }

    /**
     * Example: 30 gives 30 * 9 / 5 + 32 = 86, and -30 gives -22.
     */
    public static float celsiusToFarenheit(float celsius) {
        return celsius * 9 / 5 + 32;
    }

    public static void closeDialog(MaterialDialog dialog) {
        // Dismisses only a dialog that exists and is showing, so it can be called at any time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
