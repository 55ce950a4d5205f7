/*
 * Reads the device's contacts into a JSON array and saves it to any mix of local storage, Google
 * Drive and Dropbox, reporting progress and results through notifications. doWork creates the
 * helper objects, checks the required network, and calls doBackup. doBackup builds the JSON once,
 * keeps it in common_backup.contactsListJson, and launches one IO coroutine per chosen destination
 * inside runBlocking. Each destination blocks on its own thread or upload task, so the worker
 * returns only after all of them end. Outcomes are shared through the isLocalBackupDone,
 * isGoogleDone and isDropboxDone flags on Common, which each summary notification reads at the
 * moment it is shown.
 */
package com.zentarel.backup.restore.worker

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.work.WorkerParameters
import androidx.work.Worker
import bytes.ByteSizeFormatter
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.dropbox.core.DbxException
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.oauth.DbxRefreshResult
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.CreateFolderErrorException
import com.dropbox.core.v2.files.WriteMode
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.http.FileContent
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import datetime.DateTimeHelper
import delay.DelayHelper
import dropbox.DropboxClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.notification.NotificationHelper
import prefs.PrefHelper
import prefs.PreferenceManager
import app.network.NetworkStatus
import tokenstore.DropboxTokenStore
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStream
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.HashMap

/**
 * A WorkManager Worker whose doWork runs on a background thread supplied by WorkManager. Every
 * helper below is created inside doWork, so any method here called before doWork has run would hit
 * an uninitialized lateinit property.
 */
class BackupWorkerClass(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Shows both plain notifications and the contact-fetch progress bar; it is built from the
     * NetworkStatus instance, so it has to be created after toast.
     */
    lateinit var notify : NotificationHelper
    /**
     * Used by the backup paths only for showToast when the contact list JSON is an empty string.
     */
    lateinit var toast: NetworkStatus

    /**
     * Used only by handleUpload to post its progress logging.
     */
    lateinit var  delay:DelayHelper

    val context: Context = context

    /**
     * Supplies fileTimestamp for the local, Drive and Dropbox file names, and timestamp for the
     * Dropbox temp file name.
     */
    lateinit var dateTime:DateTimeHelper
    /**
     * Formats byte counts for the Drive size text and the upload progress logs.
     */
    lateinit var byteFormatter:ByteSizeFormatter
    /**
     * Gives defaultBackupPath when no local storage path has been chosen.
     */
    lateinit var pref:PrefHelper


    /**
     * Always returns Result.success(). A missing network, a skipped run or a failed upload shows
     * up only as a notification or as a false flag on Common, never as a retry or a failure
     * reported to WorkManager.
     */
    override fun doWork(): Result {

         // These assignments have to come before doBackup, since every backup path and the contact
         // fetch read these fields.
         toast= NetworkStatus(context)
         notify = NotificationHelper(context,toast)

         delay = DelayHelper(context)

         dateTime = DateTimeHelper(context)
         byteFormatter=ByteSizeFormatter(context)
         pref = PrefHelper(context)

        /**
         * network availability check
         * */
        val isWifi =  isWifiConnected(context)



        // When Common.isNotManualBackup is true the whole block is skipped and the worker does
        // nothing but return success.
        if (!Common.isNotManualBackup) {
            // The stored backup choices are loaded and saved again on a fresh PrefHelper before
            // the destination and network flags below are checked.
            PrefHelper(context).apply {
                loadBackupChoices()
                saveBackupChoices()
            }


            // Three network rules: isBoth accepts Wi-Fi or cellular; otherwise
            // common_backup.isWifi requires Wi-Fi, and its absence requires cellular. Both checks
            // look only at the active network. So a phone on Wi-Fi with isBoth false and isWifi
            // false gets "Mobile Data is Required" and no backup, because the active network then
            // reports the Wi-Fi transport.
            if (Common.isBoth) {
                // wifi-both
                if (!isWifi && !isCellularConnected(context)) {
                    // no connection
                    notify.showNotification(
                        "Network Connection is Required",
                        "No Connection",
                        "Failed",
                        "2"
                    )

                } else {
                    // connected to wifi or mobile data

                    doBackup()

                }
            } else {
                // This isWifi is the flag on common_backup, while the inner check uses the local
                // isWifi result of isWifiConnected taken at the start of doWork.
                if (common_backup.isWifi) {
                    // wifi-wifi
                    if (!isWifi) {
                        // no connection
                        notify.showNotification(
                            "Wifi is Required",
                            "No Connection",
                            "Failed",
                            "2"
                        )

                    } else {
                        // connected to wifi
                        doBackup()

                    }

                } else {
                    // wifi mobile-mobile

                    if (!isCellularConnected(context)) {
                        // no connection
                        notify.showNotification(
                            "Mobile Data is Required",
                            "No Connection",
                            "Failed",
                            "2"
                        )

                    } else {
                        // connected to  mobile data
                        doBackup()

                    }

                }

            }
        }





        return Result.success()
    }

    /**
     * The selected location is read in two ways by API level. Below 29 it is a filesystem path
     * written with java.io. From 29 on it is parsed as a Storage Access Framework tree URI and
     * written through DocumentFile and the content resolver. In both cases a null or empty
     * Common.selectedLocalStoragePath falls back to pref.defaultBackupPath(), and success sets
     * Common.isLocalBackupDone before the summary notification.
     */
    private fun writeLocalBackup(backupJson: String, context: Context) {


        if (Build.VERSION.SDK_INT <29){

            try {
                var selected= Common.selectedLocalStoragePath
                println("selected Path   "+ Common.selectedLocalStoragePath)
                // The fallback applies only to this run; Common.selectedLocalStoragePath itself is
                // left unchanged.
                if (selected.isNullOrEmpty()){
                    selected= pref.defaultBackupPath()
                }

                val root =File(selected)

                // mkdirs creates missing parent directories too. Its result is not checked, so a
                // directory that cannot be made surfaces as an exception from FileWriter and lands
                // in the catch below.
                if (!root.exists()) {
                    root.mkdirs()
                }

                // One new file per run, named by fileTimestamp plus ".contact"; FileWriter
                // truncates an existing file of the same name.
                val file = File(root,dateTime.fileTimestamp()+ ".contact")
                Log.d("ContactList", file.absolutePath.toString())
                try {
                    val writer: Writer = BufferedWriter(FileWriter(file))
                    // use closes the writer even when write throws.
                    writer.use { it.write(backupJson) }

                    // Set only after the write has returned without throwing, so the summary text
                    // that follows reads Successful.
                    Common.isLocalBackupDone = true




                    // Both text arguments come from the flag set just above, so on this path they
                    // always read "Local :Successful ".
                    notify.showNotification(
                        "Backup Completed",

                        "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " " ,
                        "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " " ,
                        "2"
                    )



                } catch (e: Exception) {
                    // Any exception from the writer lands here and is reported as a failed local
                    // backup. The flag keeps the false value doBackup gave it before launching.
                    try {
                        Log.e("File Exception: ", e.message!!)
                        notify.showNotification(
                            "Contacts Backup",
                            "Taking local Backup",
                            "Failed",
                            "2"
                        )
                        Log.d("ContactList", "file path:$file")
                    } catch (e: IOException) {
                        e.printStackTrace()
                            notify.showNotification(
                                "Contacts Backup",
                                "Taking local Backup",
                                "Failed",
                                "2"
                            )

                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                notify.showNotification(
                    "Contacts Backup",
                    "Taking local Backup",
                    "Failed",
                    "2"
                )
            }
        }else{
            try {

println( "selected Path :  "+Common.selectedLocalStoragePath)
                var selected= Common.selectedLocalStoragePath
                if (selected.isNullOrEmpty()){
                    selected= pref.defaultBackupPath()
                }

                // fromTreeUri treats the string as a tree URI the app has been granted. If no file
                // can be created under it, the !! below throws and the catch reports Failed.
                val pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(selected))

                // Create a new file and write into it
                val newFile = pickedDir?.createFile("", "${dateTime.fileTimestamp()}.contact")
                // newFile!! throws when pickedDir is null or createFile returns null; the generic
                // catch below turns that into a Failed notification.
                val os: OutputStream? = newFile!!.uri.let { context.contentResolver.openOutputStream(it) }
                if (os != null) {
                    // use closes the stream after the single write, also when the write throws.
                    os.use { it.write(backupJson.toByteArray()) }
                }

                println("called save done")
                // Posted after the write; the summary notification follows once the flag is set.
                notify.showNotification(
                    "Contacts Backup",
                    "Taking local Backup",
                    "Done",
                    "2"
                )

                Common.isLocalBackupDone = true




                notify.showNotification(
                    "Backup Completed",

                    "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " " ,
                    "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " " ,
                    "2"
                )


            }catch ( e:Exception){
                // Reached for any exception on the API 29+ path, including a failed createFile;
                // only a Failed notification is posted.
                try {
                    println(e.toString())
                    println("called save failed")
                    notify.showNotification(
                        "Contacts Backup",
                        "Taking local Backup",
                        "Failed",
                        "2"
                    )

                }catch (e: IOException){
                    e.printStackTrace()
                    notify.showNotification(
                        "Contacts Backup",
                        "Taking local Backup",
                        "Failed",
                        "2"
                    )
                }



            }

        }




    }







    /**
     * Writes the JSON to a temporary file in the app's external Documents directory and hands it
     * to DropBoxUploadTask. The work runs on a new thread that is started and joined, and that
     * thread waits on the task with get(). So the calling coroutine resumes only after the upload
     * has finished or failed.
     */
    private fun uploadToDropbox(backupJson: String, context: Context) {

        object : Thread() {
            override fun run() {
                try {
                    // Creating drive file

                    val fileMetadata = com.google.api.services.drive.model.File()
                    // Temp file name base. createTempFile inserts random digits between this
                    // prefix and the ".sdc" suffix, so each run gets a distinct local file; the
                    // Dropbox name is chosen separately in DropBoxUploadTask.
                    val fileName = "Contacts Backup" + dateTime.timestamp()
                    fileMetadata.name = fileName
                    val extension = ".sdc"

                    fileMetadata.fileExtension = extension

                    // getExternalFilesDir can return null when shared storage is unavailable;
                    // createTempFile then falls back to the default temporary directory.
                    val path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) // Internal
                    val file = File.createTempFile(fileName, extension, path)


                    // write file

                    try {
                        val writer: Writer = BufferedWriter(FileWriter(file))
                        writer.use { it.write(backupJson) }


                    } catch (e: Exception) {
                        Log.e("File Exception: ", e.message!!)
                        notify.showNotification(
                            "DropBox Backup",
                            "Taking DropBox Backup",
                            "Failed",
                            "2"
                        )
                        Common.isDropboxDone = false
                        // Nothing is uploaded from a file that could not be written.
                        return

                    }




                    if (file != null) {
                        // The client comes from DropboxClientFactory using the application
                        // context; any token refresh happens inside the task.
                        val client: DbxClientV2 = DropboxClientFactory.create(applicationContext)


                        // Uploading to dropbox; get() waits until the upload has ended
                        DropBoxUploadTask(client, file, applicationContext).execute().get()
                    }


                } catch (e: Exception) {
                    // Covers failures in file creation, client creation or the task itself,
                    // including the ExecutionException that get() raises when the task throws. All
                    // of them mark Dropbox as failed.
                    try {
                        println(e.toString())
                        notify.showNotification(
                            " DropBox Backup",
                            "Taking DropBox Backup",
                            "Failed",
                            "2"
                        )
                        Common.isDropboxDone = false

                    } catch (ex: UserRecoverableAuthIOException) {
                        notify.showNotification(
                            "DropBox Backup",
                            "Taking DropBox Backup",
                            "Failed",
                            "2"
                        )
                        Common.isDropboxDone = false

                    }


                }
            }
        }.apply { start() }.join()
    }

    /**
     * Needs a signed-in Google account; without one, buildDriveService returns null, only a log
     * line is printed, and isGoogleDone stays false. Otherwise a thread writes the JSON to a temp
     * file, finds or creates a "ContactsBackup" folder in Drive, and uploads the file into it with
     * app properties. The thread is joined, so this call returns after the upload ends.
     */
    private fun uploadToGoogleDrive(backupJson: String, context: Context) {

        val drive = buildDriveService(context)

        if (drive != null) {
            object : Thread() {
                override fun run() {
                    try {
                        // Creating drive file

                        val fileMetadata = com.google.api.services.drive.model.File()
                        // The Drive name is fileTimestamp plus ".contact". The local temp file
                        // gets random digits and a second ".contact": a prefix "X.contact" becomes
                        // "X.contact12345.contact" on disk, while Drive shows "X.contact".
                        val fileName = dateTime.fileTimestamp() + ".contact"
                        fileMetadata.name = fileName
                        val extension = ".contact"

                        fileMetadata.fileExtension = extension

                        val path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) // Internal
                        val file = File.createTempFile(fileName, extension, path)


                        // write file

                        try {
                            val writer: Writer = BufferedWriter(FileWriter(file))
                            writer.use { it.write(backupJson) }


                        } catch (e: Exception) {
                            Log.e("File Exception: ", e.message!!)
                            notify.showNotification(
                                "Google Drive Backup",
                                "Taking Google Backup",
                                "Failed",
                                "2"
                            )
                            // Nothing is uploaded from a file that could not be written.
                            return
                        }

                        // Publishes the formatted size of the written file through common_backup.
                        // It is set before the upload starts, so it holds even if the upload then
                        // fails.
                        common_backup.sizeOfContacts = "Size: ${byteFormatter.format(file.length())}"
                        val property: MutableMap<String, String> = HashMap()
                        // appProperties are stored on the Drive file as private key-value strings:
                        // the size in bytes, the contact count set by getContactsJson, and the
                        // local date and time in dd:MM:yy HH:mm.
                        property["size"]=file.length().toString()
                        property["numbers"]=common_backup.totalNumOfContacts.toString()
                        val sdf = SimpleDateFormat("dd:MM:yy HH:mm")
                        val currentDate = sdf.format(Date())
                        property["backupDate"]=  currentDate
                        fileMetadata.appProperties=property
                        // Only the name, appProperties and later the parents are sent; the
                        // fileExtension set on fileMetadata is not copied.
                        val fileMeta = com.google.api.services.drive.model.File()
                        fileMeta.name = fileMetadata.name
                        fileMeta.appProperties = fileMetadata.appProperties

                        // folder
                        val files= drive.files().list().setQ("mimeType = 'application/vnd.google-apps.folder'")
                            .execute()
                        val folders= files.files
                        println("all folders:$folders")
                        println("all folders is empty :"+ folders.isEmpty())
                        // With no folders at all, a ContactsBackup folder is created and becomes
                        // the parent.
                        if (folders.isEmpty()){
                            val filemeta = com.google.api.services.drive.model.File()
                            filemeta.name = "ContactsBackup"
                            filemeta.mimeType = "application/vnd.google-apps.folder"
                            val folder = drive.files().create(filemeta)
                                .setFields("id")
                                .execute()
                            println("Folder ID: " +  folder.id)
                            fileMeta.parents = Arrays.asList(folder.id)
                        }else{
                            // Any folder named ContactsBackup becomes the parent, and the last one
                            // wins if several match. When none matches, the else-if creates the
                            // folder at the first entry and sets parents, which keeps later
                            // entries from creating more. Folders [A, B] create one folder at A;
                            // folders [A, ContactsBackup] create none, since the none() test is
                            // false.
                            for (file in folders){
                                if (file.name=="ContactsBackup"){
                                    println("folder already exits")
                                    fileMeta.parents = Arrays.asList(file.id)

                                }else if (fileMeta.parents == null && folders.none { it.name == "ContactsBackup" }){
                                    println("folder not exits")
                                    val filemeta = com.google.api.services.drive.model.File()
                                    filemeta.name = "ContactsBackup"
                                    filemeta.mimeType = "application/vnd.google-apps.folder"
                                    val folder = drive.files().create(filemeta)
                                        .setFields("id")
                                        .execute()
                                    println("Folder ID: " +  folder.id)
                                    fileMeta.parents = Arrays.asList(folder.id)
                                }

                            }
                        }




                        // The file is sent with MIME type application/json whatever its extension.
                        val mediaContent = FileContent("application/json", file)
                        val create = drive.files().create(fileMeta, mediaContent).setFields("appProperties")
                        val uploader = create.getMediaHttpUploader()
                        // Turning off direct upload makes the request resumable. 10 MB is 40 times
                        // the 256 KB step that MediaHttpUploader requires for chunk sizes, so a
                        // file under 10 MB goes up in a single chunk.
                        uploader.isDirectUploadEnabled = false
                        uploader.chunkSize = 10 * 1024 * 1024 // 10 MB
                        // handleUpload runs on this thread at each upload state change, and sets
                        // isGoogleDone when the media is complete.
                        uploader.setProgressListener { handleUpload(it, file) }
                        // execute blocks until the last chunk is sent or an exception ends the
                        // upload; because of setFields, the response carries only appProperties.
                        create.execute()



                    } catch (e: Exception) {
                        // Drive API, I/O and auth errors all end here with a Failed notification;
                        // isGoogleDone keeps the false value doBackup gave it.
                        try {
                            println(e.toString())
                            notify.showNotification(
                                "Google Drive Backup",
                                "Taking Google Backup",
                                "Failed",
                                "2"
                            )

                        } catch (ex: UserRecoverableAuthIOException) {
                            notify.showNotification(
                                "Google Drive Backup",
                                "Taking Google Backup",
                                "Failed",
                                "2"
                            )

                        }


                    }
                }
            }.apply { start() }.join()
        } else {
            // No notification is shown in this case, so the user sees only the in-progress notice
            // posted by callGoogleBackup.
            println("Signin error - not logged in")
        }


    }

    /**
     * Progress listener for the Drive upload. Logging is posted through DelayHelper with no delay,
     * and the state switch decides the rest. Only MEDIA_COMPLETE changes state: it sets
     * isGoogleDone and posts the summary.
     */
    private fun handleUpload(uploader: MediaHttpUploader, file: File) {
        uploader.setDirectUploadEnabled(false)
        delay.postDelayed (0) {
            println("Initiation has changed!")
            println("Progress State="+uploader.getUploadState())
            println("Bytes="+ byteFormatter.format(uploader.getNumBytesUploaded())
            )
        }
        println("Progress="+ uploader.getProgress())

        when(uploader.getUploadState()) {
            MediaHttpUploader.UploadState.NOT_STARTED-> {}
            MediaHttpUploader.UploadState.INITIATION_STARTED-> {
                println("Initiation is started!")
            }

            MediaHttpUploader.UploadState.INITIATION_COMPLETE-> {
                println("Initiation is complete!")
            }

            MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS-> {
                println("Initiation is in progress!")
                println("Progress="+ uploader.getProgress())
                println("Bytes="+ uploader.getNumBytesUploaded())
            }

            MediaHttpUploader.UploadState.MEDIA_COMPLETE-> {
                    println("Upload is complete!")
                    println("Progress="+ uploader.getProgress())
                    println("Bytes="+ uploader.getNumBytesUploaded())



                    // The flag is set first so the summary reads Google :Successful. The
                    // one-second sleep holds the upload thread and delays the return of
                    // create.execute().
                    Common.isGoogleDone = true

                    Thread.sleep(1000)

                // The summary lists only Local and Google. Local shows whatever the local
                // coroutine has set by now, since both run at the same time.
                notify.showNotification(
                    "Backup Completed",
                    "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " " ,
                     "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " Google :" + (if (Common.isGoogleDone) "Successful" else "UnSuccessful"),
                    "2"
                )





            }
        }
    }



    /**
     * Launches the Dropbox path as a child coroutine on the IO dispatcher, so the runBlocking in
     * doBackup waits for it. A null JSON value throws at the !! and ends in the catch, which only
     * prints it.
     */
    private fun CoroutineScope.callDropBoxBackup(context: Context) {
        launch(Dispatchers.IO) {
            try {


                notify.showNotification(
                    "DropBox Backup",
                    "Taking Google Backup",
                    "InProgress",
                    "2"
                )


                Log.d("Contacts", "contacts To  Backup: " + common_backup.contactsListJson)

                // Because the !! runs first, this branch is taken only for an empty string. "[]",
                // the JSON of a device with no readable contacts, matches neither branch and does
                // nothing.
                if (common_backup.contactsListJson!!.isEmpty() or common_backup.contactsListJson.isNullOrEmpty()) {
                    toast.showToast("Contacts list is empty")
                } else if (common_backup.contactsListJson != "[]") {

                    Log.d("Contacts", "contacts To  DropBoxBackup: " + common_backup.contactsListJson)

                    if (common_backup.contactsListJson!=null){
                        // uploadToDropbox blocks this coroutine until its thread and the upload
                        // task have finished.
                        uploadToDropbox(
                            common_backup.contactsListJson!!, context)
                    }


                }
            } catch (e:Exception){
                println(e)
            }



        }
    }

    /**
     * Same checks as callDropBoxBackup: a null JSON throws at the !! and is only printed, an empty
     * string gives a toast, "[]" does nothing, and anything else goes to uploadToGoogleDrive.
     */
    private fun CoroutineScope.callGoogleBackup(context: Context) {
        // Launched on its own IO coroutine; the Drive upload itself then moves to a separate
        // thread, which the coroutine waits for.
        launch(Dispatchers.IO) {
            try {


                notify.showNotification(
                    "Google Backup",
                    "Taking Google Backup",
                    "InProgress",
                    "2"
                )


                Log.d("Contacts", "contacts To  Backup: " + common_backup.contactsListJson)

                if (common_backup.contactsListJson!!.isEmpty() or common_backup.contactsListJson.isNullOrEmpty()) {
                    toast.showToast("Contacts list is empty")
                } else if (common_backup.contactsListJson != "[]") {

                    Log.d("Contacts", "contacts To  Backup: " + common_backup.contactsListJson)

                    if (common_backup.contactsListJson!=null){ uploadToGoogleDrive(common_backup.contactsListJson!!, context) }


                }
            } catch (e:Exception){
                println(e)
            }



        }
    }


    /**
     * Runs the local write in a child IO coroutine of the runBlocking in doBackup. The single
     * condition goes ahead only for non-empty JSON other than "[]". A null value throws at the !!
     * and the catch shows a Failed notification, while the other two paths only print.
     */
    private fun CoroutineScope.callLocalBackup(context: Context) {

        launch(Dispatchers.IO) {

            try {

                if (!(common_backup.contactsListJson!!.isEmpty() or common_backup.contactsListJson.isNullOrEmpty()) && common_backup.contactsListJson != "[]") {

                    Log.d("ContactsBackup", "contacts To  Backup: " + common_backup.contactsListJson)


                    /*
               * Local BackUp*/

                    if (common_backup.contactsListJson!=null){
                        // Posted just before the write; writeLocalBackup then posts its own result
                        // notifications.
                        notify.showNotification(
                            "Contacts Backup",
                            "InProgress",
                            "Taking Local Backup",
                            "2"
                        )

                        writeLocalBackup(common_backup.contactsListJson!!,context)}







                }
            } catch (e:Exception){
                println(e.toString())


                notify.showNotification(
                    "Contacts Backup",
                    "Taking local Backup",
                    "Failed",
                    "2"
                )






            }
        }





    }

    /**
     * Looks only at the current default network; with no active network or no capabilities it
     * returns false. A cellular link that exists but is not the default counts as not connected.
     */
    private fun isCellularConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Same rule for Wi-Fi; doWork reads this result once, before any branch.
     */
    private fun isWifiConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Runs only while Common.isFirst is true and clears it first, so a later call in the same
     * process does nothing unless other code sets it back. The contacts are read here on the
     * worker thread before any coroutine starts, so every destination uploads the same JSON
     * string.
     */
    private fun doBackup() {
        println("called do working")
        if (Common.isFirst)  {

            Common.isFirst=false
            val mainJsonArray = getContactsJson(context)
            common_backup.contactsListJson = mainJsonArray.toString()

            // The backup work runs in this scope, and runBlocking returns only once every
            // destination launched in it has written or uploaded, so doWork ends with the backup.
            runBlocking(Dispatchers.IO) {

                // Reset before the destinations launch, so this run's summaries do not show
                // results from an earlier run. isDropboxDone is not reset here; the Dropbox path
                // sets it itself.
                Common.isLocalBackupDone = false

                Common.isGoogleDone = false

                // Each call only launches a coroutine and returns. The destinations therefore run
                // at the same time on the IO dispatcher, and the order of their notifications is
                // not fixed.
                if (common_backup.isLocalStorageBackup) {
                    callLocalBackup(context)
                }

                if (common_backup.isGoogleDriveBackup) {
                    // The Google choice uses the stored isGoogleConnected flag; whether an account
                    // is actually signed in is checked again in buildDriveService.
                    val isGoogleConnected = common_backup.isGoogleConnected
                    Thread.sleep(300)
                    //google backup
                    if (isGoogleConnected) {
                       callGoogleBackup(context)
                    }
                            else {
                        notify.showNotification(
                            "Google Drive Backup",
                            "Google Connection Expired!",
                            "Google Connection Expired!",
                            "3"
                        )
                    }
                }

                if (common_backup.isDropBoxBackup) {
                    // checkDropboxToken also stores its result in common_backup.isTokenExist.
                    val isTokenExist = checkDropboxToken()
                    Thread.sleep(300)
                    if (isTokenExist) {

                        callDropBoxBackup(context)

                    } else {
                        notify.showNotification(
                            "DropBox Backup",
                            "DropBox Connection Expired!",
                            "DropBox Connection Expired!",
                            "4"
                        )
                    }
                }


            }




        }
    }

    /**
     *Fetch Contact From Mobile
     *
     * */

    @SuppressLint("Range")
    private fun getContactsJson(context: Context): JsonArray {
        // isProgress picks showProgressSimple for the first progress update and showProgress after
        // it; j counts named contacts from 1.
        var isProgress = false
        var j = 1

        val cr: ContentResolver = context.contentResolver
        val contacts: Cursor?



        contacts = cr.query(
            ContactsContract.Contacts.CONTENT_URI,
            null, null, null,null
        )

        // The cursor count is the total used for the percentages and is stored as the contact
        // count; rows without a display name are included in it.
        val total = contacts!!.count.toDouble()

        println("Total Contacts:" +total)
        common_backup.totalNumOfContacts = total.toInt().toString()

        val contactsArray = JsonArray()

        if (contacts.count > 0) {
            while (contacts.moveToNext()) {


                val jsonObject = JsonObject()

                val contactId: String? = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID))
                val displayName: String? = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                // Only rows with a display name get NAME and advance the progress counter. Rows
                // without one still get their phone, email and organization data and are added to
                // the array.
                if (displayName != null) {
                    try {


                        // Stored as it is: Gson escapes quotes and backslashes on serialization,
                        // so a name such as O'Brien restores unchanged.
                        jsonObject.addProperty(
                            "NAME",
                            displayName
                        )


                        // Common.isLoopEnd is shared across runs: once the last row sets it, later
                        // fetches in the same process post no progress.
                        if (!Common.isLoopEnd) {
                            val sr = j++
                            if ((j - 1).toDouble() <= total) {
                                // Integer percentage of named rows done. With total 250, rows 25,
                                // 26 and 27 give 10, 10.4 and 10.8, all truncated to 10, so each
                                // one posts an update and sleeps 300 ms. With total 3, rows give
                                // 33, 66 and 100, so only the last row posts.
                                val percentage: Int = ((sr / total) * 100).toInt()
                                if (percentage % 10 == 0) {
                                    Thread.sleep(300)


                                    if (!isProgress) {
                                        isProgress = true
                                        notify.showProgressSimple(
                                            context,
                                            "Fetching Contacts",
                                            percentage.toString(),
                                            "",
                                            percentage.toString()
                                        )

                                    } else {
                                        notify.showProgress(
                                            context,
                                            "Fetching Contacts",
                                            percentage.toString(),
                                            "",
                                            percentage.toString()
                                        )


                                    }
                                }

                                println("Sr.$sr")
                                println("Sr.TOtal:$total")

                                // Reaching the last row cancels the progress notifications through
                                // cancelAll and stops further updates.
                                if (sr.toDouble() == total) {
                                    notify.cancelAll()
                                    Common.isLoopEnd = true

                                }
                                if (percentage == 100) {
                                    Common.isLoopEnd = true

                                }
                            }
                        }

                    } catch (e: Exception) {
                        println(e.toString())
                        notify.showNotification(
                            "Contacts Backup",
                            "Fetching Contacts",
                            "error$e",
                            "2"
                        )
                    }

                }

                /*------------------FETCHING PHONE NUMBERS---------------------*/
                var pCur: Cursor? = null
                // One query per contact against the Data table, selecting every row whose
                // CONTACT_ID matches this contact.
                try {
                    pCur = context.contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + "=?",
                        arrayOf(contactId),
                        null
                    )
                    val numArray = JsonArray()
                    val emailArray = JsonArray()
                    if (pCur!!.count > 0) {
                        while (pCur.moveToNext()) {

                            // MIMETYPE picks the kind of row, and other kinds are skipped. A
                            // second organization row replaces the ORGANIZATION and DESIGNATION of
                            // the first, because addProperty overwrites an existing key.
                            if (pCur.getString(pCur.getColumnIndex(ContactsContract.Data.MIMETYPE)).equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                                    val companyName =
                                        pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY))
                                    val designation =
                                        pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE))
                                    Log.d("ContactList", "designatgion:$designation")
                                    if (companyName != null)
                                        jsonObject.addProperty(
                                            "ORGANIZATION",
                                            companyName
                                        )

                                    if (designation != null)
                                        jsonObject.addProperty(
                                            "DESIGNATION",
                                            designation
                                        )
                            } else if (pCur.getString(pCur.getColumnIndex(ContactsContract.Data.MIMETYPE)).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                                    val phoneNum =
                                        pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                                    // Removes spaces and hyphens only: "+1 555-0100" becomes
                                    // "+15550100", while brackets and dots stay.
                                    numArray.add((phoneNum.replace(" ", "")).replace("-", ""))
                            } else if (pCur.getString(pCur.getColumnIndex(ContactsContract.Data.MIMETYPE)).equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                                    val emailAddr =
                                        pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))

                                    // Only spaces are removed from an address.
                                    emailArray.add((emailAddr.replace(" ", "")))
                            }
                        }
                    }


                    // Both arrays are always added, and are empty when the contact has no such
                    // rows.
                    jsonObject.add("EMAIL_LIST", emailArray)
                    jsonObject.add("PHONE_NUMBERS", numArray)

                    // Added only if the Data query succeeded; a failure there leaves this contact
                    // out of the backup and only prints the exception.
                    contactsArray.add(jsonObject)

                } catch (e: Exception) {
                    println(e.toString())
                } finally {
                    // The per-contact cursor is closed in every case; the outer contacts cursor is
                    // closed after the loop.
                    pCur?.close()
                }

            }
        }
        contacts.close()
        println("MainJsonArray From Contacts List$contactsArray")
        return contactsArray

    }


    /*------------------Google---------------------*/
    private fun buildDriveService(context: Context): Drive? {

        // Returns null when no Google account has signed in; otherwise it builds a Drive client
        // for that account.
        val mAccount = GoogleSignIn.getLastSignedInAccount(context)

        if (mAccount != null) {
            // The drive.file scope limits the client to files the app creates or is given, so the
            // folder search in uploadToGoogleDrive sees only folders reachable under that scope.
            val credential = GoogleAccountCredential.usingOAuth2(context, listOf("https://www.googleapis.com/auth/drive.file"))
            credential.setSelectedAccount(mAccount.account!!)
            return Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential
            )
                .setApplicationName(context.resources.getString(R.string.app_name))
                .setRootUrl(PreferenceManager(context).driveRootUrl())
                .build()
        }
        return null
    }
    /*------------------Google---------------------*/


    /*------------------DropBox---------------------*/


    inner class DropBoxUploadTask constructor(
        private val dbxClient: DbxClientV2,
        private val file: File,
        private val context: Context
    ) : AsyncTask<Any, Any, Any>() {

        /**
         * Refreshes and saves the stored Dropbox credential when needed, creates the
         * "ContactsBackup" folder and uploads the file into it.
         */
        override fun doInBackground(vararg params: Any): Any? {
            // The outer try covers the upload. Only DbxException and IOException are caught; other
            // exceptions leave doInBackground and reach the get() in uploadToDropbox.
            try {
                try {
                    val credential: DbxCredential? = DropboxTokenStore.getCredential(context)
                    // A refresh runs only when a credential is stored and about to expire. The new
                    // access token and expiry are saved together with the old refresh token, app
                    // key and secret.
                    if (credential != null && credential.aboutToExpire()) {
                        val refreshResult: DbxRefreshResult = dbxClient.refreshAccessToken()
                        val refreshedCredential = DbxCredential(
                            refreshResult.accessToken,
                            refreshResult.expiresAt, credential.refreshToken, credential.appKey, credential.appSecret
                        )
                        DropboxTokenStore.saveCredential(context, refreshedCredential)
                    }
                    // create the folder in Dropbox
                    dbxClient.files().createFolderV2(File.separator + "ContactsBackup")
                } catch (e: CreateFolderErrorException) {
                    // thrown when the folder cannot be created, e.g. when it already exists
                    if (e.errorValue.isPath && e.errorValue.pathValue.isConflict) {
                        Log.d("Folder Status", "folder already exist")

                    }

                }

                // uploading the file
                val inputStream = FileInputStream(file)
                // Named fileTimestamp plus ".contacts" under /ContactsBackup. OVERWRITE replaces a
                // file of the same name, so two runs with equal timestamps keep only the later
                // file.
                dbxClient.files().uploadBuilder("/ContactsBackup/" + dateTime.fileTimestamp() + ".contacts")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream)
                Log.d("Upload Status", "DropBoxUpload: Success")
                notify.showNotification(
                "DropBox Backup",
                "Taking DropBox Backup",
                "Done",
                "2"
                )
                // Set before the summary so it reads DropBox :Successful. The sleep keeps the
                // background thread, and with it uploadToDropbox, waiting one more second.
                Common.isDropboxDone = true
                Thread.sleep(1000)
                // The summary reads all three flags, so Local and Google show whatever state those
                // parallel coroutines have reached at this moment.
                notify.showNotification(
                    "Backup Completed",
                    "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " " ,
               "Local :"+ (if (Common.isLocalBackupDone) "Successful" else "UnSuccessful") + " \n Google :" + (if (Common.isGoogleDone) "Successful" else "UnSuccessful") + " \n DropBox :" + (if (Common.isDropboxDone) "Successful" else "UnSuccessful"),
                    "2"
                )
            } catch (e: DbxException) {
                e.printStackTrace()
                notify.showNotification(
                    "DropBox Backup",
                    "Taking DropBox Backup",
                    "Failed",
                    "2"
                )
                Common.isDropboxDone = false
            } catch (e: IOException) {
                e.printStackTrace()
                notify.showNotification(
                    "DropBox Backup",
                    "Taking DropBox Backup",
                    "Failed",
                    "2"
                )
                Common.isDropboxDone = false
            }
            // The get() in uploadToDropbox receives this null.
            return null
        }

        /**
         * Runs on the main thread after doInBackground and only logs.
         */
        override fun onPostExecute(o: Any?) {
            super.onPostExecute(o)
            Log.d("Upload Status", "DropBoxUpload: Done")
        }

    }




    /**
     * The current time in milliseconds and the stored token time are compared as strings,
     * character by character. With equal digit counts this matches numeric order: "1000" against
     * "1005" gives a negative result. Zero or less means not yet expired, and a stored credential
     * then counts as a token; otherwise isTokenExist becomes false. If no time is stored, the
     * compared text is "null", which sorts after any digit, so the credential is still looked up.
     */
    private fun checkDropboxToken(): Boolean {
        val now = System.currentTimeMillis()
        val compareTo: Int = now.toString().compareTo(getDropboxTokenTime().toString())
        if (compareTo <= 0) {
            try {
                val credentials: DbxCredential? = DropboxTokenStore.getCredential(context)
                common_backup.isTokenExist = credentials != null
            } catch (e: Exception) {
                // An exception from the lookup leaves isTokenExist at its previous value, which is
                // then returned.
                println(e.toString())
            }
            return common_backup.isTokenExist

        }
        common_backup.isTokenExist = false
        return common_backup.isTokenExist
    }

    /**
     * Reads "access-token-time" from the "com.backup.dropboxintegration" preferences file, and
     * returns null when the key is missing.
     */
    private fun getDropboxTokenTime(): String? {
        var tokenTime: String? = null
        val prefs: SharedPreferences =
            context.getSharedPreferences("com.backup.dropboxintegration", Context.MODE_PRIVATE)
        val dropbox_access_token_time: String? = prefs.getString("access-token-time", null)
        if (dropbox_access_token_time == null) {
            Log.d("AccessDuration Status", "No tokenDuration found")

        } else {
            Log.d("AccessDuration Status", "TokenDuration exists")
            tokenTime = dropbox_access_token_time
        }
        return tokenTime
    }

    /*------------------DropBox---------------------*/



}
