/*
 * Tests the restore screen's Local tab against a documents provider serving a temporary folder and
 * the contacts provider: listing and sorting backups, listing again in a new process, restoring,
 * rejecting empty or broken files, listing a backup's contacts, deleting, and the empty state.
 * setUp fixes the sort to date ascending and installs both providers; backup writes a file of
 * generated contacts, openGranted walks from home through the allow dialog and the folder picker,
 * and tapRow opens a row's options sheet. waitFor and idle advance the main looper clock in 50 ms
 * steps with short real sleeps, so work on other threads can post back.
 */
package com.zentarel.backup.restore.restore

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.sheet.BackupOptionsSheet
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.backup.activity.BackupActivity
import com.zentarel.backup.restore.base.activity.MainActivity
import com.zentarel.backup.restore.base.common.Common
import com.zentarel.backup.restore.contacts.activity.ContactsListActivity
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import restore.local.LocalRestoreFragment
import testsupport.ContactsProviderFake
import testsupport.FolderProviderFake
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalRestoreTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var dir: File
    /**
     * Reassigned after a rotation or a new process, so the helpers always read the current screen.
     */
    private lateinit var activity: RestoreActivity
    /**
     * Kept so the sort test can recreate the same screen.
     */
    private lateinit var screen: ActivityController<RestoreActivity>

    // Two backups as the backup job writes them: the older one is the larger.
    private val older = "28-02-2024,09.41.07.contact"
    private val newer = "12-01-2025,10.00.00.contact"

    @Before
    fun setUp() {
        // Common's sort state is shared, so it is set here: date ascending lists the older file
        // first.
        Common.INSTANCE.sortBy = "Date"
        Common.INSTANCE.isAscending = true
        dir = tmp.newFolder()
        // The provider registered under AUTHORITY serves dir, so the tree URI picked in
        // openGranted points at it.
        Robolectric.buildContentProvider(FolderProviderFake::class.java)
            .create(ProviderInfo().apply { authority = AUTHORITY }).get().dir = dir
        // Restores write into this provider and names reads from it.
        Robolectric.setupContentProvider(ContactsProviderFake::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Each person becomes one object whose phone number ends in the name's length and whose email
     * is the lowercased name with dots for spaces, e.g. a seven-character name gives +15557; the
     * objects are joined with commas inside brackets.
     */
    private fun backup(name: String, vararg people: String) = File(dir, name).writeText(people.joinToString(",", "[", "]") {
        """{"NAME":"$it","PHONE_NUMBERS":["+1555${it.length}"],"EMAIL_LIST":["${it.lowercase().replace(' ', '.')}@x.com"],"ORGANIZATION":"Acme"}"""
    })

    /** Opens the restore screen from home and grants the folder through the Local tab's allow button and the folder picker. */
    private fun openGranted() {
        // Robolectric does not start activities by itself, so home's started intent is built into
        // a RestoreActivity.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.restoreEntry).performClick()
        screen = Robolectric.buildActivity(RestoreActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        activity = screen.get()
        idle()
        // The tab's allow button opens a dialog whose own allow button starts the folder picker.
        activity.findViewById<View>(R.id.allowButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.allowButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Returning the root tree URI stands for the user choosing dir.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")))
        idle()
    }

    /**
     * The condition is never true, so idle only runs ms of looper clock, 1500 by default, and
     * returns false.
     */
    private fun idle(ms: Long = 1500) = waitFor(ms) { false }

    /** Runs the main looper (its clock and the IO threads' posts) until the condition holds, for at most ms of its clock. */
    private fun waitFor(ms: Long = 5000, condition: () -> Boolean): Boolean {
        // ms / 50 rounds, e.g. 5000 ms gives 100; each checks, then advances the clock 50 ms and
        // sleeps 20 ms of real time, and the check after the loop sees the last round's work.
        repeat((ms / 50).toInt()) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return condition()
    }

    /**
     * Names of the rows laid out now, in screen order.
     */
    private fun rows(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.localRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.backupName).text.toString() }
    }

    /** Taps a backup's row and returns the options sheet it opens. */
    private fun tapRow(name: String): BackupOptionsSheet {
        // If the row never appears, first() below throws.
        waitFor { rows().contains(name) }
        val list = activity.findViewById<RecyclerView>(R.id.localRecyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.backupName).text == name }.performClick()
        // Lets the sheet's fragment transaction run before it is looked up.
        idle(200)
        // The sheet sits under the tag BackupOptionsSheet in the LocalRestoreFragment's child
        // manager, which is itself a child of the fragment in restoreContainer.
        val page = activity.supportFragmentManager.findFragmentById(R.id.restoreContainer)!!.childFragmentManager.fragments
            .first { it is LocalRestoreFragment }
        return page.childFragmentManager.findFragmentByTag("BackupOptionsSheet") as BackupOptionsSheet
    }

    /**
     * Display names of all device contacts, sorted so comparisons do not depend on insert order.
     */
    private fun names(): List<String> = RuntimeEnvironment.getApplication().contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
        arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)!!.use { c ->
        val all = ArrayList<String>()
        while (c.moveToNext()) all.add(c.getString(0))
        all.sorted()
    }

    @Test
    fun listsBothBackupsSortedAsTheSortDialogSays() {
        backup(older, "Ann Lee", "Bob Stone", "Cy Young")
        backup(newer, "Dee Ray")
        openGranted()
        waitFor { rows().size == 2 }
        assertEquals(listOf(older, newer), rows())
        // By name, the newer file comes first because its name's leading digits are smaller.
        sortBy(R.id.nameToggle)
        waitFor { rows() == listOf(newer, older) }
        assertEquals(listOf(newer, older), rows())
        // By size descending, the older file, holding three contacts, comes first.
        sortBy(R.id.sizeToggle, R.id.descendingToggle)
        waitFor { rows() == listOf(older, newer) }
        assertEquals(listOf(older, newer), rows())
        // after a rotation, once the page has listed its backups again, Apply sorts it
        activity = screen.recreate().get()
        idle()
        // Only the direction changes; the size choice must survive the rotation, so ascending size
        // puts the smaller newer file first.
        sortBy(R.id.ascendingToggle)
        assertTrue(waitFor { rows() == listOf(newer, older) })
    }

    @Test
    fun aNewProcessListsTheGrantedFolderAtOnce() {
        backup(older, "Ann Lee")
        openGranted()
        assertTrue(waitFor { rows() == listOf(older) })

        // A new process: the in-memory state is gone, and the app's start reads the stored one
        Common.INSTANCE.selectedLocalStoragePath = null
        RuntimeEnvironment.getApplication().onCreate()
        activity = Robolectric.buildActivity(RestoreActivity::class.java).setup().get()
        assertTrue(waitFor { rows() == listOf(older) })
    }

    /**
     * Taps the given toggles in order, then Apply; toggles not passed keep their previous state,
     * which the rotation step relies on.
     */
    private fun sortBy(vararg toggles: Int) {
        activity.findViewById<View>(R.id.sortButton).performClick()
        val sort = ShadowDialog.getLatestDialog()
        toggles.forEach { sort.findViewById<View>(it).performClick() }
        sort.findViewById<View>(R.id.applyButton).performClick()
    }

    @Test
    fun restoreReplacesTheDeviceContactsWithTheBackups() {
        oldFriend()
        backup(older, "Liam O'Brien", "Bob Stone")
        backup(newer, "Dee Ray")
        openGranted()

        // Afterwards only the backup's two names remain, so the contact already on the device is
        // gone.
        tapRow(older).view!!.findViewById<View>(R.id.restoreOption).performClick()
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.lottieTitle) != null }
        assertEquals(listOf("Bob Stone", "Liam O'Brien"), names())
        val done = ShadowDialog.getLatestDialog()
        assertTrue(done.isShowing)
        // The count in the message is the number of contacts in the restored file.
        assertEquals("(2) contacts restored successfully", done.findViewById<TextView>(R.id.lottieTitle).text)
    }

    @Test
    fun restoringAnEmptyOrUnreadableBackupKeepsTheDeviceContacts() {
        oldFriend()
        // "[ ]" holds no contacts either, and the third file is cut short
        val files = mapOf(older to "[]", newer to "[ ]", "01-03-2024,09.41.07.contact" to """[{"NAME":"Ann Lee"""")
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        openGranted()

        for (name in files.keys) {
            // Reset, so each file's toast is read fresh rather than the previous file's.
            ShadowToast.reset()
            tapRow(name).view!!.findViewById<View>(R.id.restoreOption).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            // All three files, including the cut-short JSON, end with this toast and leave the one
            // contact already there.
            assertEquals("file is empty...", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("Old Friend"), names())
        }
    }

    /** A contact already on the device. */
    private fun oldFriend() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // A raw contact with a null account name, then a name row linked to it by the id at the
        // end of the returned URI.
        val old = resolver.insert(ContactsContract.RawContacts.CONTENT_URI,
            ContentValues().apply { putNull(ContactsContract.RawContacts.ACCOUNT_NAME) })!!
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, old.lastPathSegment!!.toLong())
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Old Friend")
        })
        // Checked up front, so later comparisons start from exactly one contact.
        assertEquals(listOf("Old Friend"), names())
    }

    @Test
    fun contactsListsTheBackupsContactsAndSearchNarrowsThem() {
        backup(older, "Ann Lee", "Bob Stone", "Joanne Fry")
        backup(newer, "Dee Ray")
        openGranted()

        tapRow(older).view!!.findViewById<View>(R.id.contactsOption).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The started intent is built into the contacts screen, as Robolectric does not start it.
        val contacts = Robolectric.buildActivity(ContactsListActivity::class.java, started).setup().get()
        val list = contacts.findViewById<RecyclerView>(R.id.contactsRecyclerView)
        // All three contacts of the older backup are listed.
        assertEquals(3, list.adapter!!.itemCount)
        // Search ignores case: ANN matches two of the three names, one of them inside the name.
        contacts.findViewById<EditText>(R.id.searchContacts).setText("ANN")
        idle(200)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun deleteRemovesTheFileAndItsRow() {
        backup(older, "Ann Lee")
        backup(newer, "Dee Ray")
        openGranted()

        tapRow(newer).view!!.findViewById<View>(R.id.deleteOption).performClick()
        // Deleting goes through a confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.deleteButton).performClick()
        waitFor { rows() == listOf(older) }
        assertFalse(File(dir, newer).exists())
        assertTrue(File(dir, older).exists())
        assertEquals(listOf(older), rows())
    }

    @Test
    fun anEmptyFolderShowsTheEmptyStateWithTheBackupButton() {
        openGranted()
        waitFor { activity.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyLayout).visibility)
        activity.findViewById<View>(R.id.backupButton).performClick()
        idle(200)
        // The empty state's backup button starts BackupActivity.
        assertEquals(BackupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    companion object {
        /**
         * Shared by the provider registration and the tree URIs, so the picked URI resolves to
         * dir.
         */
        const val AUTHORITY = "test.documents"
    }
}
