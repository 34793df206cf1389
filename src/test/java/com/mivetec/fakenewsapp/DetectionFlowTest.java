/*
 * Drives the whole detection pipeline under Robolectric with native graphics, with ShadowScreen
 * supplying the frames and ShadowMediaProjection the capture grant. setUp starts an ApiServer on a
 * temporary folder and waits for the detection data, so every test begins with data loaded. Each
 * test starts DetectorService with a start intent and shows bitmaps drawn by screenShowing. It
 * then checks EventBus posts, the windows in the shadow WindowManager, and the intents,
 * notifications and toasts the service leaves behind.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivetec.fakenewsapp.engine.BrokenLink;
import com.mivetec.fakenewsapp.engine.DetectionResult;
import com.mivetec.fakenewsapp.misc.DetectionData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import apiserver.ApiServer;
import robolectrichost.ShadowMediaProjection;
import robolectrichost.ShadowScreen;

/** From the capture grant to highlight cards and back: DetectorService, text recognition, the engine and the overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScreen.class, ShadowMediaProjection.class}, qualifiers = "w800dp-h600dp-mdpi")
public class DetectionFlowTest {

    // A new folder for each test, handed to the ApiServer in setUp.
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetDetectionData();
        BrokenLink.initialize(application);
        // ShadowScreen keeps static state, so it is cleared here and frames from an earlier test
        // don't carry over.
        ShadowScreen.reset();
        server = TestUtil.startApiServer(temporaryFolder.getRoot());
        // The callbacks are empty because the test only needs the data, and the wait below covers
        // the asynchronous download.
        DetectionData.downloadDetectionData(application, () -> { }, () -> { });
        TestUtil.waitUntil(DetectionData::isDataDownloaded);
    }

    @After
    public void tearDown() {
        server.stop();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0); // outlives a test
    }

    // Draws black text on a white 800 by 600 bitmap, the size of the w800dp-h600dp screen at mdpi,
    // where one dp is one pixel. Baselines start at y = 100 and sit 120 pixels apart, so two lines
    // land at 100 and 220.
    static Bitmap screenShowing(String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 100 + i * 120, paint);
        }
        return bitmap;
    }

    /** Notes the overlay's cards when a broken link arrives, after the overlay has added its card. */
    public static class LabelsAtBrokenLink {
        private final ViewGroup overlayRoot;
        /**
         * volatile so that the subscriber's write is seen by whichever thread polls it. It stays
         * null until a broken link has been seen.
         */
        volatile List<String> labels;
        int children;

        LabelsAtBrokenLink(ViewGroup overlayRoot) {
            this.overlayRoot = overlayRoot;
        }

        /**
         * MAIN delivery reads the overlay's views on the main thread, which owns them.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(BrokenLink brokenLink) {
            children = overlayRoot.getChildCount();
            labels = labels(overlayRoot);
        }
    }

    // Collects, in child order, the text of each child's R.id.label view. Children without one add
    // nothing, so the list can be shorter than the child count.
    private static List<String> labels(ViewGroup overlayRoot) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < overlayRoot.getChildCount(); i++) {
            TextView label = overlayRoot.getChildAt(i).findViewById(R.id.label);
            if (label != null) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    @Test
    public void capturedFrameEndsInHighlightCardsAndStopRemovesThem() {
        // -1 is Activity.RESULT_OK, the result code of a granted capture request. create followed
        // by startCommand runs the service as the platform would on start.
        ServiceController<DetectorService> service = Robolectric.buildService(DetectorService.class,
                DetectorService.getStartIntent(application, -1, ShadowMediaProjection.captureGrant())).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(application.getString(R.string.detection_on_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.APP_NOTIFICATION_CHANNEL, notification.getChannelId());
        // Robolectric only records started activities, so the test builds the overlay itself from
        // the recorded intent.
        Intent overlayStart = shadowOf(application).getNextStartedActivity();
        assertEquals(OverlayActivity.START_OVERLAY, overlayStart.getStringExtra(OverlayActivity.OVERLAY_CONTROL));
        ActivityController<OverlayActivity> overlay = Robolectric.buildActivity(OverlayActivity.class, overlayStart).setup();
        assertTrue(ShadowScreen.isCapturing());

        WindowManager windowManager = (WindowManager) application.getSystemService(WindowManager.class);
        // The overlay's root is taken as the first window in the shadow WindowManager.
        ViewGroup overlayRoot = (ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        LabelsAtBrokenLink brokenLinkSeen = new LabelsAtBrokenLink(overlayRoot);
        // Registered only while the frame is shown, and unregistered even if the wait fails, so it
        // can't receive events from later tests.
        EventBus.getDefault().register(brokenLinkSeen);
        try {
            ShadowScreen.show(screenShowing("Nem fogod elhinni, sokkoló hír!", "Forrás: www.halott.invalid"));
            TestUtil.waitUntil(() -> brokenLinkSeen.labels != null);
        } finally {
            EventBus.getDefault().unregister(brokenLinkSeen);
        }

        // summary + "Nem" "fogod" "elhinni" "sokkoló" + the broken link while it shows
        assertEquals(List.of("Kattintásvadász", "Vélemény", "Nem elérhető link"), brokenLinkSeen.labels);
        // Only three of the six children have an R.id.label view.
        assertEquals(6, brokenLinkSeen.children);
        TextView percentage = overlayRoot.findViewById(R.id.percentageTextView);
        assertEquals("90%", percentage.getText().toString());
        assertEquals(application.getString(R.string.summary_very_suspicious),
                ((TextView) overlayRoot.findViewById(R.id.summaryLabel)).getText().toString());
        // The broken-link card leaves again, so the count drops back to five.
        TestUtil.waitUntil(() -> overlayRoot.getChildCount() == 5);

        // Sends the stop intent to the same service instance as a second start command with id 2.
        service.withIntent(DetectorService.getStopIntent(application)).startCommand(0, 2);
        TestUtil.waitUntil(() -> !ShadowScreen.isCapturing());
        // The service starts the overlay again with its stop intent. Delivering that intent
        // through newIntent makes the overlay finish, and after its teardown no window is left.
        Intent overlayStop = shadowOf(application).getNextStartedActivity();
        overlay.newIntent(overlayStop);
        assertTrue(overlay.get().isFinishing());
        overlay.pause().stop().destroy();
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void framesInsideTheUpdateIntervalAreDroppedAndTaskRemovalStops() throws Exception {
        // Sets a 60-second interval, written with commit so it is stored before the service
        // starts. The second frame, shown seconds after the first, then falls inside the interval
        // and is dropped.
        application.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, 0).edit().putInt(SettingsActivity.UPDATE_INTERVAL, 60_000).commit();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90); // landscape
        ServiceController<DetectorService> service = Robolectric.buildService(DetectorService.class,
                DetectorService.getStartIntent(application, -1, ShadowMediaProjection.captureGrant())).create().startCommand(0, 1);
        // Reuses the engine test's subscriber to collect DetectionResult posts.
        DetectorEngineTest.Posted counter = new DetectorEngineTest.Posted();
        List<DetectionResult> results = counter.results;
        EventBus.getDefault().register(counter);
        try {
            ShadowScreen.show(screenShowing("sokkoló"));
            TestUtil.waitUntil(() -> results.size() == 1);
            ShadowScreen.show(screenShowing("szörnyű"));
            Thread.sleep(2000); // real time, as recognition takes: Robolectric's SystemClock.sleep only moves its clock
            // Runs anything queued on the main looper, so a result posted late would be counted
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, results.size());
        } finally {
            EventBus.getDefault().unregister(counter);
        }

        // Forgets earlier started activities, so the next one read is the overlay stop caused by
        // task removal.
        shadowOf(application).clearNextStartedActivities();
        // Calls onTaskRemoved with a null intent, as the platform would when the app's task is
        // removed.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        TestUtil.waitUntil(() -> !ShadowScreen.isCapturing());
        assertEquals(ChatHeadService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals(OverlayActivity.STOP_OVERLAY, shadowOf(application).getNextStartedActivity().getStringExtra(OverlayActivity.OVERLAY_CONTROL));
        assertEquals(application.getString(R.string.service_stopped_message), ShadowToast.getTextOfLatestToast());
    }
}
