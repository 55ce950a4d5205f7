/*
 * Lists the contact backup files in a user-chosen folder and restores, transfers or deletes the
 * one the user picks. After onViewCreated builds the helpers and sets Common.isOnCreate, onResume
 * checks storage access and then scans the folder. On Q and later the scan reads a document tree
 * URI; before Q it reads a plain file path. Each scan fills localFiles, sorts it by Common.sortBy
 * and shows it. onActionSelected branches on common_backup.bt_eventType. A restore parses the
 * file's JSON into contactList, deletes every device contact and inserts the parsed ones. Most
 * cross-screen state lives in the Common and common_backup singletons.
 */
package restore.local

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentProviderOperation
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.DocumentsContract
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
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zentarel.backup.restore.R
import app.network.NetworkStatus
import app.contacts.adapter.BackupFileAdapter

import com.zentarel.backup.restore.FileTransferActivity
import com.zentarel.backup.restore.TransferActivity
import com.zentarel.backup.restore.backup.activity.BackupActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.model.ContactModelClass
import com.zentarel.backup.restore.contacts.model.ContactModelItem
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import com.google.gson.Gson
import com.zipoapps.permissions.MultiplePermissionsRequester

import holder.BackupFileViewHolder
import base.BaseFragment
import listener.LanguageChangeListener
import sorting.SortHelper
import bytes.ByteSizeFormatter
import datetime.DateTimeHelper
import delay.DelayHelper
import lottie.LottieDialog
import admob.AdHelper
import helpers.PermissionHelper
import prefs.PrefHelper
import loading.Loader
import model.FileItem

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overrides refreshFiles, onActionSelected and onLanguageSelected from its supertypes. The spinner
 * callbacks of AdapterView.OnItemSelectedListener only set Common.isAscending.
 */
class LocalRestoreFragment : BaseFragment(), LanguageChangeListener,
    AdapterView.OnItemSelectedListener {


    /**
     * All of these are assigned in onViewCreated, and reading one before that throws
     * UninitializedPropertyAccessException. loader is replaced again by onResume and
     * onActionSelected, so each later hide() acts on the most recently created Loader.
     */
    lateinit var toast: NetworkStatus
    lateinit var delay: DelayHelper
    lateinit var loader: Loader
    lateinit var sort: SortHelper
    lateinit var byteFormatter: ByteSizeFormatter
    lateinit var dialogLottie: LottieDialog
    lateinit var dateTime: DateTimeHelper
    lateinit var pref: PrefHelper


    /**
     * Backs the shown list. getAllLocalFiles clears and refills it on every scan, then hands it to
     * sortFiles, which passes on a sorted result rather than this list itself.
     */
    private var localFiles = ArrayList<FileItem>()

    /**
     * Tag for the name, phone and email log lines written by insertContact.
     */
    val logTag = "Google Drive API"

    /**
     * Holds the contacts of the backup being restored. parseContactsJson replaces it with the
     * parsed list, and bindingContactListWithJsonArray iterates it to insert each contact.
     */
    private var contactList = ArrayList<ContactModelItem>()


    /**
     * Runs the whole scan on the IO dispatcher. A missing path or a failed listing throws, and the
     * outer catch only hides the loader, so the list is not redrawn. The file name's text before
     * ".contact" is parsed with the pattern "dd-MM-yyyy,hh.mm.ss" and reformatted as "dd:MM:yy
     * hh:mm" for display.
     */
    private suspend fun getAllLocalFiles() {


        withContext(Dispatchers.IO) {


            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    println("from new/ " + Common.selectedLocalStoragePath)
                    // Common.selectedLocalStoragePath holds a tree URI string on Q and later, as
                    // stored by onActivityResult, so it is turned back into a DocumentFile tree
                    // here.
                    val file = Common.selectedLocalStoragePath?.let { DocumentFile.fromTreeUri(requireContext(), Uri.parse(it)) }
                    val backupFiles: ArrayList<DocumentFile> = ArrayList()

                    for (i in file!!.listFiles()) {
                        // The match is a substring test, so ".contact" anywhere in the name
                        // counts, not only as a suffix. A child with a null name throws at the !!.
                        if (i.name!!.contains(".contact")) {
                            backupFiles.add(i);
                        }
                    }


                    println(backupFiles.toString())

                    // Cleared before the loop so that a rescan replaces the previous entries
                    // instead of appending to them.
                    localFiles.clear();
                    // If parsing any one name fails, or parseDate returns null so the !! throws,
                    // the catch ends the loop. Files after that one are not added, but the delayed
                    // sort below still shows those already collected.
                    try {
                        for (backupFile in backupFiles) {


                            val rawDateParsed = sort.parseDate(
                                backupFile.name!!.substringBefore(".contact"),
                                "dd-MM-yyyy,hh.mm.ss"
                            )

                            Log.d("Files", "last Updateing:" + rawDateParsed)


                            val formattedDate = sort.formatDate(rawDateParsed!!, "dd:MM:yy hh:mm")

                            Log.d("Files", "last Updateing:" + formattedDate)


                            // The size is formatted from the byte length. The current
                            // common_backup.currentFileContent is stamped into every item alike.
                            // The DocumentFile itself is kept as the last argument.
                            localFiles.add(
                                FileItem(
                                    backupFile.name.toString(),
                                    byteFormatter.format(backupFile.length()),
                                    "0",
                                    formattedDate,
                                    "${common_backup.currentFileContent}",
                                    backupFile.name.toString(),
                                    backupFile
                                )
                            )
                        }


                    } catch (e: java.lang.Exception) {
                        println(e.toString())
                        loader.hide()
                    }


                } else {
                    try {
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

                        // Before Q the same Common field is read as a plain directory path.
                        val directory = Common.selectedLocalStoragePath?.let { File(it) }
                        // File.listFiles returns null when the path is not a readable directory.
                        // The !! then throws into the catch below, which hides the loader and
                        // leaves localFiles as it was.
                        val files = directory!!.listFiles { file ->
                            file.path.contains(".contact")
                        }!!

                        Log.d("Files", "Size: " + files.size)


                        // Cleared here for the same reason as in the Q branch: a rescan must not
                        // duplicate entries.
                        localFiles.clear();
                        for (file in files) {
                            println("last modified:  " + file.lastModified())



                            Log.d("Files", "size on memory:" + byteFormatter.format(file.length()))
                            Log.d(
                                "Files",
                                "last Updated:" + dateTime.format(file.lastModified())
                            )


                            // Same name-to-date rule as the Q branch. A name that does not parse
                            // stops the loop through the catch below.
                            val rawDateParsed = sort.parseDate(
                                file.name.substringBefore(".contact"),
                                "dd-MM-yyyy,hh.mm.ss"
                            )

                            Log.d("Files", "last Updateing:" + rawDateParsed)


                            val formattedDate = sort.formatDate(rawDateParsed!!, "dd:MM:yy hh:mm")

                            Log.d("Files", "last Updateing:" + formattedDate)


                            localFiles.add(
                                FileItem(
                                    file.name,
                                    byteFormatter.format(file.length()),
                                    "0",
                                    formattedDate,

                                    "${common_backup.currentFileContent}",
                                    file.name, file
                                )
                            )
                        }
                    } catch (e: java.lang.Exception) {
                        println(e.toString())
                        loader.hide()
                    }

                }


                // The inner catches swallow scan errors, so this post is reached even after a
                // partial scan. After 500 ms it switches to the UI thread, because sortFiles and
                // showFileList touch views and the loader.
                delay.postDelayed(500, {

                    requireActivity().runOnUiThread {
                        sortFiles(localFiles)
                        loader.hide()
                    }
                })


            } catch (e: Exception) {

                println(e.message)
                loader.hide()
            }


        }


    }

    /**
     * Entry point used by onResume for the first load. It starts the same coroutine as
     * scheduleRefresh, but without a delay.
     */
    private fun loadLocalFiles() {
        getLocalBackupFiles()
    }


    /**
     * Launched in the fragment's lifecycleScope, so a scan still running is cancelled when the
     * fragment is destroyed.
     */
    private fun getLocalBackupFiles() {
        lifecycleScope.launch {
            getAllLocalFiles()
        }
    }

    /**
     * This is null when the host is not a RestoreActivity; callers compare hasPermissions() with true, so null
     * counts as not granted.
     */
    private fun getBackupPermissions(): MultiplePermissionsRequester? = (activity as? RestoreActivity)?.backupPermissionsRequester()

    /**
     * Same null rule as getBackupPermissions: a host that is not a RestoreActivity yields null,
     * which callers treat as not granted.
     */
    private fun getTransferPermissions(): MultiplePermissionsRequester? = (activity as? RestoreActivity)?.transferPermissionsRequester()


    /**
     * Shows exactly one of the three layouts: the files layout for a non-empty list, the empty
     * layout otherwise. The permission layout is hidden in both cases.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun showFileList(fileList: ArrayList<FileItem>) {


        if (fileList.isNotEmpty()) {

            requireView().findViewById<LinearLayout>(R.id.noPermissionLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.filesLayout).visibility =
                View.VISIBLE


            // The adapter is built and attached 100 ms later on the main looper. For a non-empty
            // list the loader is hidden only inside that posted block, after the RecyclerView gets
            // its adapter.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                try {
                    Log.d("ContactList", "ready for recycler view: " + fileList)
                    // A fresh BackupFileAdapter is created on every call, with the sorted list and
                    // this fragment.
                    val adapter: RecyclerView.Adapter<BackupFileViewHolder> = BackupFileAdapter(fileList, this)


                    adapter.notifyDataSetChanged()


                    requireView().findViewById<RecyclerView>(R.id.localRecyclerView).visibility =
                        View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.localRecyclerView).adapter = adapter


                } catch (e: Exception) {
                    println(e.toString())
                }
                loader.hide()
            }, 100)


        } else {

            // An empty scan hides the loader at once, since no delayed adapter setup follows.
            requireView().findViewById<LinearLayout>(R.id.noPermissionLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.filesLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                View.VISIBLE
            loader.hide()

        }


    }

    /**
     * Writes one device contact as a single batch: a RawContacts row, then name, phone and email
     * Data rows. Returns whether the batch was applied.
     */
    @SuppressLint("Range")
    private suspend fun insertContact(
        name: String?,
        emails: List<Any>?,
        phoneNumbers: List<String?>?
    ): Boolean {
        return withContext(Dispatchers.IO) {


            try {
                val opList = ArrayList<ContentProviderOperation>()


                // ACCOUNT_TYPE and ACCOUNT_NAME are null, so the raw contact is created as a local
                // contact with no sync account. This row must stay at index 0 of opList, because
                // every later row refers back to it.
                opList.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build()
                )

                // withValueBackReference(RAW_CONTACT_ID, 0) fills the raw contact id from the
                // result of operation 0 when the batch runs, which links the name row to the new
                // raw contact.
                opList.add(
                    ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        )

                        .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            name
                        )
                        .build()
                )
                // Every number is stored with TYPE_HOME, whatever kind it had before. Newlines are
                // stripped first, so a number read with a trailing line break is stored without
                // it.
                if (phoneNumbers != null) {
                    // A null entry holds no number and is skipped.
                    for (phone in phoneNumbers.filterNotNull()) {
                        Log.d(logTag, "Phone Number:" + phone.replace("\n", ""))
                        opList.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    0
                                )
                                .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                )
                                .withValue(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    phone.replace("\n", "")
                                )
                                .withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                                )
                                .build()
                        )
                    }
                }
                if (emails != null) {
                    // Entries are typed Any and written through toString() with newlines removed.
                    // Every address is stored as TYPE_WORK.
                    for (email in emails) {
                        Log.d(logTag, "Email:" + email.toString().replace("\n", ""))
                        opList.add(
                            ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    0
                                )
                                .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                )
                                .withValue(
                                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                                    email.toString().replace("\n", "")
                                )
                                .withValue(
                                    ContactsContract.CommonDataKinds.Email.TYPE,
                                    ContactsContract.CommonDataKinds.Email.TYPE_WORK
                                )
                                .build()
                        )
                    }
                }
                Log.d(logTag, "Name:" + name)
                // The batch is sent only after every operation has been built. An exception from
                // any operation lands in the catch below and the method returns false.
                requireActivity().contentResolver.applyBatch(
                    ContactsContract.AUTHORITY, opList
                )
                true


            } catch (e: Exception) {
                e.printStackTrace()
                false

            }
        }


    }

    private fun openApp(url: String) {
        var intent: Intent
        try {
            intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            intent.data = Uri.parse("android-app://$url")
            AdHelper(requireContext()).showInterstitial(requireActivity())
            startActivity(intent)


        } catch (anf: ActivityNotFoundException) {
            Log.e("browser", anf.message.toString())
            toast.showToast("Not Installed")

        }

    }

    /**
     * Asks for storage access through a custom dialog. Dismissing it with Cancel or back changes
     * nothing. Allow dismisses the dialog, then takes the path that fits the SDK level.
     */
    private fun showPermissionDialog() {
        try {
            val dialogView =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.permission_dialog, null)
            val myDialog = AlertDialog.Builder(requireContext()).create()
            myDialog.window!!.setBackgroundDrawableResource(
                R.drawable.rounded_corner_bg
            )
            myDialog.setView(dialogView)
            myDialog.setCancelable(true)

            dialogView.findViewById<Button>(R.id.allowButton).setOnClickListener {
                try {
                    myDialog.dismiss()

                    // On Q and later access comes from a folder picker rather than runtime
                    // permissions. The chosen tree is delivered to onActivityResult under request
                    // code 982, which must match the value checked there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Common.isPermission = true;

                        AdHelper(requireContext()).showInterstitial(requireActivity())

                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        // Common.androidUri is only the picker's starting location. The folder
                        // actually used is whatever the user returns.
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Common.androidUri)
                        startActivityForResult(intent, 982)

                    } else {
                        try {


                            // Before Q, runtime permissions are requested only when not already
                            // held. The "true" preference is written right after the request is
                            // started, not inside its empty callback, so it does not reflect the
                            // user's answer.
                            if (getBackupPermissions()?.hasPermissions() != true) {

                                getBackupPermissions()?.let {
                                    PermissionHelper.requestPermissions(requireContext(), it) {

                                    }

                                }
                                pref.setStorageGranted("true");


                            }
                        } catch (e: Exception) {
                            println(e.toString())

                        }

                    }

                } catch (ex: Exception) {
                    println(ex.toString())

                }

            }
            dialogView.findViewById<Button>(R.id.cancelButton).setOnClickListener {


                myDialog.dismiss()

            }

            myDialog.show()
        } catch (ex: java.lang.Exception) {
            println(ex.toString())

        }
    }

    /**
     * On Q and later the backup is read from common_backup.currentFile, which must be a
     * DocumentFile. Before Q it is read from the path built from selectedLocalStoragePath and
     * common_backup.currentFileName. Either way the text goes to bindingContactListWithJsonArray.
     */
    private fun readLocalContactsData(fileName: String)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


            lifecycleScope.launch {
                println(common_backup.currentFile.toString())

                // A null currentFile passes null on, which the binding step reports as an empty
                // file.
                bindingContactListWithJsonArray(common_backup.currentFile?.let { readFileContent(it) })

            }

        }
        else
        {


            val file =File(Common.selectedLocalStoragePath+"/"+common_backup.currentFileName)
            lifecycleScope.launch {


                bindingContactListWithJsonArray(readFileContent(file))


            }

        }
    }

    /**
     * On Q and later the argument must be a DocumentFile; before Q it must be a File. Any other
     * type throws ClassCastException. A missing or empty file gives null.
     */
    private fun readFileContent(file: Any): String? {

        var response: String? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mainFile = file as DocumentFile

            // A missing file reads as empty.
            val inputStream = if (!mainFile.exists()) null else this.requireContext().contentResolver.openInputStream(mainFile.uri)
            // If openInputStream returns null, this block is skipped and response stays null.
            inputStream?.use {

                // readText loads the whole stream into memory as one UTF-8 string, keeping any
                // line breaks. parseContactsJson strips those line breaks before parsing.
                val contents = InputStreamReader(it, Charsets.UTF_8).readText()
                println("file Document: "+contents)
                response = contents
            }

        } else {
            println("file: " + file)
            val file = file as File
            // A missing file reads as empty.
            if (!file.exists()) return null
            val bufferedReader = BufferedReader(FileReader(file))


            // Only the first line is read before Q, so a backup must keep its JSON on one line
            // there. readLine returns null for an empty file.
            response = bufferedReader.use { it.readLine() }
        }

        return response
    }

    /**
     * Rescans the folder 50 ms after the call, without showing a loader. onResume, refreshFiles
     * and onActivityResult all use it.
     */
    private fun scheduleRefresh() {
        delay.postDelayed(50) {

            getLocalBackupFiles()
                 }
    }

    /**
     * Common.sortBy is compared as a string against "Name", "Date" and "Size". Any other value
     * returns early without redrawing, so the current list stays on screen.
     */
    private fun sortFiles(list: ArrayList<FileItem>) {
        try {
            var resultList = arrayListOf<FileItem>()

            if (Common.sortBy.toString() == "Name") {
                Log.d("ContactList", "before sorting: " + list)

                resultList = sort.sortByName(list)
            } else if (Common.sortBy.toString() == "Date") {


                resultList = sort.sortByDate(list)
            } else if (Common.sortBy.toString() == "Size") {
                resultList = sort.sortBySize(list)


            } else {
                return
            }
            showFileList(resultList)

        } catch (e: java.lang.Exception) {
            // A failure in a sort helper hides the loader and leaves the list as it was.
            println(e.toString())

            loader.hide()
        }


    }

    /**
     * allowButton and backupButton are looked up in the fragment's own layout, so this must run
     * after the view exists. It is called at the end of onViewCreated.
     */
    private fun setupListeners() {

        // This allowButton belongs to the fragment's layout. It opens the permission dialog, whose
        // own allowButton is a different view.
        requireView().findViewById<Button>(R.id.allowButton)
            .setOnClickListener { onChooseClicked(it) }
        try {


            requireView().findViewById<Button>(R.id.backupButton).setOnClickListener {
                onBackupClicked(it)
            }
        } catch (e: Exception) {
            println(e.toString())

        }


    }


    /**
     * The clicked view is not used. Every tap on the layout's allowButton opens a new permission
     * dialog.
     */
    private fun onChooseClicked(view: View) =

        showPermissionDialog()


    /**
     * The clicked view is not used; the tap always opens BackupActivity.
     */
    private fun onBackupClicked(view: View) = openBackupScreen()


    /**
     * Called from a coroutine on the main thread. runOnUiThread therefore runs the block at once
     * rather than posting it, so contactList is already updated when the caller checks it on
     * return. A null argument throws at the !! before the clear, the outer catch swallows it, and
     * the caller's own null check handles it.
     */
    private fun parseContactsJson(contactListJson: String?) {
        try {


            val gson = Gson()

            requireActivity().runOnUiThread(java.lang.Runnable {
                Log.d("ContactList", "ListJson splited :" + "$contactListJson}")
                Log.d(
                    "ContactList",
                    "ListJson splited :" + contactListJson!!.replace("\n", "")
                )
                // A file that does not parse leaves the list empty, not the last restore's.
                contactList.clear()

                try {

                    // Gson returns null for empty input, which leaves the just-cleared list empty.
                    // For the assignment below to compile, ContactModelClass must be an ArrayList
                    // of ContactModelItem.
                    val json = gson.fromJson(
                        contactListJson.replace("\n", ""),
                        ContactModelClass::class.java
                    )

                    if (json != null) {
                        contactList = json
                        Log.d("ContactList", "MainArray:" + json)
                        Log.d("ContactList", "RefreshedcontactsArray:" + contactList)


                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun bindingContactListWithJsonArray(contacts: String?) {


        // The file is parsed before anything is deleted. Null, empty and "[]", and a file that
        // parses to no contacts, count as an empty file: a toast is shown and nothing is deleted
        // or inserted.
        parseContactsJson(contacts)
        if (contacts == null || contacts == "" || contacts == "[]" || contactList.isEmpty()) {
            requireActivity().runOnUiThread(java.lang.Runnable {
                toast.showToast("file is empty...")
                loader.hide()
                return@Runnable
            })
            return

        } else if (contacts != null || contacts != "" || contacts != "[]") {
            // Any other content first clears every contact on the device, so a restore replaces
            // contacts rather than merging them. It finishes before the first insert.
            deleteAllContacts()
        }
        // The progress counts the contacts of the file itself.
        common_backup.totalNumOfContacts = contactList.size.toString()

        // This dialog cannot be cancelled, so it stays until the percentage computed below reaches
        // 100.
        val dialogView =
            LayoutInflater.from(requireContext())
                .inflate(R.layout.progress_bar_layout, null)
        // deleteAllContacts has already hidden the loader by this point, so during the inserts
        // only this dialog shows progress.
        val myDialog = AlertDialog.Builder(requireContext()).create()

        myDialog.setView(dialogView)
        myDialog.window!!.setBackgroundDrawableResource(
            R.drawable.rounded_corner_bg
        )

        myDialog.setCancelable(false)
        myDialog.show()
        // Starts at 1 so that the first update already counts the contact just processed. Each
        // contact advances it once, whether or not its insert succeeded.
        var progressCount = 1
        // Only the contacts whose batch was applied count as restored.
        var restoredCount = 0
        for (i in contactList) {

            // Inserts run one at a time. Each call suspends on the IO dispatcher and returns
            // before the next contact starts.
            if (insertContact(i.NAME, i.EMAIL_LIST, i.PHONE_NUMBERS)) restoredCount++

            // The percentage is the processed count over totalNumOfContacts, truncated. For
            // example, 3 of 8 gives 37.5, shown as 37.
            var progress =
                ((progressCount.toDouble() / common_backup.totalNumOfContacts!!.toDouble()) * 100).toInt()
                    .toString()
            println(progress)



            requireActivity().runOnUiThread(java.lang.Runnable {
                // With 3 contacts the bar moves to 33, then 66, then 100. The count text reads
                // 1/3, 2/3 and 3/3 along the way.
                dialogView.findViewById<ProgressBar>(R.id.progressBar).progress = ((progressCount.toDouble() / common_backup.totalNumOfContacts!!.toDouble()) * 100).toInt()
                dialogView.findViewById<TextView>(R.id.percentText).text =
                    (("${((progressCount.toDouble() / common_backup.totalNumOfContacts!!.toDouble()) * 100).toInt()}%"))
                dialogView.findViewById<TextView>(R.id.countText).text =
                    ("${progressCount}/" + common_backup.totalNumOfContacts.toString())
                // The value reaches 100 once progressCount reaches totalNumOfContacts, at the last
                // contact.
                if (((progressCount.toDouble() / common_backup.totalNumOfContacts!!.toDouble()) * 100).toInt() == 100) {
                    myDialog.dismiss()
                    // restoredCount is captured when this block runs, so the message reports only
                    // the contacts whose batch succeeded. The success callback opens the contacts
                    // app through openApp.
                    dialogLottie.showWithCallback(
                        "(${restoredCount}) " + resources.getString(R.string.contacts) + " ${
                            resources.getString(
                                R.string.restoredSuccessfully
                            )
                        }",
                        "", false, dismissCallback = {
                    },
                        successCallback = {
                            try {
                                openApp("com.google.android.contacts")

                            } catch (e: Exception) {
                                println(e.toString())

                            }

                        }, R.raw.restore_lottie
                    )


                }
            })
            progressCount++


        }

        // Hides the loader once more after the loop, in case an earlier hide targeted a different
        // Loader.
        requireActivity().runOnUiThread(java.lang.Runnable {
            loader.hide()
        })
    }

    private fun setStorageFlags() {
        // Only one storage source is marked active at a time; onActionSelected acts only while
        // isLocalStorage is true.
        common_backup.isGoogleDrive = false
        common_backup.isLocalStorage = true
        common_backup.isDropBox = false


    }

    @SuppressLint("Range")
    private suspend fun deleteAllContacts() {
        // Runs the query and every delete on the IO dispatcher. The caller waits for the whole
        // pass before any insert begins.
        withContext(Dispatchers.IO) {


            try {
                val cr = requireActivity().contentResolver
                // The projection and selection are null, so every aggregated contact the provider
                // returns is selected. If query returns null, requireNotNull throws, the outer
                // catch logs it, and the loader is not hidden here.
                val cur1 = requireNotNull(
                    cr.query(
                        ContactsContract.Contacts.CONTENT_URI, null, null,
                        null, null
                    )
                )
                while (cur1.moveToNext()) {
                    try {

                        // Each contact is deleted through its lookup URI, which removes the
                        // aggregated contact and its raw contacts. A failure on one row is logged
                        // and the loop moves on to the next.
                        val lookupKey: String =
                            cur1.getString(cur1.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))


                        val uri: Uri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            lookupKey
                        )
                        println("The uri is " + uri.toString())

                        cr.delete(uri, null, null)


                    } catch (e: java.lang.Exception) {
                        println(e.stackTrace)
                    }
                }
                cur1.close()

                requireActivity().runOnUiThread(java.lang.Runnable {
                    loader.hide()


                })

            } catch (e: java.lang.Exception) {
                println(e.stackTrace)
            }

        }


    }

    /**
     * On Q and later the file to delete is found by common_backup.currentFileName in the chosen
     * tree, and FileName is only used in the messages. Before Q, FileName itself builds the path.
     * Either way a failed delete shows an "error" toast, and a success rescans the folder.
     */
    private suspend fun deleteLocalFile(FileName: String) {
        withContext(Dispatchers.IO) {
            try {
                println("File Name for delete " + FileName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    val file = Common.selectedLocalStoragePath?.let { DocumentFile.fromTreeUri(requireContext(), Uri.parse(it)) }
                    // findFile returns null when no child has that name. The !! then throws into
                    // the outer catch.
                    val file2: DocumentFile = file!!.findFile(common_backup.currentFileName.toString())!!


                    if (!file2.exists() || !file2.delete()) {
                        requireActivity().runOnUiThread {
                            toast.showToast("error")
                            loader.hide()
                        }


                    } else {


                        // After success the folder is rescanned at once, while the confirmation
                        // animation is shown only after 500 ms.
                        requireActivity().runOnUiThread {

                            delay.postDelayed(500) {
                                requireActivity().runOnUiThread {
                                    loader.hide()


                                    dialogLottie.show(
                                        FileName + " " + resources.getString(R.string.backupFile) + " ${
                                            resources.getString(
                                                R.string.deleteSucceffuly
                                            )
                                        }",
                                        "",
                                        false,
                                        {},R.raw.delete_lottie
                                    )


                                }
                            }

                            lifecycleScope.launch {
                                getAllLocalFiles()
                            }
                        }
                    }
                } else {
                    val file = File(Common.selectedLocalStoragePath + "/" +FileName)
                    println("file Path :    " + file)


                    // File.delete returns false for a missing file too, so that case also shows
                    // the error toast.
                    if (!file.delete()) {
                        requireActivity().runOnUiThread {
                            toast.showToast("error")
                            loader.hide()
                        }
                    } else {


                        requireActivity().runOnUiThread {


                            requireActivity().runOnUiThread {


                                delay.postDelayed(500) {
                                    requireActivity().runOnUiThread {
                                        loader.hide()

                                        dialogLottie.show(
                                            FileName + "  " + resources.getString(
                                                R.string.deleteSucceffuly
                                            ),
                                            "",
                                            false,
                                            {},R.raw.delete_lottie
                                        )


                                    }
                                }


                            }
                            // Before Q the rescan waits 1000 ms, which is after the 500 ms
                            // confirmation has been posted.
                            delay.postDelayed(1000) {
                                lifecycleScope.launch {
                                    getAllLocalFiles()
                                }
                            }
                        }
                    }
                }

            } catch (e: java.lang.Exception) {
                println(e.message)

                loader.hide()
            }
        }

    }

    /**
     * Sets the three Common button flags so that only the backup action is marked, then opens
     * BackupActivity from a zero-delay post.
     */
    private fun openBackupScreen() {
        Common.isRestoreBtn = false
        Common.isBackupBtn = true
        Common.isSchedualeBtn = false
        delay.postDelayed(0L) {
            try {
                val intent =
                    Intent(activity, BackupActivity::class.java)
                AdHelper(activity as AppCompatActivity)
                startActivity(intent)

            } catch (e: Exception) {
                println(e.toString())

            }


        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so returning from another screen marks local storage as the
        // active source again.
        setStorageFlags()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


            // On Q and later access depends only on the stored "true" preference. onActivityResult
            // writes it after the folder grant.
            if (pref.getStorageGranted() != "true") {
                requireView().findViewById<LinearLayout>(R.id.filesLayout)
                    .visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.emptyLayout)
                    .visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.noPermissionLayout)
                    .visibility = View.VISIBLE
            } else {
                // The first resume after onViewCreated sees isOnCreate true, clears it, and loads
                // with a fresh loader showing. Every later resume does a quiet 50 ms refresh
                // instead.
                if (!Common.isOnCreate) {
                    scheduleRefresh()
                } else {
                    Common.isOnCreate = false
                    loader = Loader(
                        requireContext(),
                        AlertDialog.Builder(requireContext()).create()
                    )
                    loader.showMessage(resources.getString(R.string.loadingFiles))
                    loadLocalFiles()
                }
            }


        } else {
            // Before Q the check uses the runtime permissions held by the host RestoreActivity.
            // Without them the permission prompt layout is shown.
            if (getBackupPermissions()?.hasPermissions() != true) {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout)
                    .visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.noPermissionLayout)
                    .visibility = View.VISIBLE
            } else {
                if (!Common.isOnCreate) {
                    scheduleRefresh()
                } else {
                    Common.isOnCreate = false
                    loader = Loader(
                        requireContext(),
                        AlertDialog.Builder(requireContext()).create()
                    )
                    loader.showMessage(resources.getString(R.string.loadingFiles))
                    loadLocalFiles()
                }
            }
        }

    }

    /**
     * Triggers the same delayed rescan used by onResume.
     */
    override fun refreshFiles() {
        scheduleRefresh()
    }


    override fun onActionSelected() {
        try {
            // Acts only while local storage is the active source, and only on the exact strings
            // "Restore", "Transfer" or "Delete". Each of the loading branches creates its own
            // Loader, so the hide calls in the matching flow close that dialog.
            if (common_backup.isLocalStorage) {
                if (common_backup.bt_eventType == "Restore") {

                    AdHelper(requireContext()).showInterstitial(activity as AppCompatActivity)

                    loader = Loader(
                        requireContext(),
                        AlertDialog.Builder(requireContext()).create()
                    )
                    loader.showMessage(resources.getString(R.string.restoringContacts))

                    lifecycleScope.launch {
                        // common_backup.currentFileName must be set for the restore to start. A
                        // null name skips it and leaves the new loader showing.
                        common_backup.currentFileName?.let { it1 -> readLocalContactsData(it1) }
                    }


                } else if (common_backup.bt_eventType == "Transfer") {


                    try {


                        // Without transfer permissions, the grant callback opens TransferActivity.
                        // With them already held, the chosen file's URI is stored and
                        // FileTransferActivity is opened.
                        if (getTransferPermissions()?.hasPermissions() != true) {

                            getTransferPermissions()?.let {
                                PermissionHelper.requestPermissions(requireContext(), it) {

                                    toast.showToast("Full access has been granted")
                                    val intent = Intent(requireContext(), TransferActivity::class.java)
                                    startActivity(intent)
                                }
                            }

                        } else {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // The cast follows the SDK level, so currentFile must be a
                                // DocumentFile on Q and later and a File before Q. A mismatch
                                // throws ClassCastException, which the catch below logs.
                                val uri = (common_backup.currentFile as DocumentFile).uri
                                Common.currentFileUri = uri;

                            } else {
                                val uri = Uri.fromFile(common_backup.currentFile as File);
                                Common.currentFileUri = uri;
                            }

                            startActivity(Intent(requireContext(), FileTransferActivity::class.java))


                        }
                    } catch (e: java.lang.Exception) {
                        println(e.toString())

                    }


                } else if (common_backup.bt_eventType == "Delete") {

                    // The delete flow shows its own loader message. deleteLocalFile hides it on
                    // both success and failure.
                    loader = Loader(
                        requireContext(),
                        AlertDialog.Builder(requireContext()).create()
                    )
                    loader.showDeleteMessage(resources.getString(R.string.deletingFiles))


                    lifecycleScope.launch {
                        common_backup.currentFileName?.let {
                            deleteLocalFile(it)
                        }

                    }


                }
            }

        } catch (e: Exception) {
            println(e.toString())

        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // The helpers are created in a fixed order inside one try. If a constructor throws,
            // the fields after it stay unset, and later reads of them throw.
            toast = NetworkStatus(requireContext())
            delay = DelayHelper(requireContext())
            byteFormatter = ByteSizeFormatter(requireContext())
            dateTime = DateTimeHelper(requireContext())
            loader = Loader(
                requireContext(),
                AlertDialog.Builder(requireContext()).create()
            )
            sort = SortHelper(requireContext())
            pref = PrefHelper(requireContext())
            // This is set here as well as in onResume, so onActionSelected works before the first
            // resume.
            common_backup.isLocalStorage = true;
            dialogLottie = LottieDialog(requireContext())


            try {
                // Layout Managers:
                val gridLayoutManager = GridLayoutManager(activity, 1)
                gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
                requireView().findViewById<RecyclerView>(R.id.localRecyclerView).layoutManager =
                    gridLayoutManager


            } catch (e: java.lang.Exception) {
                println(e.toString())
            }
        } catch (e: Exception) {
            println(e.toString())

        }

        // Set after the helpers exist, so that the following onResume does the first full load
        // instead of a quiet refresh.
        Common.isOnCreate = true;
        setupListeners()

    }

    /**
     * The storage argument is not read. The callback only shows a toast and writes a log line.
     */
    override fun onLanguageSelected(storage: String) {
        toast.showToast("refresh callback local")
        Log.d("ContactList", "refresh called")

    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 982 is the request code passed by showPermissionDialog for the folder picker. A
        // cancelled pick or null data changes nothing.
        if (requestCode == 982) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val uri = data.data

                    val takeFlags: Int =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION


                    // Taking the persistable read and write grant keeps access to the tree after
                    // the app restarts. Without it, the stored URI would stop working once the
                    // current grant ends.
                    requireContext().contentResolver.takePersistableUriPermission(uri!!, takeFlags)

                    println("selected Uri: $uri");
                    // The URI string is stored as selectedLocalStoragePath, which the Q-and-later
                    // branches turn back into a tree with DocumentFile.fromTreeUri.
                    Common.selectedLocalStoragePath = uri.toString()
                    pref.setStorageGranted("true")
                    // Keeps the text after the first colon of the last path segment. For example,
                    // a segment "primary:Backups" becomes "Backups".
                    Common.selectedLocalStorageLastPathUri = uri.lastPathSegment.toString().substringAfter(":")
                    pref.saveFolderPath()


                    scheduleRefresh()

                }

            }


        }


    }


    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Position 0 means ascending and any other position means descending. The list is not
        // re-sorted until the next scan.
        Common.isAscending = position == 0

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the layout without attaching it. Every later view lookup goes through
        // requireView.
        return inflater.inflate(R.layout.fragment_local_restore, container, false)

    }

}
