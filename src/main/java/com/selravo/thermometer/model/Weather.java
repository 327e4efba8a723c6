package com.selravo.thermometer.model;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/**
 * The current temperature at given coordinates, from a keyless current-weather HTTP service.
 */
public class Weather {

    // The service's base URL is set by this system property; Open-Meteo's forecast by default.
    public static final String URL_PROPERTY = "weather.url";

    private static final String DEFAULT_URL = "https://api.open-meteo.com/v1/forecast";

    private static final int TIMEOUT_MS = 15000;

    /** The current temperature in °C, or null on any failure. */
    public Double getTemperature(float lat, float lng) {
        try {
            URL url = new URL(String.format(Locale.US, "%s?latitude=%.4f&longitude=%.4f&current_weather=true",
                    System.getProperty(URL_PROPERTY, DEFAULT_URL), lat, lng));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                return new JSONObject(body).getJSONObject("current_weather").getDouble("temperature");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
