/*
 * Drives the app's notification path under Robolectric, with a fake contacts provider holding one
 * contact. A posted notification or an accessibility event becomes a message broadcast, which the
 * shadow text-to-speech engine speaks. Messengers fill templates with message lines, words and the
 * contact's name. Each test picks the app through AnnounceTest helpers or uses the SMS messenger,
 * writes its settings, then checks the spoken list or the string from processMessage.
 */
package de.melvanex.whoscalling;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.services.NotificationAccessibilityService;
import de.melvanex.whoscalling.services.NotificationListener;
import de.melvanex.whoscalling.utils.ContactHelper;

import static de.melvanex.whoscalling.AnnounceTest.NUMBER;
import static de.melvanex.whoscalling.AnnounceTest.PKG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 and 15 (issues 3 and 4): notification capture, template filling and the contact name
 * a template's "*" is replaced by.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest extends TestSupport {
    /**
     * JUnit runs TestSupport.resetApp before this, so the contact is added after the singletons
     * and settings are reset. Id 7 is the contact whose custom info the last test changes.
     */
    @Before
    public void setUp() {
        FakeContactsProvider.install();
        FakeContactsProvider.add(7, "Anna", "Berg", NUMBER);
    }

    @Test
    public void postedNotificationIsSpokenByTemplateOnceWithin15s() throws Exception {
        AnnounceTest.chooseApp(app, settings);
        // With the message lines [ticker, title, text] asserted below, "#1 from #2" becomes "New
        // message from Anna Berg", so #n takes the n-th line.
        settings.put(PKG + "_text", "#1 from #2");
        ShadowTextToSpeech tts = AnnounceTest.start(app);
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(1).setTicker("New message")
                .setContentTitle("Anna Berg").setContentText("hello").build();
        StatusBarNotification sbn = new StatusBarNotification(PKG, PKG, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, so broadcasts sent before it do not matter.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals(PKG + ".MESSAGE_RECEIVED", broadcast.getAction());
        assertEquals(Arrays.asList("New message", "Anna Berg", "hello"),
                new Message(broadcast.getExtras()).getMessages());
        // The first announcement must be spoken and finished before the same notification is
        // posted again.
        TestSupport.waitFor(() -> !tts.getSpokenTextList().isEmpty() && tts.isStopped());

        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500); // a repeat let through would be spoken after 500 ms
        // There is still one entry, so the repeat posted within 15 s of the first was not spoken.
        assertEquals(Collections.singletonList("New message from Anna Berg"), tts.getSpokenTextList());
    }

    @Test
    public void accessibilityEventIsSpokenFromTheContentViewsText() throws Exception {
        AnnounceTest.chooseApp(app, settings);
        // The expected "hello from Anna Berg" shows that #1 takes the title view's text and #2
        // takes text1's.
        settings.put(PKG + "_text", "#2 from #1");
        ShadowTextToSpeech tts = AnnounceTest.start(app);
        Notification n = new Notification();
        n.contentView = new RemoteViews(app.getPackageName(), R.layout.list_item);
        n.contentView.setTextViewText(android.R.id.title, "Anna Berg");
        n.contentView.setTextViewText(android.R.id.text1, "hello");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(PKG);
        event.setParcelableData(n);

        // The service gets the event directly, and speech is not done when the call returns, hence
        // waitFor.
        Robolectric.buildService(NotificationAccessibilityService.class).create().get().onAccessibilityEvent(event);
        TestSupport.waitFor(() -> !tts.getSpokenTextList().isEmpty());
        assertEquals(Collections.singletonList("hello from Anna Berg"), tts.getSpokenTextList());
    }

    @Test
    public void templateFillsLinesTokensAndContactName() {
        AnnounceTest.chooseApp(app, settings);
        settings.put("formatOfNamePref", "0");
        Messenger messenger = MessengerFactory.getInstance(app).getMessenger(PKG);
        // [n] picks the n-th space-separated word, counting from 1. #2[3] of "see you soon" is
        // "soon"; #2[9] is past the three words and adds nothing; #1[2] of "Anna Berg" is "Berg".
        // Under name format "0", "*" becomes "Anna".
        messenger.setText("*: #2[3]#2[9] (#1[2], #1, #2)");

        assertEquals("Anna: soon (Berg, Anna Berg, see you soon)",
                messenger.processMessage(new Message(PKG, "Anna Berg", "see you soon")));
    }

    @Test
    public void senderNameIsCustomFormattedOrNoneWhenInactiveOrUnknown() {
        Messenger sms = MessengerFactory.getInstance(app).getMessenger("SMS");
        settings.put("formatOfNamePref", "3");
        // Name format "3" puts the last name first, giving "Berg Anna" for the contact matched by
        // NUMBER.
        assertEquals("Message from Berg Anna", sms.processMessage(new Message("SMS", NUMBER)));

        ContactHelper contacts = new ContactHelper(app);
        ContactHelper.ContactCustomInformation info = contacts.getCustomInfo(7);
        // With useCustomName set, the custom name replaces the formatted one.
        info.customName = "Mum";
        info.useCustomName = true;
        contacts.setCustomInfo(7, info);
        assertEquals("Message from Mum", sms.processMessage(new Message("SMS", NUMBER)));

        // The same info object is changed, so useCustomName stays true. An inactive contact makes
        // processMessage return an empty string, and so does a number with no contact.
        info.isActive = false;
        contacts.setCustomInfo(7, info);
        assertEquals("", sms.processMessage(new Message("SMS", NUMBER)));
        assertEquals("", sms.processMessage(new Message("SMS", "0999999")));
    }
}
