/*
 * A started service that posts the import-completed notification once and then stops itself.
 * SyncImportCompleted starts it only after a sync has downloaded a file. onCreate prepares the
 * notification channel before onStartCommand posts.
 */
package com.android.utils.sync_config_resources;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.android.utils.NotificationHelper;

public class NotificationWorkerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.setupNotification(getApplicationContext()); // Para crear el "NotificationChannel"
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        Notification notification = createNotification();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Uses a fixed ID, so posting again replaces the earlier completed notification instead of
        // adding a second one.
        notificationManager.notify(NotificationHelper.IMPORT_FINISH_NOTIFICATION_ID, notification);
        // The notification is posted once; the service then stops and is not recreated.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Builds the same notification that SyncImportCompleted uses for its foreground info.
     */
    private Notification createNotification() {
        return NotificationHelper.createNotificationImportCompleted(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Returning null makes bindService calls fail, so the service
        // can only be started.
        return null;
    }
}
