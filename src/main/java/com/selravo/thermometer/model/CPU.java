package com.selravo.thermometer.model;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The CPU temperature, read from the kernel's thermal files.
 */
public class CPU {

    // Tried in this order; each holds millidegrees Celsius.
    public static String[] THERMAL_FILES = {
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/class/hwmon/hwmon0/temp1_input"
    };

    /** The first readable file's value in degrees Celsius, or -1 when none can be read. */
    public static float getCPUTemperature() {
        for (String path : THERMAL_FILES) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                return Float.parseFloat(reader.readLine().trim()) / 1000f;
            } catch (Exception e) {
                // missing, unreadable or not a number: the next file is tried
            }
        }
        return -1;
    }
}
