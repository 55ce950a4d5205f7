package viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.contacts.model.ContactModelItem

/** A contact row of a backup: name, numbers and emails. */
class ContactViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.contact_item, parent, false)) {

    fun bind(item: ContactModelItem, position: Int) {
        itemView.findViewById<TextView>(R.id.contactName).text = item.NAME
        itemView.findViewById<TextView>(R.id.contactNumbers).text = item.PHONE_NUMBERS.joinToString(", ")
        itemView.findViewById<TextView>(R.id.contactEmails).text = item.EMAIL_LIST.joinToString(", ")
    }
}
