// Stands in for MultiplePermissionsRequester of the zipoapps PremiumHelper SDK (not served): it asks
// Android for a set of runtime permissions through the activity's result API and reports the grant.
package com.zipoapps.permissions;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class MultiplePermissionsRequester {
    private final AppCompatActivity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> launcher;
    private Runnable onGranted;

    /** Must be built before the activity is started (in onCreate), as the result API requires. */
    public MultiplePermissionsRequester(AppCompatActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        this.launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (hasPermissions() && onGranted != null) {
                        onGranted.run();
                    }
                });
    }

    /** True when every permission is granted. */
    public boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Runs onGranted at once when all are granted, else asks Android and runs it when the user grants them all. */
    public void request(Runnable onGranted) {
        if (hasPermissions()) {
            onGranted.run();
            return;
        }
        this.onGranted = onGranted;
        launcher.launch(permissions);
    }
}
