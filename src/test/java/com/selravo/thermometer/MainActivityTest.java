/*
 * Robolectric tests that launch MainActivity through the Start helpers and check what the user
 * sees for each source, the menu's intents, the rating and ad thresholds, the daily alarm and the
 * weather lookup against a local WeatherService. Each test starts with a 30.0 °C battery reading,
 * and the weather tests point Weather at the local service by system property, which is cleared
 * after each test.
 */
package com.selravo.thermometer;

import static com.selravo.thermometer.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selravo.thermometer.activities.MainActivity;
import com.selravo.thermometer.cache.RawCache;
import com.selravo.thermometer.model.CPU;
import com.selravo.thermometer.model.Weather;
import com.selravo.thermometer.utils.UtilAds;
import com.selravo.thermometer.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import weather.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void battery() {
        // 300 tenths of a degree, shown as 30.0 °C whenever the battery source is chosen.
        Start.battery(300);
    }

    private static String started() {
        // Takes the next recorded started activity off the queue, so each call sees a different
        // one.
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    @Test
    public void startShowsStoredSourceBannerAndScreenView() {
        // Index 2 is the battery source, so the button names it and the title shows 30.0 °C.
        Utils.storeSourceKey(app(), 2);
        MainActivity activity = launch();
        assertEquals("Battery temperature", ((TextView) activity.findViewById(R.id.btn_sources)).getText().toString());
        assertEquals("Thermometer : 30.0 °C", title(activity));
        assertTrue(((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.endsWith("screenview: Main"));
        assertTrue(UtilAds.INTERSTITIAL_AD.isLoaded());
    }

    @Test
    public void chosenSourceIsLoadedAndStored() {
        MainActivity activity = launch();
        // With nothing stored the default source is used, shown here as 16.0 °C.
        assertEquals("Thermometer : 16.0 °C", title(activity));
        choose(activity, 2);
        assertEquals("Thermometer : 30.0 °C", title(activity));
        assertEquals(2, Utils.sourceKey(app()));
    }

    @Test
    public void ambientReadingsOrNotAvailableWithoutSensor() {
        MainActivity activity = launch();
        choose(activity, 0);
        assertEquals("Thermometer : not available", title(activity));
        assertEquals("No ambient temperature sensor", ShadowToast.getTextOfLatestToast());
        // The stored source stays 1 when the ambient choice fails for lack of a sensor.
        assertEquals(1, Utils.sourceKey(app()));

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors()).addSensor(sensor);
        choose(activity, 0);
        // A reading sent after the choice reaches the registered listener and becomes the title.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {21.5f}).build());
        assertEquals("Thermometer : 21.5 °C", title(activity));
    }

    @Test
    public void cpuTemperatureFromThermalFileOrToast() throws Exception {
        File thermal = File.createTempFile("thermal", "");
        Files.write(thermal.toPath(), "45500\n".getBytes());
        String[] kernelFiles = CPU.THERMAL_FILES;
        MainActivity activity = launch();
        try {
            // The missing first path is skipped and the second file's 45500 millidegrees read as
            // 45.5.
            CPU.THERMAL_FILES = new String[] {thermal + ".missing", thermal.getPath()};
            choose(activity, 3);
            assertEquals("Thermometer : 45.5 °C", title(activity));
            CPU.THERMAL_FILES = new String[] {thermal + ".missing"};
            choose(activity, 3);
            assertEquals("The CPU temperature can't be read", ShadowToast.getTextOfLatestToast());
        } finally {
            // THERMAL_FILES is static, so it is restored for the tests that follow.
            CPU.THERMAL_FILES = kernelFiles;
        }
    }

    @Test
    public void unitSwitchFollowsInTitleGaugeMenuAndNextStart() {
        Utils.storeSourceKey(app(), 2);
        MainActivity activity = launch();
        menu(activity, "action_units");
        assertEquals("Thermometer : 86.0 °F", title(activity));
        // 30 °C converts to 86 °F, and the gauge's field holds the converted value too.
        assertEquals(86f, ReflectionHelpers.<Float>getField(activity.findViewById(R.id.thermometer), "currentTemp"), 0f);
        assertEquals("Show in Celsius", shadowOf(activity).getOptionsMenu().findItem(R.id.action_units).getTitle().toString());
        // A fresh launch still shows Fahrenheit, so the unit is kept across starts.
        assertEquals("Thermometer : 86.0 °F", title(launch()));
    }

    @Test
    public void menuDialogsStartTheirIntents() {
        MainActivity activity = launch();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_magnetometer).isVisible());
        String[][] links = {
                {"action_rate", "market://details?id=com.selravo.thermometer"},
                {"action_more_apps", "market://search?q=pub:Selravo"},
                {"action_contact", "mailto:"},
                {"action_compass", "market://details?id=com.selravo.compass"},
                {"action_magnetometer", "market://details?id=com.selravo.magnetometer"},
                {"action_demo_video", "vnd.youtube:selravo_thermometer_demo"}};
        for (String[] link : links) {
            // Each item opens a dialog whose positive button starts the link, checked by its data
            // string.
            menu(activity, link[0]);
            press(true);
            assertEquals(link[1], started());
        }
        menu(activity, "action_privacy_policy");
        assertTrue(started().endsWith("privacy_policy.html"));
        menu(activity, "action_cookies");
        // Cookies and How it works only show dialogs, checked by their text.
        assertTrue(dialogText().contains("cookies"));
        menu(activity, "action_how_it_works");
        assertTrue(dialogText().startsWith("How it works / "));
    }

    @Test
    public void ratingDialogPastThresholdsUntilNever() {
        launch();
        launch();
        launch();
        // After three launches, moving the first launch back three days passes the time check; the
        // fourth launch is still below five, so only the fifth shows the dialog.
        days(3);
        launch();
        assertEquals("none", dialogText());
        launch();
        assertTrue(dialogText().startsWith("Rate this app"));
        // No sets the never flag, so the next launch shows nothing.
        press(false);
        launch();
        assertEquals("none", dialogText());
    }

    @Test
    public void interstitialShownWhenDueAndOnlineOnly() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, no interstitial is logged during these five launches.
        for (int i = 0; i < 5; i++) {
            launch();
        }
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        launch();
        // Back online, the sixth launch shows exactly one and the counter drops below the
        // threshold again.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertFalse(UtilAds.mustBeDisplayed(app()));
    }

    @Test
    public void oneAlarmWhoseNotificationOpensTheApp() throws Exception {
        launch();
        launch();
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Two starts leave one alarm, since each schedule reuses the same PendingIntent.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        alarm();
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private WeatherService service;

    private void weatherService(boolean granted) throws Exception {
        service = new WeatherService(Paths.get("stubs/weather/observations.csv"));
        // start(0) lets the service pick a free port and returns it; Weather reads this base URL
        // on each request.
        System.setProperty(Weather.URL_PROPERTY, "http://127.0.0.1:" + service.start(0) + "/v1/forecast");
        if (granted) {
            grant();
        }
    }

    @After
    public void stopWeatherService() {
        if (service != null) {
            service.stop();
        }
        // Cleared so a later test uses Weather's default URL.
        System.clearProperty(Weather.URL_PROPERTY);
    }

    @Test
    public void weatherOfLastLocationThenFromCache() throws Exception {
        weatherService(true);
        fix("48.8:2.3");
        MainActivity activity = launch();
        choose(activity, 4);
        // The progress dialog is checked before settle, which waits for it to close.
        assertEquals("Loading the weather temperature / Please wait…", dialogText());
        settle();
        assertEquals("Thermometer : 12.5 °C", title(activity));
        // With the service stopped, the same 12.5 °C has to come from the 30-minute cache.
        service.stop();
        choose(activity, 4);
        settle();
        assertEquals("Thermometer : 12.5 °C", title(activity));
    }

    @Test
    public void weatherAfterOneLocationUpdateWithoutLastLocation() throws Exception {
        weatherService(true);
        Utils.storeSourceKey(app(), 4);
        MainActivity activity = launch();
        // No last known location exists at launch, so the value appears only after this update.
        fix("59.9:10.7");
        settle();
        assertEquals("Thermometer : -3.0 °C", title(activity));
    }

    @Test
    public void weatherFailuresAndRefusals() throws Exception {
        weatherService(false);
        MainActivity activity = launch();
        choose(activity, 4);
        press(true);
        settle();
        // A denial with the rationale flag set is expected to show the explanation dialog.
        deny(activity);
        assertEquals("The weather temperature needs your location.", dialogText());

        grant();
        // With GPS off, the choice asks to enable it instead of looking the weather up.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        choose(activity, 4);
        assertTrue(dialogText().startsWith("Enable GPS / "));

        // Port 1 on the local host is expected to refuse the connection, so the lookup fails and a
        // toast reports it.
        System.setProperty(Weather.URL_PROPERTY, "http://127.0.0.1:1/v1/forecast");
        fix("48.8:2.3");
        choose(activity, 4);
        settle();
        assertEquals("No weather temperature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedValueExpires() {
        RawCache.cache(app(), "key", "12.5");
        assertTrue(RawCache.isInCache(app(), "key"));
        // 31 minutes back is past the 30-minute limit that isInCache applies.
        new File(app().getCacheDir(), "key").setLastModified(System.currentTimeMillis() - 31 * 60000);
        assertFalse(RawCache.isInCache(app(), "key"));
    }
}
