package datetime

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's one date helper. Backup file names are fileTimestamp(); the restore lists parse that pattern. */
class DateTimeHelper(private val context: Context) {
    /** Now as dd-MM-yyyy,hh.mm.ss, the backup file-name pattern. */
    fun fileTimestamp(): String = format(System.currentTimeMillis())

    /** Now in milliseconds, as text. */
    fun timestamp(): String = System.currentTimeMillis().toString()

    /** The given time as dd-MM-yyyy,hh.mm.ss. */
    fun format(millis: Long): String = SimpleDateFormat("dd-MM-yyyy,hh.mm.ss", Locale.US).format(Date(millis))
}
