package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivetec.fakenewsapp.misc.DetectionData;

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
        ApiServer server = TestUtil.startApiServer(temporaryFolder.getRoot());
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ViewGroup switches = activity.findViewById(R.id.categorySwitchLayout);
            TestUtil.waitUntil(() -> switches.getVisibility() == View.VISIBLE);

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
        TestUtil.waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.data_download_failed), ShadowToast.getTextOfLatestToast());

        activity.onRetryDownloadClicked(null);
        ViewGroup switches = activity.findViewById(R.id.categorySwitchLayout);
        assertEquals(View.VISIBLE, switches.getVisibility());
        assertEquals(DetectionData.getCategories().size(), switches.getChildCount());
    }

    @Test
    public void activeDetectionDialogStopsIt() {
        DetectionData.setOfflineData(RuntimeEnvironment.getApplication());
        TestUtil.markDetectionActive();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals("detector_stop", application.getNextStartedService().getStringExtra("detector_control"));
        assertEquals(OverlayActivity.STOP_OVERLAY, application.getNextStartedActivity().getStringExtra(OverlayActivity.OVERLAY_CONTROL));
        assertEquals(activity.getString(R.string.service_stopped_message), ShadowToast.getTextOfLatestToast());
    }
}
