package tokenstore

import android.content.Context
import com.dropbox.core.oauth.DbxCredential

/** Keeps the Dropbox credential in the "com.backup.dropboxintegration" preferences the worker reads. */
object DropboxTokenStore {
    private const val PREFS = "com.backup.dropboxintegration"

    @JvmStatic
    fun getCredential(context: Context): DbxCredential? {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("credential", null) ?: return null
        return DbxCredential.Reader.readFully(json)
    }

    @JvmStatic
    fun saveCredential(context: Context, credential: DbxCredential) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("credential", DbxCredential.Writer.writeToString(credential))
            .apply()
    }
}
