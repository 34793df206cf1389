/*
 * Host stand-in (stubs/, see README): plays the device's screen for screen capture. Robolectric
 * composes no screen, so nothing reaches an ImageReader; this shadow of ImageReader hands each
 * reader's listener the frame given to show(bitmap), as an RGBA image of the reader's size.
 * Use with @Config(shadows = {ShadowScreen.class, ShadowMediaProjection.class}).
 */
package robolectrichost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(ImageReader.class)
public class ShadowScreen {

    private static final List<ShadowScreen> LISTENING = new CopyOnWriteArrayList<>();
    private static volatile Bitmap screen;

    @RealObject
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    /** Puts content on the screen: every reader with a listener gets a frame of it. */
    public static void show(Bitmap content) {
        screen = content;
        for (ShadowScreen capture : LISTENING) {
            capture.handler.post(() -> capture.listener.onImageAvailable(capture.reader));
        }
    }

    /** True while some reader listens for frames. */
    public static boolean isCapturing() {
        return !LISTENING.isEmpty();
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        if (listener != null) {
            LISTENING.add(this);
        } else {
            LISTENING.remove(this);
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap content = screen;
        if (content == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(content, 0, 0, null);
        ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        pixels.rewind();
        return new ScreenImage(frame.getWidth(), frame.getHeight(), pixels);
    }

    @Implementation
    protected void close() {
        LISTENING.remove(this);
    }

    @Resetter
    public static void reset() {
        LISTENING.clear();
        screen = null;
    }

    /** One captured frame: a single RGBA plane without row padding. */
    private static class ScreenImage extends Image {
        private final int width;
        private final int height;
        private final Plane plane;

        ScreenImage(int width, int height, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            plane = new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            };
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
        @Override public void close() { }
    }
}
