/*
 * The reminder job posts one fixed notification through NotificationHelper with id "5". It then
 * always reports success, so WorkManager keeps the periodic schedule and never retries a run.
 */
package com.zentarel.backup.restore.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.network.NetworkStatus
import app.notification.NotificationHelper

/**
 * The periodic backup reminder the settings screens schedule (weekly, monthly or "never"): each run
 * posts a notification that opens the app.
 */
class ReminderWorkerClass(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    val context: Context = context

    /**
     * Runs on WorkManager's background executor; the title and texts are fixed strings here, not
     * read from resources.
     */
    override fun doWork(): Result {
        val notify = NotificationHelper(context, NetworkStatus(context))
        // Id 5: ids 1 to 4 are the backup's progress, summary and expired-connection notifications.
        notify.showNotification("Contacts Backup", "Time to back up your contacts", "Open the app to take a new backup of your contacts.", "5")
        // Success on every run means no retry or backoff; the next run waits for the next period.
        return Result.success()
    }
}
