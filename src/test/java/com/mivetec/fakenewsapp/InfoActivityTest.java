/*
 * Robolectric tests for the info screen. The start button has to recover from missing detection
 * data by offering a download, and the start and stop buttons have to switch detection on and off.
 * The team list and the button visibility have to follow the resources and the detection state.
 * DetectionData is reached through static calls and so outlives any one activity, which is why
 * setUp resets it before every test.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestUtil.resetDetectionData();
    }

    @Test
    public void startWithoutDataRetriesTheDownload() throws Exception {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The server starts only after the activity is set up, so the screen has already come up
        // without data. The finally block stops the server even when an assertion fails.
        ApiServer server = TestUtil.startApiServer(temporaryFolder.getRoot());
        try {
            // With no data, the start click brings up a dialog instead of starting detection, and
            // its positive button starts the download.
            activity.findViewById(R.id.startServiceButton).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The test has no completion callback, so it polls until the latest toast carries the
            // success text. The content view's alpha of exactly 1 is then asserted, with zero
            // tolerance.
            TestUtil.waitUntil(() -> activity.getString(R.string.download_data_success).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(DetectionData.isDataDownloaded());
            assertEquals(1f, activity.findViewById(R.id.infoContent).getAlpha(), 0f);
        } finally {
            server.stop();
        }
    }

    @Test
    public void startAndStopButtonsDriveDetection() {
        // Installing the offline data first means the start flow finds data and does not detour
        // into the download dialog.
        DetectionData.setOfflineData(RuntimeEnvironment.getApplication());
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TestUtil.assertStartFlow(activity);
        TestUtil.assertStopFlow(activity);
    }

    @Test
    public void listsTheTeamAndShowsTheButtonForTheDetectionState() {
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class).setup();
        ViewGroup members = info.get().findViewById(R.id.membersListView);
        String[] team = info.get().getResources().getStringArray(R.array.group_members);
        assertEquals(team.length, members.getChildCount());
        // Only index 1 is compared, which checks that the rows keep the order of the string array
        // and are not just counted.
        assertEquals(team[1], ((TextView) members.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, info.get().findViewById(R.id.startServiceButton).getVisibility());

        // The activity reads the detection state on resume, so pausing and resuming makes it
        // redraw its buttons: stop visible, start gone.
        TestUtil.markDetectionActive();
        info.pause().resume();
        assertEquals(View.VISIBLE, info.get().findViewById(R.id.stopServiceButton).getVisibility());
        assertEquals(View.GONE, info.get().findViewById(R.id.startServiceButton).getVisibility());
    }
}
