/*
 * Loads one page of Google Drive files on a worker thread and turns those with appProperties into
 * FileItem backups in fragment.items. Every file on the page, backup or not, then goes to
 * resultList. The next page token is stored for the following call. Sorting of fragment.items is
 * posted to the UI thread, and any failure hides the loader.
 */
package app.googledrive.restore

import android.util.Log
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import kotlin.jvm.internal.Ref
import java.util.Date
import model.FileItem

class ListDriveFilesThread(private val listRef: Ref.ObjectRef<FileList>, private val drive: Drive, private val pageTokenRef: Ref.ObjectRef<String?>, private val fragment: GoogleRestoreFragment, private val resultList: MutableList<com.google.api.services.drive.model.File> ) : Thread()  {
    private fun refreshList(fragment: GoogleRestoreFragment)  {
        fragment.sortFiles(fragment.items)
    }
    override  fun run()  {
        try {
            listRef.element = drive.files().list().setSpaces("drive").setFields("nextPageToken, files(id, name,description,appProperties,parents)").setPageToken(pageTokenRef.element).execute()
            for (file in listRef.element!!.files)  {
                System.out.printf(("Found file: %s (%s)\n"), file.name, file.description)
                // Only files carrying backup metadata are shown as backups
                if (file["appProperties"] != null)  {
                    System.out.println(file.appProperties["numbers"])
                    System.out.println(file.appProperties["size"])
                    System.out.println(file.appProperties["backupDate"])
                    System.out.println(file["appProperties"])
                    // The part of the name before ".contact" is read as the backup time, using a
                    // 12-hour pattern.
                    val parsedDate: Date? = fragment.sort.parseDate((file.name.substringBefore(".contact")), "dd-MM-yyyy,hh.mm.ss")
                    Log.d("Files", ("last Updateing:" + parsedDate))
                    // A name that does not parse makes this throw into the catch: items already
                    // added stay, but resultList and the page token are left unchanged.
                    val displayDate: String = fragment.sort.formatDate(parsedDate!!, "dd:MM:yy hh:mm")
                    Log.d("Files", ("last Updateing:" + displayDate))
                    // A missing size or numbers property becomes the text "null" through string
                    // concatenation.
                    val backupItem: FileItem = FileItem((file.name.toString()), ("" + file.appProperties["size"]), ("" + file.appProperties["numbers"]), displayDate, "", (file.name.toString()), null, (file.id.toString()))
                    fragment.items.add(backupItem)
                }
                println(file)
            }
            resultList.addAll((listRef.element!!.files))
            pageTokenRef.element = listRef.element!!.nextPageToken
            fragment.activity!!.runOnUiThread({ refreshList(fragment) })
        } catch (e: Exception) {
            println(e.message)
            fragment.loader.hide()
        }
    }
}
