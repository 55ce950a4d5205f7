/*
 * Shows a list of contacts in a RecyclerView and lets the user narrow it by name. The full list is
 * kept unchanged, and a second list holds only the rows on screen. Item count and binding read
 * only the on-screen list. The filter builds a new list from the full set, matching names without
 * regard to case, and then swaps it in and redraws. An empty query brings back every contact.
 */
package app.contacts.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.zentarel.backup.restore.contacts.model.ContactModelItem
import viewholder.ContactViewHolder

class ContactListAdapter(list: ArrayList<ContactModelItem>) : RecyclerView.Adapter<ContactViewHolder>(),
    Filterable {
    var filterList: ArrayList<ContactModelItem>
    /**
     * This is the caller's list itself, not a copy, so later changes the caller makes to it show
     * up in the next filter pass.
     */
    private val allItems: ArrayList<ContactModelItem> = list

    init {
        // This is a separate copy, so replacing or shrinking the on-screen list never changes the
        // full list.
        filterList = ArrayList(allItems)
    }

    override fun getItemCount(): Int {
        Log.d("Filter", "Size:${filterList.size}")
        return filterList.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val item = filterList[position]
        holder.bind(item, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ContactViewHolder(layoutInflater, parent)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val query = constraint.toString()
                val resultList = ArrayList<ContactModelItem>()
                if (query.isEmpty()) {
                    resultList.addAll(allItems)
                } else {
                    // Always search the full list so a shortened query finds all matches again
                    allItems.forEach {
                        // For example, the query "an" matches both "Anna" and "Dan", because case
                        // is ignored.
                        if (it.NAME.contains(query, true)) {
                            resultList.add(it)
                        }
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = resultList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                try {
                    results!!.values?.let {
                        filterList = it as ArrayList<ContactModelItem>
                        // The whole list is redrawn, because no per-row change is worked out.
                        notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    println(e.message.toString())
                }
            }
        }
    }
}
