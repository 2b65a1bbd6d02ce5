/*
 * Runs as a sticky foreground service of the media-playback type. Every start command builds a
 * low-importance ongoing notification that opens ActivityWhosCalling, enters the foreground with
 * it, and leaves the foreground again when the foregroundServicePref setting is false; missing, it
 * defaults to true. Binding is not offered.
 */
package de.melvanex.whoscalling.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.activity.ActivityWhosCalling;

/**
 * Keeps the app's process alive while announcing. The announcing itself is done by TTSManager,
 * which ServiceControl starts alongside.
 */
public class WhosCallingService extends Service {

  private static final String CHANNEL_ID = "whoscalling_service";
  private static final int NOTIFICATION_ID = 1;

  @Override
  public IBinder onBind(Intent intent) {
    // No binding; the service is only ever started.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = createNotification();

    // startForegroundService requires startForeground, even if the notification is taken away
    // again below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }

    if (!GlobalSettings.getInstance(this).getBoolean("foregroundServicePref", true)) {
      // true removes the notification while the service itself keeps running.
      stopForeground(true);
    }

    // START_STICKY asks the system to recreate the service after it is killed, which calls
    // onStartCommand again, possibly with a null intent.
    return START_STICKY;
  }

  private Notification createNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist only from Android 8; IMPORTANCE_LOW shows the notification without sound.
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
          NotificationManager.IMPORTANCE_LOW);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
    }

    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from Android 12 on.
      pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    }
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, ActivityWhosCalling.class), pendingFlags);

    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.service_running))
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .build();
  }
}
