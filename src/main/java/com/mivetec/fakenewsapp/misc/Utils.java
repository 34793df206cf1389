/*
 * Static helpers shared by the screens and services. They cover tagged logging whose debug output
 * follows the app's debuggable flag, a one-time first-launch check kept in the app preferences,
 * and in-place recolouring of background drawables. They also give the status bar height and copy
 * a stream to a file.
 */
package com.mivetec.fakenewsapp.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;

import androidx.annotation.ColorInt;

import com.mivetec.fakenewsapp.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logging and small helpers shared by the screens and services.
 */
public abstract class Utils {

    private static final String TAG = "FakeNewsApp";
    private static final String FIRST_LAUNCH = "first_launch";

    /**
     * Debug messages are logged only for a debuggable build, once initializeUtils has run. Errors
     * are always logged.
     */
    private static boolean debugLogging = true;

    /**
     * Reads FLAG_DEBUGGABLE from the application info. Until this runs, debugLogging keeps its
     * starting value of true, so earlier debug messages are logged on any build.
     */
    public static void initializeUtils(Context context) {
        debugLogging = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /**
     * True only on the app's first run: the first call remembers in the app preferences that the
     * app has been launched.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean firstLaunch = preferences.getBoolean(FIRST_LAUNCH, true);
        if (firstLaunch) {
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a second call in the same process already returns false.
            preferences.edit().putBoolean(FIRST_LAUNCH, false).apply();
        }
        return firstLaunch;
    }

    /**
     * Recolours a background drawable (a shape, as in summary_view, or a plain colour) in place.
     */
    public static void updateDrawableBackgroundColor(Drawable background, @ColorInt int color) {
        // mutate gives this drawable its own state, so drawables loaded from the same resource for
        // other views keep their colour.
        Drawable drawable = background.mutate();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else {
            logE("Cannot recolour drawable: " + drawable);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, and the height then
        // falls back to 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Overwrites the file and closes only the output stream, leaving the input stream open for the
     * caller.
     */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // read may fill only part of the buffer, so only the bytes read are written. A
                // 10000-byte stream read in full chunks goes out as 8192 bytes, then 1808.
                out.write(buffer, 0, read);
            }
        }
    }
}
