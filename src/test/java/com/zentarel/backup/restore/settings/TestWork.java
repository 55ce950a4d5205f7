/*
 * Installs a WorkManager whose work runs during enqueue. The job a click schedules is therefore
 * stored, and has run, before the click returns. Call init before building the screen that
 * schedules; reset clears the delegate after each test. reminders and spec read the jobs back by
 * tag and by stored spec.
 */
package com.zentarel.backup.restore.settings;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.zentarel.backup.restore.worker.ReminderWorkerClass;

import java.util.List;

/** A fresh WorkManager per test that runs its work at once on the calling thread, with an in-memory database. */
final class TestWork {
    private TestWork() {
    }

    static void init(Context context) {
        // Both executors run each task inline, so no background thread is involved.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    static void reset() {
        WorkManagerImpl.setDelegate(null);
    }

    static List<WorkInfo> reminders(Context context) throws Exception {
        // With inline executors, the future is already complete, so get() returns at once.
        return WorkManager.getInstance(context).getWorkInfosByTag(ReminderWorkerClass.class.getName()).get();
    }

    static WorkSpec spec(Context context, WorkInfo info) {
        // WorkInfo does not carry the repeat interval, so the WorkSpec row is looked up by the
        // job's id string to read intervalDuration.
        return WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
    }
}
