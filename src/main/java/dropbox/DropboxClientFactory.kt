/*
 * Builds the Dropbox v2 client from the credential kept by DropboxTokenStore. The page's sign-in
 * uses the same requestConfig as the client, so both reach the same host.
 */
package dropbox

import android.content.Context
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import standin.dropbox.DropboxHostRequestor
import tokenstore.DropboxTokenStore

/**
 * Builds the Dropbox client from the stored credential. The "dropbox_host" setting (SharedPreferences
 * "app_preferences") names the host that serves the API; unset, the real Dropbox hosts are used.
 */
object DropboxClientFactory {
    @JvmStatic
    fun create(context: Context): DbxClientV2 = DbxClientV2(requestConfig(context), DropboxTokenStore.getCredential(context))

    /** The requests' settings, for the client and for the sign-in's token request. */
    @JvmStatic
    fun requestConfig(context: Context): DbxRequestConfig {
        // Read on every call, so a changed setting applies to the next client built; a null or
        // empty value keeps the default requestor.
        val host = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("dropbox_host", null)
        // The package name is sent as the client identifier.
        val config = DbxRequestConfig.newBuilder(context.packageName)
        if (!host.isNullOrEmpty()) {
            config.withHttpRequestor(DropboxHostRequestor(host))
        }
        return config.build()
    }
}
