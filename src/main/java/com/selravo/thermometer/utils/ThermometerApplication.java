/*
 * Hands out analytics trackers, creating each one on its first request and reusing it afterwards.
 */
package com.selravo.thermometer.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's Application, named in the manifest: it keeps one analytics tracker per name.
 */
public class ThermometerApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so that two threads asking for the same name at once cannot both create a
     * tracker and one of them be lost.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }
}
