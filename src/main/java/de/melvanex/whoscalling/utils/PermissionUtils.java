/*
 * Handles the app's runtime permissions and the dialogs around them. checkAndRequestPermissions
 * checks phone state, call log, contacts, SMS receive and, from Android 13, notifications, and can
 * request them all under one request code. The dialogs explain a refusal and lead to a new
 * request, the app's system settings page or the usage access settings. Each dialog needs a live
 * activity, and the answer to a request arrives later in that activity's
 * onRequestPermissionsResult.
 */
package de.melvanex.whoscalling.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.umlaut.crowd.utils.AppUsageUtils;

import java.util.ArrayList;
import java.util.List;

import de.melvanex.whoscalling.R;

/**
 * Runtime permissions of the app and the dialogs that explain them.
 */
public class PermissionUtils {
    /**
     * Sent with every request; the activity's onRequestPermissionsResult gets it back together
     * with the outcome.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Checks the runtime permissions the app uses; with request true all of them are requested,
     * so that onRequestPermissionsResult always follows. Returns whether all are granted.
     */
    public static boolean checkAndRequestPermissions(Activity activity, boolean request) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.RECEIVE_SMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13.
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        boolean allGranted = true;
        for (String permission : permissions) {
            // The loop checks every entry without stopping at the first denial; any denial makes
            // the result false, e.g. contacts granted but SMS denied gives false.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (request) {
            // Permissions that are already granted are requested too; the system answers those
            // without asking the user.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }

        // Reflects the state before the request, since requestPermissions returns at once and the
        // answer comes later.
        return allGranted;
    }

    /**
     * Explains why the permissions are needed. The button opens the app's settings page when
     * showSettings, else asks again; cancel closes the dialog, and the activity as well when
     * finishOnCancel.
     */
    public static void permissionExplanationDialog(final Activity activity, final boolean showSettings, final boolean finishOnCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_explanation_title)
                .setMessage(R.string.permission_explanation_text)
                .setPositiveButton(showSettings ? R.string.permission_settings : android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showSettings picks both the button text above and this action.
                        if (showSettings) {
                            openAppSettings(activity);
                        } else {
                            // Requests everything again, which shows the system prompt unless the
                            // user has chosen not to be asked again.
                            checkAndRequestPermissions(activity, true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so the cancel listener below runs here too,
                        // just as for back or a touch outside.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                })
                .create().show();
    }

    /**
     * Tells that this messenger needs a permission that was not granted, with a button to the
     * app's settings page.
     */
    public static void showFeatureNotAvailableDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feature_not_available_title)
                .setMessage(R.string.feature_not_available_text)
                .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * When usage access is not granted, asks for it with a button to the usage access settings.
     */
    public static void checkIfAppUsagePermissionGranted(final Activity activity) {
        if (AppUsageUtils.isAppUsageStatsPermissionGranted(activity)) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.usage_access_title)
                .setMessage(R.string.usage_access_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Usage access has no runtime prompt; the user has to switch it on in this
                        // system screen.
                        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page in the system settings.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
