/*
 * Wraps the Android runtime-permission flow for storage and location. checkPermissionGranted
 * reports whether a permission is already held; if it is not, it either hands off to a rationale
 * callback or fires the system request. The answer to that request comes back later through
 * onRequestPermissionsResult, which uses the request code to pick the AppController method to
 * call. checkWriteExternalStoragePermission ties these together for storage, starting caching at
 * once when allowed or after the user grants it. The last two methods only read the current grant
 * state.
 */
package com.rallabex.maps.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.coderminus.maps.R;

public class PermissionCheckHelper {

    /**
     * Request codes echoed back to onRequestPermissionsResult; they must stay distinct because the
     * switch there picks the follow-up action by code alone.
     */
    static final int REQUEST_ACCESS_FINE_LOCATION = 2;
    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    static boolean checkPermissionGranted(@NonNull String permission,
                                          int permissionRequestCode,
                                          @NonNull Activity activity,
                                          @NonNull OnShowPermissionRationaleListener onShowPermissionRationaleListener) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                permission);

        boolean permitted = true;

        // On denial the method never waits for the user's answer. It shows a rationale or starts
        // the system request and returns false, so callers must rely on onRequestPermissionsResult
        // or the dialog before acting.
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {
                // This branch makes no request itself; the listener has to explain the need and
                // issue the request.
                onShowPermissionRationaleListener.onShowRationale();
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        permissionRequestCode);
            }
            permitted = false;

        }
        return permitted;
    }

    /**
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    static void onRequestPermissionsResult(int requestCode,
                                           @NonNull int[] grantResults,
                                           @NonNull AppController controller) {
        // Codes not listed here are ignored, as is an empty grantResults array, which the system
        // delivers when the request dialog is cancelled. Only the first result is read, matching
        // the single-permission requests made in this class.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    controller.startCaching();
                }
                break;
            case REQUEST_ACCESS_FINE_LOCATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    controller.onLocationPermissionGranted();
                }
                break;
        }
    }



    public static void checkWriteExternalStoragePermission(final Activity activity,
                                                     AppController controller) {

        // If the permission is already granted, caching starts now. If it is denied, caching is
        // left to onRequestPermissionsResult with REQUEST_WRITE_EXTERNAL_STORAGE once the user
        // accepts.
        if (checkPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_WRITE_EXTERNAL_STORAGE,
                activity,
                new OnShowPermissionRationaleListener() {
                    @Override
                    public void onShowRationale() {
                        // The dialog offers only a positive button, so dismissing it makes no
                        // request and caching does not start until this check runs again.
                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.permission_storage_explanation))
                                .setPositiveButton(R.string.dialog_button_add,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                ActivityCompat.requestPermissions(activity,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_WRITE_EXTERNAL_STORAGE);
                                            }
                                        })
                                .show();
                    }
                })) {
            controller.startCaching();
        }
    }

    public static boolean checkLocationProviderPermitted(Context context,
                                                         String locationProvider) {
        boolean result = true;
        // Provider names are compared case-insensitively. GPS needs fine location and network
        // needs coarse location; any other provider name yields true without a check. A null
        // provider throws NullPointerException.
        if (locationProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        } else if (locationProvider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Only fine location is checked, so a user holding just coarse location gets false here.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Called for the denied-with-rationale case of checkPermissionGranted.
     */
    interface OnShowPermissionRationaleListener {
        void onShowRationale();
    }
}
