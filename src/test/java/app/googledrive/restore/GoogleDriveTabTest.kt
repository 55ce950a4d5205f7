package app.googledrive.restore

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contacts.adapter.ContactListAdapter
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
import com.zentarel.backup.restore.contacts.activity.ContactsListActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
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
import testsupport.addDeviceContact
import testsupport.choose
import testsupport.deviceContacts
import testsupport.dialogTitle
import testsupport.openRestoreTab
import testsupport.rowNames
import testsupport.waitUntil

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
        // the backup job's count takes in the contacts with no name, which the file leaves out
        uploadBackup(backupB, jsonB, 3)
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
    fun signingInWhileDriveIsUnreachableDoesNotCrash() {
        app.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE).edit().clear().commit()
        val page = openDriveTab()
        server.stop()

        assertEquals(emptyList<Throwable>(), crashesDuring {
            connect(page) { signIn -> GoogleSignIn.signInResult(signIn, email, "Owner") }
            pause()
        })
    }

    @Test
    fun restoreAndContactsWhileDriveIsUnreachableEndWithoutCrashing() {
        val page = openConnectedDriveTab()
        server.stop()

        assertEquals(emptyList<Throwable>(), crashesDuring {
            choose(page, backupA, ViewIds.restoreOption)
            waitUntil("the loader dismissed") { ShadowDialog.getLatestDialog()?.isShowing == false }
            choose(page, backupA, ViewIds.contactsOption)
            pause()
        })
    }

    /** The exceptions left uncaught on other threads during the steps: each one ends an Android app's process. */
    private fun crashesDuring(steps: () -> Unit): List<Throwable> {
        val crashes = java.util.Collections.synchronizedList(ArrayList<Throwable>())
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try { steps() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        return crashes
    }

    /** Runs the main looper for a moment of real time, while the app's threads end. */
    private fun pause() {
        val end = System.currentTimeMillis() + 1500
        waitUntil("a moment") { System.currentTimeMillis() > end }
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
    fun contactsListsTheNamesInsideTheChosenBackup() {
        val page = openConnectedDriveTab()
        val activity = page.requireActivity()

        // each row its own backup: the second list is not the first row's
        for ((backup, names) in listOf(backupB to listOf("Bob Ray", "Cy Doe"), backupA to listOf("Ann Lee"))) {
            choose(page, backup, ViewIds.contactsOption)
            waitUntil("the contacts screen") { shadowOf(activity).peekNextStartedActivity() != null }
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(ContactsListActivity::class.java.name, started.component!!.className)
            val list = Robolectric.buildActivity(ContactsListActivity::class.java, started).setup().get()
                .findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter as ContactListAdapter
            assertEquals(names, list.filterList.map { it.NAME })
        }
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

    private fun openDriveTab() = openRestoreTab(GoogleRestoreFragment::class.java, 1)
}
