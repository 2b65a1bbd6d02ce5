/*
 * Builds default-importance notifications on one channel, each with a tap action that opens an
 * activity, and cancels them by id. The id ties the pieces together: it is both the notification
 * id and the PendingIntent request code, so removeNotification with the same id takes the
 * notification away.
 */
package de.melvanex.whoscalling.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.melvanex.whoscalling.R;

/**
 * Posts and removes the app's notifications on its own channel.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "whoscalling";

    /**
     * Posts notification id; a tap opens the given activity with the extras (may be null) and
     * clears the notification.
     */
    public static void addNotification(Context context, Class<?> activity, Bundle extras, int id, int titleRes, int textRes) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created on every post; channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, activity);
        // NEW_TASK is needed because the intent may be started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Using id as request code keeps one PendingIntent per notification; with
        // FLAG_UPDATE_CURRENT, posting the same id again replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        nm.notify(id, builder.build());
    }

    public static void removeNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
