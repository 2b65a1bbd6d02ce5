/*
 * Registers the preferences file named by PREFS with the Android backup framework under the key
 * "prefs", so its values take part in backup and restore.
 */
package de.melvanex.whoscalling;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyPrefsBackupAgent extends BackupAgentHelper {
    static final String PREFS = "de.melvanex.whoscalling_preferences";
    static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        BackupHelper bk = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, bk);
    }
}
