/*
 * Receives a contact backup over a local TCP socket and stores it. initiateListener waits up to 30
 * seconds on port 1995 for one sender. It reads a serialized Transferfile header, limited to a
 * whitelist of classes, then treats every remaining byte as UTF-8 text. saveToStorage writes that
 * text to a timestamped .contact file, and parseContacts loads it into the in-memory contact list.
 * Progress and results go out through eventFlow as TransferState values, and the job field lets
 * only one listener run at a time across both listener methods.
 */
package app.transfer

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel

import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.model.ContactModelClass
import com.zentarel.backup.restore.contacts.model.ContactModelItem
import com.google.gson.Gson

import datetime.DateTimeHelper
import storage.StorageManager

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class ReceivingModel(context: Application) : AndroidViewModel(context) {

    /**
     * With no replay or buffer, emit suspends until current collectors take the value, and states
     * emitted while nobody collects are dropped.
     */
    private val events = MutableSharedFlow<TransferState>()
    val eventFlow: SharedFlow<TransferState> = events
    private var application = context
    val tag = "ReceivingModel"
    /**
     * This is non-null while a listener coroutine runs; both listener methods return early in that
     * case, so they never try to bind port 1995 together.
     */
    private var job: Job? = null


    private var contacts: ArrayList<ContactModelItem> = ArrayList()

    /**
     * Only these classes may be resolved while reading the transfer header; any other class name
     * makes resolveClass throw InvalidClassException, which ends the transfer with a Failure
     * event.
     */
    private val headerClassNames = setOf(
        Transferfile::class.java.name,
        "java.lang.Number",
        "java.lang.Long",
        "java.lang.Integer",
        "java.lang.Boolean"
    )

    /**
     * Newlines are stripped before Gson parsing. A parsed result replaces contacts after the old
     * list is emptied; a null result, as Gson gives for empty input, or any exception leaves the
     * current list untouched.
     */
    private fun parseContacts(listJson: String) {
        try {
            val gson = Gson()
            Log.d(tag, listJson)
            Log.d("ContactList", "ListJson splited :" + listJson.replace("\n", ""))
            val mainArray = gson.fromJson(
                listJson.replace("\n", ""),
                ContactModelClass::class.java
            )
            if (mainArray != null) {
                contacts.clear()
                contacts = mainArray
                Log.d("ContactList", "MainArray:$mainArray")
                Log.d("ContactList", "RefreshedcontactsArray:$contacts")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Writes contents to a new file named from the current timestamp plus .contact, records it in
     * common_backup, then parses the same text into contacts. Failures while writing are rethrown
     * to the caller.
     */
    private fun saveToStorage(contents: String): File {
        try {
            println("saving local storage")
            Log.d(tag, contents)
            val dateTimeHelper = DateTimeHelper(application)
            StorageManager(application)
            // Below Android 10 the storage path is a plain directory, otherwise a SAF tree URI
            if (Build.VERSION.SDK_INT < 29) {
                println("local file")
                val direct: File = File(Common.selectedLocalStoragePath.toString())
                // Missing directories are created so the FileWriter below can open the file.
                if (!direct.exists()) {
                    direct.mkdirs()
                }

                Log.d("ContactListDate", dateTimeHelper.fileTimestamp())
                Log.d("ContactListPath", Common.selectedLocalStoragePath.toString())
                Log.d("ContactListName", common_backup.currentFileName.toString())

                val file = File(direct, dateTimeHelper.fileTimestamp() + ".contact")

                Log.d("ContactListFinalPath", file.absolutePath)

                // The name is recorded before writing, so it is set even if the write fails.
                common_backup.currentFileName = file.name

                try {
                    BufferedWriter(FileWriter(file)).use { bw ->
                        bw.write(contents)
                    }
                    // These are set only after the write finishes without an exception.
                    Common.isLocalBackupDone = true
                    common_backup.currentFile = file
                    println("local file saved")
                } catch (e: Exception) {
                    Log.e("File Exception: ", e.toString())
                    throw e
                }


                try {
                    parseContacts(contents)
                    Log.d("ContactList", "file path:$file")
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return file
            } else {
                try {
                    val documentFile: DocumentFile? = DocumentFile.fromTreeUri(
                        this.application,
                        Uri.parse(Common.selectedLocalStoragePath)
                    )
                    println("date to add " + dateTimeHelper.fileTimestamp())
                    // An empty MIME type is passed. If the tree URI yields no DocumentFile or
                    // creation fails, file is null and the !! below throws NullPointerException,
                    // which the handler prints and rethrows.
                    val file = documentFile?.createFile("", dateTimeHelper.fileTimestamp() + ".contact")
                    application.contentResolver.openOutputStream(
                        file!!.uri
                    )
                        ?.use { os ->
                            os.write(contents.toByteArray(Charsets.UTF_8))
                        }
                    println("called local save done")

                    common_backup.currentFileName = file.name.toString()

                    common_backup.currentFile = file
                    parseContacts(contents)
                    // The returned File joins the stored tree URI string with the document name,
                    // rather than using the document's own content URI.
                    return File(Common.selectedLocalStoragePath, file.name.toString())
                } catch (e: Exception) {
                    println(e.toString())
                    println("called save failed")
                    throw e

                }

            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
    }


    /**
     * Starts the receiving coroutine and does nothing if a listener is already running.
     */
    fun initiateListener() {
        if (job != null) return
        job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            var serverSocket: ServerSocket? = null
            var inputStream: InputStream? = null
            var objectInputStream: ObjectInputStream? = null

            events.emit(TransferState.Completed.INSTANCE)
            try {
                events.emit(TransferState.Cancelled.INSTANCE)

                serverSocket = ServerSocket()
                // reuseAddress has to be set before bind to take effect, so a new listener can
                // bind port 1995 while an earlier connection on it lingers in TIME_WAIT.
                serverSocket.reuseAddress = true
                serverSocket.bind(InetSocketAddress(1995))
                // accept throws SocketTimeoutException if no sender connects within 30000 ms, and
                // the catch below turns that into a Failure event.
                serverSocket.soTimeout = 30000

                val client = serverSocket.accept()
                events.emit(TransferState.Started.INSTANCE)

                // The sender writes a Transferfile header followed by the raw contact data
                inputStream = client.getInputStream()
                // resolveClass is overridden so that reading the header can only load classes
                // named in headerClassNames.
                objectInputStream = object : ObjectInputStream(inputStream) {
                    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                        if (desc.name !in headerClassNames) {
                            throw InvalidClassException(desc.name, "Unexpected class in transfer header")
                        }
                        return super.resolveClass(desc)
                    }
                }
                val transferFile = objectInputStream.readObject() as Transferfile
                // The bytes after the header are read until the sender closes the connection, then
                // decoded as UTF-8 before being stored.
                val savedFile = if (Build.VERSION.SDK_INT >= 29) {
                    val bytes = inputStream.readBytes()
                    saveToStorage(String(bytes, StandardCharsets.UTF_8))
                } else {
                    val bytes = inputStream.readBytes()
                    saveToStorage(String(bytes, StandardCharsets.UTF_8))
                }

                events.emit(TransferState.Success(savedFile))

            } catch (e: Throwable) {
                // Any Throwable, including timeouts, rejected header classes and storage errors,
                // is reported as a Failure event instead of ending the coroutine with an
                // exception.
                events.emit(TransferState.Failure(e))
            } finally {
                // Closing in finally frees port 1995 whether or not the transfer succeeded.
                serverSocket?.close()
                inputStream?.close()
                objectInputStream?.close()
            }
        }
        // Clearing job when the coroutine finishes lets a later call start a new listener.
        job?.invokeOnCompletion {
            job = null
        }
    }

    /**
     * Waits for a single connection on the same port and timeout, then closes it at once without
     * reading anything and emits Started followed by Idle. It shares the job guard with
     * initiateListener.
     */
    fun initiateRequestListener() {
        if (job != null) return

        job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            var serverSocket: ServerSocket? = null


            events.emit(TransferState.Completed.INSTANCE)
            try {
                events.emit(TransferState.Cancelled.INSTANCE)

                serverSocket = ServerSocket()
                serverSocket.reuseAddress = true
                serverSocket.bind(InetSocketAddress(1995))
                serverSocket.soTimeout = 30000
                serverSocket.accept().close()
                events.emit(TransferState.Started.INSTANCE)

                events.emit(TransferState.Idle.INSTANCE)
                Log.d(tag, "File received successfully")
            } catch (e: Throwable) {
                Log.d(tag, "abnormal: ${e.message}")
                events.emit(TransferState.Failure(e))
            } finally {
                // The server socket is closed on every path, so port 1995 is free for the next
                // listener.
                serverSocket?.close()
            }
        }
        job?.invokeOnCompletion {
            job = null
        }
    }
}
