package sorting

import android.content.Context
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import model.FileItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reads and writes the backups' dates, and orders a backup list as Common.isAscending says. */
class SortHelper(private val context: Context) {

    fun parseDate(text: String, pattern: String): Date? =
        try {
            SimpleDateFormat(pattern, Locale.US).parse(text)
        } catch (e: Exception) {
            null
        }

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)

    fun sortByName(list: ArrayList<FileItem>): ArrayList<FileItem> =
        ordered(list, compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    // Rows carry the date as "dd:MM:yy hh:mm"; it is compared as a date, not as text.
    fun sortByDate(list: ArrayList<FileItem>): ArrayList<FileItem> =
        ordered(list, compareBy { parseDate(it.date, "dd:MM:yy hh:mm") })

    // Sizes are "<number> <unit>" as the byte formatter writes them, or a bare byte count.
    fun sortBySize(list: ArrayList<FileItem>): ArrayList<FileItem> = ordered(list, compareBy { bytes(it.size) })

    private fun ordered(list: ArrayList<FileItem>, comparator: Comparator<FileItem>): ArrayList<FileItem> =
        ArrayList(list.sortedWith(if (Common.isAscending) comparator else comparator.reversed()))

    private fun bytes(size: String): Double {
        val number = Regex("[0-9]+([.,][0-9]+)?").find(size)?.value?.replace(',', '.')?.toDouble() ?: return 0.0
        val units = listOf("B", "KB", "MB", "GB", "TB")
        val unit = units.indexOf((Regex("[A-Za-z]+").find(size)?.value ?: "B").uppercase(Locale.US))
        return number * Math.pow(1024.0, maxOf(unit, 0).toDouble())
    }
}
