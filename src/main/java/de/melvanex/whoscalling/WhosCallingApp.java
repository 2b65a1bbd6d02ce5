/*
 * Application entry point that, only in the process named after the package, registers a receiver
 * for screen on and off and starts the background service through ServiceControl. Screen-off
 * starts the service again. Screen-on may start an update check, which queries on a background
 * thread and then schedules the next check through AppUpdateHelper. When a newer version exists,
 * it also posts a notification and sets a settings flag for the update dialog.
 */
package de.melvanex.whoscalling;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.umlaut.crowd.utils.ProcessUtils;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.AppUpdateHelper;
import de.melvanex.whoscalling.utils.NotificationUtils;

public class WhosCallingApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Returns early in every process whose name differs from the package name, so the receiver
        // and service are set up only in the app's default process.
        if (!ProcessUtils.processEqualsPackageName(this))
            return;

        BroadcastReceiver screenOffReceiver = new ScreenOffReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        // Registered on the application context so it stays active beyond any single activity;
        // screen on and off broadcasts reach only receivers registered at runtime.
        getApplicationContext().registerReceiver(screenOffReceiver, intentFilter);

        ServiceControl.getInstance(this).startService();
    }

    private class ScreenOffReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or action is ignored instead of being compared.
            if(intent != null && intent.getAction() != null)
            {
                //Start the service when the screen goes off.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                {
                    ServiceControl.getInstance(context).startService();
                }
                else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON) &&
                        WhosCallingApp.this.getResources().getBoolean(R.bool.use_full_permissions) &&
                        GlobalSettings.getInstance(WhosCallingApp.this).getAckPrivacy() &&
                        GlobalSettings.getInstance(context).getBoolean("updatePref", true))
                {
                     // Reached only on screen-on when the full-permissions resource flag is true,
                     // privacy has been acknowledged and the updatePref setting, which defaults to
                     // true, is on.
                     checkForNewVersion();
                }
            }
        }
    }

    private void checkForNewVersion()
    {
        // Every screen-on that passes the checks above arrives here, so this gate decides whether
        // a network query starts at all.
        if (AppUpdateHelper.shouldCheckForNewVersion(this))
        {
            // Runs on AsyncTask's shared background executor, so the query stays off the main
            // thread that receivers are called on.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    //Let's check if a new version is available.
                    Boolean isAvailable = AppUpdateHelper.isNewVersionAvailable();
                    Log.d("ContentValues", "isNewVersionAvailable: " + isAvailable);

                    //check succeeded
                    if(isAvailable != null)
                    {
                        // A null result means the check failed, and no next check time is stored.
                        if (isAvailable)
                        {
                            //New update available
                            AppUpdateHelper.checkAgainForUpdateIn(WhosCallingApp.this, DateUtils.WEEK_IN_MILLIS);

                            // Reached after the next check has been pushed back a week; when no
                            // update is found the wait is one day instead.
                            NotificationUtils.addNotification(WhosCallingApp.this, ActivityWhosCalling.class, null, 444,
                                    R.string.dialog_app_update_available_title, R.string.dialog_app_update_available_text);

                            // Stores a flag in GlobalSettings so the update dialog can be shown
                            // later. This method only sets the flag and never clears it.
                            GlobalSettings.getInstance(WhosCallingApp.this).setShowUpdateDialog(true);

                        }
                        //no new version available
                        else
                        {
                            //No new update available. Check again tomorrow.
                            AppUpdateHelper.checkAgainForUpdateIn(WhosCallingApp.this, DateUtils.DAY_IN_MILLIS);
                        }
                    }
                }
            });
        }
    }

}
