/*
 * Sends the chosen backup to a receiving phone over TCP and reports progress as TransferState
 * events. sendFile starts one IO coroutine that emits Started and connects once to make the
 * request. It then connects again to deliver a serialized Transferfile header followed by the
 * backup's bytes, and ends with Completed or Failure. job blocks a second send while one runs and
 * is cleared when the coroutine ends.
 */
package app.transfer

import android.app.Application
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel

import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The sending side of ReceivingModel: a request connection, then, once the receiver's user has
 * accepted, a Transferfile header followed by the raw bytes of the chosen backup, both on port 1995
 * of the group owner.
 */
class SendingModel(context: Application) : AndroidViewModel(context) {

    /**
     * There is no replay: events emitted while nobody collects are lost, and emit suspends until
     * the current collectors take them.
     */
    private val events = MutableSharedFlow<TransferState>()
    val eventFlow: SharedFlow<TransferState> = events
    private var application = context
    val tag = "SendingModel"
    private var job: Job? = null
    private val port = 1995

    // The restore tabs leave the chosen backup as a DocumentFile or a File, or only as its Uri
    private fun openBackup(): InputStream? {
        val file = common_backup.currentFile
        return when (file) {
            is DocumentFile -> application.contentResolver.openInputStream(file.uri)
            is File -> FileInputStream(file)
            else -> Common.currentFileUri?.let { application.contentResolver.openInputStream(it) }
        }
    }

    // Tries once a second: the receiver listens only while its user is on the receive screen
    private suspend fun connect(hostAddress: String, attempts: Int): Socket {
        var error: IOException? = null
        // repeat is inline, so return socket leaves connect itself with the open socket; a failed
        // socket is closed before the next try.
        repeat(attempts) {
            val socket = Socket()
            try {
                // Example: with 30 attempts, a refused connection fails at once, so the tries span
                // about 30 seconds; an unreachable host can take up to 5 s per try plus the 1 s
                // pause.
                socket.connect(InetSocketAddress(hostAddress, port), 5000)
                return socket
            } catch (e: IOException) {
                socket.close()
                error = e
            }
            delay(1000)
        }
        // After the last failed try, the most recent IOException is rethrown to sendFile's catch.
        throw error!!
    }

    fun sendFile(hostAddress: String) {
        if (job != null) return
        job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            events.emit(TransferState.Started.INSTANCE)
            try {
                // The request that asks the receiver's user to accept the file
                connect(hostAddress, 5).close()

                // The receiver listens for the file only after its user accepted, for 30 seconds
                delay(1000)
                connect(hostAddress, 30).use { socket ->
                    val outputStream = socket.getOutputStream()
                    val objectOutputStream = ObjectOutputStream(outputStream)
                    objectOutputStream.writeObject(Transferfile(common_backup.currentFileName.toString()))
                    objectOutputStream.flush()
                    // The contents go straight to the socket, after the header
                    openBackup()!!.use { it.copyTo(outputStream) }
                    outputStream.flush()
                }
                Log.d(tag, "File sent")
                events.emit(TransferState.Completed.INSTANCE)
            } catch (e: Throwable) {
                Log.d(tag, "send failed: ${e.message}")
                events.emit(TransferState.Failure(e))
            }
        }
        job?.invokeOnCompletion {
            job = null
        }
    }
}
