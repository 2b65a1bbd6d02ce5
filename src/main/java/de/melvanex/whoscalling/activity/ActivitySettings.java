/*
 * General settings screen: it attaches listeners to preferences from the settings XML, opens the
 * apps and contacts screens when those entries are clicked, keeps the name-format summary in step
 * with its value, and restarts the background service when the foreground-service checkbox
 * changes.
 */
package de.melvanex.whoscalling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.IconHelper;

public class ActivitySettings extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private ListPreference formatOfNamePref = null;
    private Preference appsPref = null;
    private Preference editContactsPref = null;
    private CheckBoxPreference foregroundServicePref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences_settings);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appsPref = findPreference("appsPref");
        // Both clickable entries get icons tinted through IconHelper.colorIcon.
        appsPref.setIcon(IconHelper.colorIcon(this, getResources().getDrawable(R.drawable.sym_def_app_icon)));
        appsPref.setOnPreferenceClickListener(this);

        formatOfNamePref = (ListPreference) findPreference("formatOfNamePref");
        formatOfNamePref.setOnPreferenceChangeListener(this);
        // Initial summary is the label of the currently stored entry.
        formatOfNamePref.setSummary(formatOfNamePref.getEntry());

        foregroundServicePref = (CheckBoxPreference) findPreference("foregroundServicePref");
        foregroundServicePref.setOnPreferenceChangeListener(this);

        editContactsPref = findPreference("customEditContactsPref");
        editContactsPref.setOnPreferenceClickListener(this);
        editContactsPref.setIcon(IconHelper.colorIcon(this, getResources().getDrawable(R.drawable.ic_launcher_contacts)));
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == formatOfNamePref) {
            String[] nameFormats = getResources().getStringArray(R.array.name_formats);
            // The new value is a string index into name_formats; "2", for example, shows the third
            // label. Returning true lets the value be saved.
            preference.setSummary(nameFormats[Integer.valueOf((String) newValue)]);
            return true;
        }
        if (preference == foregroundServicePref) {
            // Restarts the service on every change of the checkbox; true lets the new state be
            // saved.
            ServiceControl.getInstance(this).restartService();
            return true;
        }
        return false;
    }

    /**
     * Each clickable entry opens its own activity; any other preference returns false.
     */
    public boolean onPreferenceClick(Preference preference) {
        if (preference == editContactsPref) {
            Intent intent = new Intent(ActivitySettings.this, ActivityContacts.class);
            startActivity(intent);
            return true;
        }
        if (preference == appsPref) {
            Intent intent = new Intent(ActivitySettings.this, ActivityApps.class);
            startActivity(intent);
            return true;
        }
        return false;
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
