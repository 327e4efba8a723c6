/*
 * Decides when to ask for a rating from three stored values. onStart adds one to the launch count
 * and records the first launch time only once, and showRateDialogIfNeeded reads both together with
 * the never-again flag. Rate and No both set that flag, while Later sets nothing, so the dialog
 * comes back on the next check that passes the thresholds.
 */
package com.selravo.thermometer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.thermometer.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating once the app has been started often enough over enough days.
 */
public class AppRater {

    private static final String LAUNCH_COUNT = "RaterLaunchCount";

    private static final String FIRST_LAUNCH = "RaterFirstLaunch";

    private static final String DONT_SHOW_AGAIN = "RaterDontShowAgain";

    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    private static final long DAYS_UNTIL_PROMPT = 3;

    public static void onStart(Context context) {
        SharedPreferences preferences = Utils.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit()
                .putInt(LAUNCH_COUNT, preferences.getInt(LAUNCH_COUNT, 0) + 1);
        if (!preferences.contains(FIRST_LAUNCH)) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences preferences = Utils.getPreferences(context);
        // With no first launch stored the default is now, so the three-day check fails and no
        // dialog is shown.
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, System.currentTimeMillis());

        // Example: five launches with the first one three days back passes every check; four
        // launches, or a first launch two days back, returns here.
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)
                || preferences.getInt(LAUNCH_COUNT, 0) < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + TimeUnit.DAYS.toMillis(DAYS_UNTIL_PROMPT)) {
            return;
        }

        final MaterialDialog.SingleButtonCallback never = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Runs for both Rate and No, so rating also stops further prompts; the neutral
                // button has no callback.
                preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                if (which == DialogAction.POSITIVE) {
                    InfosWrapper.rate((Activity) context);
                }
            }
        };
        new MaterialDialog.Builder(context)
                .title(R.string.rate)
                .content(R.string.rate_msg)
                .positiveText(R.string.rate_yes)
                .neutralText(R.string.rate_later)
                .negativeText(R.string.rate_no)
                .onPositive(never)
                .onNegative(never)
                .show();
    }
}
