/*
 * Formats byte counts for display through Android's Formatter, using the stored context for its
 * locale.
 */
package bytes

import android.content.Context
import android.text.format.Formatter

/** The app's one byte-size formatter: a byte count as readable text, e.g. "12 kB". */
class ByteSizeFormatter(private val context: Context) {
    fun format(bytes: Long): String = Formatter.formatFileSize(context, bytes)
}
