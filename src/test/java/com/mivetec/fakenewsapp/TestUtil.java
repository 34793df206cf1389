package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.mivetec.fakenewsapp.misc.DetectionData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Helpers for tests: waiting for work that ends on the main looper, and clearing DetectionData's
 * static state, which outlives a test, and starting the API stand-in where the app looks for it.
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

    /** The API stand-in with its own data, expecting the credentials the app was built with. */
    public static ApiServer startApiServer(File feedbackFolder) throws IOException {
        return startApiServer(new File("stubs/server/api-data.json"), feedbackFolder, null);
    }

    /** The API stand-in serving the given data; a non-null password is one the app does not send. */
    public static ApiServer startApiServer(String json, String password) throws IOException {
        File data = Files.createTempFile("api-data", ".json").toFile();
        data.deleteOnExit();
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return startApiServer(data, Files.createTempDirectory("feedback").toFile(), password);
    }

    private static ApiServer startApiServer(File data, File feedbackFolder, String password) throws IOException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ApiServer server = new ApiServer(ApiServer.DEFAULT_PORT, data, feedbackFolder,
                context.getString(R.string.api_username), password != null ? password : context.getString(R.string.api_password));
        server.start();
        return server;
    }

    /** Downloads detection data from a stand-in serving the given test resource. */
    public static void useDetectionData(String resource) throws Exception {
        resetDetectionData();
        ApiServer server = startApiServer(new String(Files.readAllBytes(new File("src/test/resources", resource).toPath()), StandardCharsets.UTF_8), null);
        try {
            DetectionData.downloadDetectionData(RuntimeEnvironment.getApplication(), () -> { }, () -> { });
            waitUntil(DetectionData::isDataDownloaded);
        } finally {
            server.stop();
        }
    }
}
