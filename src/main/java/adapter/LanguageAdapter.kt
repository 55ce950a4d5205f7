/*
 * Shows the language rows in a RecyclerView and narrows them by a search query. The filter always
 * searches the full languages list and publishes a new list into shown, which the count and bind
 * methods read; listener is handed to every row.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.language.LanguageViewHolder
import listener.LanguageChangeListener
import model.LanguageItem

/**
 * The language list: one LanguageViewHolder row per language; its filter keeps the languages whose
 * name contains the query (any case), an empty query shows them all again.
 */
class LanguageAdapter(
    private val languages: ArrayList<LanguageItem>,
    private val listener: LanguageChangeListener
) : RecyclerView.Adapter<LanguageViewHolder>(), Filterable {

    /**
     * Until the first filter result, shown is the languages list itself, so refresh() shows
     * changes made to that list; after filtering it is a separate list until the next filter.
     */
    private var shown: List<LanguageItem> = languages

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder =
        LanguageViewHolder(LayoutInflater.from(parent.context), parent, listener)

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        // position is the row's place in the filtered list, not in languages.
        holder.bind(shown[position], position)
    }

    override fun getItemCount(): Int = shown.size

    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString()?.trim().orEmpty()
            // Example: " en " is trimmed to "en" and keeps English and French; a language with no
            // name never matches a non-empty query.
            val matches = if (query.isEmpty()) ArrayList(languages)
            else languages.filter { it.name?.contains(query, ignoreCase = true) == true }
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<LanguageItem>
            notifyDataSetChanged()
        }
    }
}
