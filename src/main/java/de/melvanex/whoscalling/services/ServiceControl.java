/*
 * Controls the lifetime of WhosCallingService and the TTSManager that goes with it, through one
 * shared instance that keeps the application context. It starts the service only when the global
 * switch is on and at least one messenger is active. It uses a foreground start on Android O and
 * later. When the service is already running, a start call only makes sure the TTS manager is
 * initialized. A stop is skipped while any messenger is active unless it is forced, and the TTS
 * manager is destroyed before the service is stopped.
 */
package de.melvanex.whoscalling.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.messenger.MessengerFactory;

import java.util.List;

/**
 * Singleton to start or stop the service
 */
public class ServiceControl {
  private static ServiceControl instance;
  private Context context;

  private ServiceControl() {
  }

  /**
   * Each non-null context replaces the stored one with its application context; a null context
   * keeps the previous one. If the first call passes null, context stays null and later methods
   * would fail.
   */
  public static ServiceControl getInstance(Context context) {
    if (instance == null) {
      instance = new ServiceControl();
    }

    if (context != null) {
      instance.context = context.getApplicationContext();
    }

    return instance;
  }

  @Nullable
  private Boolean isMyServiceRunning() {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) {
      return null;
    }

    List<ActivityManager.RunningServiceInfo> services;

    try {
      services = manager.getRunningServices(Integer.MAX_VALUE);
    } catch (Exception ignored) {
      return null;
    }

    if (services == null) {
      return null;
    }

    for (ActivityManager.RunningServiceInfo service : services) {
      if (WhosCallingService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Restarts the service
   */
  public void restartService() {
    // The stop is forced, so active messengers cannot block it, and startService then sees the
    // service as not running.
    stopService(true);
    startService();
  }

  /**
   * Stops the service, unless not forced and a messenger is still active
   * 
   * @param force
   *          to force stop
   */
  public void stopService(boolean force) {
    if (!force && MessengerFactory.getInstance(context).isOneActive()) {
      return;
    }

    // TTS is shut down before the stop request, even if the service was not running.
    stopTTSManager();

    Intent serviceIntent = new Intent(context, WhosCallingService.class);
    context.stopService(serviceIntent);
  }

  /**
   * Starts or updates the service, depends on settings
   */
  public void startService() {
    Boolean isAlreadyRunning = isMyServiceRunning();
    // A null result is treated as not running, so the full start path with its settings checks is
    // used.
    if ((isAlreadyRunning != null) && isAlreadyRunning) {
      // Passing false means an already initialized TTS manager is left alone; it is only
      // initialized if that has not happened yet.
      startTTSManager(context, false); // just an update
    } else {
      startOrUpdateService();
    }
  }

  /**
   * Starts or updates the service, depends on settings
   */
  public void startOrUpdateService() {
    if (GlobalSettings.getInstance(context).isGlobalEnabled()
        && MessengerFactory.getInstance(context).isOneActive()) {

      final Intent serviceIntent = new Intent(context, WhosCallingService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent);
      } else {
        context.startService(serviceIntent);
      }
      // Passing true refreshes an existing TTS manager so that changed settings are applied.
      startTTSManager(context, true);
    } else {
      // Only TTS is stopped here; a running service is left as it is.
      stopTTSManager();
    }
  }

  private void startTTSManager(@NonNull Context context, boolean perform_update) {
    if (TTSManager.getInstance().isInitialized()) {
      if (perform_update) {
        // just update it (settings may changed)
        TTSManager.getInstance().update();
      }
    } else {
      // we need to init since we were not active
      TTSManager.getInstance().init(context);
    }
  }

  private void stopTTSManager() {
    // hasInstance is checked first so that stopping never creates a TTSManager just to destroy it.
    if (TTSManager.hasInstance() && TTSManager.getInstance().isInitialized()) {
      TTSManager.getInstance().destroy();
    }
  }
}
