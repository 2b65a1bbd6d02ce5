/*
 * Links TextToSpeech's completion callback, which the engine calls on its own thread, to the
 * RingThread given at construction. The utterance id is only logged, so any finished utterance
 * ends that thread's wait.
 */
package de.melvanex.whoscalling;

import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Older-API completion callback. Like onDone, it clears isSpeaking to end playSample's wait loop.
 */
class RingUtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
    final RingThread ringThread;

    RingUtteranceCompletedListener(RingThread thread) {
        ringThread = thread;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        Log.d("RingThread", "onUtteranceCompleted: " + utteranceId);
        ringThread.isSpeaking = false;
    }
}
