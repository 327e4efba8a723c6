package com.selravo.thermometer.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * String values kept in the app's cache folder, a file per key, and reused for a limited time.
 */
public class RawCache {

    private static final long CACHE_DURATION_MS = TimeUnit.MINUTES.toMillis(30);

    private static File file(Context context, String key) {
        return new File(context.getCacheDir(), key);
    }

    public static boolean isInCache(Context context, String key) {
        File file = file(context, key);
        return file.exists() && System.currentTimeMillis() - file.lastModified() < CACHE_DURATION_MS;
    }

    public static String fromCache(Context context, String key) {
        try (InputStream in = new FileInputStream(file(context, key))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return null;
        }
    }

    public static void cache(Context context, String key, String value) {
        try (OutputStream out = new FileOutputStream(file(context, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // not kept: the value is looked up again next time
        }
    }
}
