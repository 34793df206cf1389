/*
 * Lets the user edit the app's shared preferences: the update interval slider, one switch per
 * downloaded category, the summary view switches, the broken link switch and the summary alignment
 * dropdown. Each control writes its new value at once with apply(), and changes to summary
 * visibility or alignment also post an EventBus event so a live SummaryViewManager re-reads the
 * preferences. Category switches are built only once DetectionData holds downloaded data, and a
 * failed download can be retried through onRetryDownloadClicked. On open, a dialog offers to stop
 * detection if it is running; the static initSettings fills in defaults for missing keys.
 */
package com.mivetec.fakenewsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.mivetec.fakenewsapp.api.Category;
import com.mivetec.fakenewsapp.misc.DetectionData;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Stored in milliseconds while the slider works in seconds, so this default appears on the
     * slider as 2.0.
     */
    public static final int DEFAULT_UPDATE_INTERVAL = 2_000;
    /**
     * These keys are also read by OverlayActivity and SummaryViewManager, so renaming one here
     * changes what those classes find in the preferences.
     */
    public static final String UPDATE_INTERVAL = "update_interval";
    public static final String SHOW_BROKEN_LINKS = "show_broken_links";
    public static final String SHOW_SUMMARY_VIEW = "show_summary_view";
    public static final String SUMMARY_VIEW_ALIGNMENT = "summary_view_alignment";
    public static final String ALWAYS_SHOW_SUMMARY_VIEW = "always_show_summary_view";

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        preferences = getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        int currentIntervalMillis = preferences.getInt(UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
        // Float division keeps fractions: a stored 1500 becomes 1.5 rather than 1.
        float currentIntervalSeconds = currentIntervalMillis / 1000F;

        Slider updateIntervalSlider = findViewById(R.id.updateIntervalSlider);
        // The value is set before the change listener is attached, so loading the saved interval
        // does not write it back.
        updateIntervalSlider.setValue(currentIntervalSeconds);
        // The label shows the raw seconds value followed by the suffix.
        updateIntervalSlider.setLabelFormatter(value -> value + "mp");
        updateIntervalSlider.addOnChangeListener(this::updateSliderOnChange);

        initializeCategorySwitches();
        initializeNonCategorySwitches();
        initializeDropDownMenu();

        checkForActiveDetection();
    }

    private void initializeCategorySwitches() {
        LinearLayout layout = findViewById(R.id.categorySwitchLayout);
        ProgressBar progressBar = findViewById(R.id.categoryLoadingIndicator);
        LinearLayout failedDownload = findViewById(R.id.categoryLoadingFailed);

        // Shown before either branch; both the success path and the failure path hide it again.
        progressBar.setVisibility(View.VISIBLE);

        // If data is not available, download it first
        if (!DetectionData.isDataDownloaded())
        {
            // The callbacks run after the download attempt; on failure the switch layout keeps its
            // previous visibility and only the failure panel and a toast appear.
            DetectionData.downloadDetectionData(this, () -> { // Success
                layout.setVisibility(View.VISIBLE);
                failedDownload.setVisibility(View.GONE);
                createCategorySwitches(DetectionData.getCategories(), layout);
                progressBar.setVisibility(View.GONE);
            }, () -> { // Failed
                progressBar.setVisibility(View.GONE);
                failedDownload.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.data_download_failed, Toast.LENGTH_LONG).show();
            });
        }
        else {
            layout.setVisibility(View.VISIBLE);
            failedDownload.setVisibility(View.GONE);
            createCategorySwitches(DetectionData.getCategories(), layout);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void createCategorySwitches(List<Category> categories, ViewGroup layout)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        SwitchCompat switchCompat;
        for (Category category : categories)
        {
            // Inflated without attaching so the parent's layout params apply; the view is added
            // explicitly below.
            switchCompat = (SwitchCompat) inflater.inflate(R.layout.category_switch, layout, false);
            switchCompat.setText(category.getName());
            // The listener is attached before setChecked, so a state change made by the lines
            // below is also persisted, for example a category with no saved value gets true
            // written.
            switchCompat.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean(category.getName(), isChecked).apply()
            );
            // The category name itself is the preference key, so it shares one namespace with the
            // keys declared above; an unsaved category counts as enabled.
            if (preferences.contains(category.getName())) {
                switchCompat.setChecked(preferences.getBoolean(category.getName(), true));
            }
            else { // If we don't have this category saved, set checked to true
                switchCompat.setChecked(true);
            }
            layout.addView(switchCompat);
        }
    }

    private void initializeNonCategorySwitches()
    {

        SwitchCompat showSummary = findViewById(R.id.showSummarySwitch);
        SwitchCompat alwaysShowSummary = findViewById(R.id.alwaysShowSummarySwitch);

        // Same default as initSettings, so a missing key shows the switch on.
        showSummary.setChecked(preferences.getBoolean(SHOW_SUMMARY_VIEW, true));
        showSummary.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            preferences.edit().putBoolean(SHOW_SUMMARY_VIEW, isChecked).apply();

            // Turning summary off also forces always-show off, both in the preferences and on the
            // switch, so SummaryViewManager never sees always-show without show-summary.
            if (!isChecked) { // If show summary is off, always show summary should be off
                preferences.edit().putBoolean(ALWAYS_SHOW_SUMMARY_VIEW, false).apply();
                alwaysShowSummary.setEnabled(false);
                alwaysShowSummary.setChecked(false);
            }
            else { // If show summary is on, we can always show summary
                alwaysShowSummary.setEnabled(true);
            }

            // Posted after apply(), which updates the in-memory preferences at once, so the
            // subscriber's updateVisibility reads the new values.
            EventBus.getDefault().post(new SummaryViewManager.VisibilityUpdate());
        });

        alwaysShowSummary.setChecked(preferences.getBoolean(ALWAYS_SHOW_SUMMARY_VIEW, false));
        // As the listener above does, always show summary is only offered while summary is shown
        alwaysShowSummary.setEnabled(showSummary.isChecked());
        alwaysShowSummary.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            preferences.edit().putBoolean(ALWAYS_SHOW_SUMMARY_VIEW, isChecked).apply();
            EventBus.getDefault().post(new SummaryViewManager.VisibilityUpdate());
        });

        SwitchCompat showBrokenLinks = findViewById(R.id.showBrokenLinksSwitch);
        showBrokenLinks.setChecked(preferences.getBoolean(SHOW_BROKEN_LINKS, true));
        showBrokenLinks.setOnCheckedChangeListener((buttonView, isChecked) ->
            preferences.edit().putBoolean(SHOW_BROKEN_LINKS, isChecked).apply()
        );
    }

    private void initializeDropDownMenu()
    {
        // The resource id is used as spelled in the layout.
        AutoCompleteTextView menu = findViewById(R.id.summaryViewAligmentText);

        List<String> items = Arrays.asList(
                getString(R.string.align_top_right),
                getString(R.string.align_top_left),
                getString(R.string.align_bottom_right),
                getString(R.string.align_bottom_left));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.menu_item, items);
        menu.setAdapter(adapter);

        // The stored value is the displayed localized string, and SummaryViewManager compares it
        // against the same strings; if the stored text matches none of them, it logs an error and
        // falls back to top-right placement.
        String currentAlignment = preferences.getString(SUMMARY_VIEW_ALIGNMENT, getString(R.string.align_top_right));
        // Passing false keeps the dropdown from filtering, and setting the text before the watcher
        // is added avoids writing the loaded value back.
        menu.setText(currentAlignment, false);
        menu.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change stores the whole current text, so picking an item saves that
                // item's full label.
                preferences.edit().putString(SUMMARY_VIEW_ALIGNMENT, s.toString()).apply();
                EventBus.getDefault().post(new SummaryViewManager.AlignmentUpdate());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void checkForActiveDetection() {
        // The dialog appears only while detection is running; otherwise the screen opens silently.
        if (DetectorService.isDetectionActive(this)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.detection_on_notification_title)
                    .setMessage(R.string.settings_detection_active)
                    .setPositiveButton(R.string.stop_service, (d, v) -> {
                        stopDetection();
                        d.dismiss();
                    })
                    .setNeutralButton(R.string.ok, ((d, v) -> d.dismiss()))
                    .create()
                    .show();
        }
    }

    /**
     * Stops detection
     */
    private void stopDetection() {
        // The service, the chat head and the overlay are stopped separately. The overlay intent
        // reaches the running instance through onNewIntent.
        startService(DetectorService.getStopIntent(this));
        stopService(ChatHeadService.getStopIntent(this));
        startActivity(OverlayActivity.getStopIntent(this));
        // The toast is shown right after the stop requests are sent, without waiting for the
        // components to finish.
        Toast.makeText(this, R.string.service_stopped_message, Toast.LENGTH_SHORT).show();
    }

    /*
        OnClicks
     */

    /**
     * Shows a dialog explaining the update interval switch
     *
     * @param v Ignored
     */
    public void updateIntervalInfoOnClick(View v)
    {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.update_interval)
                .setMessage(R.string.update_interval_info)
                .setPositiveButton(R.string.ok, (d, a) -> d.dismiss())
                .create().show();
    }

    /**
     * fromUser is ignored, so programmatic slider changes are stored too.
     */
    public void updateSliderOnChange(Slider slider, float value, boolean fromUser)
    {
        // Seconds to milliseconds: a slider value of 2.5 is stored as 2500; any fraction of a
        // millisecond is dropped by the int cast.
        int intervalMillis = (int)(value * 1_000F);
        preferences.edit().putInt(UPDATE_INTERVAL, intervalMillis).apply();
    }

    /**
     * Used to initialize default settings if it wasn't done yet
     *
     * @param preferences An accessor for the preferences of the application
     * @param context Used to read the default alignment string
     */
    public static void initSettings(SharedPreferences preferences, Context context)
    {
        // One editor collects all missing defaults and a single apply() writes them; keys already
        // present are left untouched, so user choices survive repeated calls.
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(UPDATE_INTERVAL)) {
            editor.putInt(UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
        }

        if (!preferences.contains(SHOW_BROKEN_LINKS)) {
            editor.putBoolean(SHOW_BROKEN_LINKS, true);
        }

        if (!preferences.contains(SHOW_SUMMARY_VIEW)) {
            editor.putBoolean(SHOW_SUMMARY_VIEW, true);
        }

        if (!preferences.contains(ALWAYS_SHOW_SUMMARY_VIEW)) {
            editor.putBoolean(ALWAYS_SHOW_SUMMARY_VIEW, false);
        }

        if (!preferences.contains(SUMMARY_VIEW_ALIGNMENT)) {
            // The default is stored as the localized label, matching what the dropdown writes and
            // what SummaryViewManager compares against.
            String alignmentDefaultValue = context.getString(R.string.align_top_right);
            editor.putString(SUMMARY_VIEW_ALIGNMENT, alignmentDefaultValue);
        }

        editor.apply();
    }

    public void onRetryDownloadClicked(View v) {
        // Re-runs the whole load path, showing the progress bar again and downloading if data is
        // still missing.
        initializeCategorySwitches();
    }
}
