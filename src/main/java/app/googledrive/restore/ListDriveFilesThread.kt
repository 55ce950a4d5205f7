package app.googledrive.restore

import android.util.Log
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import kotlin.jvm.internal.Ref
import java.util.Date
import model.FileItem

/**
 * Fetches one page of Drive files, shows those carrying backup metadata as items, and appends
 * every file of the page to resultList.
 */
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
                if ((file[("appProperties" as String)]) != null)  {
                    System.out.println((file.appProperties[("numbers" as String)]))
                    System.out.println((file.appProperties[("size" as String)]))
                    System.out.println((file.appProperties[("backupDate" as String)]))
                    System.out.println(file[("appProperties" as String)])
                    // The name before ".contact" must follow dd-MM-yyyy,hh.mm.ss; if parsing
                    // yields null, the !! below throws and the rest of the page is skipped.
                    val date_formate_bridge: Date? = fragment.sort.parseDate((file.name.substringBefore(".contact")), "dd-MM-yyyy,hh.mm.ss")
                    Log.d("Files", ("last Updateing:" + date_formate_bridge))
                    // Reformatted to the shorter dd:MM:yy hh:mm form for display.
                    val date_bridge: String = fragment.sort.formatDate(date_formate_bridge!!, "dd:MM:yy hh:mm")
                    Log.d("Files", ("last Updateing:" + date_bridge))
                    // A missing size or numbers property becomes the text "null" through string
                    // concatenation.
                    val contact_file: FileItem = FileItem((file.name.toString()), ("" + file.appProperties[("size" as String)]), ("" + file.appProperties[("numbers" as String)]), date_bridge, "", (file.name.toString()), null, (file.id.toString()))
                    fragment.items.add(contact_file)
                }
                println(file)
            }
            resultList.addAll((listRef.element!!.files))
            pageTokenRef.element = listRef.element!!.nextPageToken
            // Sorting and refreshing run on the UI thread once the whole page is processed.
            fragment.activity!!.runOnUiThread({ refreshList(fragment) })
        } catch (e: Exception) {
            println(e.message)
            fragment.loader.hide()
        }
    }
}
