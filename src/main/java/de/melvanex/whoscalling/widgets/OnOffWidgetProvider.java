/*
 * Draws every instance of the on/off widget from the global enabled flag and turns a tap into a
 * broadcast back to this provider. onReceive handles that broadcast. Once the privacy terms are
 * acknowledged, it flips the flag, starts or stops the service to match, and then redraws all
 * instances through onUpdate, so the label and colour follow the new state. Other broadcasts go to
 * the base class.
 */
package de.melvanex.whoscalling.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.services.ServiceControl;

/**
 * Home-screen widget that shows whether announcing is on; a tap flips the global switch.
 */
public class OnOffWidgetProvider extends AppWidgetProvider {
    /**
     * Action of the tap broadcast; onReceive compares against it to tell taps apart from the
     * framework's widget broadcasts.
     */
    public static final String ACTION_TOGGLE = "de.melvanex.whoscalling.widgets.TOGGLE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean enabled = GlobalSettings.getInstance(context).isGlobalEnabled();

        Intent toggleIntent = new Intent(context, OnOffWidgetProvider.class);
        toggleIntent.setAction(ACTION_TOGGLE);
        // All instances share one PendingIntent: the same request code 0 and intent give the same
        // PendingIntent, and FLAG_UPDATE_CURRENT keeps it current. The tap does not say which
        // instance was tapped, and none needs to, because all of them show the one global flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews for each instance, built from the flag read once above, so every
            // instance shows the same state.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_onoff);
            views.setTextViewText(R.id.widget_state,
                    context.getString(enabled ? R.string.widget_on : R.string.widget_off));
            views.setInt(R.id.widget_state, "setBackgroundColor",
                    ContextCompat.getColor(context, enabled ? R.color.widget_on : R.color.widget_off));
            views.setOnClickPendingIntent(R.id.widget_state, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            GlobalSettings settings = GlobalSettings.getInstance(context);
            // Ignored until the privacy terms are acknowledged, like the action bar switch.
            if (!settings.getAckPrivacy()) {
                return;
            }

            if (!settings.isGlobalEnabled()) {
                settings.setGlobalEnabled(true);
                ServiceControl.getInstance(context).startService();
            } else {
                settings.setGlobalEnabled(false);
                ServiceControl.getInstance(context).stopService(true);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The toggle broadcast carries no widget ids, so all ids of this provider are fetched
            // and every instance is redrawn.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, OnOffWidgetProvider.class));
            onUpdate(context, appWidgetManager, ids);
        } else {
            // Other actions, such as the framework's update broadcast, go to AppWidgetProvider,
            // which dispatches them to onUpdate and the other callbacks.
            super.onReceive(context, intent);
        }
    }
}
