package app.googledrive.restore

import java.io.File

/**
 * Only the first line is read as the JSON contact list; null binds nothing.
 */
internal suspend fun restoreDownloadedFile(fragment: GoogleRestoreFragment, file: File)  {
    val first_line_of_file: String? = readFirstLineBridge(fragment, file)
    if (first_line_of_file != null)  {
        bindContactListWithJson(fragment, first_line_of_file)
    }
}
