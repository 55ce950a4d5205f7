package app.logtoken

import app.model.LogToken
import app.util.SyncBox

class LogTokenStore {
    private val logTokens = SyncBox<MutableMap<LogId, LogToken>>()

    fun setLogTokens(logIds: MutableMap<LogId, LogToken>) {
        logTokens.set(logIds)
    }

    /**
     * Returns the stored key equal to logId, not the argument itself, or null if no map holds it.
     */
    fun findLogId(logId: LogId): LogId? {
        // Search a copy taken under the store's lock
        val snapshot = ArrayList<MutableMap<LogId, LogToken>>()
        synchronized(logTokens.items()) {
            snapshot.addAll(logTokens.items())
        }
        return snapshot.find {
            it.containsKey(logId)
        }?.keys?.toTypedArray()?.find { it == logId }
    }

    /**
     * Removes [logId] from the first token map holding it; if that map becomes empty,
     * passes it to [emptyTokenCallback] and drops it from [logTokens].
     */
    fun removeLogId(
            logId: LogId,
            emptyTokenCallback: (Map<LogId, LogToken>) -> Unit
    ) {
        // Search a copy taken under the store's lock
        val snapshot = ArrayList<MutableMap<LogId, LogToken>>()
        synchronized(logTokens.items()) {
            snapshot.addAll(logTokens.items())
        }
        // Stops at the first map that held logId, so each call removes at most one entry.
        val tokensOfLogId = snapshot.find {
            it.remove(logId) != null
        } ?: return

        if (tokensOfLogId.isEmpty()) {
            // The callback gets the emptied map before it is dropped from the store.
            emptyTokenCallback(tokensOfLogId)
            logTokens.remove(tokensOfLogId)
        }
    }
}
