/*
 * Passes onGranted straight to request, so any handling of a denial is left to the requester.
 */
package helpers

import android.content.Context
import com.zipoapps.permissions.MultiplePermissionsRequester

/** Asks for a requester's permissions and runs onGranted once they are all granted. */
object PermissionHelper {
    fun requestPermissions(context: Context, requester: MultiplePermissionsRequester, onGranted: () -> Unit) {
        requester.request { onGranted() }
    }
}
