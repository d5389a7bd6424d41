/*
 * A WorkManager worker that downloads the frequent-articles file through FTPProcess and reports
 * progress in a foreground notification. When a file arrives, it sets the is_downloaded_file flag
 * and imports the file for the client code read from the database. startWork turns the listener
 * callbacks into a future that completes with success on finish or error. The boolean input
 * "force" selects the forced download.
 */
package com.android.utils.sync_config_resources;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.process.FTPProcess;
import com.android.utils.Files;
import com.android.utils.NotificationHelper;
import com.android.utils.SharedPreferenceUtils;
import com.android.views.listeners.FileProgressListener;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

public class SyncArticlesFrequentWork extends ListenableWorker {

    // Constantes
    private static final int UPDATE_NOTIFICATION_DELAY = 1000;
    /**
     * SyncArticlesWork and SyncImportCompleted use the same ID 1, so each stage of the chain
     * replaces the previous stage's notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Opened in startWork before the listener reads a parameter from it.
     */
    private final DBAdapter dba;

    public SyncArticlesFrequentWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        dba = new DBAdapter(context);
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
        // The lambda runs at once. The returned future stays pending until one of the listener
        // callbacks calls completer.set.
        return CallbackToFutureAdapter.getFuture(completer -> {
            NotificationHelper.setupNotification(context); // Para crear el "NotificationChannel"

            // Promotes the worker to the foreground with 0% progress before the download starts.
            setForegroundAsync(createProgressForegroundInfo());
            // Progress updates and completion are posted to the main thread in order, so the final
            // update is shown before the delayed completion runs.
            final Handler handler = new Handler(Looper.getMainLooper());
            dba.open();
            // Lógica de descarga usando FileProgressListener
            FileProgressListener fileProgressListener = new FileProgressListener() {

                @Override
                public void onProgressUpdate(int progress) {
                    handler.post(() -> updateProgressForegroundInfo(progress));
                }

                @Override
                public void onFinished(File f) {

                    // A null file means nothing was downloaded. The flag is then left unset, and
                    // no import runs.
                    if (f != null) {
                        // SyncImportCompleted reads and clears this flag to decide whether to post
                        // the completed notification.
                        SharedPreferenceUtils.getInstance(context).setValue("is_downloaded_file", true);
                        String code_client = dba.getParametro("sCodigoCliente");
                        Files.importFrequentArticles(context, code_client);
                    }

                    handler.post(() -> updateProgressForegroundInfo(-1)); // <---- -1 para mostrar como mensaje final que ha terminado.
                    // Waits 1000 ms so the final notification stays visible before the work ends
                    // and the next worker takes over notification ID 1.
                    handler.postDelayed(() -> completer.set(Result.success()), UPDATE_NOTIFICATION_DELAY);
                }

                @Override
                public void onError(String error) {
                    // Errors also report success because WorkManager cancels dependent work when a
                    // request fails. This way SyncImportCompleted still runs.
                    completer.set(Result.success());
                }
            };

            Data inputData = getInputData();
            // A missing "force" key counts as false.
            boolean forceSync = inputData.getBoolean("force", false);
            if (forceSync)
                FTPProcess.forceDownloadFrequentArticles(context, fileProgressListener);
            else
                FTPProcess.downloadFrequentArticles(context, fileProgressListener);

            // CallbackToFutureAdapter uses the returned object only as a debug label for the
            // future.
            return fileProgressListener;
        });
    }

    private ForegroundInfo createProgressForegroundInfo() {
        Notification notification = NotificationHelper.createNotificationArticlesFrequentProgress(getApplicationContext(), 0);
        // Always starts at progress 0; later values arrive through updateProgressForegroundInfo.
        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    private void updateProgressForegroundInfo(int progress) {
        Context context = getApplicationContext();
        // Receives 0 to 100 from the download, or -1 from onFinished to show the finished message.
        Notification notification = NotificationHelper.createNotificationArticlesFrequentProgress(context, progress);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
