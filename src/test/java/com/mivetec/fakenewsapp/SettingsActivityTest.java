package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetec.fakenewsapp.misc.DetectionData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
