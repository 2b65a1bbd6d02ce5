/*
 * Drives ActivityWhosCalling and the screens it opens under Robolectric, through the inherited
 * app, settings, start(), idle() and waitFor helpers. Each test first stores state such as
 * permissions, settings keys, installed packages or a local HTTP server. It then acts the way a
 * user would: it taps adapter rows and switches in the preference ListView, or triggers menu
 * items, broadcasts and activity results. Finally it checks stored settings, dialog titles,
 * toasts, widget text and started activities or services. The private helpers find a preference's
 * row by identity in the list adapter, so they work the same whatever order the screen lists its
 * entries in.
 */
package de.melvanex.whoscalling;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;

import com.sun.net.httpserver.HttpServer;
import com.umlaut.crowd.InsightCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import de.melvanex.whoscalling.activity.ActivityMessenger;
import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.preferences.MessengerPreference;
import de.melvanex.whoscalling.services.WhosCallingService;
import de.melvanex.whoscalling.widgets.OnOffWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-7 on the main screen past the first run: list, on/off, car mode, menu, speech setup. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {
    @Before
    public void setUp() {
        // Both flags stay set for every test. globalSwitchAndWidgetTurnAnnouncingOnAndOff depends
        // on the privacy flag being true until it clears the flag itself.
        settings.setAccessibility(true);
        settings.setAckPrivacy(true);
    }

    /** Where the screen's list shows a preference. */
    private static int position(ListView list, Preference preference) {
        // Compares by identity, not equals. Each step asserts the index is still below the
        // adapter's count, so a preference the list does not show fails as an assertion instead of
        // reading past the end. A preference at index 0 returns 0 without asserting.
        int i = 0;
        while (list.getAdapter().getItem(i) != preference) assertTrue(++i < list.getAdapter().getCount());
        return i;
    }

    private static View row(ListView list, Preference preference) {
        // Passing null as convertView makes the adapter build a new row view on every call. The
        // views returned are therefore not the rows the ListView has on screen.
        return list.getAdapter().getView(position(list, preference), null, list);
    }

    private static void tap(ListView list, Preference preference) {
        int i = position(list, preference);
        // Passes the same position and item id a real row tap would, so the list's item-click
        // listener handles it as a user tap.
        list.performItemClick(row(list, preference), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** The switch MessengerPreference puts into its row's widget frame. */
    private static SwitchCompat switchOf(ListView list, Preference preference) {
        // Takes child 0 of the row's widget frame. The cast throws if the frame holds anything
        // other than a SwitchCompat there.
        return (SwitchCompat) ((ViewGroup) row(list, preference).findViewById(android.R.id.widget_frame)).getChildAt(0);
    }

    private static MenuItem menuItem(Activity activity, int title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        int i = 0;
        while (!activity.getString(title).contentEquals(menu.getItem(i).getTitle())) i++;
        return menu.getItem(i);
    }

    private static String widgetText(ShadowAppWidgetManager widgets, int widget) {
        // The widget's root view is read as a TextView, so its text is the whole on/off label.
        return ((TextView) widgets.getViewFor(widget)).getText().toString();
    }

    private static String dialogTitle() {
        // Reads the title of the most recently created AlertDialog, which may not be the one just
        // shown if no new dialog appeared.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void listShowsMessengersWhoseSwitchActivatesAndRowOpensSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS); // no READ_CALL_LOG: Phone is refused
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        SpannableString label = new SpannableString("Chat"); // a styled label, not a String
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        chat.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(chat);
        // The package listed under "apps" is what the screen turns into the third top-level
        // category, checked below.
        settings.put("apps", new Vector<>(List.of(chat.packageName)));
        ActivityWhosCalling activity = start();

        PreferenceCategory fixed = (PreferenceCategory) activity.findPreference("appSettingsPref");
        assertEquals(2, fixed.getPreferenceCount());
        MessengerPreference phone = (MessengerPreference) fixed.getPreference(0);
        MessengerPreference sms = (MessengerPreference) fixed.getPreference(1);
        assertEquals("Phone", phone.getTitle());
        assertEquals("SMS", sms.getTitle());
        PreferenceCategory custom = (PreferenceCategory) activity.getPreferenceScreen().getPreference(2);
        assertEquals(chat.packageName, ((MessengerPreference) custom.getPreference(0)).getMessenger().getAppKey());
        // assertEquals with a String expected passes only if getTitle returns a String, so the
        // bold SpannableString label must come out as plain text.
        assertEquals("Chat", custom.getPreference(0).getTitle());

        ListView list = activity.findViewById(android.R.id.list);
        SwitchCompat smsSwitch = switchOf(list, sms);
        // RECEIVE_SMS is granted, so activating SMS takes effect within the click itself, without
        // idling.
        smsSwitch.performClick();
        assertTrue(sms.getMessenger().isActive());
        assertTrue(smsSwitch.isChecked());
        SwitchCompat phoneSwitch = switchOf(list, phone);
        phoneSwitch.performClick();
        // Idling lets the refusal dialog appear. The messenger stays inactive and its switch is
        // turned back off.
        idle();
        assertEquals(app.getString(R.string.feature_not_available_title), dialogTitle());
        assertFalse(phone.getMessenger().isActive());
        assertFalse(phoneSwitch.isChecked());

        // Tapping the row rather than the switch opens ActivityMessenger, with the messenger key
        // in the MESSENGER extra.
        tap(list, sms);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMessenger.class.getName(), open.getComponent().getClassName());
        assertEquals("SMS", open.getStringExtra("MESSENGER"));

        // A new activity rebuilds the list from stored state, so the summaries show that Phone
        // stayed off and SMS stayed on.
        fixed = (PreferenceCategory) start().findPreference("appSettingsPref"); // the screen shown again
        assertEquals(app.getString(R.string.disabled), fixed.getPreference(0).getSummary());
        assertEquals(app.getString(R.string.enabled), fixed.getPreference(1).getSummary());
    }

    @Test
    public void globalSwitchAndWidgetTurnAnnouncingOnAndOff() {
        // Built through a controller rather than start(), because the test needs to pause the
        // activity later.
        ActivityController<ActivityWhosCalling> controller = Robolectric.buildActivity(ActivityWhosCalling.class).setup();
        idle();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(OnOffWidgetProvider.class, R.layout.widget_onoff);
        assertEquals("on", widgetText(widgets, widget));

        // The action switch is found by its menu item id in the options menu.
        View actionSwitch = shadowOf(controller.get()).getOptionsMenu().findItem(80085).getActionView();
        actionSwitch.performClick();
        assertFalse(settings.isGlobalEnabled());
        // The widget text is checked only after the activity pauses and the looper idles.
        controller.pause();
        idle();
        assertEquals("off", widgetText(widgets, widget));

        Intent widgetTap = new Intent(app, OnOffWidgetProvider.class).setAction(OnOffWidgetProvider.ACTION_TOGGLE);
        // Each ACTION_TOGGLE broadcast flips the global flag and the widget text: off becomes on,
        // and the second send turns it off again.
        app.sendBroadcast(widgetTap);
        idle();
        assertTrue(settings.isGlobalEnabled());
        assertEquals("on", widgetText(widgets, widget));
        app.sendBroadcast(widgetTap);
        idle();
        assertFalse(settings.isGlobalEnabled());
        assertEquals("off", widgetText(widgets, widget));

        settings.setAckPrivacy(false); // before the terms are acknowledged neither switch acts
        actionSwitch.performClick();
        app.sendBroadcast(widgetTap);
        idle();
        // The switch click and the broadcast both left the flag false.
        assertFalse(settings.isGlobalEnabled());
    }

    @Test
    public void carModeCheckboxStoresCarMode() {
        ActivityWhosCalling activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        // The first tap turns car mode on and the second turns it off, so each tap toggles the
        // stored value.
        tap(list, activity.findPreference("bluetoothPref"));
        assertTrue(settings.isCarMode());
        tap(list, activity.findPreference("bluetoothPref"));
        assertFalse(settings.isCarMode());
    }

    @Test
    public void menuEntriesOpenTheirScreensWithTheirText() throws Exception {
        ActivityWhosCalling activity = start();
        // Each row holds the menu title resource, the id of the TextView on the opened screen, and
        // text that view must contain. The terms row renders its HTML resource to plain text, so
        // tags do not break the match.
        Object[][] entries = {
                {R.string.menu_privacy, R.id.textViewTerms, InsightCore.getGUID()},
                {R.string.menu_terms, R.id.textViewTerms, Html.fromHtml(app.getString(R.string.terms)).toString()},
                {R.string.menu_legalNotes, R.id.textViewLegalNotes, "version 1.2.67 (build 2023052301)"},
                {R.string.menu_about, R.id.textViewTerms, app.getString(R.string.about)},
                {R.string.menu_help, R.id.textViewTerms, app.getString(R.string.help)},
        };
        for (Object[] entry : entries) {
            // The item's intent, not a click, decides which screen is built. It is passed to
            // buildActivity so any extras reach that screen.
            Intent intent = menuItem(activity, (Integer) entry[0]).getIntent();
            AppCompatActivity screen = Robolectric.buildActivity(Class.forName(intent.getComponent()
                    .getClassName()).asSubclass(AppCompatActivity.class), intent).setup().get();
            assertEquals(app.getString((Integer) entry[0]), screen.getSupportActionBar().getTitle().toString());
            String text = ((TextView) screen.findViewById((Integer) entry[1])).getText().toString();
            // Checks containment, not equality, and the failure message shows the full text.
            assertTrue(text, text.contains((String) entry[2]));
        }
    }

    @Test
    public void updateItemShowsDialogOrNoUpdateToast() throws Exception {
        // A one-element array so the handler lambda can read a value the test changes between
        // requests.
        String[] served = {"2023052302"};
        // Port 0 lets the system pick a free port on the loopback address, which the URL below
        // then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 sends a chunked body of unknown length. The body is just the served
            // build number.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(served[0].getBytes());
            exchange.close();
        });
        server.start();
        try {
            // Stored before the screen starts.
            settings.put("updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            ActivityWhosCalling activity = start();
            MenuItem update = menuItem(activity, R.string.menu_update);
            MenuBuilder menu = (MenuBuilder) shadowOf(activity).getOptionsMenu(); // taps it as the overflow does

            // performItemAction runs the item as a tap from the overflow menu would. The check
            // finishes asynchronously, so waitFor polls for its result.
            menu.performItemAction(update, 0);
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Build 2023052302 is newer than the 2023052301 shown under legal notes, so an update
            // is offered.
            assertEquals(app.getString(R.string.dialog_app_update_available_title), dialogTitle());

            // Build 2023052300 is older, so the next check ends in the no-update toast instead of
            // a dialog.
            served[0] = "2023052300";
            menu.performItemAction(update, 0);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.dialog_no_app_update), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the server even when an assertion fails, so its thread does not outlive the
            // test.
            server.stop(0);
        }
    }

    @Test
    public void speechSetupOffersInstallThenStartsEngine() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        settings.put("SMS_active", true);
        // An active SMS messenger makes the screen set up speech. Making the default locale
        // available lets the shadow engine accept it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ActivityWhosCalling activity = start();
        ShadowActivity screen = shadowOf(activity);
        PreferenceCategory category = (PreferenceCategory) activity.findPreference("settingsPrefCat");

        // Starting the screen launches the voice-data check for a result.
        ShadowActivity.IntentForResult check = screen.getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // A failed check adds an install entry at index 2 of settingsPrefCat and a dialog whose
        // positive button starts the installer.
        screen.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        idle();
        assertEquals(app.getString(R.string.installTts), category.getPreference(2).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult install = screen.getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.intent.getAction());

        // Back from the installer the data is checked again, and now it passes.
        screen.receiveResult(install.intent, Activity.RESULT_OK, null);
        check = screen.getNextStartedActivityForResult();
        // Clears earlier service starts, so the assertion at the end sees only the start caused by
        // the engine coming up.
        shadowOf(app).clearStartedServices();
        screen.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call its listener itself, so the test reports a successful
        // init by hand. The screen then stores that instance, sets TTS, drops the install entry
        // back to two entries, and starts WhosCallingService.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertSame(tts, settings.getTts());
        assertTrue(settings.getBoolean("TTS", false));
        assertEquals(2, category.getPreferenceCount());
        assertEquals(WhosCallingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
