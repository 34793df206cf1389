package com.mivetec.fakenewsapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivetec.fakenewsapp.engine.BrokenLink;
import com.mivetec.fakenewsapp.engine.DetectionEntry;
import com.mivetec.fakenewsapp.engine.DetectionResult;
import com.mivetec.fakenewsapp.engine.EntryType;
import com.mivetec.fakenewsapp.misc.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full-screen, see-through window that draws highlight cards over other apps for each
 * DetectionResult and BrokenLink received on EventBus. It is driven only by intents carrying
 * OVERLAY_CONTROL.
 */
public class OverlayActivity extends AppCompatActivity
{
    public static final String OVERLAY_CONTROL = "overlay_control";
    public static final String START_OVERLAY = "start_overlay";
    public static final String STOP_OVERLAY = "stop_overlay";
    /**
     * When false, detections still feed the summary view, but no highlight cards are drawn and
     * broken links are ignored.
     */
    public static boolean isProcessing = true;

    /**
     * The main view which acts as both a canvas for highlighting detected elements and a window.
     */
    private ViewGroup overlayRoot;

    /**
     * A children of the {@link #overlayRoot}. Whenever we process new values, we iterate through the
     * received {@link DetectionEntry} and register them with this object, then call
     * {@link SummaryViewManager#updateSummaryView()} to refresh the view and reset its data.
     */
    private SummaryViewManager summaryViewManager;

    /**
     * The last highlight cards we added to {@link #overlayRoot}
     */
    private List<View> groupHighlightCards;

    /**
     * Read once in onCreate, so a changed setting applies only to the next overlay that is
     * started.
     */
    private int updateInterval;
    private LayoutInflater inflater;

    /*
        Construction
     */

    public static Intent getStartIntent(Context context)
    {
        // NEW_TASK lets callers without an activity context start this. CLEAR_TOP with SINGLE_TOP
        // hands later intents to a running overlay through onNewIntent instead of creating a
        // second instance.
        Intent intent = new Intent(context, OverlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(OVERLAY_CONTROL, START_OVERLAY);
        return intent;
    }

    /**
     * Uses the same flags as the start intent, so the stop command reaches the running instance
     * through onNewIntent.
     */
    public static Intent getStopIntent(Context context)
    {
        Intent intent = new Intent(context, OverlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(OVERLAY_CONTROL, STOP_OVERLAY);
        return intent;
    }

    /*
        Override methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only way to enter immediately is if intent is non-null and contains the OVERLAY_CONTROL extra with START_OVERLAY value
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(OVERLAY_CONTROL))
        {
            Bundle extras = getIntent().getExtras();
            if (Objects.equals(extras.getString(OVERLAY_CONTROL), START_OVERLAY))
            {
                WindowManager.LayoutParams layoutParams;
                // TYPE_APPLICATION_OVERLAY is required from Android O on; older versions use
                // TYPE_SYSTEM_OVERLAY.
                int overlayType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                // The window is neither focusable nor touchable, so all input goes to the app
                // beneath. TRANSLUCENT keeps the window see-through.
                int layoutFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                layoutParams = new WindowManager.LayoutParams(overlayType, layoutFlags, PixelFormat.TRANSLUCENT);

                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
                if (windowManager == null)
                {
                    throw new AssertionError();
                }

                inflater = LayoutInflater.from(this);
                // Inflated without a parent because the root is attached directly to the window
                // manager, not to this activity's content.
                overlayRoot = (ViewGroup) inflater.inflate(R.layout.activity_overlay, null);
                // Must exist before any DetectionResult arrives, since the handler iterates and
                // fills it.
                groupHighlightCards = new ArrayList<>();
                getWindow().setAttributes(layoutParams);
                windowManager.addView(overlayRoot, layoutParams);

                // Both handlers run on the main thread. Events posted from other threads are
                // queued there, so none can reach the handlers before onCreate returns and the
                // fields below are set.
                EventBus.getDefault().register(this);

                SharedPreferences preferences = getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
                updateInterval = preferences.getInt(SettingsActivity.UPDATE_INTERVAL, SettingsActivity.DEFAULT_UPDATE_INTERVAL);

                summaryViewManager = new SummaryViewManager(overlayRoot);

                Utils.log("Overlay created");
            }
            else
            {
                Utils.logE("Unrecognized OVERLAY_CONTROL: " + extras.getString(OVERLAY_CONTROL));
            }
        }
        else
        {
            Utils.logE("Overlay started without OVERLAY_CONTROL! Shutting down...");
            finish();
        }
    }

    /**
     * A START_OVERLAY value or any other value is ignored here. Only STOP_OVERLAY finishes the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // After onCreate is called, we only expect STOP_OVERLAY intents
        if (intent.getExtras() != null && intent.getExtras().containsKey(OVERLAY_CONTROL))
        {
            if (Objects.equals(intent.getExtras().getString(OVERLAY_CONTROL), STOP_OVERLAY))
            {
                Utils.log("Overlay received stop command!");
                finish();
            }
        }
        else
        {
            Utils.logE("This intent does not contain valid keys. Ignoring...");
        }
    }

    @Override
    protected void onDestroy()
    {
        // overlayRoot and summaryViewManager stay null unless onCreate took the START_OVERLAY
        // path, hence the null checks below.
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (summaryViewManager != null) {
            // Detaches the summary view and its EventBus subscriptions before the root leaves the
            // window.
            summaryViewManager.destroy();
        }

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        if (windowManager == null)
        {
            throw new AssertionError();
        }

        if (overlayRoot != null) {
            // The root was added to the window manager, not to this activity's window, so it stays
            // on screen unless it is removed here.
            windowManager.removeView(overlayRoot);
        }

        setResult(RESULT_CANCELED);
        Utils.log("Overlay destroyed");
    }

    /*
        Listeners
     */

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DetectionResult result)
    {
        // Remove all group detection views from the overlay as we only display the last n seconds
        Utils.log("Removing old views from overlay...");
        // Each result replaces all earlier cards. The summary still counts entries while
        // isProcessing is false.
        for (View view : groupHighlightCards) {
            overlayRoot.removeView(view);
        }
        groupHighlightCards.clear();

        // Afterwards, register the objects and add new views for the detected parts
        for (DetectionEntry entry : result)
        {
            if (entry.getEntryType().isLabeled()) {
                if (isProcessing) {
                    addHighlightCardLabeled(entry.getBounds(), entry.getEntryType());
                }
            }
            else {
                if (isProcessing) {
                    addHighlightCard(entry.getBounds(), entry.getEntryType());
                }
            }

            summaryViewManager.addDetectionResult(entry.getEntryType());
        }
        Utils.log("Added new views to overlay...");
        // Update comes before reset. The view shows this result's totals, and the reset only
        // clears the counters for the next result; swapping the two would always show 0%.
        summaryViewManager.updateSummaryView();
        summaryViewManager.resetSummaryViewData();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BrokenLink brokenLink)
    {
        if (!isProcessing) {
            return;
        }

        EntryType brokenLinkType = BrokenLink.buildEntryType();
        // This card is also added to groupHighlightCards, so the next DetectionResult may remove
        // it first. Removing a view that is no longer a child does nothing.
        View linkHighlightCard = addHighlightCardLabeled(brokenLink.getBounds(), brokenLinkType);

        // Remove the card again after one update interval
        new Thread(() ->
        {
            SystemClock.sleep(updateInterval);
            // The sleep runs off the main thread, but the view change must run on it.
            runOnUiThread(() -> overlayRoot.removeView(linkHighlightCard));
        }).start();
    }

    /*
        Helper methods
     */

    /**
     * Adds a new highlight card to {@link OverlayActivity#overlayRoot} based on {@code bounds},
     * colored according to {@code entryType}, and remembers it in {@link #groupHighlightCards}.
     *
     * @param bounds The bounds containing the detected element, in absolute screen coordinates
     * @param entryType The type of the detected element
     */
    private View addHighlightCard(Rect bounds, EntryType entryType)
    {
        // Get overlay view bounds - we have to use overlays coordinate system,
        // but getBounds returns screen absolute values
        int[] location = new int[2];
        overlayRoot.getLocationOnScreen(location);

        View highlightCard = inflater.inflate(R.layout.highlight_card, overlayRoot, false);
        highlightCard.setBackgroundColor(entryType.getHighlightColor());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        // Example: bounds.top 400 with the root at screen y 63 gives topMargin 337.
        layoutParams.leftMargin = bounds.left - location[0];
        layoutParams.topMargin = bounds.top - location[1];
        // Tracked so the next DetectionResult removes it.
        groupHighlightCards.add(highlightCard);
        overlayRoot.addView(highlightCard, layoutParams);

        return highlightCard;
    }

    /**
     * Like addHighlightCard, but the card holds a highlighter sized to bounds plus a label, both
     * in the entry type's color. The outer card wraps its content, so only the highlighter gets
     * the bounds' size.
     */
    private View addHighlightCardLabeled(Rect bounds, EntryType entryType)
    {
        // Get overlay view bounds - we have to use overlays coordinate system,
        // but getBounds returns screen absolute values
        int[] location = new int[2];
        overlayRoot.getLocationOnScreen(location);

        View highlightCard;
        RelativeLayout.LayoutParams layoutParams;

        // Create card
        highlightCard = inflater.inflate(R.layout.highlight_card_labeled, overlayRoot, false);

        // Set colors
        highlightCard.findViewById(R.id.highlighter).setBackgroundColor(entryType.getHighlightColor());
        TextView label = highlightCard.findViewById(R.id.label);
        label.setText(entryType.getLabel());
        label.setBackgroundColor(entryType.getHighlightColor());

        // Position card
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = bounds.left - location[0];
        layoutParams.topMargin = bounds.top - location[1];

        RelativeLayout.LayoutParams hParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        highlightCard.findViewById(R.id.highlighter).setLayoutParams(hParams);


        groupHighlightCards.add(highlightCard);
        overlayRoot.addView(highlightCard, layoutParams);

        return highlightCard;
    }
}
