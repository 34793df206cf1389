/*
 * Puts a tappable icon in a window drawn over other apps for as long as the service lives, and
 * uses it as a pause switch for the highlight cards. onCreate sets the static
 * OverlayActivity.isProcessing flag to true and adds the view through the WindowManager. Each tap
 * then flips that flag and the icon's opacity, and onDestroy removes the same view. The service is
 * started, not bound, and getStopIntent builds an intent naming it.
 */
package com.mivetec.fakenewsapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivetec.fakenewsapp.misc.Utils;

/**
 * Shows a small head over other apps while detection runs. Tapping it pauses or resumes the
 * highlight cards by toggling {@link OverlayActivity#isProcessing}; a paused head is faded.
 */
public class ChatHeadService extends Service {

    private static final float PAUSED_ALPHA = 0.4f;

    private WindowManager windowManager;
    private ImageView chatHead;

    public static Intent getStopIntent(Context context) {
        return new Intent(context, ChatHeadService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // every detection starts with the cards shown
        OverlayActivity.isProcessing = true;

        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps, while older releases use TYPE_PHONE.
        int overlayType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath, and TRANSLUCENT
        // keeps the icon's transparent pixels see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are offsets from the top-left corner. A y of the status
        // bar height puts the head just under the bar, or at the very top when that height is 0.
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = Utils.getStatusBarHeight(this);

        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.detection_active_icon);
        chatHead.setOnClickListener(v -> {
            OverlayActivity.isProcessing = !OverlayActivity.isProcessing;
            chatHead.setAlpha(OverlayActivity.isProcessing ? 1f : PAUSED_ALPHA);
            Utils.log("Highlighting " + (OverlayActivity.isProcessing ? "resumed" : "paused"));
        });

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the window would stay over other apps after the service ends.
        windowManager.removeView(chatHead);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
