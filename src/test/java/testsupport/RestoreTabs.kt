/*
 * Helpers that drive the restore screen's pages and read back what they show, plus two that write
 * and read the device's contacts through the content resolver. Everything that has to wait goes
 * through waitUntil. It advances Robolectric's main looper in small steps until a condition holds,
 * so posted work and results from background threads get their turn.
 */
package testsupport

import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.sheet.BackupOptionsSheet
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// The cloud pages of the restore screen (Google Drive, Dropbox), driven as their user drives them.

/** Starts the restore screen and swipes to the page of the given type, once it is resumed. */
fun <T : Fragment> openRestoreTab(type: Class<T>, position: Int): T =
    showRestoreTab(Robolectric.buildActivity(RestoreActivity::class.java).setup().get(), type, position)

fun <T : Fragment> showRestoreTab(activity: RestoreActivity, type: Class<T>, position: Int): T {
    // false switches pages without the smooth scroll, so no animation has to run first.
    activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(position, false)
    var page: T? = null
    // ViewPager2 resumes only its current page, so being resumed marks the page that was swiped
    // to.
    waitUntil("the tab") {
        // The page may sit under another fragment, so the whole fragment tree is searched, and the
        // class must match exactly, not as a subclass.
        page = fragments(activity.supportFragmentManager).filter { it.javaClass == type }.map(type::cast).firstOrNull()
        page?.isResumed == true
    }
    return page!!
}

/**
 * Depth-first: each fragment comes before the fragments of its child manager.
 */
private fun fragments(manager: FragmentManager): List<Fragment> =
    manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

/** Taps the backup's row, then the option in its sheet. */
fun choose(page: Fragment, backup: String, option: Int) {
    // Only rows laid out as the list's children are searched; first() throws if none of them shows
    // the backup's name.
    val list = page.requireView().findViewById<RecyclerView>(R.id.allContactList)
    (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.backupName).text == backup }.performClick()
    var sheet: BackupOptionsSheet? = null
    waitUntil("the options sheet") {
        // The options sheet is a child fragment of the page, and its option views exist only once
        // its dialog shows.
        sheet = page.childFragmentManager.fragments.filterIsInstance<BackupOptionsSheet>().firstOrNull()
        sheet?.dialog?.isShowing == true
    }
    sheet!!.dialog!!.findViewById<View>(option).performClick()
    // Runs what the option's click posted to the main thread before the caller checks anything.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The names on the page's rows, while its list shows. */
fun rowNames(page: Fragment): Set<String> {
    val list = page.requireView().findViewById<RecyclerView>(R.id.allContactList)
    // While the vrl view is hidden the result is empty, so a wait on a set of names cannot match
    // rows of a hidden list.
    if (page.requireView().findViewById<View>(R.id.vrl).visibility != View.VISIBLE) return emptySet()
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.backupName).text.toString() }.toSet()
}

/**
 * Empty when no dialog has been shown or it has no lottieTitle view, so a startsWith check keeps
 * waiting.
 */
fun dialogTitle(): String =
    ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lottieTitle)?.text?.toString() ?: ""

fun addDeviceContact(name: String, phone: String) {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    // An empty raw contact, whose id is the last segment of the URI the insert returns.
    val raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!
    val id = raw.lastPathSegment!!.toLong()
    for ((mime, value) in listOf(
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to name,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to phone
    )) {
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, id)
            put(ContactsContract.Data.MIMETYPE, mime)
            put(ContactsContract.Data.DATA1, value)
        })
    }
}

/** Each device contact's name with its phone numbers and e-mail addresses. */
fun deviceContacts(): Map<String, Set<String>> {
    // Data rows are grouped by raw contact: the name row names it, and every other row's DATA1
    // goes into its set. A raw contact with no name row is left out, and two with the same name
    // keep only one entry.
    val names = HashMap<Long, String>()
    val values = HashMap<Long, MutableSet<String>>()
    RuntimeEnvironment.getApplication().contentResolver.query(ContactsContract.Data.CONTENT_URI, null, null, null, null)!!.use { c ->
        while (c.moveToNext()) {
            val id = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID))
            val value = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DATA1))
            if (c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)) ==
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            ) names[id] = value else values.getOrPut(id) { HashSet() }.add(value)
        }
    }
    // A named contact with no other rows maps to an empty set.
    return names.entries.associate { (id, name) -> name to (values[id] ?: emptySet<String>()) }
}

/** Runs the main looper until the condition holds, for at most 20 seconds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time for
    // background threads. After 20 real seconds, check throws IllegalStateException naming what
    // was awaited.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
