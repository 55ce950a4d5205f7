/*
 * When the service is created it reads the device contacts into a Gson JSON array, stores its text
 * in common_backup.contactsListJson, and then, by the flags in common_backup, writes that text to
 * a local file, uploads it to a Google Drive folder, or checks the stored token for the
 * isDropBoxBackup option. onCreate builds the helper objects first, because the backup coroutines,
 * the upload thread and reportProgress all use them. The contacts load finishes before the local
 * and Drive backups start, and those two then run as concurrent child coroutines of one job. They
 * share state through Common and common_backup: isFirst keeps runs from overlapping, and
 * isLocalBackupDone and isGoogleDone feed the summary notification that each backup posts when it
 * succeeds. When the job ends, the service stops itself.
 */
package com.zentarel.backup.restore.alarm

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.ContactsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import bytes.ByteFormatter
import datetime.DateTimeHelper
import delay.DelayHelper
import app.network.NetworkStatus
import app.notification.NotificationHelper
import startup.StartupHelper
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common
import com.zentarel.backup.restore.base.common.backup.common_backup
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.http.FileContent
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A started service that runs one contacts backup per instance. Its lateinit helper fields are set
 * in onCreate, so reading any of them before onCreate has run throws
 * UninitializedPropertyAccessException.
 */
class AlarmService : Service() {
    /**
     * Holds the service itself, assigned in onCreate, so every cast of context back to
     * AlarmService in this class succeeds.
     */
    private lateinit var context: Context
    lateinit var notify: NotificationHelper
    /**
     * Created before notify because NotificationHelper takes it as a constructor argument;
     * callGoogleBackup also uses it directly for showToast.
     */
    lateinit var toast: NetworkStatus
    lateinit var delay: DelayHelper
    lateinit var dateTime: DateTimeHelper
    lateinit var byteToRead: ByteFormatter

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Order matters here: the helpers are built before StartupHelper and before the backup
     * coroutine, since both backups and the upload thread call notify, dateTime, byteToRead and
     * delay.
     */
    override fun onCreate() {
        super.onCreate()
        this.context = this
        toast = NetworkStatus(context as AlarmService)
        notify = NotificationHelper(context as AlarmService, toast)
        delay = DelayHelper(context as AlarmService)
        dateTime = DateTimeHelper(context as AlarmService)
        byteToRead = ByteFormatter(context as AlarmService)
        // start and schedule are called on every creation, before the isFirst check, so they run
        // even when the backup itself is skipped.
        val prepareComponent = StartupHelper(context as AlarmService)
        prepareComponent.start()
        prepareComponent.schedule()
        println("called do working")
        // The backup runs only while Common.isFirst is true. The flag is cleared before any work
        // starts, so a second creation during a run skips the backup; it is set back when the run
        // has ended.
        if (Common.isFirst) {
            Common.isFirst = false
            // The scope is created here and is not cancelled by the service, so the work outlives
            // no owner but its own job; callLocalBackup and callGoogleBackup are extensions on
            // CoroutineScope and are called inside this block, which makes their launches children
            // of this job.
            CoroutineScope(Dispatchers.IO).launch {
                // Contacts are read here, off the main thread, before either backup starts, so
                // contactsListJson is already set when the backup helpers read it.
                val mainJsonArray = loadContactsJson(context as AlarmService)
                common_backup.contactsListJson = mainJsonArray.toString()
                // Both done flags are reset before either backup starts, so the summary
                // notification reflects only this run. For example, when only local backup is
                // enabled, the summary shows Local Successful and Google UnSuccessful.
                Common.isLocalBackupDone = false
                Common.isGoogleDone = false
                if (common_backup.isLocalStorageBackup) {
                    callLocalBackup(context as AlarmService)

                }
                if (common_backup.isGoogleDriveBackup) {
                    // The comparison with == true below treats any value other than true as not
                    // connected, and in that case only a notification is posted and no upload is
                    // attempted.
                    val checkStatus = common_backup.isGoogleConnected
                    Thread.sleep(300)
                    if (checkStatus == true) {
                        callGoogleBackup(context as AlarmService)
                    } else {
                        notify.showNotification(
                            "Google Drive Backup",
                            "Google Connection Expired!",
                            "Google Connection Expired!",
                            "3"
                        )
                    }

                }
                // For this option the code only checks the stored token and posts a notification;
                // no upload is launched from this branch.
                if (common_backup.isDropBoxBackup) {
                    val checkStatus = refreshTokenStatus()
                    Thread.sleep(300)
                    if (checkStatus == true) {
                        notify.showNotification(
                            "DropBox Drive Backup",
                            "Taking DropBox Backup",
                            "InProgress",
                            "2"
                        )
                    } else {
                        notify.showNotification(
                            "DropBox Backup",
                            "DropBox Connection Expired!",
                            "DropBox Connection Expired!",
                            "4"
                        )
                    }
                }
            }.invokeOnCompletion {
                // Both backups run as children of this coroutine, so this runs once they have
                // ended: the service stops, and the next start creates it and backs up again.
                Common.isFirst = true
                stopSelf()
            }

        }


    }

    /**
     * Launches a child coroutine of the caller's scope, so the parent job in onCreate does not
     * complete until this upload has ended. uploadToDrive blocks this coroutine through
     * Thread.join, which keeps the child active for the whole upload. An empty contacts string
     * shows a toast, the text "[]" does nothing, and any exception, including the one from !! on a
     * null string, is printed and not rethrown.
     */
    private fun CoroutineScope.callGoogleBackup(context: Context) {

        launch(Dispatchers.IO) {
            try {
                notify.showNotification(
                    "Google Backup",
                    "Taking Google Backup",
                    "InProgress",
                    "2"
                )
                Log.d("Contacts", "contacts To  Backup: ${common_backup.contactsListJson}")
                val contacts = common_backup.contactsListJson
                // The !! throws NullPointerException when contactsListJson is null; the catch
                // below handles it.
                if (contacts!!.isEmpty()) {
                    toast.showToast("Contacts list is empty")
                } else if (contacts != "[]") {
                    Log.d("Contacts", "contacts To  Backup: ${common_backup.contactsListJson}")
                    val backup = common_backup.contactsListJson
                    if (backup != null) {
                        uploadToDrive(backup, context)
                    }
                }
            } catch (e: Exception) {
                println(e)
            }
        }

    }

    /**
     * All work happens in onCreate, which runs once per service instance, so further start
     * requests to a running service do not begin another backup. The service stops itself when
     * the backup has ended, so a later start creates it again. The inherited return value is
     * START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Child coroutine of the caller's scope, like callGoogleBackup. An empty string or "[]" ends
     * it without writing or notifying. A write is attempted only on API 26 and higher; on older
     * devices the backup text is not saved and no notification is posted. Exceptions that escape
     * saveLocalBackup post a Failed notification.
     */
    private fun CoroutineScope.callLocalBackup(context: Context) {
        launch(Dispatchers.IO) {
            try {
                val contacts = common_backup.contactsListJson
                if (contacts!!.isEmpty()) {
                } else if (contacts == "[]") {

                } else {
                    Log.d("ContactsBackup", "contacts To  Backup: ${common_backup.contactsListJson}")
                    val backup = common_backup.contactsListJson
                    if (backup != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notify.showNotification(
                                "Contacts Backup",
                                "InProgress",
                                "Taking Local Backup",
                                "2"
                            )
                            saveLocalBackup(backup, context)
                        }
                    }
                }
            } catch (e: Exception) {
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
     * getColumnIndex can return -1 when a column is missing, which lint reports as a range
     * problem; the annotation silences that check for this method.
     */
    @SuppressLint("Range")
    private fun loadContactsJson(context: Context): JsonArray {
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null
        )

        var mainJsonArray = JsonArray()
        // Number of named contacts counted so far, drives the progress notification
        var srNo = 0
        // The count is stored as text for the Drive upload metadata; the round trip through Double
        // gives back the same integer, so 250 rows give "250". The !! throws when the query
        // returns null.
        common_backup.totalNumOfContacts = cursor!!.count.toDouble().toInt().toString()
        println("Total Contacts:" + cursor!!.count.toDouble())
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val contactObject = JsonObject()
                val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val name =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                if (name != null) {
                    try {
                        // Backslashes are escaped first so that the backslashes added for quotes
                        // are not doubled again. For example, O'Neil becomes O\'Neil and a name
                        // holding one backslash gets two.
                        contactObject.addProperty(
                            "NAME", name.replace("\\", "\\\\")
                                .replace("'", "\\'")
                                .replace("\"", "\\\"")
                        )
                        // While Common.isLoopEnd is true, srNo is not counted and no progress is
                        // shown for the rest of the loop.
                        if (!Common.isLoopEnd) {
                            srNo++
                            if (srNo <= cursor.count.toDouble()) {
                                // Percentage of the total row count reached by named contacts,
                                // computed in Double to avoid integer division. With 250 rows,
                                // srNo 25 gives 10 and srNo 26 gives 10.4, truncated to 10, so the
                                // check below shows progress at both. Unnamed contacts are not
                                // counted, so in that case the value stays below 100.
                                var srCRes = ((srNo / cursor.count.toDouble()) * 100).toInt();

                                try {
                                    // True at 0 as well, so with 250 rows the first contact gives
                                    // 0.4, truncated to 0, and shows a progress of 0. Each shown
                                    // step also pauses this IO thread for 300 ms.
                                    if (srCRes % 10 == 0) {
                                        Thread.sleep(300)


                                        notify.showProgress(
                                            context,
                                            "Fetching Contacts", "$srCRes", "", "$srCRes"
                                        )
                                    }
                                    println("Sr.$srNo")
                                    println("Sr.TOtal:" + cursor!!.count.toDouble())
                                    // Reached only when every row so far had a name; cancelAll
                                    // clears the progress notification and isLoopEnd stops further
                                    // counting.
                                    if (srNo.toDouble() == cursor!!.count.toDouble()) {
                                        notify.cancelAll()
                                        Common.isLoopEnd = true
                                    }
                                    // srCRes reaches 100 only when srNo equals the row count, so
                                    // this sets the same flag as the check above in the same case.
                                    if (srCRes == 100) {
                                        Common.isLoopEnd = true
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
                // Declared outside the try so that finally can close it whether the query, the
                // parsing or the JSON building fails.
                var phoneCursor: Cursor? = null
                try {
                    // The contact ID is passed as a bound selection argument, so this returns
                    // every Data row of that one contact: names, phones, emails, organization and
                    // other kinds.
                    phoneCursor = context.contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + "=?",
                        arrayOf(id),
                        null
                    )
                    val phones = JsonArray()
                    val email = JsonArray()
                    if (phoneCursor!!.count > 0) {
                        while (phoneCursor.moveToNext()) {
                            // Each Data row's MIMETYPE decides which columns are read; rows of
                            // other kinds are skipped. JsonObject.addProperty replaces an existing
                            // key, so when a contact has several organization rows, the last one
                            // read sets ORGANIZATION and DESIGNATION.
                            if (phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)) == ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) {
                                val companyName =
                                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY))
                                val designation =
                                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE))
                                Log.d("ContactList", "designatgion:$designation");

                                if (companyName != null) {
                                    contactObject.addProperty(
                                        "ORGANIZATION", companyName.replace("\\", "\\\\")
                                            .replace("'", "\\'")
                                            .replace("\"", "\\\"")

                                    )
                                }
                                if (designation != null) {
                                    contactObject.addProperty(
                                        "DESIGNATION", designation.replace("\\", "\\\\")
                                            .replace("'", "\\'")
                                            .replace("\"", "\\\"")
                                    )
                                }
                            } else if (phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)) == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
                                val phoneNum =
                                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                // Spaces and hyphens are removed, so "12 34-56" is stored as
                                // "123456". A null number throws here, and the catch below drops
                                // the whole contact.
                                phones.add(phoneNum.replace(" ", "").replace("-", ""))
                            } else if (phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)) == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
                                val emailAddr =
                                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
                                email.add(emailAddr.replace(" ", ""))
                            }
                        }
                    }


                    // Both arrays are added even when empty, so every contact in the result has
                    // EMAIL_LIST and PHONE_NUMBERS keys.
                    contactObject.add("EMAIL_LIST", email)
                    contactObject.add("PHONE_NUMBERS", phones)
                    mainJsonArray.add(contactObject)

                } catch (e: Exception) {
                    println(e)
                } finally {
                    phoneCursor?.close()
                }
            }
        }
        cursor.close()
        println("MainJsonArray From Contacts List$mainJsonArray")
        return mainJsonArray
    }

    /**
     * Builds a Drive client for the last signed-in Google account with the DRIVE_FILE scope, or
     * returns null when no account is signed in. The !! on account throws when the signed-in
     * record carries no Account.
     */
    private fun createDriveService(context: Context): Drive? {
        val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (googleSignInAccount != null) {
            val credential: GoogleAccountCredential =
                GoogleAccountCredential.usingOAuth2(
                    context,
                    listOf(DriveScopes.DRIVE_FILE)
                )
            credential.selectedAccount  = googleSignInAccount.account!!

            val driveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential
            )
                .setApplicationName(context.resources.getString(R.string.app_name))
                .build()

            return driveService

        }
        return null
    }

    /**
     * Returns true only when an access token is stored and the current time in milliseconds,
     * compared as text with the stored expiry text, is not greater than it. The result is also
     * kept in common_backup.isTokenExist.
     */
    private fun refreshTokenStatus(): Boolean {
        if (!(hasAccessToken())) {
            common_backup.isTokenExist = false
        } else {
            val currentTime = System.currentTimeMillis()
            val currentTimeString = currentTime.toString()
            val expiryTime = getAccessTokenTime()
            val expiryTimeString = expiryTime.toString()
            if (currentTimeString.compareTo(expiryTimeString) > 0) {
                common_backup.isTokenExist = false
            } else {
                try {
                    common_backup.isTokenExist = true
                } catch (e: Exception) {
                    println(e.toString())
                }
            }
        }
        return common_backup.isTokenExist
    }


    /**
     * Reads the stored expiry from the private preferences file; mode 0 is Context.MODE_PRIVATE.
     * Returns null when the key is absent.
     */
    private fun getAccessTokenTime(): String? {
        val prefs = context.getSharedPreferences("com.backup.dropboxintegration", 0)
        val tokenDuration = prefs.getString("access-token-time", null)
        if (tokenDuration == null) {
            Log.d("AccessDuration Status", "No tokenDuration found")
        } else {
            Log.d("AccessDuration Status", "TokenDuration exists")
        }


        return tokenDuration
    }

    /**
     * On API 29 and higher Common.selectedLocalStoragePath is parsed as a document tree URI and
     * the file is created through DocumentFile; below that it is used as a plain filesystem
     * directory. The file is named ContactsBackup followed by dateTime.currentTimestamp() and
     * .sdc. On success isLocalBackupDone is set and a summary is posted whose Google part shows
     * isGoogleDone at that moment, so it reads UnSuccessful while a concurrent upload is still
     * running.
     */
    private fun saveLocalBackup(returnBackup: String, context: Context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                val pickedDir =
                    context.let { DocumentFile.fromTreeUri(it, Uri.parse(Common.selectedLocalStoragePath)) }
                val localPath = Common.selectedLocalStoragePath.toString()
                println(localPath)
                // createFile returns null when the tree cannot be used or the file cannot be
                // created; the !! on newFile then throws and the catch posts a Failed
                // notification.
                val newFile =
                    pickedDir?.createFile("*/*", "ContactsBackup${dateTime.currentTimestamp()}.sdc")

                val outputStream =
                    context.contentResolver.openOutputStream(newFile!!.uri)

                outputStream?.use { output ->
                    val result = returnBackup
                    output.write(result.toByteArray())
                }
                println("called save done")
                Common.isLocalBackupDone = true
                notify.showNotification(
                    "Backup Completed",
                    "Local :" + if (Common.isLocalBackupDone) {
                        "Successful"
                    } else {
                        "UnSuccessful"
                    } + " ",
                    "Local :" + if (Common.isLocalBackupDone) {
                        "Successful"
                    } else {
                        "UnSuccessful"
                    } + " Google :" + if (Common.isGoogleDone) {
                        "Successful"
                    } else {
                        "UnSuccessful"
                    },
                    "2"
                )
            } catch (e: Exception) {
                println(e.toString())
                println("called save failed")
                notify.showNotification(
                    "Contacts Backup",
                    "Taking local Backup",
                    "Failed",
                    "2"
                )
            }
        } else {
            try {
                val file =
                    File(
                        File(Common.selectedLocalStoragePath.toString()).toString()
                    )
                // mkdirs also creates any missing parent directories of the chosen path.
                if (!file.exists()) {
                    file.mkdirs()
                }
                val wordTemplateContentPath =
                    File(
                        "$file",
                        "ContactsBackup${dateTime.currentTimestamp()}.sdc"
                    )
                Log.d("ContactList", wordTemplateContentPath.absolutePath.toString())
                try {
                    val bufWriter = BufferedWriter(FileWriter(wordTemplateContentPath))
                    // use closes the writer even when write throws.
                    bufWriter.use { it.write(returnBackup) }
                    Common.isLocalBackupDone = true
                    notify.showNotification(
                        "Backup Completed",
                        "Local :" + if (Common.isLocalBackupDone) {
                            "Successful"
                        } else {
                            "UnSuccessful"
                        } + " ",
                        "Local :" + if (Common.isLocalBackupDone) {
                            "Successful"
                        } else {
                            "UnSuccessful"
                        } + " Google :" + if (Common.isGoogleDone) {
                            "Successful"
                        } else {
                            "UnSuccessful"
                        },
                        "2"
                    )
                } catch (e: Exception) {
                    Log.e(
                        "File Exception: ",
                        e.message!!
                    )
                    notify.showNotification(
                        "Contacts Backup",
                        "Taking local Backup",
                        "Failed",
                        "2"
                    )
                }
                Log.d("ContactList", "file path:$wordTemplateContentPath")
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


    }


    private fun hasAccessToken(): Boolean {
        val prefs = context.getSharedPreferences("com.backup.dropboxintegration", 0)
        val token = prefs.getString("access-token", null)

        val output = token != null
        return output
    }

    /**
     * Writes the backup text to a temporary file in the app's external Documents folder, finds or
     * creates a Drive folder named ContactsBackup, and uploads the file there with size, contact
     * count and date as app properties. When no Google account is signed in, only a log line is
     * printed and no notification is posted.
     */
    private fun uploadToDrive(returnBackup: String, c: Context) {
        val googleDriveService = createDriveService(c)
        if (googleDriveService != null) {
            // The upload runs on its own thread, which the calling coroutine waits for. Upload
            // errors are reported only by the catches at the end of run.
            object : Thread() {
                override fun run() {
                    try {
                        val fileMetadata = com.google.api.services.drive.model.File()
                        // The Drive name includes currentDateTime(); fileExtension is used only as
                        // the temp file suffix, since the metadata sent to Drive copies just the
                        // name and app properties.
                        fileMetadata.name = "Contacts Backup${dateTime.currentDateTime()}"
                        fileMetadata.fileExtension = ".sdc"

                        val appStorageDir = c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        // createTempFile inserts generated characters between prefix and suffix,
                        // so every run gets a new local file; the prefix must be at least three
                        // characters, which this name always is.
                        val filePath = File.createTempFile(
                            fileMetadata.name,
                            fileMetadata.fileExtension,
                            appStorageDir
                        )
                        try {
                            val bufWriter = BufferedWriter(FileWriter(filePath))
                            bufWriter.use { it.write(returnBackup) }
                        } catch (e: Exception) {
                            Log.e(
                                "File Exception: ",
                                e.message!!
                            )
                            notify.showNotification(
                                "Google Drive Backup",
                                "Taking Google Backup",
                                "Failed",
                                "2"
                            )
                            // Nothing is uploaded from a file that could not be written.
                            return
                        }
                        // Also stored in common_backup.sizeOfContacts, shared state read
                        // elsewhere. Its value is "Size: " followed by the formatted length of the
                        // written file.
                        common_backup.sizeOfContacts =
                            "Size: ${byteToRead.formatSize(filePath.length())}"
                        val hashMap = HashMap<String, String>()
                        hashMap["size"] =
                            common_backup.sizeOfContacts.toString()
                        hashMap["numbers"] = common_backup.totalNumOfContacts.toString()
                        // The pattern gives two-digit day, month and year separated by colons,
                        // then the hour in 24-hour form and the minutes.
                        hashMap["backupDate"] =
                            SimpleDateFormat("dd:MM:yy HH:mm").format(Date())

                        fileMetadata.appProperties = hashMap
                        val metadata = com.google.api.services.drive.model.File()
                            .setName(fileMetadata.name).setAppProperties(fileMetadata.appProperties)
                        val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
                        // Drive query that matches only folders, by their MIME type; the list is
                        // limited to what the DRIVE_FILE credential can see.
                        val query = "mimeType = '$FOLDER_MIME_TYPE'"

                        val result = googleDriveService.files().list()
                            .setQ(query)
                            .execute()
                            .files
                        println("all folders:$result")
                        println("all folders is empty" + " :" + result.isEmpty())
                        var folderId: String? = ""


                        if (result.isNotEmpty()) {
                            for (file in result) {
                                if (file.name == "ContactsBackup") {
                                    println("folder already exits")
                                    folderId = file.id
                                } else {
                                    println("folder not exits")
                                    val folderMetadata = com.google.api.services.drive.model.File()
                                    folderMetadata.name = "ContactsBackup"
                                    folderMetadata.mimeType =
                                        "application/vnd.google-apps.folder"

                                    val folder =
                                        googleDriveService?.files()?.create(folderMetadata)
                                            ?.setFields("id")?.execute()
                                    println("Folder ID: ${folder?.id}")
                                    folderId = folder?.id
                                }
                            }

                        } else {
                            // When no folder is visible at all, one named ContactsBackup is
                            // created and only its id field is requested back.
                            val folderMetadata = com.google.api.services.drive.model.File()
                            folderMetadata.name = "ContactsBackup"
                            folderMetadata.mimeType =
                                "application/vnd.google-apps.folder"

                            val folder =
                                googleDriveService?.files()?.create(folderMetadata)
                                    ?.setFields("id")?.execute()
                            println("Folder ID: ${folder?.id}")
                            folderId = folder?.id
                        }

                        // The upload goes into the folder whose id was chosen above.
                        metadata.parents = listOf(folderId)
                        val mediaContent =
                            FileContent("application/json", filePath)


                        // setFields limits the response to the appProperties of the created file.
                        val uploader =
                            googleDriveService?.files()?.create(metadata, mediaContent)
                                ?.setFields("appProperties")

                        // Resumable upload in 10 MB chunks, progress goes to reportProgress
                        if (uploader != null) {
                            val mediaUploader = uploader.mediaHttpUploader

                            mediaUploader.isDirectUploadEnabled = false
                            // 1024 * 1024 * 10 is 10485760 bytes, a multiple of the 256 KB minimum
                            // chunk that the resumable uploader requires.
                            mediaUploader.chunkSize = 1024 * 1024 * 10;

                            // The listener is called on this upload thread each time the upload
                            // state changes.
                            mediaUploader.setProgressListener { mediaUploader ->
                                reportProgress(
                                    this@AlarmService, filePath,
                                    mediaUploader
                                )
                            }
                            // execute blocks this thread until the upload ends or throws, which is
                            // why join in the caller also waits for the whole upload.
                            uploader.execute()
                        }


                    } catch (e: UserRecoverableAuthIOException) {
                        notify.showNotification(
                            "Google Drive Backup",
                            "Taking Google Backup",
                            "Failed",
                            "2"
                        )
                    } catch (e: Exception) {
                        println(e.toString())
                        notify.showNotification(
                            "Google Drive Backup",
                            "Taking Google Backup",
                            "Failed",
                            "2"
                        )
                    }
                }
            }.apply { start() }.join()

        } else {
            println("Signin error - not logged in")
        }
    }

    /**
     * Called by the upload listener on the upload thread. Every state is logged; on MEDIA_COMPLETE
     * it sets isGoogleDone, sleeps that thread for one second and posts the summary notification,
     * whose Local part shows isLocalBackupDone at that moment.
     */
    private fun reportProgress(
        context: AlarmService,
        filePath: java.io.File,
        mediaUploader: MediaHttpUploader
    ) {

        mediaUploader.isDirectUploadEnabled = false

        context.delay.runAfter(0) {
            println("Initiation has changed!")
            println("Progress State=" + mediaUploader.uploadState)
            println("Bytes=" + context.byteToRead.formatSize(mediaUploader.numBytesUploaded))
        }
        val state = mediaUploader.uploadState

        println("Progress=" + mediaUploader.progress)
        when (state) {
            MediaHttpUploader.UploadState.INITIATION_STARTED -> println("Initiation is started!")
            MediaHttpUploader.UploadState.INITIATION_COMPLETE -> println("Initiation is complete!")
            MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS -> {
                println("Initiation is in progress!")
                println("Progress=" + mediaUploader.progress)
                // uploaded bytes
                println("Bytes=" + mediaUploader.numBytesUploaded)
            }
            MediaHttpUploader.UploadState.MEDIA_COMPLETE -> {
                println("Upload is complete!")
                println("Progress=" + mediaUploader.progress)
                println("Bytes=" + mediaUploader.numBytesUploaded)
                context.byteToRead.formatSize(filePath.length())
                // Set before the summary is built so its Google part reads Successful.
                Common.isGoogleDone = true
                Thread.sleep(1000)
                context.notify.showNotification(
                    "Backup Completed",
                    "Local :" + if (Common.isLocalBackupDone) {
                        "Successful"
                    } else {
                        "UnSuccessful"
                    } + " ",
                    "Local :" + if (Common.isLocalBackupDone) {
                        "Successful"
                    } else {
                        "UnSuccessful"
                    } + " Google :" + if (Common.isGoogleDone) {
                        "Successful"
                    } else {
                        "UnSuccessful"
                    },
                    "2"
                )
            }

        }
    }

}
