/*
 * Store links: isGoogle compares the build flavour with the Google one, rate opens the app's own
 * store page and otherApps the publisher's, each falling back to a web page when no store app
 * answers.
 */
package com.selravo.thermometer.utils;

import android.app.Activity;

import com.selravo.thermometer.BuildConfig;

/**
 * The store links of the flavour that BuildConfig.FLAVOR names.
 */
public class InfosWrapper {

    private static final String GOOGLE_FLAVOR = "forGoogle";

    private static final String PUBLISHER = "Selravo";

    public static boolean isGoogle() {
        return GOOGLE_FLAVOR.equals(BuildConfig.FLAVOR);
    }

    public static void rate(Activity activity) {
        UtilInfos.launchMarketLink(activity, BuildConfig.APPLICATION_ID);
    }

    public static void otherApps(Activity activity) {
        UtilInfos.launch(activity, "market://search?q=pub:" + PUBLISHER,
                "https://play.google.com/store/apps/developer?id=" + PUBLISHER);
    }
}
