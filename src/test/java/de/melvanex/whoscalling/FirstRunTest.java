/*
 * Robolectric tests that walk the main screen's first-run chain: the disclosure dialog, the
 * permission request and then the terms dialog, plus the ways that declining ends the activity.
 * The tests act as the user and the system would. They press dialog buttons, click views and
 * answer the permission request through answerPermissions, and they call idle after each step so
 * that posted work runs before the next check. Settings stored beforehand choose where in the
 * chain a start begins.
 */
package de.melvanex.whoscalling;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the main screen's first run (disclosure, permissions, terms) and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends TestSupport {
    /**
     * The permissions the first run asks for; the first test checks that the request holds this
     * many entries.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS};

    /** The system's answer to the app's last permission request, each permission granted or not. */
    private static void answerPermissions(ActivityWhosCalling activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer, and the request code is handed back so
        // the activity matches the answer to its own request.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private static void click(Dialog dialog, int id) {
        // Clicks a view inside a custom dialog by its id; idle then runs the work the click
        // posted.
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void firstStartGoesDisclosurePermissionsTerms() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityWhosCalling activity = start();

        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.accessibility_disclosure_title), shadowOf(disclosure).getTitle().toString());
        // No permission request may happen before the disclosure is accepted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.getAccessibility());
        // Accepting the disclosure stores the flag and triggers one request that covers all
        // permissions.
        assertEquals(PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        answerPermissions(activity, true);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // The terms come in a separate dialog, not in the reused disclosure.
        assertNotSame(disclosure, terms);
        click(terms, R.id.cb_terms_accept);
        click(terms, R.id.cb_privacy_accept);
        Button button = terms.findViewById(R.id.button_dialog_cancel_ok);
        // With both boxes ticked, the button reads OK.
        assertEquals(app.getString(android.R.string.ok), button.getText().toString());
        button.performClick();
        idle();

        assertTrue(settings.getAckPrivacy());
        assertFalse(terms.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void decliningDisclosureOrTermsFinishes() {
        ActivityWhosCalling activity = start();
        // Declining the disclosure finishes the activity and leaves the accessibility flag off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(settings.getAccessibility());

        // Disclosure accepted earlier, terms not yet: the terms dialog comes first, one box is not enough.
        settings.setAccessibility(true);
        activity = start();
        Dialog terms = ShadowDialog.getLatestDialog();
        // The privacy box stays unticked, so pressing the button ends the activity and ackPrivacy
        // stays false.
        click(terms, R.id.cb_terms_accept);
        click(terms, R.id.button_dialog_cancel_ok);
        assertTrue(activity.isFinishing());
        assertFalse(settings.getAckPrivacy());
    }

    @Test
    public void refusedPermissionShowsExplanationDialog() {
        settings.setAccessibility(true);
        settings.setAckPrivacy(true);
        ActivityWhosCalling activity = start();
        shadowOf(app).clearNextStartedActivities(); // the text-to-speech check

        // "Don't ask again": no rationale any more, so the button leads to the app's settings page.
        answerPermissions(activity, false);
        // Rationale flags are false until set, so this denial counts as permanent and the
        // explanation's button opens settings.
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_explanation_title), shadowOf(explanation).getTitle().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settingsPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.getAction());
        // The settings page is addressed by a package: URI built from the app's package name.
        assertEquals("package:" + app.getPackageName(), settingsPage.getDataString());

        // Refused once: the rationale may still be shown, so the button asks again.
        for (String permission : PERMISSIONS) {
            // Setting the rationale flag for every permission makes the same denial count as a
            // first refusal.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        answerPermissions(activity, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This time no activity is started; instead, a new permission request object shows that
        // the activity asked again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
    }
}
