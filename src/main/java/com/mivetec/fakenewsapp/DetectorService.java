package com.mivetec.fakenewsapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.mivetec.fakenewsapp.engine.DetectorEngine;
import com.mivetec.fakenewsapp.misc.Utils;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This service displays an overlay activity then captures and processes the screen pixels.
 */
public class DetectorService extends Service {

    /**
     * Name given to the virtual display that mirrors the screen into the ImageReader.
     */
    private static final String SCREEN_CAPTURE_NAME = "fake_new_detector";

    /**
     * These extra keys are shared by getStartIntent, getStopIntent and onStartCommand. A key
     * changed on only one side makes onStartCommand log an error and stop the service.
     */
    private static final String DETECTION_SERVICE_CONTROL = "detector_control";
    private static final String DETECTION_SERVICE_START = "detector_start";
    private static final String DETECTION_SERVICE_STOP = "detector_stop";
    private static final String DETECTION_DATA = "detector_data";
    private static final String DETECTION_RESULT_CODE = "detector_res_code";

    /**
     * Notification id passed to startForeground. Android requires it to be non-zero.
     */
    private static final int DETECTION_SERVICE_ID = 1997;

    private MediaProjection mMediaProjection;
    private Display mDisplay;
    private VirtualDisplay mVirtualDisplay;
    private int mDensity;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private OrientationChangeCallback mOrientationChangeCallback;
    private ImageReader mImageReader;
    private Handler mHandler;

    /**
     * Minimum number of milliseconds between two processed frames. It is read from preferences in
     * onCreate and defaults to 2000.
     */
    private int updateInterval;
    /**
     * Cleared when a frame is handed to text recognition. Set again once the engine has received
     * every word of that frame.
     */
    private volatile boolean textRecognitionReady;
    /**
     * Cleared when a frame is taken and set again by a Timer thread after updateInterval. It is
     * written from that thread and read on the capture thread, so all access goes through the
     * synchronized accessors.
     */
    private volatile boolean timerReady;
    private synchronized boolean isTimerReady() {
        return timerReady;
    }
    private synchronized void setTimerReady(boolean timerReady) {
        this.timerReady = timerReady;
    }

    // Business logic module
    private DetectorEngine engine;
    // Text recognition client, used for every frame and closed with the service
    private TextRecognizer recognizer;

    // Intent for starting this service
    public static Intent getStartIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, DetectorService.class);
        // The start intent also carries the screen capture permission result: the code and data
        // that startProjection passes to getMediaProjection.
        intent.putExtra(DETECTION_SERVICE_CONTROL, DETECTION_SERVICE_START);
        intent.putExtra(DETECTION_RESULT_CODE, resultCode);
        intent.putExtra(DETECTION_DATA, data);
        return intent;
    }

    // Intent for stopping this service
    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, DetectorService.class);
        intent.putExtra(DETECTION_SERVICE_CONTROL, DETECTION_SERVICE_STOP);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Loading the app preferences
        SharedPreferences preferences = getSharedPreferences(
                MainActivity.APP_PREFERENCES_NAME,
                MODE_PRIVATE);

        // Background thread with a looper for the capture handler
        new Thread() {
            @Override
            public void run() {
                // prepare() must run before the Handler is built on this thread. mHandler is
                // assigned asynchronously, so it can still be null right after onCreate returns.
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();

        // Starting to listen for messages
        EventBus.getDefault().register(this);

        // Initiating flags for synchronization
        this.textRecognitionReady = true;
        // Both gates start open so the first captured frame is processed.
        this.timerReady = true;

        // Loading variables from preferences
        this.updateInterval =
                preferences.getInt(
                        SettingsActivity.UPDATE_INTERVAL,
                        SettingsActivity.DEFAULT_UPDATE_INTERVAL);

        // Instantiating the main business logic module
        this.engine = new DetectorEngine(this);
        this.recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no events reach a destroyed service.
        EventBus.getDefault().unregister(this);
        recognizer.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without extras there is no command to act on, so the service stops itself.
        if (intent == null || intent.getExtras() == null) {
            Utils.logE("No extras received in DetectorService. Shutting down...");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        if (extras.containsKey(DETECTION_SERVICE_CONTROL)) {
            // Parameter can be DETECTION_SERVICE_START or DETECTION_SERVICE_STOP
            if (Objects.equals(extras.getString(DETECTION_SERVICE_CONTROL),
                    DETECTION_SERVICE_START)) {
                // Instantiating notification
                Notification notification = createServiceNotification();
                // startForeground runs before startProjection because recent Android versions
                // refuse getMediaProjection unless a foreground service is already running.
                startForeground(DETECTION_SERVICE_ID, notification);
                // Starting the overlay activity
                startOverLay();
                // Starting projection service
                int resultCode = intent.getIntExtra(DETECTION_RESULT_CODE, 0);
                // resultCode defaults to 0 when the extra is missing.
                Intent data = intent.getParcelableExtra(DETECTION_DATA);
                startProjection(resultCode, data);
                return Service.START_NOT_STICKY;
            }
            else if (Objects.equals(extras.getString(DETECTION_SERVICE_CONTROL),
                    DETECTION_SERVICE_STOP)) {
                // The projection is stopped asynchronously on mHandler. Releasing the display and
                // reader happens later, in MediaProjectionStopCallback.
                stopOverlay();
                stopProjection();
                stopForeground(true);
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            else {
                Utils.logE("Unknows DETECTION_SERVICE_CONTROL. Shutting down...");
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        } else {
            Utils.logE("No DETECTION_SERVICE_CONTROL. Shutting down...");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    // Messages arrive via EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // Events are only logged here.
        Utils.log("Command arrived to service: " + message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    // Processes screenshots
    private void processScreenshot(Bitmap bitmap) {
        // Wrapping screenshot: the virtual display mirrors the screen in its current orientation,
        // so the captured image is already upright and its rotation is 0 degrees
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        // Extracting text from image
        // ML Kit task listeners run on the main thread by default, so the engine calls below
        // happen there. Each element with bounds is submitted in reading order. blockFinished
        // follows every block, and groupFinished follows the whole screenshot. Elements without a
        // bounding box are logged and skipped.
        recognizer.process(image)
                .addOnSuccessListener(visionText -> {
                    Utils.log("Screenshot processed.");
                    // Processing extracted data
                    List<Text.TextBlock> blocks = visionText.getTextBlocks();
                    for (Text.TextBlock block : blocks) {
                        List<Text.Line> lines = block.getLines();
                        for (Text.Line line : lines) {
                            for (Text.Element element : line.getElements()) {
                                if (element.getBoundingBox() != null) {
                                    engine.submitWord(element.getText(), element.getBoundingBox());
                                } else {
                                    Utils.logE("Element without bounds: " + element.getText());
                                }
                            }
                        }
                        engine.blockFinished();
                    }
                    engine.groupFinished();
                    // Allowing to process next image
                    this.textRecognitionReady = true;
                })
                .addOnFailureListener(e -> {
                    Utils.logE("Text recognition failed.", e);
                    // Allowing to process next image
                    this.textRecognitionReady = true;
                });
    }

    private void startProjection(int resultCode, Intent intent) {
        // Acquiring the Media Project Manager
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Handling manager failure
        if (projectionManager == null) {
            Utils.logE("Media Projection manager is null!");
            return;
        }
        // Checking if projection is already there
        if (mMediaProjection == null) {
            mMediaProjection = projectionManager.getMediaProjection(resultCode, intent);
            // Returning if projection was not obtained
            if (mMediaProjection == null) {
                return;
            }
            // Density comes from the system resources, not from this service's configuration.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            mDensity = metrics.densityDpi;
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager == null)
            {
                Utils.logE("Window manager is null!");
                return;
            }
            mDisplay = windowManager.getDefaultDisplay();
            createVirtualDisplay();
            // The listener recreates the virtual display whenever the display rotation changes.
            mOrientationChangeCallback = new OrientationChangeCallback(this);
            if (mOrientationChangeCallback.canDetectOrientation()) {
                mOrientationChangeCallback.enable();
            }
            // Stop notifications are delivered on the capture thread, the same thread that handles
            // images.
            mMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);
        }
    }

    // Stopping previously acquired projection
    private void stopProjection() {
        // The stop is posted to mHandler so it runs on the thread that owns the capture callbacks.
        if (mHandler != null) {
            mHandler.post(() -> {
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                }
            });
        }
    }

    // Creating the virtual display for the acquired projection
    private void createVirtualDisplay() {
        // Acquiring real screen size
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        if (windowManager == null) {
            Utils.logE("Window manager is null!");
            return;
        }
        // getRealSize includes the system bar areas, so the capture covers the full physical
        // screen.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        mWidth = size.x;
        mHeight = size.y;
        // Initializing virtual sceen
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREEN_CAPTURE_NAME,
                mWidth, mHeight, mDensity, getVirtualDisplayFlags(), mImageReader.getSurface(), null, mHandler);
        // Image callbacks run on mHandler, off the main thread.
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
    }

    // Callback for captured images
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // Acquiring last image
                try (Image image = mImageReader.acquireLatestImage()) {
                    // Checking if the required flags are set
                    if (image != null) {
                        // Frames arriving while either gate is closed are closed unprocessed by
                        // the try-with-resources block and dropped.
                        if (isTimerReady() && textRecognitionReady) {
                            Utils.log("Timer and text recognition was ready!");
                            // Locking processing
                            textRecognitionReady = false;
                            // Both gates are closed before any work, so frames that arrive during
                            // recognition are skipped.
                            setTimerReady(false);
                            // Resetting the timer
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    setTimerReady(true);
                                }
                            }, DetectorService.this.updateInterval);
                            // Copying the image buffer to local variable
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            // Extracting the buffer layout
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Each row may carry padding bytes. For example, width 1080,
                            // pixelStride 4 and rowStride 4352 give rowPadding 32. The bitmap is
                            // then 1080 + 32/4 = 1088 pixels wide, so its byte size matches the
                            // buffer for copyPixelsFromBuffer.
                            int rowPadding = rowStride - pixelStride * mWidth;
                            // create bitmap from buffer
                            Bitmap bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            // Processing screenshot
                            processScreenshot(bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure drops only this frame; the listener stays registered and the next
                // frame may be processed.
                e.printStackTrace();
                textRecognitionReady = true;
            }
        }
    }

    /**
     * Cleanup runs on the capture thread. The display and reader are released and the image,
     * orientation and projection callbacks are removed before the engine is told detection
     * finished; then the capture thread's looper quits.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Utils.log("stopping projection.");
            mHandler.post(() -> {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }
                if (mOrientationChangeCallback != null) {
                    mOrientationChangeCallback.disable();
                }
                mMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                engine.detectionFinished();
                // Nothing is captured any more, so the capture thread ends
                Looper.myLooper().quitSafely();
            });
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Only an actual change of display rotation rebuilds the display, not every reported
            // sensor angle. The new ImageReader picks up the swapped width and height.
            final int rotation = mDisplay.getRotation();
            if (rotation != mRotation) {
                mRotation = rotation;
                try {
                    // Clean up
                    if (mVirtualDisplay != null) mVirtualDisplay.release();
                    if (mImageReader != null) {
                        mImageReader.setOnImageAvailableListener(null, null);
                        mImageReader.close();
                    }
                    // Re-create virtual display depending on device width / height
                    createVirtualDisplay();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    // Starting the overlay activity
    private void startOverLay() {
        // Starting and stopping the overlay both go through startActivity, differing only in the
        // intent.
        startActivity(OverlayActivity.getStartIntent(this));
    }
    // Stopping the overlay activity
    private void stopOverlay() {
        startActivity(OverlayActivity.getStopIntent(this));
    }

    // Returns if the service is started
    public static boolean isDetectionActive(AppCompatActivity appCompatActivity) {
        // getRunningServices still lists this app's own services, and the match is made by class
        // name.
        ActivityManager manager = (ActivityManager) appCompatActivity.getSystemService(ACTIVITY_SERVICE);
        if (manager == null) {
            // Fails loudly when no ActivityManager is available.
            throw new AssertionError();
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DetectorService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Flags of the virtual display used for the screenshots
    private static int getVirtualDisplayFlags() {
        // OWN_CONTENT_ONLY mirrors the default display instead of showing only the content drawn
        // into this virtual display.
        return DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    }

    // Creating the service notification
    private Notification createServiceNotification(){
        // Intent to jump back to unminimized application
        Intent i = new Intent(this, MainActivity.class);
        // An explicit mutability flag is required for PendingIntents on Android 12 and later.
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0,
                        i,
                        PendingIntent.FLAG_IMMUTABLE);
        // Icon for notification
        Bitmap notificationIconBitmap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.detection_active_icon);
        // Notification builder
        return new NotificationCompat.Builder(this, MainActivity.APP_NOTIFICATION_CHANNEL)
                .setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.detection_on_notification_title))
                .setContentText(getString(R.string.detection_on_notification_text))
                .setLargeIcon(notificationIconBitmap)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.detection_active_icon)
                .setOngoing(true)
                .build();
    }

    // If the user kills the activity, this service should be shut down
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task stops the service, the overlay, the capture and the chat head and tells
        // the engine detection finished.
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        stopSelf();
        stopOverlay();
        stopProjection();
        stopService(ChatHeadService.getStopIntent(this));
        engine.detectionFinished();
        Toast.makeText(this, R.string.service_stopped_message, Toast.LENGTH_LONG).show();
    }
}
