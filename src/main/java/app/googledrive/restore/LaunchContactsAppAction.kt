/*
 * Opens the Google Contacts app through the fragment, and any failure to launch it is only
 * printed.
 */
package app.googledrive.restore

class LaunchContactsAppAction(private val fragment: GoogleRestoreFragment) : (() -> Unit)  {
    private fun launchContactsApp()  {
        try {
            fragment.openAppByPackage("com.google.android.contacts")
        } catch (e: Exception) {
            println(e.toString())
        }
    }
    override  fun invoke()  {
        launchContactsApp()
    }
}
