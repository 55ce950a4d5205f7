/*
 * Drives the restore screen's Dropbox page, at pager position 2, the way a user does. It runs
 * against a local Dropbox server whose files live in a temporary folder and whose host the app
 * reads from the "dropbox_host" preference. The first test signs in through AuthActivity,
 * replaying the authorization URL against that server and feeding its redirect back as a new
 * intent. It then runs a real backup through WorkManager and expects the page to list the upload.
 * The other tests seed two backups and a stored credential through openConnectedTab, pick an
 * option from a row's sheet, and check the phone's contacts, the server's folder, the started
 * activity or the downloaded file.
 */
package feature

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dropbox.core.android.AuthActivity
import com.dropbox.core.oauth.DbxCredential
import com.zentarel.backup.restore.FileTransferActivity
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.backup.activity.BackupActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.activity.ContactsListActivity
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import ids.ViewIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.dropbox.DropboxServer
import testsupport.ContactsProviderFake
import testsupport.addDeviceContact
import testsupport.choose
import testsupport.deviceContacts
import testsupport.dialogTitle
import testsupport.openRestoreTab
import testsupport.rowNames
import testsupport.showRestoreTab
import testsupport.waitUntil
import tokenstore.DropboxTokenStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The restore screen's Dropbox tab against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner::class)
class DropboxTabTest {
    /**
     * JUnit gives each test a new temporary folder for the server's files, so no backup carries
     * over from one test to the next.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val backupA = "05-03-2024,09.41.07.contacts"
    private val backupB = "06-03-2024,10.00.00.contacts"
    private val jsonA = """[{"NAME":"Ann Lee","EMAIL_LIST":["ann@example.com"],"PHONE_NUMBERS":["+15550100"]}]"""
    /**
     * The backup with two contacts; the restore, transfer and contacts tests all pick it.
     */
    private val jsonB = """[{"NAME":"Bob Ray","EMAIL_LIST":[],"PHONE_NUMBERS":["0123"]},""" +
        """{"NAME":"Cy Doe","EMAIL_LIST":["cy@example.com"],"PHONE_NUMBERS":["0456","0789"]}]"""
    private lateinit var server: DropboxServer

    @Before
    fun setUp() {
        server = DropboxServer(tmp.newFolder("dropbox"))
        // commit() writes the host before returning, unlike apply(), so the activities started
        // below already read the local server's address.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("dropbox_host", server.host()).commit()
        // Installs ContactsProviderFake under the contacts authority, so the resolver calls of the
        // app and of the helpers reach its in-memory tables.
        Robolectric.buildContentProvider(ContactsProviderFake::class.java).create(ContactsContract.AUTHORITY)
        // Common is one shared instance whose state outlives a test, so its sort order is set
        // again before each one.
        Common.sortBy = "Date"
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aNewUserConnectsDropboxAndTheTabListsWhatTheBackupUploads() {
        val screen = Robolectric.buildActivity(RestoreActivity::class.java).setup()
        val page = showRestoreTab(screen.get(), DropboxRestoreFragment::class.java, 2)
        // Before sign-in the page shows its nrl view.
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.nrl).visibility)

        page.requireView().findViewById<Button>(R.id.connectGoogle).performClick()
        // Starting sign-in may take more than one looper turn, so the test waits for the started
        // activity.
        waitUntil("Dropbox's sign-in") { shadowOf(screen.get()).peekNextStartedActivity() != null }
        // The screen is paused and stopped here and restarted once sign-in is done, the lifecycle
        // it goes through when the user leaves for the browser and comes back.
        screen.pause().stop()
        // nextStartedActivity takes the intent the connect button started, so AuthActivity runs
        // with the extras the app gave it.
        val signIn = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup()
        // The browser: the stand-in's authorization page sends it back to the app with a code
        val authorize = shadowOf(signIn.get()).nextStartedActivity.data!!
        // The path and query of the URL that AuthActivity opened are sent to the local server's
        // host over plain http.
        val consent = URL("http://${server.host()}${authorize.encodedPath}?${authorize.encodedQuery}").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header that carries the code back to the app
        // can be read.
        consent.instanceFollowRedirects = false
        // Delivering the redirect to the running AuthActivity as a VIEW intent is how the browser
        // would hand it back.
        signIn.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(consent.getHeaderField("Location"))))
        screen.restart().resume()
        // The nsl view appears once the signed-in page has loaded an empty folder.
        waitUntil("the empty list") { page.requireView().findViewById<View>(R.id.nsl).visibility == View.VISIBLE }
        // The credential saved by sign-in carries the same app key that openConnectedTab uses.
        assertEquals("contactsbackupkey", DropboxTokenStore.getCredential(app)!!.appKey)

        // Backup with Dropbox ticked, on the credential that the sign-in stored
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // The executors run each task on the calling thread, so the backup work runs while the
        // button's click is handled. setDelegate makes WorkManager.getInstance return this
        // instance.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        addDeviceContact("Ann Lee", "555")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // Ticking the Dropbox box before pressing the button sends this backup to Dropbox.
        backup.findViewById<CheckBox>(R.id.backupDropboxCheck).isChecked = true
        backup.findViewById<View>(R.id.backupNowButton).performClick()
        // Exactly one file in /ContactsBackup means the upload finished, since the folder was
        // empty before.
        waitUntil("the upload") { server.file("/ContactsBackup").listFiles()?.size == 1 }

        // A new restore screen, so the page loads the folder's list after the upload.
        val again = openRestoreTab(DropboxRestoreFragment::class.java, 2)
        // The upload's name is not fixed by the test, so the expected row is whatever single file
        // the server now holds.
        waitUntil("the upload listed") { rowNames(again) == setOf(server.file("/ContactsBackup").listFiles()!!.single().name) }
        // Later tests get the default WorkManager back.
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun restorePutsTheBackupsContactsIntoThePhone() {
        val page = openConnectedTab()

        choose(page, backupB, ViewIds.restoreOption)

        // jsonB holds two contacts, so the success title begins with the count 2.
        waitUntil("the success dialog") { dialogTitle().startsWith("2 ") }
        // deviceContacts merges phones and e-mails into one set per name. Bob Ray's empty e-mail
        // list adds nothing, and Cy Doe's two phones and one e-mail give three values.
        assertEquals(
            mapOf("Bob Ray" to setOf("0123"), "Cy Doe" to setOf("0456", "0789", "cy@example.com")),
            deviceContacts()
        )
    }

    @Test
    fun deleteRemovesTheBackupFromDropboxAndTheList() {
        val page = openConnectedTab()

        choose(page, backupA, ViewIds.deleteOption)
        // Delete first asks for confirmation in a dialog, and its text must be the
        // Dropbox-specific message.
        val confirmation = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.confirmDeleteDropboxFile), confirmation.findViewById<TextView>(ViewIds.confirmationText).text)
        confirmation.findViewById<Button>(ViewIds.deleteButton).performClick()

        // The row must be gone from the list and the file from the server's folder.
        waitUntil("the list without it") { rowNames(page) == setOf(backupB) }
        assertFalse(server.file("/ContactsBackup/$backupA").exists())
    }

    @Test
    fun transferOpensTheSendScreenWithTheDownloadedBackup() {
        // The transfer is tried with location and nearby-Wi-Fi permissions already granted to the
        // app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        val page = openConnectedTab()

        choose(page, backupB, ViewIds.transferOption)

        val activity = page.requireActivity()
        // nextStartedActivity removes the intent it returns, so each check looks at a newer one
        // until the send screen appears.
        waitUntil("the send screen") { shadowOf(activity).nextStartedActivity?.component?.className == FileTransferActivity::class.java.name }
        // The transfer hands over the downloaded backup through common_backup.currentFile, whose
        // text must equal the server's jsonB.
        assertEquals(jsonB, (common_backup.currentFile as File).readText())
    }

    @Test
    fun contactsListsTheBackupsContacts() {
        val page = openConnectedTab()

        choose(page, backupB, ViewIds.contactsOption)

        // The contacts option starts ContactsListActivity, which is built here from that started
        // intent.
        val contacts = Robolectric.buildActivity(ContactsListActivity::class.java, shadowOf(page.requireActivity()).nextStartedActivity).setup().get()
        assertEquals(2, contacts.findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter!!.itemCount)
    }

    /** Two backups that the backup job uploaded, on an account whose credential the phone keeps. */
    private fun openConnectedTab(): DropboxRestoreFragment {
        // Both backups are written straight into the server's /ContactsBackup folder, as if
        // uploaded earlier.
        for ((name, json) in listOf(backupA to jsonA, backupB to jsonB)) {
            server.file("/ContactsBackup/$name").apply { parentFile!!.mkdirs() }.writeText(json)
        }
        // An access token whose expiry is 0 has already run out, so the app's first Dropbox call
        // needs the refresh token that server.authorize() returned.
        DropboxTokenStore.saveCredential(app, DbxCredential("expired", 0L, server.authorize(), "contactsbackupkey"))
        return openRestoreTab(DropboxRestoreFragment::class.java, 2).also { page ->
            waitUntil("both backups listed") { rowNames(page) == setOf(backupA, backupB) }
        }
    }
}
