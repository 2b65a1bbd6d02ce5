package de.melvanex.whoscalling;

import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Older-API completion callback. Like onDone, it clears isSpeaking to end playSample's wait loop.
 */
class RingThread$2 implements TextToSpeech.OnUtteranceCompletedListener {
    final RingThread ringThread;

    RingThread$2(RingThread thread) {
        ringThread = thread;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        Log.d("RingThread", "onUtteranceCompleted: " + utteranceId);
        ringThread.isSpeaking = false;
    }
}
