package com.mivetec.fakenewsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.mivetec.fakenewsapp.engine.EntryType;
import com.mivetec.fakenewsapp.misc.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class is responsible for correctly managing the summary view of the overlay
 * and to update its view based on the detection results. Upon construction, the summary
 * view is immediately attached to the overlaying view.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SummaryViewManager
{
    /**
     * Any percentage not above this will always have the color and summary correspond to "we didn't find anything"
     * <p>Should always be less than {@link #SUSPICIOUS} value!</p>
     */
    private static final int GOOD = 5;

    /**
     * Any percentage in range [GOOD + 1, SUSPICIOUS] will correspond to the suspicious color and summary.
     * Percentages above it correspond to the very suspicious color and summary.
     */
    private static final int SUSPICIOUS = 50;

    /**
     * Each entry gets this much extra for every entry registered before it in the same result.
     * Example: three entries with suspicion 10 add 10 + 0, then 10 + 1, then 10 + 2, giving 33%.
     */
    private static final int SUSPICIOUS_ELEMENT_COUNT_WEIGHT = 1;

    /**
     * The maximum we can get
     */
    private static final int MAX_PERCENTAGE = 90;

    /**
     * The main view of this overlay. This is the tiny box which contains the most critical data.
     * The data is added to it using {@link #summaryTextView}
     */
    private final View summaryView;

    /**
     * This is the text, which can be displayed on the {@link #summaryView}.
     */
    private final TextView summaryTextView;

    /**
     * Displays {@link #suspicionPercentage} on the {@link #summaryView}.
     */
    private final TextView percentageTextView;

    /**
     * The current suspicion percentage. Each registered entry adds its suspicion value plus
     * {@link #suspiciousElementsCount} weighted by {@link #SUSPICIOUS_ELEMENT_COUNT_WEIGHT},
     * so later entries count more. The result is capped at {@link #MAX_PERCENTAGE}.
     */
    private int suspicionPercentage;

    /**
     * @see #suspicionPercentage
     */
    private int suspiciousElementsCount;

    /**
     * The overlay root the summary view is added to. The alignment rules only take effect if root
     * is a RelativeLayout.
     */
    private final ViewGroup root;
    private final Context context;
    private final SharedPreferences preferences;

    // Data used for optimization only
    private @ColorInt int colorGood, colorSuspicious, colorVerySuspicious;
    private String summaryGood, summarySuspicious, summaryVerySuspicious;
    private String topRight, topLeft, bottomRight, bottomLeft;
    private int margin, statusBarHeight;

    /*
        Construction
     */

    /**
     * Creates the summary view and adds it to {@code root}.
     *
     * @param root The root window showing a see-through overlay.
     */
    public SummaryViewManager(ViewGroup root)
    {
        this.root = root;
        context = root.getContext();
        preferences = context.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);

        LayoutInflater inflater = LayoutInflater.from(context);
        summaryView = inflater.inflate(R.layout.summary_view, root, false);

        percentageTextView = summaryView.findViewById(R.id.percentageTextView);
        summaryTextView = summaryView.findViewById(R.id.summaryLabel);

        suspicionPercentage = 0;
        updateSummaryView();
        updateVisibility();
        // Layout params are set before addView, so the view is added with them. addView without
        // params uses the ones already on the child.
        updateSummaryViewLayoutParams();

        root.addView(summaryView);

        // The subscribers reread preferences, so settings changed while the overlay runs take
        // effect at once.
        EventBus.getDefault().register(this);
    }

    /*
        Public methods - used by the OverlayActivity
     */

    /**
     * Registers the {@code newData}. The view is only refreshed by {@link #updateSummaryView()}.
     *
     * @param newData The new data detected in an overlay update.
     */
    public void addDetectionResult(EntryType newData)
    {
        Utils.log("Summary window received update: " + newData);
        // Capped on every call, so the sum never exceeds 90 and cannot overflow, however many
        // entries arrive.
        suspicionPercentage += newData.getSuspicion() + (suspiciousElementsCount * SUSPICIOUS_ELEMENT_COUNT_WEIGHT);
        if (suspicionPercentage > MAX_PERCENTAGE) {
            suspicionPercentage = MAX_PERCENTAGE;
        }

        suspiciousElementsCount++;
    }

    /**
     * Resets the data of the object to "no detections". You <b>should only call this method</b> when
     * you want to change the state of the view in {@link #updateSummaryView()} to "we didn't find anything".
     */
    public void resetSummaryViewData() {
        // Called after updateSummaryView, so the view keeps showing the last result until the next
        // update.
        suspicionPercentage = 0;
        suspiciousElementsCount = 0;
    }

    /**
     * Reevaluates the current state of the {@link #summaryView} and updates it
     * accordingly to the existing data, comparing {@link #suspicionPercentage}
     * against {@link #GOOD} and {@link #SUSPICIOUS}.
     */
    public void updateSummaryView()
    {
        // One null check covers all six values because they are always loaded together.
        if (summaryGood == null)
        {
            summaryGood = context.getString(R.string.summary_good);
            summarySuspicious = context.getString(R.string.summary_suspicious);
            summaryVerySuspicious = context.getString(R.string.summary_very_suspicious);
            colorGood = context.getColor(R.color.summary_good);
            colorSuspicious = context.getColor(R.color.summary_suspicious);
            colorVerySuspicious = context.getColor(R.color.summary_very_suspicious);
        }

        String percentageValue = suspicionPercentage + "%";
        percentageTextView.setText(percentageValue);

        // Example: 5% shows the good state, 6% to 50% the suspicious state, and 51% up to the 90%
        // cap the very suspicious state.
        if (suspicionPercentage <= SummaryViewManager.GOOD)
        {
            Utils.updateDrawableBackgroundColor(summaryView.getBackground(), colorGood);
            summaryTextView.setText(summaryGood);
        }
        else if (suspicionPercentage <= SummaryViewManager.SUSPICIOUS)
        {
            Utils.updateDrawableBackgroundColor(summaryView.getBackground(), colorSuspicious);
            summaryTextView.setText(summarySuspicious);
        }
        else
        {
            Utils.updateDrawableBackgroundColor(summaryView.getBackground(), colorVerySuspicious);
            summaryTextView.setText(summaryVerySuspicious);
        }

        // With ALWAYS_SHOW_SUMMARY_VIEW off, a result with no entries hides the view.
        updateVisibility();
    }

    /**
     * This method should be called after the settings are changed if {@link SettingsActivity#SHOW_SUMMARY_VIEW}
     * or {@link SettingsActivity#ALWAYS_SHOW_SUMMARY_VIEW} is affected.
     *
     * <p><b>NOTE:</b> It internally accesses {@code preferences} to respect the
     * set {@link SettingsActivity}</p>
     */
    private void updateVisibility()
    {
        // These fallbacks match the defaults written by SettingsActivity.initSettings.
        boolean showSummary = preferences.getBoolean(SettingsActivity.SHOW_SUMMARY_VIEW, true);
        if (showSummary)
        {
            boolean alwaysShowSummary = preferences.getBoolean(SettingsActivity.ALWAYS_SHOW_SUMMARY_VIEW, false);
            if (alwaysShowSummary) { // Always show it if alwaysShowSummary is on
                summaryView.setVisibility(View.VISIBLE);
            }
            else { // Otherwise show only if we have detections
                summaryView.setVisibility(suspicionPercentage > 0 ? View.VISIBLE : View.GONE);
            }
        }
        else
        {
            summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * This method should be called after the settings are changed if the alignment of
     * the summary view changes.
     *
     * <p><b>NOTE:</b> It internally accesses {@code preferences} to respect the
     * alignment set.</p>
     */
    private void updateSummaryViewLayoutParams()
    {
        if (topRight == null)
        {
            topRight = context.getString(R.string.align_top_right);
            topLeft = context.getString(R.string.align_top_left);
            bottomRight = context.getString(R.string.align_bottom_right);
            bottomLeft = context.getString(R.string.align_bottom_left);
            margin = (int)context.getResources().getDimension(R.dimen.margin);
            statusBarHeight = Utils.getStatusBarHeight(context);
        }

        // Compared against the same localized strings the settings dropdown stores. An unmatched
        // value falls back to top-right without margins and logs an error.
        String currentAlignment = preferences.getString(SettingsActivity.SUMMARY_VIEW_ALIGNMENT, topRight);
        RelativeLayout.LayoutParams summaryViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (topLeft.equals(currentAlignment))
        {
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The status bar height is added so the view sits below the status bar in the
            // full-screen overlay.
            summaryViewLayoutParams.topMargin = margin + statusBarHeight;
            summaryViewLayoutParams.leftMargin = margin;
        }
        else if (topRight.equals(currentAlignment))
        {
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            summaryViewLayoutParams.topMargin = margin + statusBarHeight;
            summaryViewLayoutParams.rightMargin = margin;
        }
        else if (bottomRight.equals(currentAlignment))
        {
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            summaryViewLayoutParams.bottomMargin = margin;
            summaryViewLayoutParams.rightMargin = margin;
        }
        else if (bottomLeft.equals(currentAlignment))
        {
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            summaryViewLayoutParams.bottomMargin = margin;
            summaryViewLayoutParams.leftMargin = margin;
        }
        else
        {
            Utils.logE("Unrecognizable alignment for summary view: " + currentAlignment);
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            summaryViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        summaryView.setLayoutParams(summaryViewLayoutParams);
        // Re-layout only when already attached. The constructor calls this before the view is
        // added to root.
        if (summaryView.getParent() != null) {
            summaryView.requestLayout();
        }
    }

    /*
        EventBus
     */

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VisibilityUpdate e) {
        updateVisibility();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AlignmentUpdate e) {
        updateSummaryViewLayoutParams();
    }

    /**
     * Must be called when the overlay goes away. Otherwise the view stays in root and EventBus
     * keeps a reference to this object.
     */
    public void destroy()
    {
        root.removeView(summaryView);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Events without a payload. Subscribers reread preferences when they receive one.
     */
    public static class VisibilityUpdate {}
    public static class AlignmentUpdate {}
}
