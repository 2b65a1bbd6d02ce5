/*
 * Coordinates the speaking of incoming messages. init sets up the system services, one
 * TextToSpeech engine and a receiver for screen-off, unlock and media-button broadcasts, then
 * registers this object with every messenger. Each accepted message interrupts the running
 * RingThread, stops the call-end and orientation monitors and starts a new thread; for ringing
 * senders the monitors are restarted so they can cut it short. The finishing thread calls
 * OnRingFinished to clear itself and the monitors. init must come before any other call, and
 * destroy drops the singleton so the next getInstance builds a fresh one.
 */
package de.melvanex.whoscalling.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.RingThread;
import de.melvanex.whoscalling.SensorMonitor;
import de.melvanex.whoscalling.TelephonyObserver;
import de.melvanex.whoscalling.UserBroadcastReceiver;
import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;

/**
 * Singleton announcer: listens to every active messenger and speaks their messages through its
 * own TextToSpeech engine, one RingThread at a time.
 */
public class TTSManager implements Messenger.OnMessageListener, RingThread.OnRingFinishedListener {

  private static final String LOGTAG = "TTSManager";
  /**
   * Read and written by getInstance; destroy sets it back to null.
   */
  private static TTSManager instance = null;

  private Context context;
  private TextToSpeech tts;
  private AudioManager audioManager;
  private SensorManager sensorManager;
  private SensorMonitor sensorMonitor;
  private TelephonyObserver telephonyObserver;
  private UserBroadcastReceiver userBroadcastReceiver;
  private volatile RingThread ringThread;
  private boolean initialized = false;

  private TTSManager() {
  }

  public static TTSManager getInstance() {
    if (instance == null) {
      instance = new TTSManager();
    }
    return instance;
  }

  public static boolean hasInstance() {
    return instance != null;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void init(Context context) {
    // The application context is kept so the long-lived singleton never holds on to the activity
    // or service that passed it in.
    this.context = context.getApplicationContext();
    audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    sensorMonitor = new SensorMonitor(this);

    // Engine initialization finishes asynchronously; the status is only logged and nothing waits
    // for it.
    tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        Log.d(LOGTAG, "TTS init: " + status);
      }
    });

    userBroadcastReceiver = new UserBroadcastReceiver();
    userBroadcastReceiver.setListener(this);
    // Screen off, unlock and media-button broadcasts go to the receiver, which was handed this
    // manager as its listener.
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    filter.addAction(Intent.ACTION_MEDIA_BUTTON);
    // System broadcasts, hence exported from Android 13.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.context.registerReceiver(userBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      this.context.registerReceiver(userBroadcastReceiver, filter);
    }

    initialized = true;
    // update needs the context set above, so it can only run at the end of init.
    update();
  }

  /**
   * Re-registers every messenger; register() acts only for active ones.
   */
  public void update() {
    for (Messenger messenger : MessengerFactory.getInstance(context).getList()) {
      // Each messenger is unregistered before registering, so repeated update calls start every
      // messenger from the same state.
      unRegister(messenger);
      messenger.register(this);
    }
  }

  /**
   * A messenger unregistered before may throw on a second unRegister().
   */
  private static void unRegister(Messenger messenger) {
    try {
      messenger.unRegister();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void destroy() {
    for (Messenger messenger : MessengerFactory.getInstance(context).getList()) {
      unRegister(messenger);
    }
    context.unregisterReceiver(userBroadcastReceiver);

    // The running thread is interrupted before the engine is shut down below.
    interrupt("destroy");
    stopMonitors();
    ringThread = null;

    tts.shutdown();
    initialized = false;
    // Clearing the singleton makes the next getInstance create a new, uninitialized manager that
    // needs init again.
    instance = null;
  }

  @SuppressWarnings("deprecation")
  @Override
  public synchronized void messageReceived(Messenger sender, Message msg) {
    GlobalSettings settings = GlobalSettings.getInstance(context);

    if (!settings.isGlobalEnabled()) {
      Log.d(LOGTAG, "messageReceived: globally disabled");
      return;
    }
    // In car mode an announcement is only made while audio is routed over Bluetooth A2DP or SCO.
    if (settings.isCarMode() && !audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
      Log.d(LOGTAG, "messageReceived: car mode without bluetooth");
      return;
    }
    // A null or empty text means there is nothing to speak.
    if (TextUtils.isEmpty(msg.getText())) {
      Log.d(LOGTAG, "messageReceived: no text");
      return;
    }

    // A still running announcement is replaced, together with its monitors.
    interrupt("new message");
    stopMonitors();

    // Stored before it starts, so OnRingFinished coming from this thread can recognize it as the
    // current one.
    ringThread = new RingThread(tts, audioManager, sender, context);

    if (sender.isRing()) {
      // The end of ringing or the phone laid face down stops the announcement.
      telephonyObserver = new TelephonyObserver(context, this);
      telephonyObserver.start();

      // The monitor is reset before its listener is registered, so it starts from fresh state for
      // this call.
      sensorMonitor.Reset(1000);
      // TYPE_ORIENTATION is deprecated, hence the SuppressWarnings; on a device without that
      // sensor no listener is registered and only the telephony observer can stop the call's
      // announcement.
      Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      if (sensor != null) {
        sensorManager.registerListener(sensorMonitor, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }

    // Started last, after the monitors, with this manager as finish listener so OnRingFinished is
    // called when it ends.
    ringThread.start(msg.getText(), this, false);
  }

  @Override
  public void interrupt(String reason) {
    Log.d(LOGTAG, "interrupt: " + reason);
    // Read once into a local because ringThread is volatile and can be replaced or cleared between
    // the null check and the call.
    RingThread thread = ringThread;
    if (thread != null) {
      thread.interrupt();
    }
  }

  /**
   * Called on the finishing RingThread. A thread that was already replaced is ignored, so the
   * monitors of its successor keep running.
   */
  @Override
  public synchronized void OnRingFinished() {
    // Also applies after destroy or a newer message, when ringThread is null or points at the
    // successor.
    if (Thread.currentThread() != ringThread) {
      return;
    }
    stopMonitors();
    ringThread = null;
  }

  private void stopMonitors() {
    if (telephonyObserver != null) {
      telephonyObserver.interrupt();
      telephonyObserver = null;
    }
    // Called even when no listener was registered, as after a non-ringing sender.
    sensorManager.unregisterListener(sensorMonitor);
  }
}
