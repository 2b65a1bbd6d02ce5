/*
 * Exercises three screens reached from the settings flow, each built directly with Robolectric.
 * ActivitySettings formats the name choice, starts the foreground service and opens the other two
 * screens. ActivityContacts lists contacts from FakeContactsProvider and stores custom names
 * through ContactHelper. ActivityApps lists launcher apps installed into the shadow package
 * manager and saves the checked ones under "apps". Each test checks the result where the app keeps
 * it: GlobalSettings, ContactHelper, MessengerFactory, or the started-activity and started-service
 * queues.
 */
package de.melvanex.whoscalling;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.melvanex.whoscalling.activity.ActivityApps;
import de.melvanex.whoscalling.activity.ActivityContacts;
import de.melvanex.whoscalling.activity.ActivitySettings;
import de.melvanex.whoscalling.messenger.MessengerAccessibility;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.services.WhosCallingService;
import de.melvanex.whoscalling.utils.ContactHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 10: the settings screen, the contacts editor and the app picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {
    @Test
    public void settingsScreenFormatsServiceContactsAndApps() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Phone is active with its permission granted, so the settings screen shows it as usable.
        GlobalSettings.getInstance(app).put("Phone_active", true);
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        Preference format = activity.findPreference("formatOfNamePref");
        assertEquals("Display name", format.getSummary());

        click(activity, "formatOfNamePref");
        // Item 1 of the format list shows "Family name" and is stored as the string "1", not an
        // int.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Family name", format.getSummary());
        assertEquals("1", GlobalSettings.getInstance(app).getString("formatOfNamePref", null));

        // Drains services started while the screen opened, so the next read gets the one the click
        // started.
        while (shadowOf(app).getNextStartedService() != null) { }
        click(activity, "foregroundServicePref");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WhosCallingService.class.getName(), started.getComponent().getClassName());

        // These two rows open the contacts editor and the app picker as separate activities.
        click(activity, "customEditContactsPref");
        assertEquals(ActivityContacts.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "appsPref");
        assertEquals(ActivityApps.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsEditorStoresCustomNameAndActiveFlag() {
        FakeContactsProvider.install();
        FakeContactsProvider.add(1, "Anna", "Berg", "0171111");
        FakeContactsProvider.add(2, "Carl", "Diaz", "0172222");
        ActivityContacts activity = Robolectric.buildActivity(ActivityContacts.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Child 0 is the first row laid out, which is Anna.
        View row = list.getChildAt(0);
        assertEquals("Anna Berg", ((TextView) row.findViewById(android.R.id.title)).getText().toString());

        // Tapping a row opens a dialog with a custom name, a use-custom-name flag and an active
        // flag for that contact.
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EditTextCustomName)).setText("Annie");
        ((CheckBox) dialog.findViewById(R.id.CheckBoxUseCustomName)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxContactActive)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Reads the stored values back by contact id 1 through a new ContactHelper.
        ContactHelper.ContactCustomInformation info = new ContactHelper(app).getCustomInfo(1);
        assertEquals("Annie", info.customName);
        assertTrue(info.useCustomName);
        assertFalse(info.isActive);
        // The row is looked up again after saving, and its summary now shows the custom name.
        TextView summary = list.getChildAt(0).findViewById(android.R.id.summary);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals("Annie", summary.getText().toString());
    }

    /**
     * Installs a package together with an activity that has a MAIN/LAUNCHER filter, so queries for
     * launcher activities return it.
     */
    private void installLauncherApp(String pkg, String label) throws Exception {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appPickerSavesCheckedLauncherApps() throws Exception {
        installLauncherApp("com.example.alpha", "Alpha");
        installLauncherApp("com.example.beta", "Beta");
        // WhatsApp is installed like the others but does not appear in the picker.
        installLauncherApp("com.whatsapp", "WhatsApp");
        ActivityController<ActivityApps> controller = Robolectric.buildActivity(ActivityApps.class).setup();
        idle();
        ListView list = controller.get().findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((ActivityApps.App) list.getAdapter().getItem(i)).appInfo.packageName);
        }
        // The list shows only alpha and beta, in that order.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), shown);

        ViewGroup frame = list.getChildAt(0).findViewById(android.R.id.widget_frame);
        // The last child of the first row's widget frame is its check control.
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        // The checked apps are saved when the picker pauses, not when the box is clicked.
        controller.pause();

        assertEquals(Arrays.asList("com.example.alpha"), GlobalSettings.getInstance(app).getVector("apps"));
        // Once saved, the factory returns an accessibility messenger for the package.
        assertTrue(MessengerFactory.getInstance(app).getMessenger("com.example.alpha") instanceof MessengerAccessibility);
    }
}
