/*
 * Shows an info screen with one row per group-member string and start/stop buttons that control
 * detection. Which button shows follows DetectorService.isDetectionActive, re-read on every
 * resume. Starting runs a chain of checks (detection data downloaded, overlay permission below
 * Android 11, not already active), then asks for screen capture. The answer arrives in
 * onActivityResult, which starts DetectorService with the capture grant and, from Android 11 on,
 * ChatHeadService. Stopping sends stop intents to both services and opens OverlayActivity's stop
 * intent.
 */
package com.mivetec.fakenewsapp;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivetec.fakenewsapp.misc.AppPermissions;
import com.mivetec.fakenewsapp.misc.DetectionData;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class InfoActivity extends AppCompatActivity {

    /**
     * Exactly one of these two buttons is visible at a time. Both are looked up in onCreate,
     * before onResume first uses them.
     */
    private View startServiceButton;
    private View stopServiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        startServiceButton = findViewById(R.id.startServiceButton);
        stopServiceButton = findViewById(R.id.stopServiceButton);

        // add group members information
        LinearLayout memberListView = findViewById(R.id.membersListView);
        // Each string in the array becomes one inflated row. Inflating with attachToRoot false
        // returns the row itself, so its text view can be found and set before addView attaches
        // it.
        String[] members = getResources().getStringArray(R.array.group_members);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String member : members) {
            View memberView = inflater.inflate(R.layout.group_member_view, memberListView, false);
            TextView memberText = memberView.findViewById(R.id.memberData);
            memberText.setText(member);

            memberListView.addView(memberView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection can be started or stopped while this screen is hidden, for example from
        // MainActivity, so the buttons are re-synced here. This also runs after the capture prompt
        // closes, reverting the early button swap if detection did not start.
        updateDetectionButtons();
    }

    private void updateDetectionButtons() {
        if (DetectorService.isDetectionActive(this)) {
            stopServiceButton.setVisibility(View.VISIBLE);
            startServiceButton.setVisibility(View.GONE);
        } else {
            startServiceButton.setVisibility(View.VISIBLE);
            stopServiceButton.setVisibility(View.GONE);
        }
    }

    public void startServiceOnClick(View view) {
        // before starting user should download the data
        if(! DetectionData.isDataDownloaded()) {
            // The dialog cannot be dismissed by tapping outside it. Choosing download only fetches
            // the data, so the user must tap start again afterwards.
            new MaterialAlertDialogBuilder(this).setCancelable(false)
                .setMessage(R.string.data_not_downloaded)
                .setPositiveButton(R.string.download, (dialog, which) -> retryDownload())
                .setNegativeButton(R.string.download_rejected, (dialog, which) -> dialog.dismiss())
                .show();
            return;
        }

        // Below Android 11 the overlay permission is requested first. If drawing over other apps
        // is still not allowed right after the request, the tap ends without starting anything.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            AppPermissions.requestOverlayPermissionIfNeeded(this, false);
        }
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R && !Settings.canDrawOverlays(this)) {
            return;
        }

        // Guards against a second start while detection already runs.
        if (DetectorService.isDetectionActive(this)) {
            return;
        }

        startProjection();

        // The buttons are swapped before the user answers the capture prompt.
        stopServiceButton.setVisibility(View.VISIBLE);
        startServiceButton.setVisibility(View.GONE);

        // the detection service is started in onActivityResult, after the user allows screen capture

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            // on lower versions, the chat head service can start immediately
            Toast.makeText(this, R.string.service_started_message, Toast.LENGTH_SHORT).show();
            startService(new Intent(this, ChatHeadService.class));
        }
    }

    public void stopServiceOnClick(View view) {
        if(!DetectorService.isDetectionActive(this)) {
            return;
        }
        stopProjection();
        startActivity(OverlayActivity.getStopIntent(this));

        // directly update UI, although the app is not actually stopped until the service finished the stopping proces
        startServiceButton.setVisibility(View.VISIBLE);
        stopServiceButton.setVisibility(View.GONE);

        Toast.makeText(this, R.string.service_stopped_message, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // this is called after permission request, as the response is sent here
        super.onActivityResult(requestCode, resultCode, data);
        // Only the screen-capture request is handled here. It shares its request code with
        // MainActivity.
        if (requestCode != MainActivity.DETECTION_REQUEST_CODE) {
            return;
        }


        if (resultCode == RESULT_OK) {
            // The result code and data of the capture grant are passed on to DetectorService
            // through its start intent.
            startService(DetectorService.getStartIntent(this, resultCode, data));
            // below Android 11 the toast and the chat head came with the tap on start
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                Toast.makeText(this, R.string.service_started_message, Toast.LENGTH_SHORT).show();
                startService(new Intent(this, ChatHeadService.class));
            }
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            // Below Android 11 the chat head was already started on the tap, so a refused capture
            // must stop it again.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                // below Android 11 the chat head was started with the tap on start
                stopService(ChatHeadService.getStopIntent(this));
            }
        }
    }

    // request screen capture permission on the device
    public void startProjection() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // If no projection manager is available, no prompt opens and onActivityResult is never
        // reached.
        if (projectionManager != null) {
            // the code then continues in onActivityResult
            startActivityForResult(projectionManager.createScreenCaptureIntent(), MainActivity.DETECTION_REQUEST_CODE);
        }
    }

    public void stopProjection() {
        // the detector service handles the stop intent itself
        startService(DetectorService.getStopIntent(this));
        stopService(ChatHeadService.getStopIntent(this));
    }

    private void retryDownload() {
        // start progress bar
        View progressBar = findViewById(R.id.progressBar);
        View infoContent = findViewById(R.id.infoContent);
        // Content is dimmed to half opacity while downloading. Both the success and failure
        // callbacks restore full opacity and hide the progress bar.
        infoContent.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        DetectionData.downloadDetectionData(this, () -> {
            // stop progress bar
            infoContent.setAlpha(1f);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.download_data_success, Toast.LENGTH_LONG).show();
        }, () -> {
            // stop progress bar
            infoContent.setAlpha(1f);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.data_download_failed, Toast.LENGTH_LONG).show();
        });
    }

}
