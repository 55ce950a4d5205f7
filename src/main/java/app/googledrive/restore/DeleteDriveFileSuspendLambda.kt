package app.googledrive.restore

/**
 * Called after a successful delete; delegates to getGoogleFilesBridge with the same fragment.
 */
internal suspend fun deleteDriveFileSuspend(fragment: GoogleRestoreFragment)  {
    getGoogleFilesBridge(fragment)
}
