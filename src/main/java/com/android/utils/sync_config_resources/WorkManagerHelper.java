/*
 * Starts the article sync as one unique WorkManager chain: SyncArticlesWork, then
 * SyncArticlesFrequentWork, then SyncImportCompleted. Each worker runs only after the previous one
 * succeeds. Launching is skipped when any work under the same name is running or enqueued.
 */
package com.android.utils.sync_config_resources;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class WorkManagerHelper {
    /**
     * Used as the unique work name for beginUniqueWork and getWorkInfosForUniqueWork, not as a
     * request tag.
     */
    private static final String TAG_SYNC_ARTICLES = "sync_catalogs";


    public static void launchSyncArticlesWork(Context context) {
        // Uses a normal, non-forced download.
        launchSyncArticlesWork(context, false);
    }

    public static void launchSyncArticlesWork(Context context, boolean forceSync) {
        // Blocks until WorkManager answers the status query, so the calling thread waits.
        boolean pendingSync = isWorkScheduled(TAG_SYNC_ARTICLES);
        if (pendingSync) return; // Si hay algún proceso de sync pendiente, no lanzar otro

        // The same "force" input goes to both download workers.
        Data workInputData = new Data.Builder()
                .putBoolean("force", forceSync)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncArticlesWork.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(workInputData)
                .build();
        OneTimeWorkRequest workRequestFrequentArticles = new OneTimeWorkRequest.Builder(SyncArticlesFrequentWork.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(workInputData)
                .build();
        // Takes no input; it decides what to do from the shared preference flag.
        OneTimeWorkRequest workRequestImportCompleted = new OneTimeWorkRequest.Builder(SyncImportCompleted.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP leaves an existing unfinished chain with the same name in place and drops this one,
        // which adds a second guard after the check above.
        workManager.beginUniqueWork(TAG_SYNC_ARTICLES, ExistingWorkPolicy.KEEP, workRequest)
                .then(workRequestFrequentArticles)
                .then(workRequestImportCompleted)
                .enqueue();
    }

    private static boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance();
        // Returns every WorkInfo recorded under the unique name, including finished ones.
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(tag);
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = statuses.get();
            // Basta con un trabajo de la lista en curso o pendiente
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // Only RUNNING and ENQUEUED count. Entries that are SUCCEEDED, FAILED, CANCELLED
                // or BLOCKED leave the result false.
                running |= state == WorkInfo.State.RUNNING;
                running |= state == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException | InterruptedException e) {
            // Si no se puede consultar, se considera que no hay trabajo pendiente
        }
        return running;
    }
}
