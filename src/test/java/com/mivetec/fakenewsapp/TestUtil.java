package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mivetec.fakenewsapp.misc.DetectionData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import robolectrichost.ShadowMediaProjection;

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
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void resetDetectionData() throws ReflectiveOperationException {
        for (String name : new String[] {"expressionsMap", "categories"}) {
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

    /** Plays the system listing DetectorService among the running services. */
    public static void markDetectionActive() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), DetectorService.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(List.of(info));
    }

    /** Start button of Main or Info: a refused capture prompt shows a toast, a granted one starts detection. */
    public static void assertStartFlow(Activity activity) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            activity.findViewById(R.id.startServiceButton).performClick();
            ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MainActivity.DETECTION_REQUEST_CODE, prompt.requestCode);
            shadowOf(activity).receiveResult(prompt.intent, result, result == Activity.RESULT_OK ? ShadowMediaProjection.captureGrant() : null);
            assertEquals(activity.getString(result == Activity.RESULT_OK ? R.string.service_started_message : R.string.permission_denied),
                    ShadowToast.getTextOfLatestToast());
        }
        Intent detector = application.getNextStartedService();
        assertEquals(DetectorService.class.getName(), detector.getComponent().getClassName());
        assertEquals("detector_start", detector.getStringExtra("detector_control"));
        assertEquals(ChatHeadService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        assertEquals(null, application.getNextStartedService());
    }

    /** Stop button of Main or Info while detection runs: service, overlay and chat head are stopped. */
    public static void assertStopFlow(Activity activity) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        markDetectionActive();
        activity.findViewById(R.id.stopServiceButton).performClick();
        assertEquals("detector_stop", application.getNextStartedService().getStringExtra("detector_control"));
        assertEquals(ChatHeadService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertEquals(OverlayActivity.STOP_OVERLAY, application.getNextStartedActivity().getStringExtra(OverlayActivity.OVERLAY_CONTROL));
        assertEquals(activity.getString(R.string.service_stopped_message), ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.startServiceButton).getVisibility());
    }

    /** Clicks the view that shows the given text, as a user would. */
    public static void click(Activity activity, int text) {
        ArrayList<android.view.View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.get(0).performClick());
    }
}
