/*
 * Polls the audio mode every 100 ms and calls the listener's interrupt each time the mode leaves
 * MODE_RINGTONE; interrupting the thread ends it.
 */
package de.melvanex.whoscalling;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Messenger;

public class TelephonyObserver extends Thread {
    private Context context;
    private Messenger.OnMessageListener cb;
    private AudioManager am;

    public TelephonyObserver(Context ctx, Messenger.OnMessageListener cb) {
        this.context = ctx;
        this.cb = cb;
    }

    @Override
    public synchronized void run() {

        Log.d("TelephonyObserver", "Start");
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int lastMode = -1;
        while (true) {
            int mode = am.getMode();
            // report when the ringing mode is left
            if ((lastMode == AudioManager.MODE_RINGTONE) && (lastMode != mode)) {
                cb.interrupt("Mode changed: " + lastMode + " -> " + mode);
            }

            try {
                wait(100);
                lastMode = mode;
            } catch (InterruptedException e) {
                Log.d("TelephonyObserver", "Stop");
                return;
            }
        }
    }
}
