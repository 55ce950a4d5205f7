package storage

import android.app.Application

/**
 * The storage side of a received backup. ReceivingModel builds one before it writes the file into the
 * chosen backup folder; the folder itself comes from Common.selectedLocalStoragePath.
 */
class StorageManager(private val context: Application)
