package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions and reports the outcome to the callbacks registered under the
 * request code. The permissions are requested from the activity given to doCheckForPermissions,
 * so that activity must hand its onRequestPermissionsResult to this manager.
 */
public class PermissionsManager {

    private final SparseArray<PermissionCallbacks> callbacks = new SparseArray<PermissionCallbacks>();

    /**
     * The callbacks registered under requestCode, or null when there are none.
     */
    public PermissionCallbacks getPermissionCallbacks(int requestCode) {
        return callbacks.get(requestCode);
    }

    public void registerPermissionCallbacks(int requestCode, PermissionCallbacks permissionCallbacks) {
        callbacks.put(requestCode, permissionCallbacks);
    }

    /**
     * When every permission is held already, onPermissionsAlreadyGranted is called at once.
     * Otherwise the missing ones are requested; if the system says the user should first be told
     * why, the rationale is shown in a dialog first, and declining it counts as a denial.
     */
    public void doCheckForPermissions(final Activity activity, final int requestCode, @StringRes int rationale, String... permissions) {
        final List<String> missing = new ArrayList<String>();
        boolean showRationale = false;

        for (String permission : permissions) {
            if (!isHeld(activity, permission)) {
                missing.add(permission);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if (missing.isEmpty()) {
            PermissionCallbacks permissionCallbacks = callbacks.get(requestCode);
            if (permissionCallbacks != null) {
                permissionCallbacks.onPermissionsAlreadyGranted(requestCode, Arrays.asList(permissions));
            }
            return;
        }

        final String[] toRequest = missing.toArray(new String[missing.size()]);

        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, toRequest, requestCode);
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, toRequest, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionCallbacks permissionCallbacks = callbacks.get(requestCode);
                        if (permissionCallbacks != null) {
                            permissionCallbacks.onPermissionsDenied(requestCode, missing);
                        }
                    }
                })
                .show();
    }

    /**
     * To be called from the host activity's onRequestPermissionsResult. The callbacks get
     * onPermissionsGranted when every permission was granted, else onPermissionsDenied with the
     * refused ones. An interrupted request (empty arrays) reports nothing.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionCallbacks permissionCallbacks = callbacks.get(requestCode);
        if (permissionCallbacks == null || permissions.length == 0) {
            return;
        }

        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        if (denied.isEmpty()) {
            permissionCallbacks.onPermissionsGranted(requestCode, granted);
        } else {
            permissionCallbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    /**
     * From Android 13 on, the shared-storage permissions are never granted to an app that targets
     * it, and what the app does with storage (its own files, MediaStore inserts) needs none; they
     * count as held there.
     */
    private static boolean isHeld(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
