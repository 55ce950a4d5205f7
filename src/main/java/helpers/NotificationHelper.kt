/*
 * POST_NOTIFICATIONS from Android 13, and none before that, when posting needed no runtime grant.
 */
package helpers

import android.Manifest
import android.os.Build

/** The runtime permissions that posting notifications needs on this Android version. */
object NotificationHelper {
    fun notificationPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        else emptyArray()
}
