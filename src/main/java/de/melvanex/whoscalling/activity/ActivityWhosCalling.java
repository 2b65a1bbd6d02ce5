/*
 * Drives the main settings screen: it gates first use behind an accessibility disclosure and a
 * terms-and-privacy consent dialog, then requests permissions and lists installed messengers, each
 * opening its own configuration screen. Each resume rebuilds the messenger rows from the messenger
 * factory and asks ServiceControl to start or update the background service. The action-bar switch
 * and the first-run dialogs flip the stored global-enabled flag and start or stop that service.
 * Text-to-speech setup is a callback chain through onStart, onActivityResult and initialized(),
 * and a stored TTS flag skips the data check once setup has succeeded.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.umlaut.crowd.InsightCore;
import com.umlaut.crowd.enums.ThreeState;
import com.umlaut.crowd.internal.CDC;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.messenger.MessengerPhone;
import de.melvanex.whoscalling.messenger.MessengerSms;
import de.melvanex.whoscalling.preferences.MessengerPreference;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.AppUpdateHelper;
import de.melvanex.whoscalling.utils.IconHelper;
import de.melvanex.whoscalling.utils.NotificationUtils;
import de.melvanex.whoscalling.utils.PermissionUtils;
import de.melvanex.whoscalling.utils.TextToSpeechHelper;
import de.melvanex.whoscalling.widgets.OnOffWidgetProvider;

/**
 * Implements the TTS listener so the helper can report data-check, install and init outcomes back
 * through initialized().
 */
@SuppressWarnings("ALL")
public class ActivityWhosCalling extends AppCompatPreferenceActivity implements TextToSpeechHelper.OnTtsListener {
    private final String TAG = ActivityWhosCalling.class.getSimpleName();

    /**
     * Built lazily in onCreateOptionsMenu, so it is null until the menu is first created, which is
     * why onResume and the disclosure dialog check it first.
     */
    private SwitchCompat mActionSwitch;
    private CheckBoxPreference bluetoothPref;

    private PreferenceCategory settingsPrefCat;
    private PreferenceCategory appSettingsPref;
    private PreferenceCategory customAppSettingsPref;

    /**
     * Stays null until TTS reports missing or unsupported language data; once set, it keeps the
     * install row and its prompt from being added a second time.
     */
    private Preference installTtsPref;

    private GlobalSettings settings;
    private TextToSpeechHelper ttsHelper;
    /**
     * Set only after TTS init succeeds; while non-null, onStart skips the whole setup, and
     * onDestroy shuts the engine down and clears it.
     */
    private TextToSpeech tts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are inflated before the lookups below, because findPreference returns null
        // for keys not yet on the screen.
        addPreferencesFromResource(R.layout.preferences_main);
        setContentView(R.layout.activity_main);
        settings = GlobalSettings.getInstance(getApplicationContext());

        installTtsPref = null;
        settingsPrefCat = (PreferenceCategory) findPreference("settingsPrefCat");

        bluetoothPref = (CheckBoxPreference) findPreference("bluetoothPref");
        bluetoothPref.setIcon(IconHelper.colorIcon(this, getResources().getDrawable(R.drawable.bluetooth)));
        bluetoothPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Car mode is stored at once, and returning true lets the checkbox keep the new
                // state.
                settings.setCarMode((Boolean) newValue);
                return true;
            }
        });

        Preference settingsPref = findPreference("settingsPref");
        settingsPref.setIcon(IconHelper.colorIcon(this, getResources().getDrawable(R.drawable.ic_launcher_settings)));
        settingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent settingsActivity = new Intent(ActivityWhosCalling.this, ActivitySettings.class);
                startActivity(settingsActivity);
                return true;
            }
        });


        appSettingsPref = (PreferenceCategory) findPreference("appSettingsPref");

        // First-run gates run in order: the accessibility disclosure, then the terms consent. Only
        // when both flags are already stored does this path upload and request permissions
        // directly; otherwise the dialogs continue the chain from their buttons.
        if (!settings.getAccessibility()) {
            showAccessibility();
        } else if (!settings.getAckPrivacy()) {
            ackTermsDialog();
        } else {
            uploadIfPowerSavingMode();
            requestPermissions();
        }

        // The update prompt needs a build whose use_full_permissions resource is true and stored
        // consent, and the flag is cleared right after showing, so it appears once per time the
        // flag is set.
        if (getResources().getBoolean(R.bool.use_full_permissions)) {
            if (settings.getAckPrivacy() && settings.getShowUpdateDialog()) {
                showAppUpdateAvailableDialog();
                settings.setShowUpdateDialog(false);
            }
        }
    }

    private void uploadIfPowerSavingMode() {
        // Uploads only when power saving is reported as Enabled and the core is initialized; any
        // other ThreeState value skips it.
        if (CDC.getPowerSaveMode(this) == ThreeState.Enabled) {
            if (InsightCore.isInitialized()) {
                InsightCore.getUploadManager().uploadFiles(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Releases the engine kept after a successful init; clearing the field lets a later
        // onStart begin a fresh setup.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds both messenger categories from the factory's refreshed list. Phone and SMS rows go
     * into the fixed category; every other installed messenger goes into a category created anew
     * on each call and removed again if it ends up empty. Each row's enabled state mirrors the
     * global flag, so this is rerun after that flag changes.
     */
    private void updateApps() {
        try {
            // Update the list of supported messengers
            MessengerFactory.getInstance(this).update();

            // 1. remove all existing listeners
            for (int i = 0; i < appSettingsPref.getPreferenceCount(); i++) {
                Preference pref = appSettingsPref.getPreference(i);
                pref.setOnPreferenceChangeListener(null);
            }
            // Listeners are detached before the rows are dropped, so the discarded rows keep no
            // callbacks into this activity.
            appSettingsPref.removeAll();

            // Remove custom category entries first, then recreate
            if (customAppSettingsPref != null) {
                for (int i = 0; i < customAppSettingsPref.getPreferenceCount(); i++) {
                    Preference pref = customAppSettingsPref.getPreference(i);
                    pref.setOnPreferenceChangeListener(null);
                }
                customAppSettingsPref.removeAll();
                // The old custom category is taken off the screen so that the one created next
                // replaces it instead of stacking a second category.
                getPreferenceScreen().removePreference(customAppSettingsPref);
            }

            customAppSettingsPref = new PreferenceCategory(this);
            customAppSettingsPref.setTitle(R.string.appSettingsPref);
            getPreferenceScreen().addPreference(customAppSettingsPref);

            // 2. add the new ones
            for (final Messenger m : MessengerFactory.getInstance(this).getList()) {
                // Messengers that are not installed get no row at all.
                if (!m.isInstalled())
                    continue;

                final MessengerPreference preference = new MessengerPreference(this, m);

                preference.setTitle(m.getAppTitle());
                preference.setIcon(m.getDrawable());
                preference.setEnabled(settings.isGlobalEnabled());
                // Rows are recreated on every resume, after onStart, so the summary is set here.
                preference.setSummary(m.isActive() ? R.string.enabled : R.string.disabled);

                // Placement compares exact classes, whereas the click handler below uses
                // instanceof checks.
                if(m.getClass() == MessengerPhone.class || m.getClass() == MessengerSms.class)
                    appSettingsPref.addPreference(preference);    // phone and sms stay in the fixed category
                else
                    customAppSettingsPref.addPreference(preference);

                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // check messenger permission
                        if (m instanceof MessengerPhone) {
                            MessengerPhone messenger = (MessengerPhone) m;
                            if (!messenger.hasPermission()) {
                                // Without the permission the click only shows the feature dialog
                                // and the configuration screen is not opened; the click still
                                // counts as handled.
                                PermissionUtils.showFeatureNotAvailableDialog(ActivityWhosCalling.this);
                                return true;
                            }
                        } else if (m instanceof MessengerSms) {
                            MessengerSms messenger = (MessengerSms) m;
                            if (!messenger.hasPermission()) {
                                PermissionUtils.showFeatureNotAvailableDialog(ActivityWhosCalling.this);
                                return true;
                            }
                        }
                        Intent configureActivity = new Intent(ActivityWhosCalling.this, ActivityMessenger.class);
                        // The configuration screen identifies the messenger by its app key under
                        // the MESSENGER extra.
                        configureActivity.putExtra("MESSENGER", m.getAppKey());
                        startActivity(configureActivity);
                        return true;
                    }

                });
            }

            // When no messenger besides phone and SMS is installed, the empty category is removed
            // from the screen; the field still references it, and the next rebuild replaces it.
            if (customAppSettingsPref.getPreferenceCount() == 0) {
                getPreferenceScreen().removePreference(customAppSettingsPref);
            }
        } finally {
            // Runs whether or not the rebuild throws, so the service is started or updated with
            // the current settings after every rebuild attempt.
            ServiceControl.getInstance(this).startOrUpdateService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on each resume so that changes made in the configuration screens, such
        // as a messenger's active state, appear when returning here.
        updateApps();

        invalidateOptionsMenu();

        // Car mode and the switch are reloaded from settings, since either may have changed while
        // the activity was not in front.
        bluetoothPref.setChecked(settings.isCarMode());

        if (mActionSwitch != null) {
            mActionSwitch.setChecked(settings.isGlobalEnabled());
        }

        // Clears any shown notification with this id each time the screen comes to the front.
        NotificationUtils.removeNotification(this, 444);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update summaries
        for (int i = 0; i < appSettingsPref.getPreferenceCount(); i++) {
            if (appSettingsPref.getPreference(i) instanceof MessengerPreference) {
                MessengerPreference mp = (MessengerPreference) appSettingsPref.getPreference(i);
                if (mp.getMessenger().isActive()) {
                    mp.setSummary(getString(R.string.enabled));
                } else {
                    mp.setSummary(getString(R.string.disabled));
                }
            }
        }

        /* check tts data */
        if (tts == null) {
            ttsHelper = new TextToSpeechHelper(this);
            if (!settings.getBoolean("TTS", false)) {
                ttsHelper.checkTtsData(this);
            } else {
                ttsHelper.initTts(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Request: " + requestCode + ", Result: " + resultCode);
        // A data-check result is passed to the helper, while returning from the install screen
        // starts a fresh data check, so newly installed data is verified before init.
        if (requestCode == TextToSpeechHelper.resultCodeCheckData) {
            Log.d("TTS", "requestCode == TextToSpeechHelper.resultCodeCheckData, Result: " + resultCode);
            ttsHelper.onCheckResult(resultCode);
        } else if (requestCode == TextToSpeechHelper.resultCodeInstallData) {
            Log.d("TTS", "requestCode == TextToSpeechHelper.resultCodeInstallData, Result: " + resultCode);
            ttsHelper.checkTtsData(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Invalidating the menu calls this again, so all items are cleared first to avoid
        // duplicates.
        menu.clear();

        MenuItem itemSwitch = menu.add(Menu.NONE, 80085, Menu.NONE, getResources().getString(R.string.menu_switch));
        itemSwitch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The switch is built once and reused across menu rebuilds, keeping its click listener;
        // each rebuild only attaches it to the new item.
        if (mActionSwitch == null) {
            mActionSwitch = new SwitchCompat(this);
            mActionSwitch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mActionSwitch.setGravity(Gravity.CENTER_VERTICAL);

            // Adds 20 dp of right padding only on devices with a permanent menu key, converted to
            // pixels with rounding: at density 1.5, 20 × 1.5 + 0.5 = 30.5, which the cast turns
            // into 30 px.
            if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                final float scale = getResources().getDisplayMetrics().density;
                mActionSwitch.setPadding(0, 0, (int) (20 * scale + 0.5f), 0);
            }

            mActionSwitch.setTextOff("OFF");
            mActionSwitch.setTextOn("ON");
            mActionSwitch.setChecked(settings.isGlobalEnabled());
            mActionSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View buttonView) {
                    // Ignored until the privacy terms are acknowledged; the switch shows the stored flag again.
                    if (!settings.getAckPrivacy()) {
                        mActionSwitch.setChecked(settings.isGlobalEnabled());
                        return;
                    }

                    // Toggles from the stored flag rather than the switch's own checked state,
                    // then resyncs the switch to whatever was stored.
                    if (!settings.isGlobalEnabled()) {
                        settings.setGlobalEnabled(true);
                        ServiceControl.getInstance(ActivityWhosCalling.this).startService();
                    } else {
                        settings.setGlobalEnabled(false);
                        ServiceControl.getInstance(ActivityWhosCalling.this).stopService(true);
                    }
                    mActionSwitch.setChecked(settings.isGlobalEnabled());

                    // Rebuilding the rows applies the new global flag to each row's enabled state
                    // and asks ServiceControl to start or update the service.
                    updateApps();
                }
            });
        }
        itemSwitch.setActionView(mActionSwitch);

        // Items with an intent and no click listener are launched by the default menu handling
        // when selected, since onOptionsItemSelected leaves them unhandled.
        MenuItem itemPrivacy = menu.add(R.string.menu_privacy);
        itemPrivacy.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemPrivacy.setIntent(new Intent(this, ActivityPrivacy.class));

        MenuItem itemTerms = menu.add(R.string.menu_terms);
        itemTerms.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemTerms.setIntent(new Intent(this, ActivityTerms.class));

        MenuItem itemLegalNotes = menu.add(R.string.menu_legalNotes);
        itemLegalNotes.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemLegalNotes.setIntent(new Intent(this, ActivityLegalNotes.class));

        MenuItem itemAbout = menu.add(R.string.menu_about);
        itemAbout.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemAbout.setIntent(new Intent(this, ActivityAbout.class));

        MenuItem itemHelp = menu.add(R.string.menu_help);
        itemHelp.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        itemHelp.setIntent(new Intent(this, ActivityHelp.class));

        // The manual update check is added only in builds whose use_full_permissions resource is
        // true.
        if (getResources().getBoolean(R.bool.use_full_permissions)) {
            MenuItem itemUpdate = menu.add(R.string.menu_update);
            itemUpdate.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            itemUpdate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The version check runs on a background thread; its result is posted to the
                    // main looper because the dialog and the toast must be shown on the UI thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final Boolean updateAvailable = AppUpdateHelper.isNewVersionAvailable();

                            // Continue on the UI thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result is handled like "no update" and shows the
                                    // toast.
                                    if (updateAvailable != null && updateAvailable) {
                                        showAppUpdateAvailableDialog();
                                    } else {
                                        Toast.makeText(ActivityWhosCalling.this, R.string.dialog_no_app_update, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates only; the informational items open through their attached intents.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initialized(TextToSpeech tts, TextToSpeechHelper.TtsResult result) {
        // Advances the TTS setup chain; any other result is only logged.
        Log.d("TTS", "initialized: " + result.toString());

        if (result == TextToSpeechHelper.TtsResult.LANG_MISSING_DATA || result == TextToSpeechHelper.TtsResult.LANG_NOT_SUPPORTED) {
            if (installTtsPref == null) {
                Log.d("TTS", "installTtsPref == null");
                installTtsPref = new Preference(this);
                installTtsPref.setTitle(getString(R.string.installTts));
                installTtsPref.setIcon(IconHelper.colorIcon(this, getResources().getDrawable(R.drawable.sym_def_app_icon)));
                installTtsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ttsHelper.installTtsData(ActivityWhosCalling.this);
                        return true;
                    }
                });
                settingsPrefCat.addPreference(installTtsPref);

                AlertDialog.Builder ttsAlert = new AlertDialog.Builder(this);
                ttsAlert.setMessage(getString(R.string.ttsErrorMessage) + "\n" + getString(R.string.ttsErrorDownloadNow));
                // Not cancelable, so the user must choose download or cancel; cancel leaves the
                // install row on the screen for later.
                ttsAlert.setCancelable(false);
                ttsAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ttsHelper.installTtsData(ActivityWhosCalling.this);
                    }
                });
                ttsAlert.setNegativeButton(android.R.string.cancel, null);
                ttsAlert.show();
            }
        } else if (result == TextToSpeechHelper.TtsResult.CHECK_OK) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A passing data check leads straight into engine init, with this activity again as
            // listener.
            ttsHelper.initTts(this);
        } else if (result == TextToSpeechHelper.TtsResult.SUCCESS) {
            // On success the engine is shared through settings and kept here, so onStart skips
            // setup and onDestroy can shut it down.
            settings.setTts(tts);
            this.tts = tts;
            if (installTtsPref != null) {
                settingsPrefCat.removePreference(installTtsPref);
            }

            ServiceControl.getInstance(ActivityWhosCalling.this).startOrUpdateService();

            // Storing the flag makes later starts skip the data check and init the engine
            // directly.
            settings.put("TTS", true);
        }
    }

    /**
     * Shows the non-cancelable consent dialog. The button reads OK only while both boxes are
     * ticked and reads decline otherwise; pressing it with either box unticked closes the
     * activity.
     */
    private void ackTermsDialog() {
        NotificationUtils.removeNotification(this, 333);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_start);
        dialog.setCancelable(false);

        TextView dialogMessage = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        TextView dialogMessageDataProcessing = (TextView) dialog.findViewById(R.id.tv_dialog_data_processing);
        TextView dialogTerms = (TextView) dialog.findViewById(R.id.tv_terms_link);
        TextView dialogPrivacy = (TextView) dialog.findViewById(R.id.tv_privacy_link);
        final CheckBox checkBoxDialogTerms = (CheckBox) dialog.findViewById(R.id.cb_terms_accept);
        final CheckBox checkBoxDialogPrivacy = (CheckBox) dialog.findViewById(R.id.cb_privacy_accept);
        final Button buttonCancelOk = (Button) dialog.findViewById(R.id.button_dialog_cancel_ok);

        dialogMessage.setText(Html.fromHtml(getString(R.string.dialog_sponsored_message)));
        dialogMessageDataProcessing.setText(Html.fromHtml(getString(R.string.dialog_data_processing)));
        // Must run after the HTML text is set, because it wraps the view's current text in a
        // clickable span.
        setupPrivacySpan(dialogMessageDataProcessing);
        dialogPrivacy.setText(Html.fromHtml(getString(R.string.dialog_sponsored_accept_privacy)));
        dialogTerms.setText(Html.fromHtml(getString(R.string.dialog_sponsored_accept_terms)));

        dialogTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTerms();
            }
        });

        // Both checkbox handlers apply the same rule, so the label reflects the pair whichever box
        // changed last.
        checkBoxDialogTerms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                if (checkBoxDialogTerms.isChecked() && checkBoxDialogPrivacy.isChecked())
                    buttonCancelOk.setText(android.R.string.ok);
                else
                    buttonCancelOk.setText(R.string.dialog_sponsored_decline);
            }
        });

        checkBoxDialogPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                if (checkBoxDialogTerms.isChecked() && checkBoxDialogPrivacy.isChecked())
                    buttonCancelOk.setText(android.R.string.ok);
                else
                    buttonCancelOk.setText(R.string.dialog_sponsored_decline);
            }
        });

        buttonCancelOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {

                if (checkBoxDialogTerms.isChecked() && checkBoxDialogPrivacy.isChecked()) {
                    dialog.cancel();

                    // Consent is stored before services are enabled and rows rebuilt, so from now
                    // on the action switch accepts toggles instead of reverting them.
                    settings.setAckPrivacy(true);
                    setCoreServicesEnabled(true);

                    mActionSwitch.setChecked(settings.isGlobalEnabled());
                    updateApps();

                    invalidateOptionsMenu();
                    requestPermissions();

                } else {
                    dialog.cancel();

                    // Declining closes the screen without storing consent, so the dialog appears
                    // again on the next launch once the disclosure is accepted.
                    finish();
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows the accessibility disclosure. If consent was already given, the global flag is cleared
     * and the service stopped while the disclosure is pending; accepting restores both, and
     * declining closes the activity.
     */
    private void showAccessibility() {
        if (settings.getAckPrivacy()) {
            settings.setGlobalEnabled(false);
            ServiceControl.getInstance(this).stopService(true);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.accessibility_disclosure_title)
                .setMessage(R.string.accessibility_disclosure_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_sponsored_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setAccessibility(true);
                        // Without prior consent only the disclosure flag is stored; a fully
                        // granted permission result then opens the consent dialog.
                        if (settings.getAckPrivacy()) {
                            settings.setGlobalEnabled(true);
                            ServiceControl.getInstance(ActivityWhosCalling.this).startService();
                            if (mActionSwitch != null)
                                mActionSwitch.setChecked(true);

                            updateApps();
                            invalidateOptionsMenu();
                        }
                        requestPermissions();
                    }
                }).create().show();
    }

    private void showTerms() {
        final AlertDialog.Builder alertTerms = new AlertDialog.Builder(this);
        alertTerms.setTitle(R.string.dialog_terms_title);
        alertTerms.setCancelable(false);
        alertTerms.setMessage(Html.fromHtml(getString(R.string.terms)));

        alertTerms.setPositiveButton(R.string.dialog_terms_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog alert = alertTerms.create();
        alert.show();

        // The message view is only available after show()
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setTextSize(14);
    }

    private void showPrivacy() {
        final AlertDialog.Builder alertPrivacy = new AlertDialog.Builder(this);
        alertPrivacy.setTitle(R.string.menu_privacy);
        alertPrivacy.setCancelable(false);
        alertPrivacy.setMessage(Html.fromHtml(getString(R.string.privacy)));

        alertPrivacy.setPositiveButton(R.string.dialog_terms_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog alert = alertPrivacy.create();
        alert.show();

        // The message view is only available after show()
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setTextSize(14);
    }

    /**
     * Makes the privacy link text inside the data-processing message clickable. The span runs from
     * the first index of the link string to that index plus its length, so the string must occur
     * in the message; for example, at index 10 with length 7, characters 10 to 17 become the link.
     */
    private void setupPrivacySpan(TextView dialogMessageDataProcessing) {
        CharSequence text = dialogMessageDataProcessing.getText();

        String lnkText = getString(R.string.dialog_sponsored_message_privacy_link);

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPrivacy();
            }
        };
        SpannableString link = new SpannableString(text);
        link.setSpan(clickableSpanPrivacy,
                text.toString().indexOf(lnkText),
                text.toString().indexOf(lnkText) + lnkText.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        dialogMessageDataProcessing.setText(link);
        // LinkMovementMethod lets the span receive taps, and the transparent highlight hides the
        // tap color.
        dialogMessageDataProcessing.setMovementMethod(LinkMovementMethod.getInstance());
        dialogMessageDataProcessing.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Switches seven core collection services together; in this activity it is only called with
     * true, after consent.
     */
    private void setCoreServicesEnabled(boolean bEnabled) {
        InsightCore.setConnectivityTestEnabled(bEnabled);
        InsightCore.setCoverageMapperServiceEnabled(bEnabled);
        InsightCore.setAppUsageServiceEnabled(bEnabled);
        InsightCore.setVoiceServiceEnabled(bEnabled);
        InsightCore.setTrafficAnalyzerEnabled(bEnabled);
        InsightCore.setWifiScanServiceEnabled(bEnabled);
        InsightCore.setBackgroundTestServiceEnabled(bEnabled);
    }

    /**
     * Asks every placed on/off widget to redraw by broadcasting an update carrying all of their
     * ids to the provider.
     */
    private void updateWidget() {
        Intent intent = new Intent(this, OnOffWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), OnOffWidgetProvider.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Widgets are refreshed whenever the screen is left, so they reflect any change to the
        // global flag made here.
        updateWidget();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        int sum = 0;
        boolean bShowSettings = false;
        for (int i = 0; i < grantResults.length; i++) {
            int gr = grantResults[i];
            sum += gr;
            // A denial for which no rationale should be shown tells the explanation dialog to
            // offer the app settings instead.
            if (gr == PackageManager.PERMISSION_DENIED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                bShowSettings = true;
            }
        }

        if (sum != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.permissionExplanationDialog(this, bShowSettings, false);
        } else {
            // With every permission granted and no consent stored yet, the consent dialog follows;
            // an empty result from a cancelled request also sums to 0 and reaches this branch.
            if (!settings.getAckPrivacy())
                this.ackTermsDialog();
        }
    }

    /**
     * request needed permissions
     */
    private void requestPermissions() {
        PermissionUtils.checkAndRequestPermissions(this, true);
    }

    /**
     * Offers the upgrade page: OK opens it in a viewer, and cancel defers the prompt.
     */
    private void showAppUpdateAvailableDialog() {
        AlertDialog.Builder alertUpdate = new AlertDialog.Builder(this);
        alertUpdate.setTitle(R.string.dialog_app_update_available_title);
        alertUpdate.setCancelable(false);
        alertUpdate.setMessage(R.string.dialog_app_update_available_text);

        alertUpdate.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://vendor.example/html/pro.html"));
                startActivity(i);
            }
        });

        alertUpdate.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deferral below is 24 × 86,400,000 ms = 2,073,600,000 ms, computed in long
                // arithmetic because DAY_IN_MILLIS is a long.
                dialog.cancel();

                // Asks again in 24 days.
                AppUpdateHelper.checkAgainForUpdateIn(ActivityWhosCalling.this, DateUtils.DAY_IN_MILLIS * 24);
            }
        });

        final AlertDialog alert = alertUpdate.create();
        alert.show();
    }
}
