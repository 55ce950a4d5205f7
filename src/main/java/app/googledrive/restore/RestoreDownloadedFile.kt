/*
 * Feeds a downloaded backup to the Google restore page: readFirstLine gets the text and
 * bindContactListWithJsonArray fills the list from it.
 */
package app.googledrive.restore

import java.io.File

/**
 * Only the first line is read as the JSON contact list; null binds nothing.
 */
internal suspend fun restoreDownloadedFile(fragment: GoogleRestoreFragment, file: File)  {
    val firstLine: String? = fragment.readFirstLine(file)
    if (firstLine != null)  {
        fragment.bindContactListWithJsonArray(firstLine)
    }
}
