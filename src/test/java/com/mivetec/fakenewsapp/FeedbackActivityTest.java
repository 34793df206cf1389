/*
 * Exercises FeedbackActivity under Robolectric. It attaches a gallery image through a fake content
 * provider and sends text, link and image to a local ApiServer. It then checks the form after
 * success, empty text, a failed or refused request, a denied storage permission and leaving the
 * screen. attachImage writes a real PNG, registers GalleryProvider for it and drives the picker
 * flow. It returns the controller so a test can run the rest of the lifecycle.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the preview
public class FeedbackActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** Plays the gallery: one image, whose display name carries a path. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * The one URI the test hands back from the picker.
         */
        static final Uri IMAGE = Uri.parse("content://gallery.test/images/1");
        /**
         * Static because Robolectric creates the provider instance itself, so data reaches it only
         * through class fields. Setting named to false makes the query return no rows.
         */
        static File file;
        static boolean named = true;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The display name carries a relative path, and the tests expect the cached copy under
            // the cache directory as just kep.png.
            if (named) cursor.addRow(new Object[] {"../Screenshots/kep.png"});
            return cursor;
        }
        /**
         * Opens the temp file read-only, whatever the URI or mode.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<FeedbackActivity> attachImage() throws IOException {
        // Writes a real 8 by 8 PNG to the temp folder, so there is an actual image to read and
        // decode.
        GalleryProvider.file = File.createTempFile("picked", ".png", temporaryFolder.getRoot());
        try (FileOutputStream out = new FileOutputStream(GalleryProvider.file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the authority of IMAGE, so content resolver calls for that
        // URI reach GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        // Granted up front so the attach button goes straight to the picker.
        // attachAsksForTheStoragePermissionFirst covers the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity activity = controller.get();
        activity.findViewById(R.id.attachButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The activity opens a chooser, and the test answers it with the provider's URI as if an
        // image had been picked.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(GalleryProvider.IMAGE));
        return controller;
    }

    @Test
    public void textLinkAndImageReachTheServerAndTheFormClears() throws Exception {
        // The test reads back what the server stored under this folder: one subfolder per
        // feedback, holding its JSON and image.
        File feedbackFolder = temporaryFolder.newFolder("feedback");
        ApiServer server = TestUtil.startApiServer(feedbackFolder);
        try {
            FeedbackActivity activity = attachImage().get();
            // The picked image is copied into the cache directory under its bare file name.
            File cached = new File(activity.getCacheDir(), "kep.png");
            assertTrue(cached.exists());
            EditText text = activity.findViewById(R.id.feedbackEditText);
            text.setText("Hibás kiemelés");
            ((EditText) activity.findViewById(R.id.feedbackLink)).setText("https://pelda.hu/cikk");
            activity.onSendFeedbackClicked(null);

            // Waits for the success toast, which comes after the asynchronous request.
            TestUtil.waitUntil(() -> activity.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", text.getText().toString());
            // After a successful send, the cached copy is deleted and the attach button comes
            // back.
            assertFalse(cached.exists());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.attachButton).getVisibility());
            File[] stored = feedbackFolder.listFiles();
            assertEquals(1, stored.length);
            String json = new String(Files.readAllBytes(new File(stored[0], "feedback.json").toPath()), StandardCharsets.UTF_8);
            // The stored JSON holds the client, text and link and the image's bare file name, in
            // that order.
            assertEquals("{\"client\":\"Android\",\"text\":\"Hibás kiemelés\",\"link\":\"https://pelda.hu/cikk\",\"feedbackImage\":\"kep.png\"}", json);
            // The stored image must match, byte for byte, the file the provider served.
            assertArrayEquals(Files.readAllBytes(GalleryProvider.file.toPath()), Files.readAllBytes(new File(stored[0], "kep.png").toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyTextSendsNothing() throws Exception {
        File feedbackFolder = temporaryFolder.newFolder("feedback");
        ApiServer server = TestUtil.startApiServer(feedbackFolder);
        try {
            FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.feedbackLink)).setText("https://pelda.hu");
            activity.onSendFeedbackClicked(null);

            // With no text, the toast appears at once and the progress bar never shows.
            assertEquals(activity.getString(R.string.feedback_provide_text), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
            // Gives a request, had one been sent, time to reach the server before the folder is
            // checked.
            Thread.sleep(300);
            assertEquals(0, feedbackFolder.listFiles().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedOrRefusedRequestKeepsTheForm() throws Exception {
        // Runs first with no server, so the request can't connect, and then with a server that
        // refuses the app.
        for (boolean serverUp : new boolean[] {false, true}) {
            ApiServer server = serverUp ? TestUtil.startApiServer("{}", "not the app's password") : null;
            try {
                // Clears the toasts so the previous round's failure toast can't satisfy this
                // round's wait.
                ShadowToast.reset();
                FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
                EditText text = activity.findViewById(R.id.feedbackEditText);
                text.setText("Nem érkezik meg");
                activity.onSendFeedbackClicked(null);

                TestUtil.waitUntil(() -> activity.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
                assertEquals("Nem érkezik meg", text.getText().toString());
                // Both the text and the content's full opacity are kept after the failure.
                assertEquals(1f, activity.findViewById(R.id.feedbackContent).getAlpha(), 0f);
            } finally {
                if (server != null) server.stop();
            }
        }
    }

    @Test
    public void attachAsksForTheStoragePermissionFirst() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.attachButton).performClick();
        // Without a granted permission, the attach button asks for storage access instead of
        // opening the picker.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A denial shows a toast. A later grant, answered through the same callback, opens the
        // chooser.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.feedback_permission_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deletingOrLeavingRemovesTheAttachedImage() throws Exception {
        FeedbackActivity activity = attachImage().get();
        File cached = new File(activity.getCacheDir(), "kep.png");
        // The preview shows the bare name, and the attach button stays hidden while an image is
        // attached.
        assertEquals("kep.png", ((TextView) activity.findViewById(R.id.imageNamePreview)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageAttachedLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.attachButton).getVisibility());
        // Clicks the delete control named by that string, which removes the cached copy and brings
        // back the attach button.
        TestUtil.click(activity, R.string.feedback_delete_image);
        assertFalse(cached.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachButton).getVisibility());

        // The how-to control opens that string resource's address in an ACTION_VIEW intent.
        TestUtil.click(activity, R.string.feedback_how_to_screenshot);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.feedback_how_to_screenshot_link), browser.getDataString());

        // Attaches again, and tearing the activity down removes the cached copy too.
        ActivityController<FeedbackActivity> leaving = attachImage();
        assertTrue(cached.exists());
        leaving.pause().stop().destroy();
        assertFalse(cached.exists());

        GalleryProvider.named = false; // a pick the provider gives no name for attaches nothing
        assertEquals(View.VISIBLE, attachImage().get().findViewById(R.id.attachButton).getVisibility());
        // Restored, since the static flag outlives this test.
        GalleryProvider.named = true;
    }
}
