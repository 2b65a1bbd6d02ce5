/*
 * Robolectric tests that start the announcing service through ServiceControl, complete the shadow
 * engine's init by hand, and then feed a ringing call, an SMS broadcast or a notification
 * broadcast. Each test checks the text that the shadow engine recorded. Every test relies on
 * setUp's fake contact, so that NUMBER resolves to the spoken name, and on the settings and
 * permissions it puts in place before start. Speech happens off the test thread, so results are
 * awaited with TestSupport.waitFor instead of being read at once. The last test also checks that
 * the global switch and car mode hold announcements back.
 */
package de.melvanex.whoscalling;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.services.WhosCallingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13 / issue 5: with the announcer started as the app's start starts it, calls, SMS and a
 * chosen app's notifications are spoken through TTSManager's own engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnounceTest extends TestSupport {
    static final String PKG = "com.example.chat";
    static final String NUMBER = "01711234567";

    @Before
    public void setUp() {
        // install clears earlier contacts, so each test sees only this one entry, with id 7.
        FakeContactsProvider.install();
        FakeContactsProvider.add(7, "Anna", "Berg", NUMBER);
    }

    /** Starts the announcer as WhosCallingApp.onCreate does and returns its engine. */
    static ShadowTextToSpeech start(Application app) {
        // startService is expected to create the engine. The test then fetches it as the last
        // created instance and calls onInit with SUCCESS itself, so the announcer's init handling
        // has run before any event is sent.
        ServiceControl.getInstance(app).startService();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts);
    }

    /** A chosen app, installed and active, with notification access granted. */
    static void chooseApp(Application app, GlobalSettings settings) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The apps list is stored as a Vector holding only PKG; the per-app keys are named after
        // the package and make it active with no pause.
        settings.put("apps", new Vector<>(Collections.singletonList(PKG)));
        settings.put(PKG + "_active", true);
        settings.put(PKG + "_pause", 0);
        // Notification access is granted by listing the app's listener component in the
        // enabled_notification_listeners secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.services.NotificationListener");
    }

    private void sendNotification(String title, String text) {
        // The broadcast is limited to the app's own package, and its action is named after PKG;
        // the Message bundle carries the package, title and text.
        Intent intent = new Intent(PKG + ".MESSAGE_RECEIVED").setPackage(app.getPackageName());
        intent.putExtras(new Message(PKG, title, text).toBundle());
        app.sendBroadcast(intent);
        // Running the main looper lets the receiver handle the broadcast before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A hand-built GSM SMS-DELIVER PDU from NUMBER with the text "hi". */
    private static byte[] smsPdu() {
        // Each pair of hex digits becomes one byte: the loop parses characters 2i and 2i+1 in base
        // 16, so a string of n characters yields n/2 bytes.
        String hex = "00" + "04" + "0B81" + "1017214365F7" + "0000" + "52402101000000" + "02E834";
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return pdu;
    }

    @Test
    public void startServiceRunsForegroundServiceUnlessSwitchedOff() {
        settings.put("Phone_active", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Only the start request is captured here; the service is then built twice from the same
        // intent to compare the foreground behaviour with the preference on and off.
        ServiceControl.getInstance(app).startService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WhosCallingService.class.getName(), started.getComponent().getClassName());

        ShadowService on = shadowOf(Robolectric.buildService(WhosCallingService.class, started)
                .create().startCommand(0, 1).get());
        assertFalse(on.isForegroundStopped());
        // The ongoing flag is tested with a mask because the flags field also holds other bits.
        assertTrue((on.getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // With foregroundServicePref off, a second instance started with start id 2 must end its
        // foreground state.
        settings.put("foregroundServicePref", false);
        ShadowService off = shadowOf(Robolectric.buildService(WhosCallingService.class, started)
                .create().startCommand(0, 2).get());
        assertTrue(off.isForegroundStopped());
    }

    @Test
    public void ringingCallSpeaksCallerUntilStateChanges() throws Exception {
        settings.put("Phone_active", true);
        settings.put("Phone_pause", 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        ShadowTextToSpeech tts = start(app);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing with NUMBER makes the announcer look up the fake contact; the name must be
        // spoken and the engine still running while the phone rings.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        TestSupport.waitFor(() -> tts.getSpokenTextList().contains("Anna Berg"));
        assertFalse(tts.isStopped());

        // Going off-hook must stop the engine, and the list holding a single entry shows that the
        // name was spoken once and not again afterwards.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        TestSupport.waitFor(tts::isStopped);
        assertEquals(Collections.singletonList("Anna Berg"), tts.getSpokenTextList());
    }

    @Test
    public void smsSpeaksSenderOnce() throws Exception {
        settings.put("SMS_active", true);
        settings.put("SMS_pause", 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        ShadowTextToSpeech tts = start(app);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra is an Object array of raw PDUs, the form the SMS broadcast uses.
        sms.putExtra("pdus", new Object[] {smsPdu()});
        app.sendBroadcast(sms);
        // Waits for both a spoken entry and a stopped engine, so the check runs only after the
        // single announcement has ended.
        TestSupport.waitFor(() -> !tts.getSpokenTextList().isEmpty() && tts.isStopped());
        assertEquals(Collections.singletonList("Message from Anna Berg"), tts.getSpokenTextList());
    }

    @Test
    public void chosenAppsNotificationSpeaksItsTemplate() throws Exception {
        chooseApp(app, settings);
        ShadowTextToSpeech tts = start(app);

        sendNotification("Anna Berg", "hello");
        TestSupport.waitFor(() -> !tts.getSpokenTextList().isEmpty());
        // The expected text is the title alone, not the message text, which is what this app's
        // template must produce.
        assertEquals(Collections.singletonList("Anna Berg"), tts.getSpokenTextList());
    }

    @Test
    public void nothingSpokenWhenSwitchedOffOrInCarModeWithoutBluetooth() throws Exception {
        chooseApp(app, settings);
        ShadowTextToSpeech tts = start(app);

        // Both blocked notifications are sent before the sleep, so one wait covers both of them.
        settings.setGlobalEnabled(false);
        sendNotification("switched off", "");
        settings.setGlobalEnabled(true);
        settings.setCarMode(true);
        sendNotification("no bluetooth", "");
        Thread.sleep(1500); // a wrongly started announcement speaks after 500 ms
        // Idling after the sleep runs anything posted to the main looper in the meantime, so a
        // late announcement would be recorded before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tts.getSpokenTextList().isEmpty());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // With Bluetooth A2DP on, car mode no longer blocks, and only this third title may appear,
        // which shows the first two were dropped rather than delayed.
        sendNotification("bluetooth", "");
        TestSupport.waitFor(() -> !tts.getSpokenTextList().isEmpty());
        assertEquals(Arrays.asList("bluetooth"), tts.getSpokenTextList());
    }
}
