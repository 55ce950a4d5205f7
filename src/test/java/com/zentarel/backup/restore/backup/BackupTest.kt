/*
 * Runs the backup screen against a contacts provider seeded with two raw contacts and checks each
 * destination's output: files written into a folder picked through the document tree picker,
 * uploads to the servers named by hosts stored in app_preferences, and the notification shown on
 * cellular data. setUp installs WorkManager with executors that run work on the calling thread,
 * seeds the contacts and reports Wi-Fi; each test ticks destinations with backUp, then polls the
 * main looper with waitFor for a file, upload or notification. expected holds the JSON both
 * contacts must back up as, compared parsed, so key order and whitespace do not matter.
 */
package com.zentarel.backup.restore.backup

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.DocumentsContract
import android.widget.CheckBox
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dropbox.core.oauth.DbxCredential
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.JsonParser
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.backup.activity.BackupActivity
import com.zentarel.backup.restore.base.common.backup.common_backup
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.DriveStandInServer
import standin.dropbox.DropboxServer
import testsupport.ContactsProviderFake
import testsupport.FolderProviderFake
import tokenstore.DropboxTokenStore
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The Robolectric application whose resolver, system services and preferences every helper
     * below uses.
     */
    private val app = RuntimeEnvironment.getApplication()

    // What the two device contacts below back up as: quotes stay as they are.
    private val expected = JsonParser.parseString("""[
        {"NAME":"Liam O'Brien","ORGANIZATION":"Acme \"East\"","DESIGNATION":"CTO","EMAIL_LIST":["ann@example.com"],"PHONE_NUMBERS":["+15550100","0207946"]},
        {"NAME":"Bob","EMAIL_LIST":[],"PHONE_NUMBERS":[]}]""")

    @Before
    fun setUp() {
        // WorkManager as the app's start-up provider makes it, running work on the calling thread.
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // setDelegate makes this the instance WorkManager hands out, replacing whatever the app's
        // start made, so a backup's work has finished by the time the looper is idled.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // The seeded rows below go into ContactsProviderFake under the contacts authority.
        Robolectric.setupContentProvider(ContactsProviderFake::class.java, ContactsContract.AUTHORITY)
        // The numbers carry spaces and dashes, and expected shows them stripped, e.g. "+1
        // 555-0100" backs up as "+15550100"; the organization row also gets the title CTO, which
        // expected shows as DESIGNATION.
        addContact("Liam O'Brien", StructuredName.CONTENT_ITEM_TYPE to StructuredName.DISPLAY_NAME, Phone.CONTENT_ITEM_TYPE to "+1 555-0100",
            Phone.CONTENT_ITEM_TYPE to "020 7946", Email.CONTENT_ITEM_TYPE to "ann@example.com", Organization.CONTENT_ITEM_TYPE to "Acme \"East\"")
        // Only a name row, so this contact backs up with empty EMAIL_LIST and PHONE_NUMBERS and no
        // ORGANIZATION key.
        addContact("Bob", StructuredName.CONTENT_ITEM_TYPE to StructuredName.DISPLAY_NAME)
        // The device is on Wi-Fi, which the backup asks for by default.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network reports Wi-Fi transport; the cellular test replaces this with
        // cellular.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
    }

    /** One raw contact with a name row and (mimetype to value) rows; an organization also gets the title CTO. */
    private fun addContact(name: String, vararg rows: Pair<String, String?>) {
        // Operation 0 inserts the raw contact with no account, and every data row refers back to
        // its id, so each call creates exactly one contact.
        val ops = arrayListOf(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build())
        for ((mime, value) in rows) {
            val op = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mime).withValue(Data.DATA1, if (mime == StructuredName.CONTENT_ITEM_TYPE) name else value)
            // An organization row with a null value still gets the title, which is how the second
            // local run backs up a DESIGNATION with no ORGANIZATION.
            if (mime == Organization.CONTENT_ITEM_TYPE) op.withValue(Organization.TITLE, "CTO")
            ops.add(op.build())
        }
        // applyBatch runs the operations in list order, which the back reference to operation 0
        // relies on.
        app.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
    }

    /** Ticks the given destinations on the backup screen and taps "back up now". */
    private fun backUp(activity: BackupActivity, local: Boolean = false, google: Boolean = false, dropbox: Boolean = false) {
        // All three boxes are set on every call, so a destination ticked before is unticked unless
        // passed again.
        activity.findViewById<CheckBox>(R.id.backupLocalCheck).isChecked = local
        activity.findViewById<CheckBox>(R.id.backupGoogleDriveCheck).isChecked = google
        activity.findViewById<CheckBox>(R.id.backupDropboxCheck).isChecked = dropbox
        activity.findViewById<android.view.View>(R.id.backupNowButton).performClick()
    }

    /** Runs the main looper until the block answers non-null (or true) without throwing. */
    private fun <T> waitFor(block: () -> T?): T {
        // Up to 400 rounds of 50 ms looper clock plus 25 ms real sleep; a throw counts as not yet,
        // so blocks may use !! and single() while the result is still missing, and the value
        // returned is what the block answered, e.g. the file takeIf kept.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val value = try { block() } catch (e: Exception) { null }
            // false is checked by value because a Boolean block answers false while waiting and
            // true when done.
            if (value != null && value != false) return value
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * The notification currently posted under this id; the tests read id 2 after local backups, 3
     * after Drive and 4 after Dropbox.
     */
    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun localBackupWritesTheContactsIntoThePickedFolderAgainOnASecondRun() {
        val dir = tmp.newFolder()
        // A provider under test.documents serves dir, so the root tree URI picked below sends the
        // backup there.
        Robolectric.buildContentProvider(FolderProviderFake::class.java).create(ProviderInfo().apply { authority = "test.documents" }).get().dir = dir
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // Choosing a folder opens the system tree picker; the result carrying the root tree URI
        // stands for the user's pick.
        activity.findViewById<android.view.View>(R.id.backupChooseFolderButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "root")))

        backUp(activity, local = true)
        // single() throws while the folder is empty, which waitFor treats as not yet; the file
        // must also parse to expected.
        val first = waitFor { dir.listFiles()!!.single().takeIf { JsonParser.parseString(it.readText()) == expected } }
        // Two-digit groups, a four-digit group, a comma and three dotted two-digit groups, then
        // .contact; the name is the assertion message so a mismatch shows it.
        assertTrue(first.name, first.name.matches(Regex("""\d\d-\d\d-\d{4},\d\d\.\d\d\.\d\d\.contact""")))
        waitFor { notification(2)!!.extras.getString(Notification.EXTRA_TITLE) == "Backup Completed" }

        Thread.sleep(1000) // the next name is a second later
        // an organization row with a title and no company backs up without ORGANIZATION
        addContact("Ann", StructuredName.CONTENT_ITEM_TYPE to StructuredName.DISPLAY_NAME, Organization.CONTENT_ITEM_TYPE to null)
        // deepCopy, so adding the third contact leaves expected as it was.
        val withAnn = expected.deepCopy().asJsonArray.apply {
            add(JsonParser.parseString("""{"NAME":"Ann","DESIGNATION":"CTO","EMAIL_LIST":[],"PHONE_NUMBERS":[]}"""))
        }
        backUp(activity, local = true)
        // Filtering out the first file and requiring single() means the second run added exactly
        // one new file, holding all three contacts.
        waitFor { dir.listFiles()!!.filter { it != first }.single().takeIf { JsonParser.parseString(it.readText()) == withAnn } }
    }

    @Test
    fun dropboxBackupAsksToReconnectWithoutACredentialAndUploadsWithOne() {
        val server = DropboxServer(tmp.newFolder())
        // The upload is expected on this server, reached through the dropbox_host entry.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("dropbox_host", server.host()).commit()
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()

        backUp(activity, dropbox = true)
        // With no stored credential the backup posts notification 4 asking to reconnect, and no
        // backup folder is created on the server.
        waitFor { notification(4)!!.extras.getString(Notification.EXTRA_TEXT) == "DropBox Connection Expired!" }
        assertTrue(!server.file("/ContactsBackup").exists())

        // A credential a minute from expiry: the backup refreshes it first and stores the new one.
        val refresh = server.authorize()
        // The app key and the refresh token from authorize must both survive the refresh, as the
        // last assertion checks.
        DropboxTokenStore.saveCredential(app, DbxCredential("token", System.currentTimeMillis() + 60_000, refresh, "appkey"))
        backUp(activity, dropbox = true)
        shadowOf(Looper.getMainLooper()).idle() // runs the backup, which ends only once the upload has ended
        // single() requires exactly one upload; its name ends in .contacts, unlike the local
        // .contact files.
        val uploaded = server.file("/ContactsBackup").listFiles()!!.single()
        assertTrue(uploaded.name, uploaded.name.matches(Regex("""\d\d-\d\d-\d{4},\d\d\.\d\d\.\d\d\.contacts""")))
        assertEquals(expected, JsonParser.parseString(uploaded.readText()))
        val refreshed = DropboxTokenStore.getCredential(app)!!
        // The stored credential was replaced: a new access token that is not about to expire.
        assertTrue(refreshed.accessToken != "token" && !refreshed.aboutToExpire())
        assertEquals(listOf(refresh, "appkey"), listOf(refreshed.refreshToken, refreshed.appKey))
        server.stop()
    }

    @Test
    fun googleDriveBackupUploadsIntoContactsBackupWithItsProperties() {
        val folder = tmp.newFolder()
        val server = DriveStandInServer(folder)
        server.start()
        // drive_root_url points at this server, which keeps each file as an id.json metadata
        // record and an id.data content file in folder, as the reads below show.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("drive_root_url", server.rootUrl()).commit()
        // Marked not connected, the backup posts notification 3 asking to reconnect.
        common_backup.INSTANCE.isGoogleConnected = false
        backUp(Robolectric.buildActivity(BackupActivity::class.java).setup().get(), google = true)
        waitFor { notification(3)!!.extras.getString(Notification.EXTRA_TEXT) == "Google Connection Expired!" }

        val signIn = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signInIntent
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.signInResult(signIn, "ann@example.com", "Ann"))
        // An account is signed in through the sign-in result, then Google is marked connected
        // before a fresh screen backs up.
        common_backup.INSTANCE.isGoogleConnected = true
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()

        backUp(activity, google = true)
        // Waits until some metadata record names a .contact file.
        val metas = waitFor {
            folder.listFiles { f -> f.name.endsWith(".json") }!!.map { JsonParser.parseString(it.readText()).asJsonObject }
                .takeIf { all -> all.any { it["name"].asString.endsWith(".contact") } }
        }
        val backupFolder = metas.single { it["name"].asString == "ContactsBackup" }
        val file = metas.single { it["name"].asString.endsWith(".contact") }
        // The backup file's first parent is the ContactsBackup folder's id.
        assertEquals(backupFolder["id"], file["parents"].asJsonArray[0])
        val props = file["appProperties"].asJsonObject
        // numbers is the contact count, 2, kept as a string.
        assertEquals("2", props["numbers"].asString)
        // size must equal the stored content file's length in bytes.
        assertEquals(File(folder, file["id"].asString + ".data").length().toString(), props["size"].asString)
        assertTrue(props["backupDate"].asString.matches(Regex("""\d\d:\d\d:\d\d \d\d:\d\d""")))
        assertEquals(expected, JsonParser.parseString(File(folder, file["id"].asString + ".data").readText()))
        server.stop()
    }

    @Test
    fun backupOnMobileDataOnlyAsksForWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Only the active network's capabilities change, now cellular, while the other setup
        // stays.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)

        backUp(Robolectric.buildActivity(BackupActivity::class.java).setup().get(), local = true)
        // The local backup gets notification 2 with the Wi-Fi title instead of the completion
        // title.
        waitFor { notification(2)!!.extras.getString(Notification.EXTRA_TITLE) == "Wifi is Required" }
    }
}
