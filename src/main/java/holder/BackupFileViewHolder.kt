/*
 * One backup-file row. It inflates the row layout and looks up its four labels once, when it is
 * built. Binding then only copies FileItem's strings into those labels.
 */
package holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zentarel.backup.restore.R
import model.FileItem

/** A backup-file row: name, date, size and contact count. */
class BackupFileViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.backup_file_item, parent, false)) {
    private val nameText: TextView = itemView.findViewById(R.id.backupName)
    private val dateText: TextView = itemView.findViewById(R.id.backupDate)
    private val sizeText: TextView = itemView.findViewById(R.id.backupSize)
    private val countText: TextView = itemView.findViewById(R.id.backupCount)

    /**
     * Shows FileItem's strings as given; the Dropbox page, for one, fills size with a byte count
     * and date as dd:MM:yy hh:mm.
     */
    fun bind(item: FileItem, position: Int) {
        nameText.text = item.name
        dateText.text = item.date
        sizeText.text = item.size
        countText.text = item.numbers
    }
}
