/*
 * Posts the app's local notifications on one shared, silent channel. show first checks the runtime
 * permission and the user's setting. It then gets the manager through channel, which creates the
 * channel on first use, and posts an auto-cancelling notification whose tap opens MainActivity.
 * Callers pick the id, so posting again with the same id replaces the earlier notification.
 */
package it.calvifen.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** Notifiche locali dell'app. */
final class Notifier {
    /**
     * Channel id; changing it makes the system treat it as a new channel with default settings.
     */
    static final String CHANNEL = "casse";

    private Notifier() {}

    static boolean allowed(Context c) {
        // Notifications need no runtime permission below API 33.
        return Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Il gestore delle notifiche, col canale dell'app creato al primo uso. */
    static NotificationManager channel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once, and the system keeps an existing channel's importance
        // regardless of later code changes.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    c.getString(R.string.ch_main), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(c.getString(R.string.ch_main_desc));
            // No sound on this channel.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        return nm;
    }

    /** Il tocco su una notifica apre l'app. */
    static PendingIntent openApp(Context c) {
        // Every notification shares request code 0, so they all reuse one PendingIntent. NEW_TASK
        // allows starting the activity from a non-activity context.
        return PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void show(Context c, int id, String title, String body) {
        // Returns silently when notifications are not permitted or the user turned them off.
        if (!allowed(c) || !new Store(c).notifyEnabled()) return;
        NotificationManager nm = channel(c);
        if (nm == null) return;
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(openApp(c))
                .setAutoCancel(true)
                .build();
        // Posting with an id already shown replaces that notification.
        nm.notify(id, n);
    }
}
