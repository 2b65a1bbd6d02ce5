/*
 * Settings screen for one messenger, chosen by the "MESSENGER" string in the launching intent and
 * fetched from MessengerFactory. onCreate looks up the preferences from the XML resource, removes
 * those that do not apply to ring or non-ring messengers, and seeds them from the messenger's
 * current values. Later edits arrive in onPreferenceChange and onPreferenceClick and are written
 * straight back to the messenger; pause settings use dialogs built in configureRingPause or
 * configureNotificationPause. setActive enables or disables the preferences together and starts or
 * stops the background service to match.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerAccessibility;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.widgets.SpinEdit;

public class ActivityMessenger extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Pairs a label with the value it stands for; toString returns the label, so an ArrayAdapter
     * shows the text while the code reads the value back with getItem.
     */
    public class TextItemPair<T> {
        public TextItemPair(String text, T item) {
            this.text = text;
            this.item = item;
        }

        private String text = null;
        private T item = null;

        public String getText() {
            return text;
        }

        public T getItem() {
            return item;
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    /**
     * Preferences looked up in onCreate; the listener methods tell them apart by comparing
     * references.
     */
    private CheckBoxPreference activePref = null;
    private Preference pausePref = null;
    private EditTextPreference textPref = null;
    private Preference testPref = null;
    private ListPreference volumePref = null;
    private ListPreference callVolumePref = null;
    private ListPreference audioStreamPref = null;
    private CheckBoxPreference lowerRingPref = null;
    private PreferenceCategory settingCategory = null;

    /**
     * Messenger whose settings this screen edits; assigned in onCreate and used by every handler
     * afterwards, so it stays null only when onCreate finishes early.
     */
    private Messenger messenger = null;

    /**
     * Shows a dialog with one SpinEdit preloaded with the messenger's pause; OK stores the edited
     * value with setPause, Cancel leaves it unchanged.
     */
    private void configureNotificationPause() {
        // The layout is inflated into this LinearLayout so findViewById on it can reach the
        // SpinEdit.
        LinearLayout view = new LinearLayout(ActivityMessenger.this);
        final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.sms_pauses, view);
        final SpinEdit spinEdit = (SpinEdit) view.findViewById(R.id.SpinEditSmsPauseInitial);
        spinEdit.setValue(messenger.getPause());
        new AlertDialog.Builder(this).setTitle(getString(R.string.customSmsPausesPref)).setView(view).setInverseBackgroundForced(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        messenger.setPause(spinEdit.getValue());
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Dialog for ring messengers with the initial pause, the pause between repetitions and a
     * repetition count; nothing is written to the messenger until OK is pressed.
     */
    private void configureRingPause() {
        final LinearLayout view = new LinearLayout(ActivityMessenger.this);
        final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.call_pauses, view);
        final SpinEdit spinEditPauseInitial = (SpinEdit) view.findViewById(R.id.SpinEditPauseInitial);
        spinEditPauseInitial.setValue(messenger.getPause());
        final SpinEdit spinEditPauseBetween = (SpinEdit) view.findViewById(R.id.SpinEditPauseBetween);
        spinEditPauseBetween.setValue(messenger.getPauseBetween());
        final Spinner spinnerRepeat = (Spinner) view.findViewById(R.id.spinnerRepeat);
        final ArrayAdapter<TextItemPair<Integer>> adapterRepeat = new ArrayAdapter<TextItemPair<Integer>>(this, android.R.layout.simple_spinner_item);
        adapterRepeat.setDropDownViewResource(R.layout.spinner_dropdown_item);
        adapterRepeat.add(new TextItemPair<Integer>(getString(R.string.none), 0));
        adapterRepeat.add(new TextItemPair<Integer>("1", 1));
        adapterRepeat.add(new TextItemPair<Integer>("2", 2));
        adapterRepeat.add(new TextItemPair<Integer>("3", 3));
        adapterRepeat.add(new TextItemPair<Integer>("4", 4));
        adapterRepeat.add(new TextItemPair<Integer>("5", 5));
        // An infinite repetition count is stored as Integer.MAX_VALUE.
        adapterRepeat.add(new TextItemPair<Integer>(getString(R.string.infinite), Integer.MAX_VALUE));
        spinnerRepeat.setAdapter(adapterRepeat);
        // Selects the entry whose value equals the stored count; if none matches, for example a
        // stored 7, the spinner keeps its first entry selected.
        int repetitions = messenger.getRepetitions();
        for (int i = 0; i < adapterRepeat.getCount(); ++i) {
            if (adapterRepeat.getItem(i).getItem().intValue() == repetitions) {
                spinnerRepeat.setSelection(i);
                break;
            }
        }
        // The pause between repetitions only applies when there is at least one repetition, so it
        // is disabled for "none" (0).
        spinEditPauseBetween.setEnabled(repetitions > 0);
        // Keeps that enabled state in step as the user changes the count.
        spinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                TextItemPair<Integer> selection = (TextItemPair<Integer>) spinnerRepeat.getItemAtPosition(position);
                int repetitions = selection.getItem().intValue();
                spinEditPauseBetween.setEnabled(repetitions > 0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        new AlertDialog.Builder(this).setTitle(getString(R.string.customCallAdvancedPref)).setView(view).setInverseBackgroundForced(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Looks the SpinEdits up again through the dialog view; they are the same
                        // widgets captured above.
                        SpinEdit spinEditPauseInitial = (SpinEdit) view.findViewById(R.id.SpinEditPauseInitial);
                        messenger.setPause(spinEditPauseInitial.getValue());
                        SpinEdit spinEditPauseBetween = (SpinEdit) view.findViewById(R.id.SpinEditPauseBetween);
                        messenger.setPauseBetween(spinEditPauseBetween.getValue());
                        TextItemPair<Integer> selection = (TextItemPair<Integer>) spinnerRepeat.getSelectedItem();
                        messenger.setRepetitions(selection.getItem());
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before any findPreference lookup below.
        addPreferencesFromResource(R.layout.preferences_messenger);
        setContentView(R.layout.activity_messenger);
        // Without a messenger key there is nothing to edit, so the activity closes before touching
        // any preference.
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("MESSENGER")) {
            finish();
            return;
        }
        String key = getIntent().getExtras().getString("MESSENGER");
        messenger = MessengerFactory.getInstance(this).getMessenger(key);

        settingCategory = (PreferenceCategory) findPreference("settingCategory");
        // Both the category and the action bar are titled with the messenger's app title followed
        // by the settings string.
        settingCategory.setTitle(messenger.getAppTitle() + " " + getString(R.string.settings));
        getSupportActionBar().setTitle(messenger.getAppTitle() + " " + getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pausePref = findPreference("pausePref");
        pausePref.setOnPreferenceClickListener(this);

        activePref = (CheckBoxPreference) findPreference("activePref");
        activePref.setOnPreferenceChangeListener(this);
        activePref.setChecked(messenger.isActive());
        activePref.setIcon(messenger.getDrawable());
        // Summary says calls for ring messengers, notifications when the class is exactly
        // MessengerAccessibility, and messages otherwise.
        if (messenger.isRing()) {
            activePref.setSummary(R.string.callsActive);
        } else if (messenger.getClass() == MessengerAccessibility.class) {
            activePref.setSummary(R.string.notificationsActive);
        } else {
            activePref.setSummary(R.string.messagesActive);
        }

        volumePref = (ListPreference) findPreference("volumePref");
        volumePref.setOnPreferenceChangeListener(this);

        callVolumePref = (ListPreference) findPreference("callVolumePref");
        callVolumePref.setOnPreferenceChangeListener(this);

        audioStreamPref = (ListPreference) findPreference("audioStreamPref");
        audioStreamPref.setOnPreferenceChangeListener(this);

        lowerRingPref = (CheckBoxPreference) findPreference("lowerRingPref");
        lowerRingPref.setOnPreferenceChangeListener(this);

        // Ring messengers keep callVolumePref and lowerRingPref and rename the pause entry to the
        // advanced call settings; others keep volumePref and lose the ring-only entries. Removed
        // preferences stay referenced in the fields, so setActive still toggles them.
        if (messenger.isRing()) {
            settingCategory.removePreference(volumePref);
            pausePref.setTitle(getString(R.string.customCallAdvancedPref));
            pausePref.setSummary(getString(R.string.customCallAdvancedPrefSummary));
        } else {
            settingCategory.removePreference(callVolumePref);
            settingCategory.removePreference(lowerRingPref);
        }

        // The audio stream entry is removed for every messenger, though setStream below still
        // updates its value and the messenger's stream.
        settingCategory.removePreference(audioStreamPref);

        textPref = (EditTextPreference) findPreference("textPref");
        textPref.setOnPreferenceChangeListener(this);

        textPref.setTitle(messenger.getTextTitle());
        textPref.setDialogTitle(messenger.getTextTitle());

        textPref.setDialogMessage(messenger.getTextDescription());
        textPref.setText(messenger.getText());
        textPref.setSummary(textPref.getText());
        textPref.setDialogTitle(textPref.getTitle());

        testPref = findPreference("testPref");
        testPref.setOnPreferenceClickListener(this);

        // Applies the stored state through the same setters the change handlers use, so enabled
        // flags and summaries start out consistent; setActive here also starts or stops the
        // service.
        setActive(messenger.isActive());
        setVolume(messenger.getVolume());
        setStream(messenger.getStream());
    }

    /**
     * Pause opens the dialog matching the messenger type. Test opens a TestDialog only when
     * GlobalSettings holds a TTS engine; otherwise a toast shows the TTS error message.
     */
    public boolean onPreferenceClick(Preference preference) {
        if (preference == pausePref) {
            if (messenger.isRing()) {
                configureRingPause();
            } else {
                configureNotificationPause();
            }
            return true;
        }

        if (preference == testPref) {
            if (GlobalSettings.getInstance(this).getTts() == null) {
                Toast.makeText(this, getString(R.string.ttsErrorMessage), Toast.LENGTH_LONG).show();
            } else {
                // TestDialog gathers the contact names and numbers in its constructor, before the
                // dialog is built and shown.
                TestDialog testDialog = new TestDialog(this, messenger);
                AlertDialog dlg = testDialog.getDialog();
                dlg.show();
            }
            return false;
        }
        return false;
    }

    /**
     * Finds the volume in the ring or SMS values array and, on a match at index i, shows label i
     * as the summary, stores the volume in the messenger and selects it in the list. A volume not
     * in the array changes nothing.
     */
    private void setVolume(int volume) {
        String[] ringVolumeValues;
        String[] ringVolume;
        ListPreference volPref;

        if (messenger.isRing()) {
            ringVolumeValues = getResources().getStringArray(R.array.ring_volume_values);
            ringVolume = getResources().getStringArray(R.array.ring_volume);
            volPref = callVolumePref;
        } else {
            ringVolumeValues = getResources().getStringArray(R.array.sms_volume_values);
            ringVolume = getResources().getStringArray(R.array.sms_volume);
            volPref = volumePref;
        }
        for (int i = 0; i < ringVolumeValues.length; i++) {
            if (Integer.parseInt(ringVolumeValues[i]) == volume) {
                volPref.setSummary(ringVolume[i]);
                messenger.setVolume(volume);
                // ListPreference values are strings, so the int is converted back before selecting
                // it.
                volPref.setValue("" + volume);
            }
        }
    }

    /**
     * Same index lookup as setVolume, against the audio stream values and labels; an unknown
     * stream leaves both the messenger and the preference untouched.
     */
    private void setStream(int stream) {
        String[] ringAudioStreamValues;
        String[] ringAudioStream;
        ringAudioStreamValues = getResources().getStringArray(R.array.ring_audio_stream_values);

        for (int i = 0; i < ringAudioStreamValues.length; i++) {
            if (Integer.parseInt(ringAudioStreamValues[i]) == stream) {
                ringAudioStream = getResources().getStringArray(R.array.ring_audio_stream);
                audioStreamPref.setSummary(ringAudioStream[i]);
                messenger.setStream(stream);
                audioStreamPref.setValue("" + stream);
            }
        }
    }

    /**
     * Returning true lets the preference keep and store the new value; returning false keeps
     * whatever this method set itself.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == volumePref || preference == callVolumePref) {
            // List values arrive as strings and are parsed back to the ints the messenger uses.
            setVolume(Integer.parseInt((String) newValue));
            return true;
        }

        if (preference == audioStreamPref) {
            setStream(Integer.parseInt((String) newValue));
            return true;
        }

        if (preference == lowerRingPref) {
            messenger.setLowerRing((Boolean) newValue);
            return true;
        }

        if (preference == textPref) {
            String text = (String) newValue;
            // An empty text is replaced by "*": preference, summary and messenger are set
            // directly, and false stops the empty value from being stored over it.
            if (text.equals("")) {
                ((EditTextPreference) preference).setText("*");
                preference.setSummary("*");
                messenger.setText("*");
                return false;
            } else {
                preference.setSummary(text);
                messenger.setText(text);
                return true;
            }
        }
        // messenger.setActive returns the state actually reached, which then drives setActive;
        // false is returned because setActive already sets the checkbox.
        if (preference == activePref) {
            boolean value = (Boolean) newValue;
            setActive(messenger.setActive(this, value));
            return false;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0xBEEF) {
            Log.d("ActivityMessenger", "onActivityResult: " + resultCode);
        }
    }

    /**
     * Enables or disables every settings entry, including those removed from the category, and
     * sets the checkbox. Inactive stops the service (with argument false); active starts it or
     * updates the running one.
     */
    private void setActive(boolean active) {
        pausePref.setEnabled(active);
        volumePref.setEnabled(active);
        textPref.setEnabled(active);
        audioStreamPref.setEnabled(active);
        callVolumePref.setEnabled(active);
        testPref.setEnabled(active);
        lowerRingPref.setEnabled(active);
        activePref.setChecked(active);
        if (!active) {
            ServiceControl.getInstance(this).stopService(false);
        } else {
            ServiceControl.getInstance(this).startOrUpdateService();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
