/*
 * Robolectric tests for the main screen. They cover start-up with and without an API server, and
 * recovery when detection data is missing. They also cover the options menu and the buttons that
 * open the other screens, the example pages, the overlay-permission dialog and the error path when
 * Google Play services are not available. Tests configured with ShadowGoogleApiAvailability get
 * past the Play services check and go on to load data. Tests without that shadow stop at the error
 * dialog, so they either force the content visible or test only that dialog. DetectionData is
 * static and is reset before each test so that downloaded data does not carry over.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager2.widget.ViewPager2;

import com.mivetec.fakenewsapp.api.Category;
import com.mivetec.fakenewsapp.misc.AppPermissions;
import com.mivetec.fakenewsapp.misc.DetectionData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import robolectrichost.ShadowGoogleApiAvailability;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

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
        // The pager holds exactly one page per entry of the examples string array.
        assertEquals(activity.getResources().getStringArray(R.array.examples).length, pager.getAdapter().getItemCount());
        assertNotNull(activity.findViewById(R.id.exampleCategory));
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void startLoadsTheServersCategoriesThenExpressions() throws Exception {
        // The server has to be running before the activity is built, because loading starts during
        // setup; the finally block stops it even after a failed assertion.
        ApiServer server = TestUtil.startApiServer(temporaryFolder.getRoot());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestUtil.waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);

            assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
            assertTrue(DetectionData.isDataDownloaded());
            // A successful download shows no toast at all, unlike the offline fallback in the test
            // above.
            assertNull(ShadowToast.getLatestToast());
            // Indexes and values here must match the server's data: the category at index 2
            // carries its name, its parsed highlight colour and a regex compiled from its pattern.
            // Expressions are looked up by category number, and the first one for category 1 is
            // split into three words.
            Category emotional = DetectionData.getCategories().get(2);
            assertEquals("Érzelmi túlzás", emotional.getName());
            assertEquals(Color.parseColor("#E91E63"), emotional.getHighlightColorInt());
            assertTrue(emotional.getCompiledRegex().matcher("sokkoló").matches());
            assertEquals(Arrays.asList("Nem", "fogod", "elhinni"), DetectionData.getExpressionsForCategory(1).get(0).getWordList());
            assertEquals(2, DetectionData.getExpressionsForCategory(2).size());
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void startWithoutDataOffersTheDownloadWhoseRetryWorks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up first falls back to the offline data because no server is running yet. The data
        // is then reset and the server started, so the start button really finds no data.
        TestUtil.waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        TestUtil.resetDetectionData();
        ApiServer server = TestUtil.startApiServer(temporaryFolder.getRoot());
        try {
            activity.findViewById(R.id.startServiceButton).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's message text identifies it as the missing-data prompt and not some
            // other dialog.
            assertEquals(activity.getString(R.string.data_not_downloaded),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // Waiting only on the data flag is not enough, because the toast and the hidden
            // progress bar come from main-thread work. Idling the main looper lets that queued
            // work run before they are checked.
            TestUtil.waitUntil(DetectionData::isDataDownloaded);
            shadowOf(getMainLooper()).idle();
            assertEquals(activity.getString(R.string.download_data_success), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
            // The category name at index 0 comes from the server, which shows the retry downloaded
            // fresh data rather than keeping the offline set.
            assertEquals("Kattintásvadász", DetectionData.getCategories().get(0).getName());
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void startAndStopButtonsDriveDetection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No server is running, so this waits for the offline fallback before driving the buttons.
        TestUtil.waitUntil(DetectionData::isDataDownloaded);
        TestUtil.assertStartFlow(activity);
        TestUtil.assertStopFlow(activity);
    }

    @Test
    public void menuAndButtonsOpenTheirScreensAndTheExamplesPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the Play services shadow the activity stops at the error dialog and never
        // reveals the content. Setting it visible by hand stands in for a finished download so the
        // pager and buttons can be used.
        activity.findViewById(R.id.mainContent).setVisibility(View.VISIBLE); // as after the data download
        shadowOf(getMainLooper()).idle();
        // The test builds a menu itself and passes it to onCreateOptionsMenu, so the feedback
        // entry's custom action view can be fetched and clicked directly.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ImageButton feedback = (ImageButton) menu.findItem(R.id.menu_feedback).getActionView();
        assertNotNull(feedback.getDrawable());
        assertEquals(activity.getColor(R.color.colorPrimary), ((ColorDrawable) feedback.getBackground()).getColor());
        feedback.performClick();
        TestUtil.click(activity, R.string.info);
        TestUtil.click(activity, R.string.settings);
        // Started activities come back newest first, so the expected order is the reverse of the
        // clicks: settings, info, then feedback.
        for (Class<?> screen : new Class<?>[] {SettingsActivity.class, InfoActivity.class, FeedbackActivity.class}) {
            assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Each example string holds a category and a text separated by three underscores. Page one
        // shows its category with a "1. " prefix, which shows numbering starts from one, not from
        // the zero index.
        String[] first = activity.getResources().getStringArray(R.array.examples)[0].split("___");
        assertEquals("1. " + first[0], ((TextView) activity.findViewById(R.id.exampleCategory)).getText().toString());
        assertEquals(first[1], ((TextView) activity.findViewById(R.id.exampleContent)).getText().toString());
    }

    @Test
    public void exampleWithoutSeparatorIsRejected() {
        // A bare AppCompatActivity hosts the fragment so that MainActivity's own start-up plays no
        // part.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ExampleFragment example = new ExampleFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ExampleFragment.POSITION, 0);
        arguments.putString(ExampleFragment.TEXT, "kategória nélkül");
        example.setArguments(arguments);
        // The text has no separator, and commitNow runs the fragment's setup at once, so the
        // failure surfaces inside this call as a RuntimeException.
        assertThrows(RuntimeException.class, () -> host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, example).commitNow());
    }

    @Test
    public void overlayPermissionDialogOpensTheSystemSettingsOrSaysItIsGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing earlier intents means the next started activity can only be the one the
        // dialog's button launched.
        shadowOf(activity).clearNextStartedActivities();
        AppPermissions.requestOverlayPermissionIfNeeded(activity, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_overlay_instructions_new),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this app's own package through a package: data URI.
        assertEquals("package:com.mivetec.fakenewsapp", settings.getDataString());

        // Once overlays are allowed, the same call shows an already-granted toast instead of the
        // instructions dialog.
        ShadowSettings.setCanDrawOverlays(true);
        AppPermissions.requestOverlayPermissionIfNeeded(activity, true);
        assertEquals(activity.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPlayServicesOnlyTheErrorDialogShows() {
        // No Play services shadow is configured here, so the availability check fails during
        // setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.google_play_error_info), message.getText().toString());
        // Loading never begins: the progress bar stays visible and no data is installed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(DetectionData.isDataDownloaded());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog's positive button finishes the activity and does not retry; idling lets the
        // click's queued work run first.
        assertTrue(activity.isFinishing());
    }
}
