/*
 * Opens ActivityMessenger for a messenger key, as a row tap on the main screen does. It then
 * changes settings through the preference rows and their dialogs. Each result is read back through
 * MessengerFactory or the global settings, to show the change was stored and not only displayed.
 * setUp grants the call-log and SMS permissions and marks Phone and SMS active, so both screens
 * open on usable messengers. A SpinEdit is driven through its three children: child 0 steps down,
 * child 1 is the text field, child 2 steps up. This follows from the clicks and typed values the
 * tests use.
 */
package de.melvanex.whoscalling;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Vector;

import de.melvanex.whoscalling.activity.ActivityMessenger;
import de.melvanex.whoscalling.activity.TestDialog;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.widgets.SpinEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: a messenger's settings screen, its pauses dialogs (issue 11) and the test dialog. */
@RunWith(RobolectricTestRunner.class)
public class MessengerScreenTest extends TestSupport {
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS);
        settings.put("Phone_active", true).put("SMS_active", true);
    }

    private ActivityMessenger open(String key) {
        // The MESSENGER extra carries the messenger key, such as "SMS", "Phone" or a package name.
        Intent intent = new Intent(app, ActivityMessenger.class).putExtra("MESSENGER", key);
        ActivityMessenger activity = Robolectric.buildActivity(ActivityMessenger.class, intent).setup().get();
        idle();
        return activity;
    }

    private Messenger messenger(String key) {
        // Looks the messenger up through the factory, so values are checked as the app reads them,
        // not as the dialog shows them.
        return MessengerFactory.getInstance(app).getMessenger(key);
    }

    private static void press(AlertDialog dialog, int which) {
        // Idling runs the work the button posts to the main looper before the test checks the
        // result.
        dialog.getButton(which).performClick();
        idle();
    }

    private static void type(SpinEdit spinEdit, String text) {
        ((TextView) spinEdit.getChildAt(1)).setText(text);
    }

    @Test
    public void smsScreenStoresTextAndVolume() {
        ActivityMessenger activity = open("SMS");
        assertEquals("SMS Settings", activity.getSupportActionBar().getTitle());
        // The SMS screen has no call volume entry.
        assertNull(activity.findPreference("callVolumePref"));
        EditTextPreference text = (EditTextPreference) activity.findPreference("textPref");
        // The "*" in the template stands for the caller: the test dialog below speaks "Message
        // from Anna Berg" from this template.
        assertEquals("Message from *", text.getSummary());

        click(activity, "textPref");
        // Saving empty text stores "*" in the summary, the messenger and the preference alike.
        text.getEditText().setText("");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("*", text.getSummary());
        assertEquals("*", messenger("SMS").getText());
        assertEquals("*", text.getText());

        click(activity, "volumePref");
        // Item 3 of the volume list is stored as volume 2, and the summary shows that item's
        // label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals(2, messenger("SMS").getVolume());
        assertEquals("Much louder than the notification", activity.findPreference("volumePref").getSummary());
    }

    @Test
    public void appMessengerWithoutNotificationAccessStaysOff() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.chat";
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);
        settings.put("apps", new Vector<>(Arrays.asList("com.example.chat")));
        ActivityMessenger activity = open("com.example.chat");
        assertEquals("Chat Settings", activity.getSupportActionBar().getTitle());

        // Without notification access the tap shows the access dialog, and both the checkbox and
        // the "<package>_active" key stay false.
        click(activity, "activePref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notification access", shadowOf(dialog).getTitle().toString());
        assertFalse(((CheckBoxPreference) activity.findPreference("activePref")).isChecked());
        assertFalse(settings.getBoolean("com.example.chat_active", false));
    }

    @Test
    public void callPausesDialogShowsAndStoresOnOkOnly() {
        // Per-messenger keys take the messenger key as prefix, and they fill the dialog's fields
        // when it opens.
        settings.put("Phone_pause", 3000).put("Phone_pause_between", 4000).put("Phone_repetitions", 2);
        ActivityMessenger activity = open("Phone");
        assertEquals("Pauses and repetitions", activity.findPreference("pausePref").getTitle());
        assertNull(activity.findPreference("volumePref"));

        click(activity, "pausePref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SpinEdit initial = dialog.findViewById(R.id.SpinEditPauseInitial);
        SpinEdit between = dialog.findViewById(R.id.SpinEditPauseBetween);
        Spinner repeat = dialog.findViewById(R.id.spinnerRepeat);
        assertEquals(3000, initial.getValue());
        assertEquals(4000, between.getValue());
        assertEquals("2", repeat.getSelectedItem().toString());
        type(initial, "100");
        // Cancel throws away the typed 100 and the stored pause stays 3000.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3000, messenger("Phone").getPause());

        click(activity, "pausePref");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        initial = dialog.findViewById(R.id.SpinEditPauseInitial);
        between = dialog.findViewById(R.id.SpinEditPauseBetween);
        repeat = dialog.findViewById(R.id.spinnerRepeat);
        type(initial, "2500");
        type(between, "6000");
        // Choosing item 0 means zero repetitions, which disables the between field. The 6000 typed
        // before is still saved.
        repeat.setSelection(0);
        idle();
        assertFalse(between.getChildAt(1).isEnabled());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Messenger phone = messenger("Phone");
        assertEquals(2500, phone.getPause());
        assertEquals(6000, phone.getPauseBetween());
        assertEquals(0, phone.getRepetitions());
    }

    @Test
    public void smsPausesDialogStepsBy100NotBelowZero() {
        settings.put("SMS_pause", 50);
        ActivityMessenger activity = open("SMS");
        click(activity, "pausePref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The SMS dialog has no between field and uses its own id for the initial pause.
        assertNull(dialog.findViewById(R.id.SpinEditPauseBetween));
        SpinEdit initial = dialog.findViewById(R.id.SpinEditSmsPauseInitial);
        assertEquals(50, initial.getValue());
        // Steps move by 100 and clamp at zero: 50 becomes 0, another step down stays 0, and two
        // steps up give 200.
        initial.getChildAt(0).performClick();
        assertEquals(0, initial.getValue());
        initial.getChildAt(0).performClick();
        assertEquals(0, initial.getValue());
        initial.getChildAt(2).performClick();
        initial.getChildAt(2).performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(200, messenger("SMS").getPause());
    }

    @Test
    public void testDialogSpeaksFilledTemplateAndRemembersText() throws Exception {
        // The fake contacts provider supplies the name typed into the test dialog.
        FakeContactsProvider.install();
        FakeContactsProvider.add(1, "Anna", "Berg", "0171111");
        // A pause of 0, so the test waits only for the speech itself.
        settings.put("SMS_pause", 0);
        TextToSpeech tts = new TextToSpeech(app, null);
        // The engine stored in settings is the one the test dialog speaks through.
        // testPrefWithoutEngineShowsError leaves it unset.
        settings.setTts(tts);
        ActivityMessenger activity = open("SMS");

        click(activity, "testPref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.ACTVTest)).setText("Anna Berg");
        Button smsTest = dialog.findViewById(R.id.ButtonSmsTest);
        smsTest.performClick();
        // Speech happens off the test thread, so waitFor polls until the shadow engine records
        // text.
        TestSupport.waitFor(() -> !shadowOf(tts).getSpokenTextList().isEmpty());
        assertEquals(Arrays.asList("Message from Anna Berg"), shadowOf(tts).getSpokenTextList());
        // Waits until the test button is enabled again before dismissing the dialog.
        TestSupport.waitFor(smsTest::isEnabled);
        dialog.dismiss();
        idle();
        // Dismissing the dialog keeps the typed name under TestDialog.TEXT_WHO.
        assertEquals("Anna Berg", settings.getString(TestDialog.TEXT_WHO, null));
    }

    @Test
    public void testPrefWithoutEngineShowsError() {
        ActivityMessenger activity = open("SMS");
        click(activity, "testPref");
        // With no engine in settings, the test entry shows this toast instead of a dialog.
        assertEquals("Text to speech is not ready.", ShadowToast.getTextOfLatestToast());
    }
}
