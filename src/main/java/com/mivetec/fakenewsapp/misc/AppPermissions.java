/*
 * Asks the user for the draw-over-other-apps permission when it is missing. A dialog with
 * instructions that depend on the SDK level leads to the system settings page, and the request
 * code lets the calling activity recognise the result. When the permission is already held, a
 * short toast is shown only if the caller asks for it.
 */
package com.mivetec.fakenewsapp.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivetec.fakenewsapp.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class AppPermissions {

    private static final int PERMISSION_OVERLAY_REQUEST_CODE = 101;

    public static void requestOverlayPermissionIfNeeded(AppCompatActivity activity, boolean showAlreadyGranted) {
        if (!Settings.canDrawOverlays(activity)) {
            // Android 11 (API 30, R) and later get the newer instruction text; earlier versions
            // get the older one.
            int instructions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? R.string.permission_overlay_instructions_new
                    : R.string.permission_overlay_instructions_old;
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.permission_overlay)
                    .setMessage(instructions)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // open the permission page
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        // The package URI points the settings screen at this app's own entry
                        // instead of the list of all apps.
                        myIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(myIntent, PERMISSION_OVERLAY_REQUEST_CODE);
                    })
                    .setCancelable(false)
                    .create().show();
        } else if (showAlreadyGranted) {
            Toast.makeText(activity, R.string.already_granted, Toast.LENGTH_SHORT).show();
        }
    }
}
