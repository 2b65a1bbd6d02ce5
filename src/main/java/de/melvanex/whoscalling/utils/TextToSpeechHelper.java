/*
 * Drives text-to-speech setup in steps that the caller chains. checkTtsData launches the system
 * data check, and the caller passes its activity result to onCheckResult; installTtsData launches
 * the installer; initTts builds the engine and sets the default locale. Every outcome reaches the
 * one listener as a TtsResult: check results carry a null engine, while init results carry the
 * engine held in tts. The two request codes let the calling activity tell which launched activity
 * is answering.
 */
package de.melvanex.whoscalling.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Checks and installs the text-to-speech data and starts the engine; every outcome is reported
 * to the listener.
 */
public class TextToSpeechHelper {
    /**
     * Given to startActivityForResult as the request code, so the caller's onActivityResult can
     * route the check's answer to onCheckResult and the installer's answer elsewhere.
     */
    public static final int resultCodeCheckData = 1;
    public static final int resultCodeInstallData = 2;

    public enum TtsResult {
        SUCCESS, CHECK_OK, LANG_MISSING_DATA, LANG_NOT_SUPPORTED
    }

    public interface OnTtsListener {
        void initialized(TextToSpeech tts, TtsResult result);
    }

    private final OnTtsListener listener;
    /**
     * Latest engine built by initTts; the init callback reads this field to hand the engine to the
     * listener.
     */
    private TextToSpeech tts;

    public TextToSpeechHelper(OnTtsListener listener) {
        this.listener = listener;
    }

    public void checkTtsData(Activity activity) {
        Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        activity.startActivityForResult(checkIntent, resultCodeCheckData);
    }

    /**
     * Any code other than the pass value, including a failed or cancelled check, maps to
     * LANG_MISSING_DATA, so the caller offers installing.
     */
    public void onCheckResult(int resultCode) {
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            listener.initialized(null, TtsResult.CHECK_OK);
        } else {
            listener.initialized(null, TtsResult.LANG_MISSING_DATA);
        }
    }

    public void installTtsData(Activity activity) {
        Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        activity.startActivityForResult(installIntent, resultCodeInstallData);
    }

    public void initTts(Context context) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    // An engine that does not start is reported as missing data, so that the
                    // install entry is offered.
                    listener.initialized(tts, TtsResult.LANG_MISSING_DATA);
                    return;
                }

                // The code from setLanguage picks the result: missing data and unsupported get
                // their own values, and any other code, such as the available variants, counts as
                // SUCCESS.
                int result = tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA) {
                    listener.initialized(tts, TtsResult.LANG_MISSING_DATA);
                } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    listener.initialized(tts, TtsResult.LANG_NOT_SUPPORTED);
                } else {
                    listener.initialized(tts, TtsResult.SUCCESS);
                }
            }
        });
    }
}
