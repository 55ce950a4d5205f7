/*
 * Links a SearchView to a LanguageAdapter's filter: only a submitted query filters the list,
 * typing alone changes nothing, and both callbacks return false.
 */
package com.zentarel.backup.restore.settings.activity

import adapter.LanguageAdapter
import androidx.appcompat.widget.SearchView

class SearchQueryListener(private val adapter: LanguageAdapter) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        adapter.filter.filter(query)
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        return false
    }
}
