package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.mivetec.fakenewsapp.misc.DetectionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import robolectrichost.ShadowGoogleApiAvailability;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestUtil.resetDetectionData();
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void startShowsMainContentWithExamplesAndOfflineData() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // no API server: the offline data is installed and the failure toast shows
        TestUtil.waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
        assertTrue(DetectionData.isDataDownloaded());
        assertEquals(activity.getString(R.string.data_download_failed), ShadowToast.getTextOfLatestToast());

        ViewPager2 pager = activity.findViewById(R.id.examplesPager);
        assertEquals(activity.getResources().getStringArray(R.array.examples).length, pager.getAdapter().getItemCount());
        assertNotNull(activity.findViewById(R.id.exampleCategory));
    }

    @Test
    public void withoutPlayServicesOnlyTheErrorDialogShows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.google_play_error_info), message.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(DetectionData.isDataDownloaded());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
