/*
 * A WorkManager worker that syncs the article catalogue in two stages: an FTP download, then an
 * import into the database. Each stage reports through its own FileProgressListener and its own
 * notification builder, both under the same notification ID. The download listener starts the
 * import only when a file arrived. Either path completes the future with success, whether it
 * finishes or fails. The input "force" chooses between the forced and the normal download.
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

public class SyncArticlesWork extends ListenableWorker {

    // Constantes
    private static final int UPDATE_NOTIFICATION_DELAY = 1000;
    /**
     * Shared with the other sync workers, so the download, import and completed notifications
     * replace one another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Opened in startWork and handed to Files.importArticles.
     */
    private final DBAdapter dba;

    public SyncArticlesWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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
        // The returned future completes only when a callback calls completer.set, so the worker
        // stays running across both stages.
        return CallbackToFutureAdapter.getFuture(completer -> {
            NotificationHelper.setupNotification(context); // Para crear el "NotificationChannel"

            // Shows the 0% download notification as foreground before the FTP request starts.
            setForegroundAsync(createProgressForegroundInfo());
            final Handler handler = new Handler(Looper.getMainLooper());
            // Must be open before Files.importArticles receives it.
            dba.open();
            // Declared before downloadFPL because the download listener passes it to the import.
            // Its callbacks are the ones that end the work after a successful download.
            FileProgressListener callbackImport = new FileProgressListener() {
                @Override
                public void onProgressUpdate(int progress) {
                    // Import progress replaces the download notification, since both use
                    // NOTIFICATION_ID.
                    handler.post(() -> updateImportProgressForegroundInfo(progress));
                }

                @Override
                public void onFinished(File f) {
                    handler.post(() -> updateImportProgressForegroundInfo(-1)); // <---- Muestra como "Importando completado"
                    // Delays completion by 1000 ms so the completed-import message is visible
                    // before the next worker in the chain runs.
                    handler.postDelayed(() -> completer.set(Result.success()), UPDATE_NOTIFICATION_DELAY);
                }

                @Override
                public void onError(String error) {
                    // Reports success so the chained workers still run, since a failed result
                    // would cancel them.
                    completer.set(Result.success());
                }
            };

            // Lógica de descarga usando FileProgressListener
            FileProgressListener downloadFPL = new FileProgressListener() {

                @Override
                public void onProgressUpdate(int progress) {
                    handler.post(() -> updateProgressForegroundInfo(progress));
                }

                @Override
                public void onFinished(File f) {

                    // With a file, completion is left to callbackImport. Without one, this
                    // listener ends the work itself.
                    if (f != null) {
                        // Lets SyncImportCompleted know that at least one file was downloaded in
                        // this chain.
                        SharedPreferenceUtils.getInstance(context).setValue("is_downloaded_file", true);
                        Files.importArticles(dba, context, callbackImport);
                    } else {
                        handler.post(() -> updateProgressForegroundInfo(-1)); // <---- -1 para mostrar como mensaje final que ha terminado.
                        // Same 1000 ms delay as the import path, so the final download message
                        // stays visible.
                        handler.postDelayed(() -> completer.set(Result.success()), UPDATE_NOTIFICATION_DELAY);
                    }
                }

                @Override
                public void onError(String error) {
                    // As in the import listener, errors still report success so the rest of the
                    // chain runs.
                    completer.set(Result.success());
                }
            };

            Data inputData = getInputData();
            // Absent or false means the normal download.
            boolean forceSync = inputData.getBoolean("force", false);
            if (forceSync)
                FTPProcess.forceDownloadArticles(context, downloadFPL);
            else
                FTPProcess.downloadArticles(context, downloadFPL);

            // Used only as the future's debug label.
            return downloadFPL;
        });
    }

    private ForegroundInfo createProgressForegroundInfo() {
        Notification notification = NotificationHelper.createNotificationArticlesProgress(getApplicationContext(), 0);
        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    private void updateProgressForegroundInfo(int progress) {
        Context context = getApplicationContext();
        Notification notification = NotificationHelper.createNotificationArticlesProgress(context, progress);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Differs from updateProgressForegroundInfo only in using the import notification builder. The
     * ID stays the same, so it replaces the download notification.
     */
    private void updateImportProgressForegroundInfo(int progress) {
        Context context = getApplicationContext();
        Notification notification = NotificationHelper.createNotificationImportArticlesProgress(context, progress);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
