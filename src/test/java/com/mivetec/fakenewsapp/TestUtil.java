package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.mivetec.fakenewsapp.misc.DetectionData;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests: waiting for work that ends on the main looper, and clearing DetectionData's
 * static state, which outlives a test.
 */
public final class TestUtil {

    private TestUtil() { }

    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void resetDetectionData() throws ReflectiveOperationException {
        for (String name : new String[] {"expresssionsMap", "categories"}) {
            Field field = DetectionData.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field ongoing = DetectionData.class.getDeclaredField("downloadOngoing");
        ongoing.setAccessible(true);
        ongoing.set(null, false);
    }
}
