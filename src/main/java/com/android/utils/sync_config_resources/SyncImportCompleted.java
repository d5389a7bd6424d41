/*
 * The last worker in the sync chain. It reads and clears the is_downloaded_file flag that either
 * download worker may have set. If the flag was set, it starts NotificationWorkerService to post
 * the completed notification. It then reports success after 500 ms. Unlike the download workers,
 * it promotes itself to the foreground before building its future.
 */
package com.android.utils.sync_config_resources;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.android.utils.NotificationHelper;
import com.android.utils.SharedPreferenceUtils;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class SyncImportCompleted extends ListenableWorker {
    private static final int UPDATE_NOTIFICATION_DELAY = 500;
    /**
     * Same ID as the download workers, so its foreground notification replaces theirs.
     */
    private static final int NOTIFICATION_ID = 1;

    public SyncImportCompleted(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        NotificationHelper.setupNotification(getApplicationContext()); // Para crear el "NotificationChannel"
        return Futures.immediateFuture(createProgressForegroundInfo());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        NotificationHelper.setupNotification(context); // Para crear el "NotificationChannel"
        // Called before getFuture here, so the completed notification is set as foreground info
        // even before the flag is checked.
        setForegroundAsync(createProgressForegroundInfo());

        return CallbackToFutureAdapter.getFuture(completer -> {
            final Handler handler = new Handler(Looper.getMainLooper());

            // True only if a download worker in this chain received a file.
            boolean showNotifyCompleted = SharedPreferenceUtils.getInstance(context).getBoolanValue("is_downloaded_file", false);
            // Cleared at once so the next sync chain starts with the flag false.
            SharedPreferenceUtils.getInstance(context).removeKey("is_downloaded_file");

            if (showNotifyCompleted) {
                Intent i = new Intent(context, NotificationWorkerService.class);
                context.startService(i);
            }

            // Ends the work 500 ms later, whether or not the service was started.
            handler.postDelayed(() -> completer.set(Result.success()), UPDATE_NOTIFICATION_DELAY);

            // Only a debug label for the future.
            return "NotificationWorker";
        });
    }

    private ForegroundInfo createProgressForegroundInfo() {
        Notification notification = NotificationHelper.createNotificationImportCompleted(getApplicationContext());
        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

}
