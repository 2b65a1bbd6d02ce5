/*
 * Lets the user choose which launcher apps are enabled. onCreate lists every app with a launcher
 * activity, drops blacklisted and repeated packages, and preselects those saved under the "apps"
 * setting. The background service is stopped while this screen is in front. onPause writes the
 * enabled package names back, asks MessengerFactory to update and restarts the service. Each row
 * is an AppItem view bound to an App holder, whose enabled flag carries the selection.
 */
package de.melvanex.whoscalling.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.preferences.AppItem;
import de.melvanex.whoscalling.services.ServiceControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class ActivityApps extends AppCompatActivity
{
    private final String TAG="ActivityApps";
    private AppAdapter appAdapter;
    private ListView listView;
    private PackageManager pm;
    /**
     * Package names loaded from the "apps" setting, used only to preselect rows in onCreate.
     */
    private Vector<String> savedApps;


    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with startService in onPause, so the service stays stopped for the whole time
        // this screen is in front.
        ServiceControl.getInstance(this).stopService(true);
    }

    @Override
    protected void onPause()
    {
        // Rebuilds the whole selection from the adapter's App objects, so unchecked apps drop out
        // and an empty list is saved when nothing is enabled.
        Vector<String> selectedApps = new Vector<String>();
        App app;

        for (int index = 0; index < listView.getAdapter().getCount(); ++index)
        {
            app = (App) listView.getAdapter().getItem(index);

            if (app.enabled)
                selectedApps.add(app.appInfo.packageName);
        }

        GlobalSettings.getInstance(this).put("apps", selectedApps);

        MessengerFactory.getInstance(this).update();
        ServiceControl.getInstance(this).startService();

        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pm = getPackageManager();
        setContentView(R.layout.activity_apps);

        getSupportActionBar().setTitle(R.string.customAppsCategory);

        appAdapter = new AppAdapter(this, 0);
        savedApps = GlobalSettings.getInstance(this).getVector("apps");

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities that answer MAIN with the LAUNCHER category are found, so apps without a
        // launcher entry are not offered. A package with several launcher activities appears once
        // per activity.
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

        List<ApplicationInfo> packages = new ArrayList<>();

        for(ResolveInfo info : pkgAppsList)
            packages.add(info.activityInfo.applicationInfo);
        // Sorting by application label, then package name, groups the entries of one package, so
        // the loop below can drop repeats by comparing with the previous package only.
        Collections.sort(packages, new ApplicationInfoComparable());

        //skip blacklisted apps and consecutive duplicates of the same package
        String lastPackageName = "";
        // Example: two launcher activities of one package sort next to each other, the first sets
        // lastPackageName and the second is skipped. A blacklisted package never updates
        // lastPackageName, and its repeats are skipped by the blacklist test anyway.
        for (ApplicationInfo packageInfo : packages)
        {
            if (
                (MessengerFactory.getInstance(this).isOnBlackList(packageInfo.packageName) == false) &&
                (lastPackageName.equals(packageInfo.packageName) == false)
                )
            {
                lastPackageName = packageInfo.packageName;
                Log.d("ActivityApps", "Installed package :" + packageInfo.packageName);
                Log.d("ActivityApps", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
                // A row starts enabled when its package name is in the saved list.
                appAdapter.add(new App(packageInfo, savedApps.contains(packageInfo.packageName)));
            }
        }

        // listView is assigned only here, and onPause reads it through the adapter.
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(appAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class AppAdapter extends ArrayAdapter<App>
    {
        private Context context;

        public AppAdapter(Context context, int resource)
        {
            super(context, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            App app = getItem(position);
            AppItem item;

            // Recycled rows are rebound to the new App instead of building a fresh AppItem; the
            // cast relies on every view passed back having come from this adapter.
            if (convertView != null)
            {
                item = (AppItem) convertView;
                item.setApp(app);
            }
            else
                item = new AppItem(context, app);
            return item;
        }
    }

    /**
     * Mutable row model; enabled is the state that onPause writes out.
     */
    public class App
    {
        public ApplicationInfo appInfo;
        public boolean enabled;

        public App(ApplicationInfo appInfo, boolean enabled)
        {
            this.appInfo = appInfo;
            this.enabled = enabled;
        }
    }

    /**
     * Reads labels through pm, which onCreate sets before sorting.
     */
    class ApplicationInfoComparable implements Comparator<ApplicationInfo>
    {   @Override
        public int compare(ApplicationInfo f1, ApplicationInfo f2)
        {
            // Labels are compared with String.compareTo, so the order is case-sensitive, by
            // character code.
            int byLabel = pm.getApplicationLabel(f1).toString().compareTo(pm.getApplicationLabel(f2).toString());
            // Equal labels fall back to the package name, so each package's entries stay adjacent.
            return byLabel != 0 ? byLabel : f1.packageName.compareTo(f2.packageName);
        }
    }
}
