package com.mivetec.fakenewsapp;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mivetec.fakenewsapp.engine.BrokenLink;
import com.mivetec.fakenewsapp.misc.AppPermissions;
import com.mivetec.fakenewsapp.misc.DetectionData;
import com.mivetec.fakenewsapp.misc.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Entry screen: it checks Google Play services and overlay permission, initializes app-wide state,
 * downloads detection data and starts or stops detection.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The result for this code is not acted on, because onActivityResult returns for every code
     * except DETECTION_REQUEST_CODE.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Public so other classes open the same SharedPreferences file. Renaming it leaves previously
     * saved settings behind.
     */
    public static final String APP_PREFERENCES_NAME = "fake_news_app_prefs";
    /**
     * Also used by InfoActivity, so both screens recognize the screen capture result.
     */
    public static final int DETECTION_REQUEST_CODE = 100;
    /**
     * The system keeps a channel's settings by id. A different id creates a new channel instead of
     * changing this one.
     */
    static final String APP_NOTIFICATION_CHANNEL = "fn_app_notification_channel";

    private View startServiceButton;
    private View stopServiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startServiceButton = findViewById(R.id.startServiceButton);
        stopServiceButton = findViewById(R.id.stopServiceButton);

        // initialize runs only when Play services are available, in both branches below. Otherwise
        // only the error dialog is shown.
        boolean playServicesAvailable = manageGooglePlayServices();

        // check if the overlay permission is granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            // no permission need
            if(playServicesAvailable) {
                // run initialization stuff
                initialize();
            }
        } else {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // The settings screen is opened, but initialization continues immediately without
            // waiting for the user's choice.
            startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);

            if(playServicesAvailable) {
                // run initialization stuff
                initialize();
            }
        }
    }

    private void initialize() {
        Utils.initializeUtils(this);

        // create notification channel for Android 8 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(APP_NOTIFICATION_CHANNEL, "Detection app notification channel", importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Treated as unrecoverable: no channel can be created without the manager.
            if(notificationManager == null) {
                throw new AssertionError();
            }
            notificationManager.createNotificationChannel(channel);
        }

        BrokenLink.initialize(this);

        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // init setting data
        SettingsActivity.initSettings(preferences, this);
        Utils.isFirstLaunch(this);

        // download the latest detection data
        DetectionData.downloadDetectionData(this, () -> {
            // stop progress bar
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
        }, () -> {
            // stop progress bar
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.data_download_failed, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Method to handle errors that may be caused by Google Play Services.
     */
    private boolean manageGooglePlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(status) && status != ConnectionResult.SERVICE_INVALID) {
                Dialog dialog = api.getErrorDialog(this, status,1997);
                if (dialog != null) {
                    dialog.setCancelable(false);
                    dialog.show();
                }
            } else {
                AlertDialog dialog =
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.google_play_error_title)
                                .setMessage(R.string.google_play_error_info)
                                .setPositiveButton(R.string.close, (dialog1, which) -> {
                                    finish();
                                })
                                .setCancelable(false)
                                .create();
                dialog.show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Detection may have been started or stopped from another screen, so the buttons are
        // refreshed here.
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

    public void infoButtonOnClick(View view) {
        Intent i = new Intent(this, InfoActivity.class);
        startActivity(i);
    }

    public void settingsButtonOnClick(View view) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    public void startServiceOnClick(View view) {
        // before starting user should download the data
        if(! DetectionData.isDataDownloaded()) {
            new MaterialAlertDialogBuilder(this).setCancelable(false)
                    .setMessage(R.string.data_not_downloaded)
                    .setPositiveButton(R.string.download, (dialog, which) -> retryDownload())
                    .setNegativeButton(R.string.download_rejected, (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }

        // Below Android 11 the overlay permission is requested here. If it is still not granted,
        // the method returns and the user must tap start again.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            AppPermissions.requestOverlayPermissionIfNeeded(this, false);
        }
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R && !Settings.canDrawOverlays(this)) {
            return;
        }

        // Starting twice is a no-op while detection is already active.
        if (DetectorService.isDetectionActive(this)) {
            return;
        }

        // Only shows the screen capture prompt; DetectorService starts in onActivityResult after
        // the user accepts.
        startProjection();

        stopServiceButton.setVisibility(View.VISIBLE);
        startServiceButton.setVisibility(View.GONE);

        // the detection service is started in onActivityResult, after the user allows screen capture

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            // on lower versions, the chat head service can start immediately
            Toast.makeText(this, R.string.service_started_message, Toast.LENGTH_SHORT).show();
            startService(new Intent(this, ChatHeadService.class));
        }
    }

    /**
     * Same flow as the startup download, but the content is dimmed rather than hidden.
     */
    private void retryDownload() {
        // start progress bar
        View progressBar = findViewById(R.id.progressBar);
        View mainContent = findViewById(R.id.mainContent);
        mainContent.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        DetectionData.downloadDetectionData(this, () -> {
            // stop progress bar
            mainContent.setAlpha(1f);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.download_data_success, Toast.LENGTH_LONG).show();
        }, () -> {
            // stop progress bar
            mainContent.setAlpha(1f);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.data_download_failed, Toast.LENGTH_LONG).show();
        });
    }

    public void stopServiceOnClick(View view) {
        // Stopping is a no-op while detection is not active.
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
        if (requestCode != DETECTION_REQUEST_CODE) {
            return;
        }


        // The capture result code and data are passed to DetectorService, which needs them to
        // capture the screen.
        if (resultCode == RESULT_OK) {
            startService(DetectorService.getStartIntent(this, resultCode, data));
            // below Android 11 the toast and the chat head came with the tap on start
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                Toast.makeText(this, R.string.service_started_message, Toast.LENGTH_SHORT).show();
                startService(new Intent(this, ChatHeadService.class));
            }
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                // below Android 11 the chat head was started with the tap on start
                stopService(ChatHeadService.getStopIntent(this));
            }
        }
    }

    // request screen capture permission on the device
    public void startProjection() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // If the manager is unavailable, no prompt is shown and DetectorService is not started.
        if (projectionManager != null) {
            // the code then continues in onActivityResult
            startActivityForResult(projectionManager.createScreenCaptureIntent(), DETECTION_REQUEST_CODE);
        }
    }

    public void stopProjection() {
        // the detector service handles the stop intent itself
        startService(DetectorService.getStopIntent(this));
        stopService(ChatHeadService.getStopIntent(this));
    }

    @Override
    public void onBackPressed() {
        finish(); // exit the app on back
    }

    public void feedbackButtonOnClick(View view) {
        Intent i = new Intent(this, FeedbackActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // A custom action view receives clicks itself, so the click listener is set here. The
        // action view must be an ImageButton, or the cast fails.
        MenuItem feedbackItem = menu.findItem(R.id.menu_feedback);
        if (feedbackItem != null) {
            ImageButton button = (ImageButton) feedbackItem.getActionView();
            button.setOnClickListener(this::feedbackButtonOnClick);
            button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_feedback));
            button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        return super.onCreateOptionsMenu(menu);
    }

}
