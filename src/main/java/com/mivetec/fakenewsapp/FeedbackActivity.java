package com.mivetec.fakenewsapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.mivetec.fakenewsapp.api.FakeNewsApi;
import com.mivetec.fakenewsapp.misc.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user send text feedback, with an optional link and at most one image that is copied
 * into the app cache before upload.
 */
public class FeedbackActivity extends AppCompatActivity {

    // feedback image that the user has selected. After successful feedback upload, it should be deleted
    private File selectedImage;

    private FakeNewsApi api;
    private EditText feedbackEditText;
    private EditText feedbackLinkEditText;

    /**
     * Matched in onActivityResult to recognize the gallery result. It must differ from the other
     * request code so the two callbacks can be told apart.
     */
    private static final int SELECT_IMAGE = 2022;
    /**
     * Matched in onRequestPermissionsResult. Codes other than this one are ignored there.
     */
    private static final int EXTERNAL_STORAGE_REQUEST_CODE = 202203;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackEditText = findViewById(R.id.feedbackEditText);
        feedbackLinkEditText = findViewById(R.id.feedbackLink);
        TextView link = findViewById(R.id.screenshotLink);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        api = new FakeNewsApi(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // temporarily attached image is unused, delete it if it exists
        onDeleteImageClicked(null);
    }

    /**
     * Sends feedback text, an optional link and the optional cached image. Nothing is sent when
     * the text is empty.
     */
    public void onSendFeedbackClicked(View view) {
        String feedback = feedbackEditText.getText().toString();
        String link = feedbackLinkEditText.getText().toString();
        if (feedback.isEmpty()) {
            Toast.makeText(this, getString(R.string.feedback_provide_text), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty link is passed as null, so createFeedback never receives an empty string.
        // selectedImage is likewise null when nothing is attached.
        if (link.isEmpty()) {
            link = null;
        }
        // Dims the form and shows progress while the call runs. Both callbacks undo this.
        findViewById(R.id.feedbackContent).setAlpha(0.3f);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Call<Void> call = api.createFeedback(feedback, selectedImage, link);
        call.enqueue(new Callback<Void>() {
            // Retrofit calls this for any HTTP response, whatever the status. Only a successful
            // status clears the form and deletes the cached image; an error status is a failure.
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("Feedback refused: " + response));
                    return;
                }
                feedbackEditText.setText("");
                feedbackLinkEditText.setText("");
                onDeleteImageClicked(null);
                findViewById(R.id.feedbackContent).setAlpha(1f);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_LONG).show();
            }

            // Reached on network or conversion errors and error statuses. Text, link and image are
            // kept so the user can send again.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                findViewById(R.id.feedbackContent).setAlpha(1f);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Utils.logE("Failed to POST feedback!", t);
                Toast.makeText(FeedbackActivity.this, R.string.feedback_fail, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onScreenshotInfoClicked(View view) {
        String link = getString(R.string.feedback_how_to_screenshot_link);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browserIntent);
    }

    /**
     * Also called with a null view from onDestroy and after a response, so it must not use the
     * view. A failed delete is only logged, and the reference is cleared anyway.
     */
    public void onDeleteImageClicked(View view) {
        if (selectedImage != null) {
            Utils.log("Deleting temporary feedback image...");
            boolean deleted = selectedImage.delete();
            if (!deleted) {
                Utils.logE("Failed to delete temporary feedback image!");
            }
            selectedImage = null;
        }

        findViewById(R.id.attachButton).setVisibility(View.VISIBLE);
        findViewById(R.id.imageAttachedLayout).setVisibility(View.GONE);
    }

    /**
     * Without the permission, this only asks for it; the gallery is opened again from
     * onRequestPermissionsResult once it is granted.
     */
    public void onAttachImageClicked(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            //permission granted
            //launch gallery
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.feedback_attach)), SELECT_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled. Any other code falls through with no effect.
        switch (requestCode) {
            case EXTERNAL_STORAGE_REQUEST_CODE: {
                 //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    onAttachImageClicked(null);
                } else {
                    //permission denied, notify the user that the image can't be attached
                    Toast.makeText(this, R.string.feedback_permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for SELECT_IMAGE that carries data is processed. Cancelling also lands
        // in the else branch and is logged.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_IMAGE && data != null) {
            Uri imageUri = data.getData();

            // Permission is checked again because it could have been revoked while the picker was
            // open.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Utils.logE("READ_EXTERNAL_STORAGE permission not granted. Cant process feedback image.");
                return;
            }

            onImageSelected(imageUri);
        } else {
            // something else happened, for example the image selection was cancelled
            Utils.logE("Unknown activity result in feedback activity!");
        }
    }

    /**
     * Returns DISPLAY_NAME from the first row the provider returns. A null cursor, an empty one or
     * one without that column throws, and the cursor is closed in any case.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        try (Cursor returnCursor =
                resolver.query(uri, null, null, null, null)) {
            if (returnCursor == null) {
                throw new IllegalStateException("No cursor for " + uri);
            }
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            return returnCursor.getString(nameIndex);
        }
    }

    private void onImageSelected(Uri imageUri) {
        // try-with-resources closes the provider stream. Any exception while naming or copying is
        // logged, and no image stays attached.
        try (InputStream is = getContentResolver().openInputStream(imageUri)) {
            // copy uri to local directory
            String name = queryName(getContentResolver(), imageUri);
            // copy image into cache directory so it could be attached to feedback
            // only the last path segment of the reported name is used, so the file stays inside the cache directory
            selectedImage = new File(getCacheDir(), new File(name).getName());
            // createNewFile returns false for an existing file, so a leftover file with the same
            // name is removed first.
            if (selectedImage.exists()) {
                boolean deleted = selectedImage.delete();
                if (!deleted) {
                    Utils.logE("Failed to delete already existing temporary feedback image!");
                }
            }
            boolean created = selectedImage.createNewFile();
            if (created) {
                Utils.copyInputStreamToFile(is, selectedImage);

                // display selected image
                ImageView preview = findViewById(R.id.feedbackImagePreview);
                // The preview is loaded from the original uri, not from the cached copy.
                preview.setImageURI(imageUri);
                findViewById(R.id.attachButton).setVisibility(View.GONE);
                findViewById(R.id.imageAttachedLayout).setVisibility(View.VISIBLE);

                TextView namePreview = findViewById(R.id.imageNamePreview);
                // Shows the reduced name actually used in the cache, not the raw display name.
                namePreview.setText(selectedImage.getName());

            } else {
                Utils.logE("Failed to create temporary feedback image in app cache.");
                selectedImage = null;
            }
        } catch (Exception e) {
            Utils.logE("Failed to open selected image!", e);
            onDeleteImageClicked(null);
        }
    }
}
