/*
 * Reads the backup that another screen put in common_backup.currentFile and shows its contacts in
 * a RecyclerView. The file may be either a SAF DocumentFile or a plain File. Its text is parsed
 * with Gson into a ContactModelClass, which ContactListAdapter displays, and each edit of the
 * search box runs the adapter's filter.
 */
package com.zentarel.backup.restore.contacts.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contacts.adapter.ContactListAdapter
import com.google.gson.Gson
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.model.ContactModelClass
import java.io.File

/** Lists the contacts inside the chosen backup (common_backup.currentFile), with a search by name. */
class ContactsListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_list)
        // currentFile has a loose type: a document is read through the content resolver, a plain
        // file directly, and any other value, null included, yields no text.
        val text = when (val file = common_backup.currentFile) {
            is DocumentFile -> contentResolver.openInputStream(file.uri)?.use { it.reader(Charsets.UTF_8).readText() }
            is File -> file.readText(Charsets.UTF_8)
            else -> null
        }
        // Newlines are removed before parsing. No text gives an empty ContactModelClass, and so
        // does empty text, for which Gson returns null, so the list opens empty. Malformed JSON
        // still throws from fromJson.
        val contacts = text?.let { Gson().fromJson(it.replace("\n", ""), ContactModelClass::class.java) } ?: ContactModelClass()
        val adapter = ContactListAdapter(contacts)
        findViewById<RecyclerView>(R.id.contactsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@ContactsListActivity)
            this.adapter = adapter
        }
        findViewById<EditText>(R.id.searchContacts).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Android's Filter runs the filtering on a worker thread and publishes the result
                // on the UI thread. Each edit therefore starts a new pass with the whole current
                // text.
                adapter.filter.filter(s)
            }
        })
    }
}
