/*
 * Builds the notifications shown while articles are downloaded and imported, all on one channel.
 * On API 26 and later, setupNotification must run before anything is posted, or the channel does
 * not exist. Every builder starts from createNotification. The set methods post directly under
 * IMPORT_NOTIFICATION_ID, so each replaces the last, while the create methods only return a
 * Notification for the caller to post. The progress builders share one convention: -1 means
 * finished and other values show as a percentage, with 0 treated specially by two of them.
 */
package com.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralvolin.gestionproductos.R;

public class NotificationHelper {

    /**
     * All set methods post under this id, so start, progress and end notices replace one another.
     * Id 2 is a separate slot that does not replace them.
     */
    public static final int IMPORT_NOTIFICATION_ID = 1;
    public static final int IMPORT_FINISH_NOTIFICATION_ID = 2;

    /**
     * Must match the channel created below. The builders name it even below API 26, where it is
     * ignored.
     */
    private static final String IMPORT_CHANNEL_ID = "importacion";

    public static void setupNotification(Context context) {
        // Create the NotificationChannel, but only on API 26+
        createNotificationDownloadChannel(context);
    }

    /**
     * The channel is created only when none exists, so an already registered channel keeps its
     * settings, including any the user changed. Below API 26 nothing happens, and a missing
     * manager is skipped.
     */
    private static void createNotificationDownloadChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = IMPORT_CHANNEL_ID;
            String description = "Canal de notificación de progreso";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(IMPORT_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);

            // Register the channel with the system if it does not exist yet
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                NotificationChannel importanceChannel = notificationManager.getNotificationChannel(IMPORT_CHANNEL_ID);
                if (importanceChannel == null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * setOnlyAlertOnce means reposting under the same id updates the notice without alerting
     * again, which keeps frequent progress updates quiet.
     */
    private static NotificationCompat.Builder createNotification(Context context) {

        // DEFAULT_ALL and PRIORITY_HIGH take effect only below API 26; from API 26 the channel's
        // importance and silent sound apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, IMPORT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }


    public static void setNotificationArticlesStart(Context context) {
        Notification notification = createNotificationArticlesStart(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id that is already shown replaces that notification instead of adding
        // a new one.
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }

    public static Notification createNotificationArticlesStart(Context context) {
        NotificationCompat.Builder builder = createNotification(context)
                .setContentTitle("Importación Pedido Vía Móvil")
                .setContentText("Descarga de artículos en proceso");

        return builder.build();
    }

    public static void setNotificationArticlesProgress(Context context, int percentage) {
        Notification notification = createNotificationArticlesProgress(context, percentage);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }

    /**
     * 0 shows plain text with no bar, and -1 shows the finished text and lets the notice be
     * dismissed. Anything else, such as 45, shows Descarga de productos (45%) with a bar at 45 of
     * 100; values past 100 and other negatives also take that last branch.
     */
    public static Notification createNotificationArticlesProgress(Context context, int percentage) {
        NotificationCompat.Builder builder = createNotification(context)
                .setContentTitle("Importación Pedido Vía Móvil")
                .setTicker("Importación Pedido Vía Móvil")
                .setOngoing(true);

        if (percentage == 0) {
            builder.setContentText("Descarga de productos");
        } else if (percentage == -1) {
            builder.setContentText("Descarga completada.");
            builder.setOngoing(false);
        } else {
            builder.setContentText("Descarga de productos" + " (" + percentage + "%)")
                    .setProgress(100, percentage, false);
        }
        return builder.build();
    }

    /**
     * There is no special 0 case here: 0 shows (0%) with an empty bar, and only -1 ends the
     * ongoing state.
     */
    public static Notification createNotificationImportArticlesProgress(Context context, int percent) {
        NotificationCompat.Builder builder = createNotification(context)
                .setContentTitle("Importación Pedido Vía Móvil")
                .setTicker("Importación Pedido Vía Móvil")
                .setOngoing(true);

        if (percent == -1) {
            builder.setContentText("Importación completada");
            builder.setOngoing(false);
        } else {
            builder.setContentText("Importando artículos" + " (" + percent + "%)")
                    .setProgress(100, percent, false);
        }
        return builder.build();
    }

    /**
     * Follows the same 0 and -1 convention as the download progress, but the 0 text speaks of
     * importing while the percentage text speaks of downloading.
     */
    public static Notification createNotificationArticlesFrequentProgress(Context context, int percentage) {
        NotificationCompat.Builder builder = createNotification(context)
                .setContentTitle("Importación Pedido Vía Móvil")
                .setTicker("Importación Pedido Vía Móvil")
                .setOngoing(true);

        if (percentage == 0) {
            builder.setContentText("Importando productos frecuentes");
        } else if (percentage == -1) {
            builder.setContentText("Importación completada");
            builder.setOngoing(false);
        } else {
            builder.setContentText("Descargando productos frecuentes"+ " (" + percentage + "%)")
                    .setProgress(100, percentage, false);
        }
        return builder.build();
    }


    /**
     * Not ongoing, so the user can swipe it away, and it carries no progress bar.
     */
    public static Notification createNotificationImportCompleted(Context context) {
        NotificationCompat.Builder builder = createNotification(context)
                .setContentTitle("Importación Pedido Vía Móvil")
                .setTicker("Importación Pedido Vía Móvil")
                .setContentText("Importación completada")
                .setOngoing(false);

        return builder.build();
    }


    /**
     * Posts under the progress id, so it replaces the progress notice. It is never set ongoing, so
     * it can be dismissed.
     */
    public static void setNotificationEnd(Context context) {
        Notification notification = createNotificationEnd(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }

    public static Notification createNotificationEnd(Context context) {
        NotificationCompat.Builder builder = createNotification(context)
                .setContentTitle("Importación Pedido Vía Móvil")
                .setContentText("Descarga finalizada");

        return builder.build();
    }
}
