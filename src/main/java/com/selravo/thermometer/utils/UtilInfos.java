package com.selravo.thermometer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.selravo.thermometer.R;

/**
 * Intents of the menu's links: e-mail, store pages, video and web pages.
 */
public class UtilInfos {

    public static void contact(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.contact_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(intent);
    }

    public static void launchMarketLink(Activity activity, String packageName) {
        launch(activity, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void launchYoutubeVideo(Activity activity, String id) {
        launch(activity, "vnd.youtube:" + id, "https://www.youtube.com/watch?v=" + id);
    }

    public static void launchUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Views uri in the app that handles it, or webUrl in the browser when no app does. */
    static void launch(Activity activity, String uri, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            launchUrl(activity, webUrl);
        }
    }
}
