package app.googledrive.restore

/**
 * Called after a successful delete; lists the page's backups again.
 */
internal suspend fun deleteDriveFileSuspend(fragment: GoogleRestoreFragment)  {
    fragment.listBackups()
}
