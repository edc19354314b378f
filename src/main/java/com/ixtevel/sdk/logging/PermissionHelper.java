/*
 * Asks the user for write access to external storage, where Logger puts its log files, and does so
 * only in debug mode, the same mode in which Logger writes.
 */
package com.ixtevel.sdk.logging;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ixtevel.sdk.web.OfferWallManager;

public class PermissionHelper {
    public static void requestStoragePermission(Activity activity) {
        if (!OfferWallManager.getInstance().getDebugMode()) {
            return;
        }

        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Nothing is requested when access is already granted; otherwise the answer arrives
        // asynchronously in the activity's onRequestPermissionsResult with request code 1.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    1
            );
        }
    }
}
