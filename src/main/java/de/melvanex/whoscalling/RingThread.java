/*
 * Speaks a caller or message text through text-to-speech while lowering the ring or notification
 * stream in single volume steps, and raises it back afterwards. A caller invokes start(text,
 * listener, test), which picks the streams from the Messenger and starts the thread. run then
 * takes the SMS path, with one announcement, or the ring path, which repeats the announcement
 * until interrupted. Finally it restores the saved TTS volume and the highest ring volume seen,
 * then calls the listener. maxRingVol, volumeSettingsTouched and isSpeaking are shared across
 * these steps, and every timed pause is a wait on this object, so interrupting the thread ends the
 * sequence.
 */
package de.melvanex.whoscalling;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Messenger;

import java.util.HashMap;

public class RingThread extends Thread implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Stream the speech plays on; start sets it to the music stream unless the Messenger names
     * another.
     */
    private int ttsStream = AudioManager.STREAM_NOTIFICATION;
    /**
     * Test mode plays the default ringtone or notification sound itself and skips the checks that
     * abort when the volume is changed by someone else.
     */
    private boolean bTest = false;
    private OnRingFinishedListener ringFinishedListener;
    private boolean volumeSettingsTouched;
    private Messenger messenger;
    private MediaPlayer player=null;
    private Context context;
    String text;
    /**
     * Stream that is lowered and restored: the ring stream for ringing Messengers, otherwise the
     * notification stream.
     */
    int iStreamId;
    /**
     * Highest volume of iStreamId seen during this run. It is the base for lowering, the input for
     * the TTS volume and the level restored at the end; it starts at 0.
     */
    int maxRingVol;
    TextToSpeech tts ;
    AudioManager am;
    /**
     * Set when speak is accepted, then cleared by the utterance callbacks on the TTS engine's
     * thread or by the polling loop in playSample.
     */
    boolean isSpeaking;

    public interface OnRingFinishedListener {
        void OnRingFinished();
    }

    public RingThread(TextToSpeech tts, AudioManager am, Messenger messenger, Context context) {
        this.ringFinishedListener = null;
        this.tts = tts;
        this.am = am;
        this.messenger = messenger;
        this.context = context;
    }

    /**
     * Plays the default notification sound once, in test mode only; it is skipped when the
     * notification stream is at 0, and load or start errors are only logged.
     */
    private void playNotification() {
        if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)==0)
            return; // Mute
        Uri noti = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        player = new MediaPlayer();
        try {
            player.setDataSource(this.context, noti);
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setLooping(false);
            player.prepare();
            player.start();
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops the default ringtone until stopRing stops it; it is skipped when the ring stream is at
     * 0.
     */
    private void startRingtone() {
        if (am.getStreamVolume(AudioManager.STREAM_RING)==0)
            return; // Mute
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        player = new MediaPlayer();
        try {
            player.setDataSource(this.context, ringtone);
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setLooping(true);
            player.prepare();
            player.start();


        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    /**
     * Overloads Thread.start as the public entry point. Empty text calls the listener at once and
     * the thread is never started. Because a Thread can be started only once, each RingThread
     * serves one announcement.
     */
    public void start(String text, OnRingFinishedListener l, boolean bTest) {
        this.ringFinishedListener = l;
        if (text.length()==0) {
            if (l!=null)
                l.OnRingFinished();
            return;
        }
        this.volumeSettingsTouched = false;
        // A missing context forces test mode, which also turns off the volume-change checks.
        this.bTest = bTest || this.context == null;
        this.text = text;
        if (messenger.isRing()) {
            this.iStreamId = AudioManager.STREAM_RING;
        }
        else
            this.iStreamId = AudioManager.STREAM_NOTIFICATION;

        ttsStream = AudioManager.STREAM_MUSIC;
        int stream = messenger.getStream();
        if (stream != -1)
            ttsStream = stream;
        Log.d("RingThread", "Ring: " + messenger.isRing() + ", text: " + this.text + ", volume: " + messenger.getVolume() + ", Stream: " + ttsStream + ", ActiveStream: " + iStreamId );

        // Runs run() on the new thread, and everything after this point happens there.
        start();
    }

    /**
     * Both volume helpers record the resulting level in maxRingVol and set volumeSettingsTouched,
     * so run's finally block restores the stream.
     */
    private void setStreamVolume(int i) {
        am.setStreamVolume(iStreamId, i, AudioManager.FLAG_ALLOW_RINGER_MODES);
        maxRingVol = Math.max(maxRingVol, am.getStreamVolume(iStreamId));
        volumeSettingsTouched = true;
    }

    private void adjustStreamVolume(int direction) {
        am.adjustStreamVolume(iStreamId, direction, AudioManager.FLAG_ALLOW_RINGER_MODES);
        maxRingVol = Math.max(maxRingVol, am.getStreamVolume(iStreamId));
        volumeSettingsTouched = true;
    }

    /**
     * wait(0) would block until notified, so zero or negative times skip waiting. The caller must
     * hold this object's monitor, which the synchronized run provides.
     */
    private void doWait(int time) throws InterruptedException {
        if (time>0)
            wait(time);
    }

    /**
     * Spreads up to lowerBy single-step drops evenly over pauseTime and never goes below 1; when
     * the Messenger says not to lower the ring, it only waits. Example: maxRingVol 7, lowerBy 3
     * and pauseTime 500 give pauseVolume 4, delta 3, count 4 and stepTime 125. It then waits,
     * lowers to 6, waits, lowers to 5, waits, lowers to 4, and waits once more.
     */
    private void muteRing(int pauseTime, int lowerBy) throws InterruptedException {
        maxRingVol = Math.max(maxRingVol, am.getStreamVolume(iStreamId));
        if (!messenger.lowerRing()) {
            // dont't touch the ring volume
            Log.d("RingThread", "mute ring !bVolumeSettingsDone. Leaving.");
            doWait(pauseTime);
            return;
        }
        // With maxRingVol 2 the target clamps to 1, giving one step; with maxRingVol 0, delta is 0
        // and nothing is lowered.
        int pauseVolume = maxRingVol - lowerBy;
        if (pauseVolume<1)
            pauseVolume=1;
        Log.d("RingThread", "Mute ring: " + pauseVolume);
        int delta = Math.max(0, maxRingVol - pauseVolume);
        int count = delta+1;
        pauseTime = Math.max(pauseTime, count); // make sure to at least wait for 1ms to give unterst thread a chance
        int stepTime = pauseTime / count;

        for (int i = 0; i < count; i++) {
            try {
                Log.d("RingThread", "Mute before sleep: " + stepTime);
                doWait(stepTime);

                if (i != delta) {
                    Log.d("RingThread", "before lower: " + am.getStreamVolume(iStreamId) + " " + (maxRingVol - i));
                    // Before each step the volume must match the expected level. A difference
                    // means it was changed elsewhere, and the thrown InterruptedException ends the
                    // whole run through doRing or doSms.
                    if (!bTest && am.getStreamVolume(iStreamId) != maxRingVol - i) {
                        Log.d("RingThread", "Volume unexpectedly changed. Interrupting.");
                        throw new InterruptedException();
                    }
                    adjustStreamVolume(AudioManager.ADJUST_LOWER);
                    Log.d("RingThread", "after lower: " + am.getStreamVolume(iStreamId) + " " + (maxRingVol - i - 1));
                    if (!bTest && am.getStreamVolume(iStreamId) != maxRingVol - i - 1) {
                        Log.d("RingThread", "Volume unexpectedly changed. Reverting changes and interrupting.");
                        // Undoes the step just taken before aborting.
                        adjustStreamVolume(AudioManager.ADJUST_RAISE);
                        throw new InterruptedException();
                    }
                }
            } catch (InterruptedException e) {
                Log.d("RingThread", "mute ring interrupted: " + am.getStreamVolume(iStreamId));
                throw e;
            }
        }
        Log.d("RingThread", "done mute ring: " + am.getStreamVolume(iStreamId));
    }

    /**
     * Raises the stream from its current level back to maxRingVol, one step per stepTime. Example:
     * current 4, maxRingVol 7 and pauseTime 500 give delta 3, count 4 and stepTime 125, raising to
     * 5, 6 and 7 with a wait before each and one final wait. A pauseTime of 0 jumps straight to
     * maxRingVol.
     */
    private void unMuteRing(int pauseTime) throws InterruptedException {
        maxRingVol = Math.max(maxRingVol, am.getStreamVolume(iStreamId));
        if (!messenger.lowerRing()) {
            // dont't touch the ring volume
            Log.d("RingThread", "unmute ring !bVolumeSettingsDone. Leaving.");
            doWait(pauseTime);
            return;
        }
        if (maxRingVol==am.getStreamVolume(iStreamId)) {
            Log.d("RingThread", "unmute ring nothing to do: " + maxRingVol);
            doWait(pauseTime);
            return;
        }
        if (pauseTime==0) {
            Log.d("RingThread", "unmute ring: " + maxRingVol);
            setStreamVolume(maxRingVol);
            return;
        }
        int oldVolume = am.getStreamVolume(iStreamId);
        int delta = maxRingVol - oldVolume;
        Log.d("RingThread", "unmute ring: " + maxRingVol);
        int count = delta + 1;
        int stepTime = pauseTime / count;
        for (int i = 0; i < count; i++) {
            try {
                Log.d("RingThread", "Unmute before sleep: " + stepTime);
                doWait(stepTime);

                if (i != delta) {
                    Log.d("RingThread", "before raise: " + am.getStreamVolume(iStreamId) + " " + (oldVolume + i));
                    if (!bTest && am.getStreamVolume(iStreamId) != oldVolume + i) {
                        Log.d("RingThread", "Volume unexpectedly changed. Interrupting.");
                        throw new InterruptedException();
                    }
                    adjustStreamVolume(AudioManager.ADJUST_RAISE);
                    Log.d("RingThread", "after raise: " + am.getStreamVolume(iStreamId) + " " + (oldVolume + i + 1));
                    if (!bTest && am.getStreamVolume(iStreamId) != oldVolume + i + 1) {
                        Log.d("RingThread", "Volume unexpectedly changed. Reverting changes and interrupting.");
                        adjustStreamVolume(AudioManager.ADJUST_LOWER);
                        throw new InterruptedException();
                    }
                }
            }  catch (InterruptedException e) {
                // Reset to previous volume
                setStreamVolume(maxRingVol);
                Log.d("RingThread", "unmute ring interrupted: " + am.getStreamVolume(iStreamId));
                throw e;

            }
        }
        Log.d("RingThread", "done unmute ring: " + am.getStreamVolume(iStreamId));
        // The final set leaves the stream exactly at maxRingVol even if a step landed elsewhere.
        setStreamVolume(maxRingVol);
    }

    private synchronized void playSilence(int pauseTime) throws InterruptedException {
        Log.d("RingThread", "silence begin " + pauseTime);
        doWait(pauseTime);
        Log.d("RingThread", "silence end");
    }

    /**
     * Speaks text on ttsStream, with the text itself as utterance id, and blocks until the speech
     * is over.
     */
    private synchronized void playSample() throws InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.d("RingThread", "onStart: " + utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                Log.d("RingThread", "onError: " + utteranceId);
                isSpeaking = false;
            }

            @Override
            public void onDone(String utteranceId) {
                Log.d("RingThread", "onDone: " + utteranceId);
                isSpeaking = false;
            }
        };

        Log.d("RingThread", "setOnUtteranceProgressListener: " + tts.setOnUtteranceProgressListener(progressListener));
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(ttsStream));
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,text);
        Log.d("RingThread", "speech begin: " + text);
        adjustTtsVolume();
        // isSpeaking starts true only if the engine accepted the request; otherwise the loop is
        // skipped.
        isSpeaking = (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.SUCCESS);
        long stopTime = -1;
        try {
            // Polls every 50 ms and adjusts the TTS volume each time. Speech counts as over when a
            // callback clears isSpeaking, or when tts.isSpeaking() has been false for 500 ms after
            // having been true. If it is last seen true at t=1000, the first poll at or after
            // t=1500 ends the loop; if it never turns true, only the callbacks can end the loop.
            while (isSpeaking) {
                adjustTtsVolume();
                // Thread.sleep keeps the monitor, and an interrupt throws InterruptedException out
                // to the caller's handler.
                sleep(50);
                long now = System.currentTimeMillis();
                if (tts.isSpeaking()) {
                    stopTime = now;
                } else {
                    if (stopTime != -1) {
                        isSpeaking = (now - stopTime) < 500;
                    }
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException only ends the waiting for speech; the run carries on.
            isSpeaking = false;
        }
        Log.d("RingThread", "speech end");
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("RingThread", "onAudioFocusChange: " + focusChange);
    }

    private void adjustTtsVolume() {
        // maxRingVol is the highest ring volume seen so far.
        // The tts volume follows it, scaled to the range of the tts stream
        // and shifted by the user selected volume.

        int maxTtsVolume = am.getStreamMaxVolume(ttsStream);
        int maxStreamVolume = am.getStreamMaxVolume(iStreamId);

        maxRingVol = Math.max(maxRingVol, am.getStreamVolume(iStreamId));
        // Example: TTS maximum 15, ring maximum 7, Messenger volume 0 and maxRingVol 4 give 15/7*4
        // = 8.57, which rounds to 9. A Messenger volume of -5 would give a negative value, clamped
        // to 0 and then raised to 1 because the ring is audible.
        int ttsVolume = Math.round((float) maxTtsVolume / maxStreamVolume * (messenger.getVolume() + maxRingVol));
        ttsVolume = Math.max(0, Math.min(am.getStreamMaxVolume(ttsStream), ttsVolume));
        if ((maxRingVol > 0) && (ttsVolume==0))
            ttsVolume = 1;

        int currentTtsVolume = am.getStreamVolume(ttsStream);
        Log.d("RingThread", "TTS: " + currentTtsVolume + " " + ttsVolume + "/" + am.getStreamMaxVolume(ttsStream) + ", Ring: "+ am.getStreamVolume(iStreamId) + " " + maxRingVol + "/" + am.getStreamMaxVolume(iStreamId));
        if (currentTtsVolume != ttsVolume) {
            try {
                // If the system refuses the change with a SecurityException, it is logged and
                // speech goes on at the current TTS volume.
                am.setStreamVolume(ttsStream, ttsVolume, 0);
            }
            catch(SecurityException se) {
                Log.e("RingThread", "adjustTtsVolume:" + se.getMessage());
            }
        }
    }

    /**
     * The text is spoken getRepetitions()+1 times, with muteBetween of silence and a fresh
     * three-step drop between announcements. After the last one the thread waits on itself; only
     * an interrupt ends the method, and a notify starts another announcement.
     */
    private void doRing() {
        int nRep;
        try {
            if (bTest) {
                startRingtone();
            }

            // Example: a pause of 2000 gives a 1500 ms wait and then a 500 ms drop. A pause of 50
            // gives no wait and a drop raised to 100 ms.
            int pause = Math.max(0, messenger.getPause() - 500);    // Wait effective before mute
            int mute = Math.min(500, messenger.getPause()); // The effective mute time
            if (mute<100) // make sure not to lower the dynamic range of the ring too much
                mute = 100;
            int muteBetween = Math.max(1000, messenger.getPauseBetween());
            playSilence(pause);
            muteRing(mute, 3);
            nRep = 0;
            do {
                playSample();
                unMuteRing(500);
                if (nRep >= messenger.getRepetitions()) {
                    this.wait();
                    continue;
                }
                playSilence(muteBetween);
                muteRing(500, 3);
                nRep++;
            } while (true);
        } catch (InterruptedException e) {
            // stopRing(true) stops a test ringtone at once, and the following stopRing(false) then
            // finds player null.
            stopRing(true);
            Log.d("RingThread", "Ring run interrupted");
            e.printStackTrace();
        }
        stopRing(false);
        return;
    }

    private void doSms() {
        try {
            if (bTest) {
                playNotification();
            }

            // Unlike doRing, the wait before the drop is at least 500 ms and the drop has no 100
            // ms floor. Example: a pause of 1500 gives 1000 ms and 500 ms; a pause of 200 gives
            // 500 ms and 200 ms.
            int pause = Math.max(500, messenger.getPause() - 500);    // Wait effective before mute
            int mute = Math.min(messenger.getPause(), 500); // The effective mute time

            playSilence(pause);
            muteRing(mute, 3);
            playSample();
            unMuteRing(500);
        } catch (InterruptedException e) {
            stopRing(true);
            Log.d("RingThread", "SMS run interrupted");
            e.printStackTrace();
        }
        stopRing(false);
    }

    /**
     * Acts only on the player created in test mode. After an uninterrupted SMS run it polls every
     * 100 ms until the one-shot notification sound ends; the looping ringtone is stopped at once.
     */
    private void stopRing(boolean isInterrupted) {
        if (bTest && (player != null)) {
            if (!isInterrupted && !messenger.isRing()) {
                while (player.isPlaying()) {
                    try {
                        this.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * synchronized so that every wait in the helpers holds the monitor. The TTS volume is saved
     * before anything changes it. The finally block restores it, resets the ring stream to
     * maxRingVol if a helper changed it, and calls the listener on this thread even when an
     * exception escapes.
     */
    @Override
    public synchronized void run() {
        int savedTTSVolume = -1;
        try {
            // adjust the volume
            savedTTSVolume = am.getStreamVolume(ttsStream);
            if (!messenger.isRing()) {
                doSms();
            }
            else
                doRing();
            // Removing the progress listener and stopping the engine ends any speech still running
            // from this run.
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            try {
                wait(100);     // Give the TTS engine the chance to really stop
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            if (savedTTSVolume != -1) {
                try {
                    am.setStreamVolume(ttsStream, savedTTSVolume, 0);
                }
                catch(SecurityException se) {
                    Log.e("RingThread", "run -> restore TTS volume: " + se.getMessage());
                }
            }
            if (volumeSettingsTouched) {
                try {
                    setStreamVolume(maxRingVol);
                }
                catch(SecurityException se) {
                    Log.e("RingThread", "run -> setStreamVolume: " + se.getMessage());
                }
            }
            Log.d("RingThread", "done");
            if (this.ringFinishedListener != null)
                this.ringFinishedListener.OnRingFinished();
        }
    }
}
