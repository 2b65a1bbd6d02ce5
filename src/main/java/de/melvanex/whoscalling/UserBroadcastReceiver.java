/*
 * Turns screen-off, user-present and media-button broadcasts into short string codes and passes
 * them to one optional Messenger.OnMessageListener through interrupt. Other actions are ignored.
 * setListener can replace or clear the listener at any time.
 */
package de.melvanex.whoscalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Messenger;

public class UserBroadcastReceiver extends BroadcastReceiver
{
    private Messenger.OnMessageListener listener = null;

    public void setListener(Messenger.OnMessageListener listener)
    {
        this.listener = listener;
    }

    /**
     * Does nothing while no listener is set, so broadcasts that arrive before setListener are
     * dropped.
     */
    private void interrupt(String str)
    {
        if(listener != null)
        {
            listener.interrupt(str);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("UserBroadcastReceiver", "Intent: " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            interrupt("SCREEN_OFF");
        }
        else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            interrupt("USER_PRESENT");
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
            // The key event is only logged, and the same MEDIA_BUTTON code is sent whichever key
            // was pressed.
            if((intent.getExtras() != null) && intent.getExtras().containsKey(Intent.EXTRA_KEY_EVENT))
            {
                Log.d("UserBroadcastReceiver", "Key: " + intent.getExtras().getParcelable(Intent.EXTRA_KEY_EVENT));
            }
            interrupt("MEDIA_BUTTON");
        }
    }
}
