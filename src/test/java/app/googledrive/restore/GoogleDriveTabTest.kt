package app.googledrive.restore

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.sheet.BackupOptionsSheet
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.zentarel.backup.restore.FileTransferActivity
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import ids.ViewIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.PreferenceManager
import standin.DriveStandInServer
import testsupport.ContactsProviderFake
import java.time.Duration

/** The restore screen's Google Drive tab against the Drive stand-in holding two backups of the backup job. */
@RunWith(RobolectricTestRunner::class)
class GoogleDriveTabTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val email = "owner@example.com"
    private val backupA = "05-03-2024,09.41.07.contact"
    private val backupB = "06-03-2024,10.00.00.contact"
    private val jsonA = """[{"NAME":"Ann Lee","EMAIL_LIST":["ann@example.com"],"PHONE_NUMBERS":["+15550100"]}]"""
    private val jsonB = """[{"NAME":"Bob Ray","EMAIL_LIST":[],"PHONE_NUMBERS":["0123"]},""" +
        """{"NAME":"Cy Doe","EMAIL_LIST":["cy@example.com"],"PHONE_NUMBERS":["0456","0789"]}]"""
    private lateinit var server: DriveStandInServer

    @Before
    fun setUp() {
        server = DriveStandInServer(tmp.newFolder("drive")).apply { start() }
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
            .putString("drive_root_url", server.rootUrl()).commit()
        Robolectric.buildContentProvider(ContactsProviderFake::class.java).create(ContactsContract.AUTHORITY)
        common_backup.isGoogleConnected = false
        Common.sortBy = "Date"
        // the account is signed in on the device through the stand-in's chooser, as the backup job needs it
        val signIn = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signInIntent
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.signInResult(signIn, email, "Owner"))
        uploadBackup(backupA, jsonA, 1)
        uploadBackup(backupB, jsonB, 2)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun connectingAnAccountListsBothBackupsNowAndInANewProcess() {
        app.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE).edit().clear().commit()
        val page = openDriveTab()
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.nrl).visibility)

        connect(page) { signIn -> GoogleSignIn.signInResult(signIn, email, "Owner") }

        waitUntil("both backups listed") { rowNames(page) == setOf(backupA, backupB) }
        val stored = app.getSharedPreferences("backup_state", Context.MODE_PRIVATE)
        assertEquals(true, stored.getBoolean("isGoogleConnected", false))
        assertEquals(email, stored.getString("googleProfileEmail", null))

        // A new process: the in-memory state is gone, and the app's start reads the stored one
        common_backup.isGoogleConnected = false
        app.onCreate()
        val again = openDriveTab()
        waitUntil("both backups listed at once") { rowNames(again) == setOf(backupA, backupB) }
    }

    @Test
    fun aCancelledSignInShowsTheErrorAndKeepsTheConnectView() {
        val page = openDriveTab()

        connect(page) { null }

        waitUntil("the error message") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Error"
        }
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.nrl).visibility)
        assertEquals(false, common_backup.isGoogleConnected)
    }

    @Test
    fun theListGoesOnPastDrivesFirstPage() {
        // with the folder and the two backups, 101 files: Drive answers in pages of 100
        repeat(98) { uploadBackup("01-01-2024,01.%02d.%02d.contact".format(it / 60, it % 60), jsonA, 1) }

        openConnectedDriveTab(100)
    }

    @Test
    fun restoreReplacesTheDeviceContactsWithTheBackupsContacts() {
        addDeviceContact("Old Friend", "999")
        val page = openConnectedDriveTab()

        choose(page, backupB, ViewIds.restoreOption)

        waitUntil("the success dialog") { dialogTitle().startsWith("2 ") }
        assertEquals(
            mapOf("Bob Ray" to setOf("0123"), "Cy Doe" to setOf("0456", "0789", "cy@example.com")),
            deviceContacts()
        )
    }

    @Test
    fun deleteRemovesTheBackupFromDriveAndTheList() {
        val page = openConnectedDriveTab()

        choose(page, backupA, ViewIds.deleteOption)
        ShadowDialog.getLatestDialog().findViewById<Button>(ViewIds.deleteButton).performClick()

        waitUntil("the list without it") { rowNames(page) == setOf(backupB) }
        assertEquals(setOf("ContactsBackup", backupB), server.fileNames().toSet())
    }

    @Test
    fun transferTheFirstTimeAsksForWifiDirectThenOpensTheSendScreenWithTheDownloadedBackup() {
        val page = openConnectedDriveTab()

        choose(page, backupA, ViewIds.transferOption)
        val activity = page.requireActivity()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // past the permission request that the result API started
        waitUntil("the send screen") { shadowOf(activity).nextStartedActivity?.component?.className == FileTransferActivity::class.java.name }
        assertEquals(jsonA, (common_backup.currentFile as java.io.File).readText())
    }

    @Test
    fun withoutNetworkTheNoNetworkViewShows() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        common_backup.isGoogleConnected = true

        val view = openDriveTab().requireView()

        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.nsl).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.nrl).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.vrl).visibility)
    }

    private val drive by lazy {
        val credential = GoogleAccountCredential.usingOAuth2(app, listOf(DriveScopes.DRIVE_FILE))
        credential.setSelectedAccount(Account(email, "com.google"))
        Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
            .setRootUrl(PreferenceManager(app).driveRootUrl()).setApplicationName("test").build()
    }
    private val folderId by lazy {
        drive.files().create(File().setName("ContactsBackup").setMimeType("application/vnd.google-apps.folder"))
            .setFields("id").execute().id
    }

    /** The backup job's upload: into the "ContactsBackup" folder, a resumable upload carrying appProperties. */
    private fun uploadBackup(name: String, json: String, count: Int) {
        val content = tmp.newFile().apply { writeText(json) }
        val meta = File().setName(name).setParents(listOf(folderId)).setAppProperties(
            mapOf("size" to content.length().toString(), "numbers" to count.toString(), "backupDate" to "05:03:24 09:41")
        )
        val create = drive.files().create(meta, FileContent("application/json", content)).setFields("appProperties")
        create.mediaHttpUploader.isDirectUploadEnabled = false
        create.execute()
    }

    private fun openConnectedDriveTab(backups: Int = 2): GoogleRestoreFragment {
        common_backup.isGoogleConnected = true
        return openDriveTab().also { page ->
            val list = page.requireView().findViewById<RecyclerView>(R.id.allContactList)
            waitUntil("$backups backups listed") { rowNames(page).isNotEmpty() && list.adapter?.itemCount == backups }
        }
    }

    /** Taps Connect and answers the sign-in screen with what the chooser gives back (null: cancelled). */
    private fun connect(page: GoogleRestoreFragment, chooser: (Intent) -> Intent?) {
        page.requireView().findViewById<Button>(R.id.connectGoogle).performClick()
        val activity = page.requireActivity()
        waitUntil("the sign-in screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        val answer = chooser(signIn)
        shadowOf(activity).receiveResult(signIn, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
    }

    private fun openDriveTab(): GoogleRestoreFragment {
        val activity = Robolectric.buildActivity(RestoreActivity::class.java).setup().get()
        activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        var page: GoogleRestoreFragment? = null
        waitUntil("the Google Drive tab") {
            page = fragments(activity.supportFragmentManager).filterIsInstance<GoogleRestoreFragment>().firstOrNull()
            page?.isResumed == true
        }
        return page!!
    }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** Taps the backup's row, then the option in its sheet. */
    private fun choose(page: GoogleRestoreFragment, backup: String, option: Int) {
        val list = page.requireView().findViewById<RecyclerView>(R.id.allContactList)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.backupName).text == backup }.performClick()
        var sheet: BackupOptionsSheet? = null
        waitUntil("the options sheet") {
            sheet = page.childFragmentManager.fragments.filterIsInstance<BackupOptionsSheet>().firstOrNull()
            sheet?.dialog?.isShowing == true
        }
        sheet!!.dialog!!.findViewById<View>(option).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rowNames(page: GoogleRestoreFragment): Set<String> {
        val list = page.requireView().findViewById<RecyclerView>(R.id.allContactList)
        if (page.requireView().findViewById<View>(R.id.vrl).visibility != View.VISIBLE) return emptySet()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.backupName).text.toString() }.toSet()
    }

    private fun dialogTitle(): String =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lottieTitle)?.text?.toString() ?: ""

    private fun addDeviceContact(name: String, phone: String) {
        val resolver = app.contentResolver
        val raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, android.content.ContentValues())!!
        val id = raw.lastPathSegment!!.toLong()
        for ((mime, value) in listOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to name,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to phone
        )) {
            resolver.insert(ContactsContract.Data.CONTENT_URI, android.content.ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, id)
                put(ContactsContract.Data.MIMETYPE, mime)
                put(ContactsContract.Data.DATA1, value)
            })
        }
    }

    /** Each device contact's name with its phone numbers and e-mail addresses. */
    private fun deviceContacts(): Map<String, Set<String>> {
        val names = HashMap<Long, String>()
        val values = HashMap<Long, MutableSet<String>>()
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, null, null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID))
                val value = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DATA1))
                if (c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)) ==
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                ) names[id] = value else values.getOrPut(id) { HashSet() }.add(value)
            }
        }
        return names.entries.associate { (id, name) -> name to (values[id] ?: emptySet<String>()) }
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
