/*
 * Lists, restores, transfers and deletes contact backups kept in the user's Google Drive, on a
 * page whose state is shared with other screens through the common_backup and Common singletons.
 * Sign-in goes from startSignIn through onActivityResult into handleSignInResult, which marks the
 * account as connected and then loads the file list. Listing and deleting each build a Drive
 * client from the last signed-in account and run one worker thread per page, sharing a Ref page
 * token that the thread advances. Listed items are sorted by Common.sortBy and shown in a
 * RecyclerView. bindContactListWithJsonArray turns a backup's JSON into device contacts behind a
 * progress dialog. The helpers built in initDependencies must exist before onResume, the click
 * handlers or any action run.
 */
package app.googledrive.restore

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zentarel.backup.restore.FileTransferActivity
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.activity.ContactsListActivity
import com.zentarel.backup.restore.contacts.model.ContactModelClass
import com.zentarel.backup.restore.contacts.model.ContactModelItem
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.google.gson.Gson
import com.zipoapps.permissions.MultiplePermissionsRequester
import base.BaseFragment
import listener.LanguageChangeListener
import app.network.NetworkStatus
import delay.DelayHelper
import sorting.SortHelper
import loading.Loader
import dialogs.DialogHelper
import lottie.LottieDialog
import prefs.PrefHelper
import prefs.PreferenceManager
import admob.AdHelper
import helpers.PermissionHelper
import model.FileItem
import app.contacts.adapter.BackupFileAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.FileReader
import java.util.Arrays

/**
 * The open members (isConnected, isSelected, selectStorage, listBackups and the Drive actions) are
 * where a subclass can change which shared flags are read and how each Drive action runs;
 * everything else stays fixed.
 */
open class GoogleRestoreFragment : BaseFragment(), LanguageChangeListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Replaced, not just refilled, by parseContactsJson, and read by bindContactListWithJsonArray
     * to decide whether to restore and how many contacts to count.
     */
    private var contacts = ArrayList<ContactModelItem>()
    /**
     * Public so the listing threads can reach it. listBackups empties it before each listing, so a
     * reload starts from no rows instead of appending to the last result.
     */
    val items = ArrayList<FileItem>()
    /**
     * Used only as the log tag for sign-in results.
     */
    val apiName = "Google Drive API"
    /**
     * Request code for the sign-in Intent, matched in onActivityResult. Drive consent Intents use
     * request code 2 instead, which that match does not cover.
     */
    private var signInRequestCode = 0

    /**
     * Used both for toasts and for the Wi-Fi and mobile connectivity checks that gate sign-in and
     * the view state.
     */
    lateinit var toast: NetworkStatus
    lateinit var delay: DelayHelper
    
    /**
     * Replaced by a new instance in checkGoogleConnection and by the Restore and Delete actions.
     * onPause and the restore callbacks hide whichever instance the field holds at that moment.
     */
    lateinit var loader: Loader
    lateinit var sort: SortHelper
    lateinit var dialog: DialogHelper

    lateinit var dialogLottie: LottieDialog
    lateinit var pref: PrefHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_google_restore, container, false)
    }

    override fun onPause() {
        super.onPause()
        // The loader exists by now because onViewCreated runs initDependencies before the fragment
        // can pause.
        loader.hide()
    }

    override fun onResume() {
        super.onResume()
        // The storage flags are set again on every resume, so onActionSelected's isSelected check
        // reflects the page that is on screen before the view state is recomputed.
        selectStorage()
        updateViewState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before setupClickListeners, whose handler uses toast, delay and dialogLottie.
        initDependencies()
        setupClickListeners()
    }

    override fun refreshFiles() {
        // A refresh goes through checkGoogleConnection, so it builds a fresh loader and reloads
        // only while an account is connected.
        checkGoogleConnection()
    }

    override fun onLanguageSelected(callback: String) {
        // A language change only shows a toast and logs; the file list is not reloaded here.
        toast.showToast("refresh callback google")
        Log.d("ContactList", "google called")
    }

    /**
     * Drive calls block, so the listing runs on its own thread. Folders named as the backup folder
     * are listed page by page until Drive returns no nextPageToken. The backup folder is created
     * only when a returned page holds none. Otherwise, the folders found are only printed.
     */
    private fun ensureBackupFolder() {

// Build a new authorized API client service.
        val service: Drive? = createDriveService()
        if (service != null) {
            Thread {
                try {
                    // The folder is looked up by the localized string resource, so the name
                    // matched depends on that resource's value.
                    val folderName = resources.getString(R.string.contactsBackup)
                    val folderMetaData = File()
                    var pageToken: String? = null
                    do {
                        // Matches only folders with that exact name in the user's Drive space. The
                        // fields mask trims each response to id, name, parents and the token for
                        // the next page.
                        val result: FileList = service.files().list()
                            .setQ("mimeType='application/vnd.google-apps.folder' and name='$folderName'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, parents)")
                            .setPageToken(pageToken)
                            .execute()
                        println("all files folders :   " + result.files)
                        if (result.files.isEmpty()) {
                            System.out.println("no items")
                            val folderMetadata = File()
                            folderMetadata.name = resources.getString(R.string.contactsBackup)
                            folderMetadata.mimeType = "application/vnd.google-apps.folder"
                            val folder: File = service.files().create(folderMetadata)
                                .setFields("id")
                                .execute()
                            System.out.println("Folder ID: " + folder.id)
                            folderMetaData.setParents(Arrays.asList(folder.id))

                        } else {
                            for (fileInGoogle in result.files) {
                                if (fileInGoogle.name == folderName)
                                    System.out.printf(
                                        "Found file: %s (%s)\n",
                                        fileInGoogle.name,
                                        fileInGoogle.id
                                    )
                            }
                        }
                        pageToken = result.nextPageToken
                    } while (pageToken != null)
                } catch (userAuthEx: UserRecoverableAuthIOException) {
                    println("nini" + userAuthEx)
                    AdHelper(requireContext()).showInterstitial(requireActivity())
                    startActivityForResult(userAuthEx.intent, 2)
                } catch (e: Exception) {
                    // Nothing catches on this thread: a network or Drive error ends the check.
                    println(e.toString())
                }
            }.start()
        } else {
            // createDriveService returns null when no Google account has signed in, so no thread
            // is started.
            println("Signin error - not logged in")
        }
    }

    @SuppressLint("Range")
    private suspend fun deleteAllContacts() = withContext(Dispatchers.IO) {
        try {
            val resolver: ContentResolver = requireActivity().contentResolver
            val cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                null
            )
            while (cursor!!.moveToNext()) {
                try {
                    // Each contact is addressed by its lookup key through CONTENT_LOOKUP_URI, and
                    // deleting that URI removes the aggregate contact together with its raw
                    // contacts.
                    val lookupKey = cursor.getString(
                        cursor
                            .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                    )
                    val uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        lookupKey
                    )
                    println("The uri is $uri")
                    resolver.delete(uri, null, null)
                } catch (e: Exception) {
                    println(e.stackTrace)
                }
            }
            cursor.close()

            // Hiding the loader touches a dialog, so it is posted to the UI thread from this IO
            // coroutine.
            requireActivity().runOnUiThread { loader.hide() }
        } catch (e: Exception) {
            println(e.stackTrace)
        }
    }

    protected open suspend fun deleteBackup() = withContext(Dispatchers.IO) {
        // Without a signed-in account no thread runs and the coroutine returns at once.
        val service = createDriveService()
        if (service != null) {
            try {
                // shared with the worker thread, which advances it page by page
                val pageToken = Ref.ObjectRef<String?>()
                do {
                    val results = Ref.ObjectRef<FileList>()
                    // One thread per page of results. join makes each page finish before the loop
                    // reads the token the thread left behind. If a round leaves the token null,
                    // the loop stops after that round.
                    val delete = DeleteGoogleFileThread(results, service, pageToken, this@GoogleRestoreFragment)
                    delete.start()
                    delete.join()
                } while (pageToken.element != null)
            } catch (e: UserRecoverableAuthIOException) {
                AdHelper(requireContext()).showInterstitial(requireActivity())
                startActivityForResult(e.intent, 2)
            }
        }
    }


    /**
     * An empty file reads as "", which the restore shows as an empty file.
     */
    internal fun readFirstLine(file: java.io.File): String {
        println("file: $file")
        val fr = FileReader(file)   //reads the file
        val br = BufferedReader(fr)  //creates a buffering character input stream
        // use closes the reader, and with it the FileReader beneath, after the read. Only the
        // first line is returned, so a payload spread over several lines is cut at the first line
        // break.
        return br.use { it.readLine() ?: "" }
    }


    // retrieve all files from google
    private fun getAllGoogleFiles() {
        // The loading layout is shown on the main thread before the listing coroutine starts, so
        // the old rows disappear at once. The coroutine is tied to the fragment's lifecycle
        // through lifecycleScope.
        showLoadingLayout()
        lifecycleScope.launch {
            listBackups()
        }
    }


    /**
     * Returns a client only when GoogleSignIn has a last signed-in account, and null otherwise.
     * Each call builds a new credential and client.
     */
    private fun createDriveService(): Drive? {
        var result: GoogleAccountCredential? = null
        val acct = GoogleSignIn.getLastSignedInAccount(requireContext())
        if (acct != null) {
            // DRIVE_FILE limits the client to files that this app created or opened, not the
            // user's whole Drive.
            val scopes = listOf(DriveScopes.DRIVE_FILE)
            val credential: GoogleAccountCredential = GoogleAccountCredential.usingOAuth2(
                requireContext(), scopes
            )
            credential.selectedAccount = acct.account!!
            result = credential
        }
        var googleDriveService: Drive? = null
        if (result != null) {
            // The credential acts as the request initializer that adds the OAuth token to each
            // call. The root URL comes from PreferenceManager instead of the library default.
            googleDriveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                result
            )
                .setApplicationName(resources.getString(R.string.app_name))
                .setRootUrl(PreferenceManager(requireContext()).driveRootUrl())
                .build()
        }
        return googleDriveService
    }


    @SuppressLint("Range")
    internal open suspend fun listBackups() = withContext(Dispatchers.IO) {
        val service = createDriveService()
        if (service != null) {

            try {
                // The same list instance is handed to every page's thread, so whatever a thread
                // puts in it stays there across pages.
                val googleFilesList = ArrayList<File>()
                // each page's thread adds its backups to items
                items.clear()
                // shared with the worker thread, which advances it page by page
                val pageToken = Ref.ObjectRef<String?>()
                do {
                    val results = Ref.ObjectRef<FileList>()
                    val getfiles = ListDriveFilesThread(
                        results,
                        service,
                        pageToken,
                        this@GoogleRestoreFragment,
                        googleFilesList
                    )
                    getfiles.start()
                    // Waits for the page to finish before the while condition reads
                    // pageToken.element.
                    getfiles.join()

                } while (pageToken.element != null)
            } catch (e: UserRecoverableAuthIOException) {
                AdHelper(requireContext()).showInterstitial(requireActivity())
                startActivityForResult(e.intent, 2)
            }
        }
    }

    /**
     * Null when the host activity is not a RestoreActivity, which turns the Transfer action into a
     * no-op.
     */
    private fun getPermissionsRequester(): MultiplePermissionsRequester?
        = (activity as? RestoreActivity)?.transferPermissionsRequester()

    @SuppressLint("Range")
    protected open suspend fun restoreBackup() = withContext(Dispatchers.IO) {
        val service = createDriveService()
        if (service != null) {
            try {
                // The thread is started but not joined, so the coroutine returns at once while the
                // download goes on. The fragment is passed in so the thread can call back into it.
                val thread = DownloadBackupThread(service, this@GoogleRestoreFragment)
                thread.start()

            } catch (e: UserRecoverableAuthIOException) {
                AdHelper(requireContext()).showInterstitial(requireActivity())
                startActivityForResult(e.intent, 2)
            }
        }
    }

    @SuppressLint("Range")
    protected open suspend fun transferBackup(screen: Class<*> = FileTransferActivity::class.java) = withContext(Dispatchers.IO) {
        val service = createDriveService()
        if (service != null) {
            try {
                // The screen class is passed to the thread: FileTransferActivity by default, and
                // ContactsListActivity for the Contacts action.
                val thread = OpenBackupFileThread(service, this@GoogleRestoreFragment, screen)
                thread.start()

            } catch (e: UserRecoverableAuthIOException) {
                AdHelper(requireContext()).showInterstitial(requireActivity())
                startActivityForResult(e.intent, 2)
            }
        }
    }


    /**
     * Asks for e-mail and profile on top of the default sign-in. The result comes back through
     * onActivityResult with signInRequestCode.
     */
    protected open fun startSignIn() {
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build()
        val client = GoogleSignIn.getClient(requireContext(), signInOptions)

        // The result of the sign-in Intent is handled in onActivityResult.
        val launchIntent = client.signInIntent
        // The interstitial is requested before the sign-in screen is launched, so both are started
        // from the same click.
        AdHelper(requireContext()).showInterstitial(requireActivity())
        startActivityForResult(launchIntent, signInRequestCode)
    }

    private fun handleSignInResult(result: Intent?) {

        // The Task's completion listener runs on the main thread, so the views, toasts and dialogs
        // below can be touched directly.
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnCompleteListener {
                Log.d(this.apiName, "exception" + it.exception)

                Log.d(this.apiName, "isCancellled" + it.isCanceled)


                if (it.isSuccessful) {
                    toast.showToast(resources.getString(R.string.loggedIn))
                    // Set before checkGoogleConnection because, in this class, that check reads
                    // isConnected(), which returns this flag. In the other order the file list
                    // would not load.
                    common_backup.isGoogleConnected = true
                    checkGoogleConnection()
                    Log.d(this.apiName, "isSuccessful" + it.isSuccessful)
                    Log.d(this.apiName, "isSuccessful" + it.result?.displayName)
                    Log.d(this.apiName, "isSuccessful" + it.result?.email)
                    // toString on a null email gives the text "null", so the stored email is never
                    // null.
                    common_backup.googleProfileEmail = it.result?.email.toString()

                    pref.saveSignIn()
                    // The folder check runs here and again from the message callback when Wi-Fi or
                    // mobile data is up. Each run lists the folder again before deciding whether
                    // to create it.
                    ensureBackupFolder()
                    dialog.showMessage(
                        resources.getString(R.string.googleConnection),
                        resources.getString(R.string.logged_in_as) + " " + it.result?.email
                    ) {
                        if (toast.isMobileConnected() || toast.isWifiConnected()) {
                            ensureBackupFolder()
                        }
                    }

                } else {

                    // On failure only the error message is shown; isGoogleConnected keeps whatever
                    // value it had before.
                    Log.d(this.apiName, "isSuccessful" + it.isSuccessful)
                    dialog.showMessage(
                        resources.getString(R.string.googleConnection),
                        resources.getString(R.string.error)
                    ) {
                    }

                }
            }

    }


    @SuppressLint("NotifyDataSetChanged")
    private fun showFileList(fileList: ArrayList<FileItem>) {

        // Exactly one of the three result layouts ends up visible. A non-empty list shows the vrl
        // one and an empty list shows the nsl one.
        if (fileList.isNotEmpty()) {
            hideLoadingLayout()
            requireView().findViewById<LinearLayout>(R.id.nrl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.nsl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.vrl).visibility =
                View.VISIBLE
            // The adapter is attached 100 ms later on the main looper. The view must still exist
            // then, because requireView in setupRecyclerView throws once it is gone.
            Handler(Looper.getMainLooper()).postDelayed({
                setupRecyclerView(fileList, this)
            }, 100)


        } else {
            requireView().findViewById<LinearLayout>(R.id.nrl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.vrl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.nsl).visibility =
                View.VISIBLE


            // The empty branch hides the loader here; the non-empty branch hides it at the end of
            // setupRecyclerView.
            loader.hide()
            hideLoadingLayout()
        }
    }

    private fun setupRecyclerView(
        fileList: ArrayList<FileItem>,
        fragment: GoogleRestoreFragment
    ) {
        Log.d("ContactList", "ready for recycler view: $fileList")

        // Create an instance of your adapter
        val adapter = BackupFileAdapter(fileList, fragment)
        adapter.notifyDataSetChanged()

        // Set the adapter
        requireView().findViewById<RecyclerView>(R.id.allContactList)
            .visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.allContactList)
            .also {
                it.adapter = adapter
            }

        loader.hide()
    }

    @SuppressLint("Range")
    private suspend fun restoreContact(name: String, emails: List<Any>, phoneNumbers: List<String>) =
        withContext(Dispatchers.IO) {
            // All inserts go in one batch. The raw contact is operation 0, and every data row
            // back-references its id, so names, phones and emails attach to the new contact. For
            // example, 2 phones and 1 email make 5 operations.
            val operations = ArrayList<ContentProviderOperation>()
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build()
            )
            // Every number is stored with TYPE_MOBILE, whatever kind it was in the backup.
            phoneNumbers.forEach { number ->
                operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        )
                        .build()
                )
            }
            // Emails arrive as List<Any>, so each element is written through toString.
            emails.forEach { email ->
                operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.toString())
                        .build()
                )
            }
            // applyBatch runs the whole list against the contacts authority. An exception from it
            // is not caught here, so it reaches the caller's restore loop.
            requireActivity().contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        }


    internal fun openAppByPackage(packageName: String) {
        try {
            val i = Intent()
            i.action = Intent.ACTION_VIEW
            // An android-app URI names the app by package. If no activity can handle it, the catch
            // shows "Not Installed" instead.
            i.data = Uri.parse("android-app://$packageName")
            AdHelper(requireContext()).showInterstitial(requireActivity())
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Log.e("browser", e.message.toString())
            toast.showToast("Not Installed")
        }
    }

    private fun checkGoogleConnection() {
        // Runs after a 50 ms delay, and only when connected. A new loader is built first, so later
        // hide calls go to this instance.
        this.delay.postDelayed(50L) {
            if (isConnected()) {
                loader = Loader(requireContext(), AlertDialog.Builder(requireContext()).create())
                createDriveService()
                getAllGoogleFiles()
            }
        }
    }

    private fun initDependencies() {
        try {
            toast = NetworkStatus(requireContext())
            delay = DelayHelper(requireContext())
            loader = Loader(requireContext(), AlertDialog.Builder(requireContext()).create())
            dialog = DialogHelper(requireContext(), AlertDialog.Builder(requireContext()).create())
            dialogLottie = LottieDialog(requireContext())
            sort = SortHelper(requireContext())
            pref = PrefHelper(requireContext())
            // The Google Drive flag is set as soon as the view exists, before selectStorage runs
            // on the first resume.
            common_backup.isGoogleDrive = true
            // A GridLayoutManager with a span count of 1 and vertical orientation lays the backups
            // out as a single column.
            val gridLayoutManager = GridLayoutManager(activity, 1)
            gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
            requireView().findViewById<RecyclerView>(R.id.allContactList).layoutManager =
                gridLayoutManager
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    private fun reloadGoogleStatus() {
        // Same delayed reload as checkGoogleConnection, except that the current loader is kept.
        this.delay.postDelayed(50L) {
            if (isConnected()) {
                createDriveService()
                getAllGoogleFiles()
            }
        }
    }

    private fun setupClickListeners() {
        try {
            requireView().findViewById<Button>(R.id.connectGoogle).setOnClickListener {
                try {
                    // Without Wi-Fi or mobile data, a no-network animation is shown and sign-in is
                    // not started.
                    if (!toast.isWifiConnected() && !toast.isMobileConnected()) {
                        dialogLottie.show(
                            resources.getString(R.string.noInternet),
                            "",
                            true,
                            {},
                            R.raw.no_network
                        )
                    } else {
                        // Sign-in starts 20 ms later through the DelayHelper, not inside the click
                        // itself.
                        this.delay.postDelayed(20L) {
                            startSignIn()
                        }
                    }
                } catch (e: Exception) {
                    println(e.toString())
                }
            }
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    internal fun sortFiles(list: ArrayList<FileItem>) {
        try {
            // Only "Name", "Date" and "Size" show a list. Any other value, including a null sortBy
            // read as "null", shows nothing and leaves the loading layout visible.
            when (Common.sortBy.toString()) {
                "Name" -> {
                    Log.d("ContactList", "before sorting: $list")
                    val sortedList = sort.sortByName(list)
                    showFileList(sortedList)
                }

                "Date" -> {
                    val sortedList = sort.sortByDate(list)
                    showFileList(sortedList)
                }

                "Size" -> {
                    val sortedList = sort.sortBySize(list)
                    showFileList(sortedList)
                }

            }
        } catch (e: Exception) {
            println(e.toString())
        }

    }

    /**
     * Returns the launched Job. The restore runs in lifecycleScope, so its coroutine is tied to
     * the fragment's lifecycle.
     */
    private fun startRestoreCloudFiles() = lifecycleScope.launch {
        restoreBackup()
    }

    /**
     * Acts only while Google Drive is the selected storage and dispatches on bt_eventType:
     * "Restore", "Transfer", "Delete" or "Contacts". Any other value does nothing. Restore and Delete each
     * replace the loader with a new one before showing it.
     */
    override fun onActionSelected() {
        try {
            if (isSelected()) {
                if (common_backup.bt_eventType == "Restore") {
                    // For Restore the interstitial comes first, then a new loader with the
                    // restoring message, then the download.
                    AdHelper(requireContext()).showInterstitial(activity as AppCompatActivity)
                    loader = Loader(requireContext(), AlertDialog.Builder(requireContext()).create())
                    loader.showMessage(resources.getString(R.string.restoringContacts))
                    startRestoreCloudFiles()
                } else if (common_backup.bt_eventType == "Transfer") {
                    val requester = getPermissionsRequester()

                    // Until the requester's check returns true, permissions are requested first,
                    // and the grant callback starts the Drive transfer as the granted branch does.
                    // If the host activity is not a RestoreActivity, there is no requester and
                    // nothing happens.
                    if (requester?.hasPermissions() != true) {
                        
                        getPermissionsRequester()?.let { 
                            PermissionHelper.requestPermissions(requireContext(), it) {
                                toast.showToast("Full access has been granted")
                                lifecycleScope.launch {
                                    transferBackup()
                                }
                            }
                        }
                    } else {
                        lifecycleScope.launch {
                            transferBackup()

                        }
                    }
                } else if (common_backup.bt_eventType == "Delete") {
                    // The deleting message is shown before deleteBackup starts, and the loader it
                    // uses is the new instance set here.
                    loader = Loader(requireContext(), AlertDialog.Builder(requireContext()).create())
                    loader.showDeleteMessage(resources.getString(R.string.deletingFiles))
                    lifecycleScope.launch {
                        deleteBackup()
                    }
                } else if (common_backup.bt_eventType == "Contacts") {
                    // The list reads the backup that Transfer's download publishes
                    lifecycleScope.launch {
                        transferBackup(ContactsListActivity::class.java)
                    }
                }

            }
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    /**
     * Newlines are removed before parsing. The parse runs inside a UI-thread post, so contacts is
     * replaced only once that post runs. A payload that doesn't parse leaves the list empty.
     */
    private fun parseContactsJson(json: String?) {
        try {
            val gson = Gson()
            requireActivity().runOnUiThread {

                Log.d("ContactList", "ListJson splited :$json}")
                Log.d("ContactList", "ListJson splited :" + json!!.replace("\n", ""))
                contacts.clear()
                try {

                    // Gson returns null for an empty payload, which is why cmc is checked before
                    // the assignment.
                    val cmc =
                        gson.fromJson(json.replace("\n", ""), ContactModelClass::class.java)
                    if (cmc != null) {
                        // The parsed object replaces the field's reference, so it is the list
                        // bindContactListWithJsonArray reads once this post has run.
                        contacts = cmc


                        Log.d("ContactList", "MainArray:$cmc")

                        Log.d("ContactList", "RefreshedcontactsArray:$contacts")

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null, empty or "[]" payload, or one that parses to no contacts, only shows the empty-file
     * message and touches no contacts. Any other payload first deletes every contact on the
     * device, then restores the parsed list one contact at a time while a modal progress dialog is
     * shown.
     */
    internal suspend fun bindContactListWithJsonArray(json: String?) {
        parseContactsJson(json)
        if (json == null || json == "" || json == "[]" || contacts.isEmpty()) {

            requireActivity().runOnUiThread {
                showEmptyFileMessage()
            }
        } else {

            if (json != null || json != "" || json != "[]") {

                deleteAllContacts()
            }
            // The progress counts the contacts of the file itself: the backup's stored count also
            // takes in contacts that the file leaves out.
            common_backup.totalNumOfContacts = contacts.size.toString()


            // The progress layout is inflated here and kept so each UI-thread update can reach its
            // bar and texts.
            val dialogView: View = LayoutInflater.from(requireContext())
                .inflate(R.layout.progress_bar_layout, null)

            val d: AlertDialog = AlertDialog.Builder(
                requireContext()
            ).create()


            d.setView(dialogView)
            d.window!!.setBackgroundDrawableResource(R.drawable.rounded_corner_bg)
            // Not cancelable, so a back press cannot close the dialog while contacts are still
            // being written.
            d.setCancelable(false)
            d.show()
            // read by the UI-thread updates when they run
            val count = Ref.IntRef()
            count.element = 1
            // Each restoreContact call suspends until its batch is applied, so contacts are
            // written one at a time, in list order.
            contacts.forEach {
                restoreContact(it.NAME, it.EMAIL_LIST, it.PHONE_NUMBERS)
                // Progress is measured against common_backup.totalNumOfContacts, the parsed list
                // size, and truncated to an integer. For example, with a total of 200,
                // contact 50 gives 50 / 200 * 100 = 25, and contact 199 gives 99.5, shown as 99.
                val progress = ((count.element.toDouble() / common_backup.totalNumOfContacts!!.toDouble())
                        * 100)
                    .toInt().toString()
                // This value is only printed; the dialog computes its own percentage from count
                // when the update runs.
                println(progress)
                requireActivity().runOnUiThread {
                    updateProgressDialog(dialogView, count, d, this)
                }
                count.element += 1
            }




            // Posted after the loop, so the loader is hidden after all restore updates have been
            // queued.
            requireActivity().runOnUiThread {
                hideLoader()
            }
        }
    }

    private fun updateProgressDialog(
        mainDialogView: View,
        count: Ref.IntRef,
        dialog: AlertDialog,
        fragment: GoogleRestoreFragment
    ) {
        // The bar, the percentage text and the "n/total" text all use the same truncated ratio.
        // For example, 3 of 8 gives 37.5, shown as 37 and 37%.
        mainDialogView.findViewById<ProgressBar>(R.id.progressBar).progress =
            ((count.element.toDouble() / common_backup.totalNumOfContacts!!.toDouble())
                    * 100)
                .toInt()

        mainDialogView.findViewById<TextView>(R.id.percentText).text =
            ((count.element.toDouble() /
                    common_backup.totalNumOfContacts!!.toDouble()) * 100).toInt()
                .toString() + "%"

        mainDialogView.findViewById<TextView>(R.id.countText).text =
            count.element.toString() + "/" + common_backup.totalNumOfContacts

        // Truncation means this fires only when count reaches the total. With 200 contacts, 199
        // gives 99.5 and so 99, and only 200 gives 100.
        if ((count.element.toDouble() / common_backup.totalNumOfContacts!!.toDouble()
                    * 100)
                .toInt() == 100
        ) {

            dialog.dismiss()
            // the count is read now: the restore loop advances it before the delay ends
            val restored = count.element
            // One second after the dialog closes, a success animation shows the restored count.
            // Its second callback hides the fragment's current loader.
            fragment.delay.postDelayed(1000L) {
                fragment.dialogLottie.showWithCallback(
                    restored.toString() + " " + fragment.resources.getString(R.string.contacts) + fragment.resources.getString(
                        R.string.restoredSuccessfully
                    ),
                    "",
                    false,
                    {
                    },
                    {
                        fragment.loader.hide()
                    },
                    R.raw.restore_lottie
                )
            }
        }
    }


    private fun hideLoader() {
        loader.hide()
    }

    /**
     * Hides all three result layouts so only the loading layout is visible until showFileList
     * picks one.
     */
    private fun showLoadingLayout() {
        requireView().findViewById<LinearLayout>(R.id.nrl).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.vrl).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.nsl).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
    }

    private fun hideLoadingLayout() {
        requireView().findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
    }

    /**
     * Besides the toast, this hides the loader that the Restore action showed.
     */
    private fun showEmptyFileMessage() {
        toast.showToast("file is empty...")
        loader.hide()
    }

    /** Whether the page's storage is connected: a Google account signed in. */
    protected open fun isConnected() = common_backup.isGoogleConnected

    /** Whether the page's storage is the selected one, whose rows the options sheet acts on. */
    protected open fun isSelected() = common_backup.isGoogleDrive

    /**
     * Makes Google Drive the only selected storage, clearing the local-storage and Dropbox flags
     * that other pages check.
     */
    protected open fun selectStorage() {
        common_backup.isGoogleDrive = true
        common_backup.isLocalStorage = false
        common_backup.isDropBox = false
    }

    /**
     * Chooses one of three states. With no network it shows the same nsl layout that an empty list
     * uses, plus a looping no-network animation. With a network but no account it shows the nrl
     * layout. Otherwise it reloads the files.
     */
    private fun updateViewState() {
        // Show a "no network" layout if there is no internet connection.
        if (!toast.isWifiConnected() && !toast.isMobileConnected()) {
            requireView().findViewById<LinearLayout>(R.id.vrl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.nsl).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.nrl).visibility = View.GONE
            requireView().findViewById<LottieAnimationView>(R.id.nonetwork).setAnimation(R.raw.no_network)
            requireView().findViewById<LottieAnimationView>(R.id.nonetwork).loop(true)
            requireView().findViewById<LottieAnimationView>(R.id.nonetwork).playAnimation()
        } else if (!isConnected()) {
            requireView().findViewById<LinearLayout>(R.id.vrl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.nsl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.nrl).visibility = View.VISIBLE
        } else {
            reloadGoogleStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the sign-in result is handled here. Results for request code 2 reach only the
        // superclass.
        when (requestCode) {
            signInRequestCode -> handleSignInResult(data)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 sets ascending order in the shared Common state; any other position sets
        // descending.
        if (position == 0) {
            Common.isAscending = true
        } else {
            Common.isAscending = false
        }
    }

    /**
     * Left empty, so the sort order stays as last set when the selection clears.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
