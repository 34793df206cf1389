/*
 * Robolectric tests for the settings screen. Category switches have to appear once detection data
 * is loaded, and a retry view has to appear when loading fails. Every control has to show and save
 * its preference, and detection can be stopped from a dialog when it is running. initSettings is
 * tested on its own for filling in defaults. All values live in the app's private preferences
 * file, and each category switch is stored under its category's name. DetectionData is static, so
 * it is reset before each test.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.slider.Slider;
import com.mivetec.fakenewsapp.misc.DetectionData;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestUtil.resetDetectionData();
    }

    @Test
    public void categorySwitchesAppearAfterTheDownload() throws Exception {
        // The server has to be up before the activity is built, because the screen starts loading
        // categories on creation.
        ApiServer server = TestUtil.startApiServer(temporaryFolder.getRoot());
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ViewGroup switches = activity.findViewById(R.id.categorySwitchLayout);
            // The switch container becomes visible only after loading, so the test waits on its
            // visibility.
            TestUtil.waitUntil(() -> switches.getVisibility() == View.VISIBLE);

            // The server's data yields five categories, one switch per category in server order,
            // and the loading indicator hides once they are added.
            assertEquals(5, switches.getChildCount());
            assertEquals("Kattintásvadász", ((TextView) switches.getChildAt(0)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.categoryLoadingIndicator).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedDownloadShowsTheRetryViewWhoseButtonWorks() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View failed = activity.findViewById(R.id.categoryLoadingFailed);
        // No server is running, so loading fails: the retry view appears and a failure toast is
        // shown.
        TestUtil.waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.data_download_failed), ShadowToast.getTextOfLatestToast());

        // The retry runs without a server, so the check is only that the switch count matches
        // whatever categories DetectionData then holds. The failed view hides and the switches
        // show.
        TestUtil.click(activity, R.string.retry_download);
        ViewGroup switches = activity.findViewById(R.id.categorySwitchLayout);
        assertEquals(View.VISIBLE, switches.getVisibility());
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(DetectionData.getCategories().size(), switches.getChildCount());
    }

    @Test
    public void activeDetectionDialogStopsIt() {
        DetectionData.setOfflineData(RuntimeEnvironment.getApplication());
        // Detection is marked active before the activity starts, so the screen opens with a dialog
        // asking to stop it.
        TestUtil.markDetectionActive();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Confirming stops detection along three routes, checked in turn. A service gets a command
        // extra asking it to stop, ChatHeadService is stopped, and an activity is started with the
        // overlay stop command; a toast confirms it.
        assertEquals("detector_stop", application.getNextStartedService().getStringExtra("detector_control"));
        assertEquals(ChatHeadService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertEquals(OverlayActivity.STOP_OVERLAY, application.getNextStartedActivity().getStringExtra(OverlayActivity.OVERLAY_CONTROL));
        assertEquals(activity.getString(R.string.service_stopped_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsShowAndSaveTheSettings() {
        DetectionData.setOfflineData(RuntimeEnvironment.getApplication());
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, 0);
        // The category at index 1 is switched off in preferences under its own name, so its switch
        // should come up unchecked.
        String offCategory = DetectionData.getCategories().get(1).getName();
        // The interval is stored in milliseconds but the slider works in seconds: 3000 shows as 3,
        // and setting 1.5 saves 1500.
        preferences.edit().putInt(SettingsActivity.UPDATE_INTERVAL, 3000).putBoolean(SettingsActivity.ALWAYS_SHOW_SUMMARY_VIEW, true)
                .putBoolean(offCategory, false).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The subscriber is registered after setup, so it counts only update events caused by the
        // changes below. The finally block unregisters it so it does not outlive the test.
        DetectorEngineTest.Posted posted = new DetectorEngineTest.Posted();
        EventBus.getDefault().register(posted);
        try {
            Slider slider = activity.findViewById(R.id.updateIntervalSlider);
            assertEquals(3f, slider.getValue(), 0f);
            slider.setValue(1.5f);
            assertEquals(1500, preferences.getInt(SettingsActivity.UPDATE_INTERVAL, 0));
            TestUtil.click(activity, R.string.info);
            assertEquals(activity.getString(R.string.update_interval_info),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

            SwitchCompat always = activity.findViewById(R.id.alwaysShowSummarySwitch);
            ((SwitchCompat) activity.findViewById(R.id.showSummarySwitch)).setChecked(false);
            // Turning the summary off also unchecks and disables the always-show switch and saves
            // it as false, so the two cannot be on at once.
            assertFalse(always.isChecked() || always.isEnabled());
            assertFalse(preferences.getBoolean(SettingsActivity.ALWAYS_SHOW_SUMMARY_VIEW, true));
            ((SwitchCompat) activity.findViewById(R.id.showBrokenLinksSwitch)).setChecked(false);
            assertFalse(preferences.getBoolean(SettingsActivity.SHOW_BROKEN_LINKS, true));

            AutoCompleteTextView alignment = activity.findViewById(R.id.summaryViewAligmentText);
            assertEquals(4, alignment.getAdapter().getCount());
            // The alignment is chosen by setting the text with filtering off, which stores the
            // chosen label itself as the preference value.
            alignment.setText(activity.getString(R.string.align_bottom_left), false);
            assertEquals(activity.getString(R.string.align_bottom_left), preferences.getString(SettingsActivity.SUMMARY_VIEW_ALIGNMENT, null));
            // The changes made since registering produced exactly three update events.
            assertEquals(3, posted.updates);

            ViewGroup switches = activity.findViewById(R.id.categorySwitchLayout);
            assertTrue(((SwitchCompat) switches.getChildAt(0)).isChecked());
            assertFalse(((SwitchCompat) switches.getChildAt(1)).isChecked());
            ((SwitchCompat) switches.getChildAt(0)).setChecked(false);
            // Unchecking a category switch writes false under that category's name.
            assertFalse(preferences.getBoolean(DetectionData.getCategories().get(0).getName(), true));
        } finally {
            EventBus.getDefault().unregister(posted);
        }
    }

    @Test
    public void initSettingsFillsOnlyMissingDefaults() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, 0);
        preferences.edit().putInt(SettingsActivity.UPDATE_INTERVAL, 5000).putBoolean(SettingsActivity.SHOW_SUMMARY_VIEW, false).commit();
        SettingsActivity.initSettings(preferences, RuntimeEnvironment.getApplication());

        assertEquals(5000, preferences.getInt(SettingsActivity.UPDATE_INTERVAL, 0));
        assertFalse(preferences.getBoolean(SettingsActivity.SHOW_SUMMARY_VIEW, true));
        assertTrue(preferences.getBoolean(SettingsActivity.SHOW_BROKEN_LINKS, false));
        assertFalse(preferences.getBoolean(SettingsActivity.ALWAYS_SHOW_SUMMARY_VIEW, true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.align_top_right),
                preferences.getString(SettingsActivity.SUMMARY_VIEW_ALIGNMENT, null));
    }
}
