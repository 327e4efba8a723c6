/*
 * Holds the helpers that MainActivityTest imports statically, and a start test that drives one
 * session from system properties. start prepares the device, launches MainActivity, then for each
 * known step acts, settles the main looper and prints the title, source button, dialog, latest
 * toast and next started intent. The helpers that touch the latest dialog act on whatever
 * ShadowDialog last recorded, so they assume the previous step opened it.
 */
package com.selravo.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.thermometer.activities.MainActivity;
import com.selravo.thermometer.model.CPU;
import com.selravo.thermometer.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric, its host here, as a phone would, from the manifest. It
 * plays the device's part from -D settings: battery (tenths of a degree, 300 if unset), ambient (a
 * sensor's reading), location (lat:lng, last known), gps=off, grant (location permissions given),
 * thermal (the kernel's thermal file); then the user's -Dsteps, comma-separated: source:N,
 * menu:action_x, yes, no (dialog buttons), fix:lat:lng (a location update), deny (permissions
 * refused), restart, days:N (as if N days had passed since the first launch), alarm (it fires).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Integer.getInteger falls back to 300 when battery is unset or not a number.
        battery(Integer.getInteger("battery", 300));
        if (System.getProperty("ambient") != null) {
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        }
        // GPS stays enabled unless gps is exactly off.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, !"off".equals(System.getProperty("gps")));
        if (System.getProperty("location") != null) {
            fix(System.getProperty("location"));
        }
        if (Boolean.getBoolean("grant")) {
            grant();
        }
        if (System.getProperty("thermal") != null) {
            // Only the given file is tried, so a missing or unreadable one makes the CPU source
            // fail.
            CPU.THERMAL_FILES = new String[] {System.getProperty("thermal")};
        }
        MainActivity activity = launch();
        report("start", activity);
        // An unset steps gives one empty step, which the default branch skips without settling or
        // reporting.
        for (String step : System.getProperty("steps", "").split(",")) {
            // The limit of 2 splits fix:48.8:2.3 into the word fix and the text 48.8:2.3.
            String[] words = step.split(":", 2);
            switch (words[0]) {
                case "source": choose(activity, Integer.parseInt(words[1])); break;
                case "menu": menu(activity, words[1]); break;
                case "yes": press(true); break;
                case "no": press(false); break;
                case "fix": fix(words[1]); break;
                case "deny": deny(activity); break;
                // Later steps act on the new activity.
                case "restart": activity = launch(); break;
                case "days": days(Integer.parseInt(words[1])); break;
                case "alarm": alarm(); break;
                default: continue;
            }
            settle();
            report(step, activity);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void battery(int tenths) {
        // A sticky broadcast stays for receivers registered later, so it can be sent before
        // launch; 300 reads as 30.0 °C.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
    }

    static SensorManager sensors() {
        return app().getSystemService(SensorManager.class);
    }

    static LocationManager locations() {
        return app().getSystemService(LocationManager.class);
    }

    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static MainActivity launch() {
        // setup runs the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, waiting for a weather lookup while its progress dialog shows. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        String ambient = System.getProperty("ambient");
        if (ambient != null) {
            Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            // Sent again on every settle so that listeners registered since the last one also get
            // the reading.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {Float.parseFloat(ambient)}).build());
        }
        // Waits at most 200 × 50 ms, ten seconds, while a MaterialDialog with a progress bar
        // shows; idling after each pause runs whatever was posted to the main looper meanwhile.
        for (int i = 0; i < 200 && dialog() instanceof MaterialDialog && dialog().isShowing()
                && ((MaterialDialog) dialog()).getProgressBar() != null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, leaving the dialog as it is.
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Dialog dialog() {
        // The latest dialog may already be dismissed, which is why callers also check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog dialog = dialog();
        if (dialog == null || !dialog.isShowing()) {
            // Tests compare with none when no dialog shows.
            return "none";
        }
        // A MaterialDialog reads as title / content; any other dialog is taken to be an
        // AlertDialog and reads as its message.
        return dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getTitleView().getText() + " / "
                + ((MaterialDialog) dialog).getContentView().getText() : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    static void choose(MainActivity activity, int source) {
        // The source list is expected to open as a MaterialDialog; setting the index then pressing
        // positive confirms the choice.
        activity.findViewById(R.id.btn_sources).performClick();
        ((MaterialDialog) dialog()).setSelectedIndex(source);
        press(true);
    }

    static void menu(MainActivity activity, String item) {
        // The id name is resolved at run time, so steps can name any menu item; an unknown name
        // resolves to 0.
        shadowOf(activity).clickMenuItem(app().getResources().getIdentifier(item, "id", app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(boolean yes) {
        // Picks the button API by dialog type: yes is the positive button, no the negative.
        if (dialog() instanceof MaterialDialog) {
            ((MaterialDialog) dialog()).getActionButton(yes ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        } else {
            ((AlertDialog) dialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
    }

    static void fix(String latLng) {
        // Expects lat:lng; the location is stamped with the current time.
        String[] coordinates = latLng.split(":");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(coordinates[0]));
        location.setLongitude(Double.parseDouble(coordinates[1]));
        location.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(location);
    }

    /** The user refuses the location permissions that the app asked for. */
    static void deny(MainActivity activity) {
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // -1 is PackageManager.PERMISSION_DENIED, and the rationale flag set just before is what
        // shouldShowRequestPermissionRationale then returns.
        activity.onRequestPermissionsResult(1011, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
    }

    /** Moves the first launch that AppRater keeps back by that many days, as if they had passed. */
    static void days(int days) {
        SharedPreferences preferences = Utils.getPreferences(app());
        // Example: days 3 subtracts 259200000 ms; with no first launch stored the base is 0.
        preferences.edit().putLong("RaterFirstLaunch", preferences.getLong("RaterFirstLaunch", 0) - days * 86400000L).apply();
    }

    static void alarm() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        System.out.println("alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());
        // Fires the earliest scheduled alarm; idling then delivers its broadcast to NotifReceiver.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("notifications: " + shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications());
    }

    private static void report(String step, MainActivity activity) {
        // Taking the next started intent off the queue means each report lists only what its step
        // started.
        Intent started = shadowOf(app()).getNextStartedActivity();
        System.out.println("[" + step + "] title: " + title(activity)
                + "\n  source: " + ((TextView) activity.findViewById(R.id.btn_sources)).getText()
                + "\n  dialog: " + dialogText() + "\n  toast: " + ShadowToast.getTextOfLatestToast()
                + "\n  started: " + (started == null ? "none" : started.toUri(0)));
    }
}
