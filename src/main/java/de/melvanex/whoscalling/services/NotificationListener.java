/*
 * A notification listener service that turns each posted notification into a Message holding its
 * ticker text, title and body text. It broadcasts that message inside this app under an action
 * derived from the posting package. An optional static callback, set through setListener, is told
 * about each notification before the broadcast. A static helper checks the secure settings to see
 * whether this app has notification access.
 */
package de.melvanex.whoscalling.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Message;

public class NotificationListener extends NotificationListenerService {

  /**
   * Static, so one callback is shared by every instance and remains registered until setListener
   * is called again, for example with null.
   */
  private static OnNotificationListener listener = null;

  public interface OnNotificationListener {
    void onNotificationPosted(NotificationListener nl, StatusBarNotification sbn);
  }

  public static void setListener(OnNotificationListener nl) {
    listener = nl;
  }

  public static boolean isNotificationAccessEnabled(final Context ctx) {
    final String settingName = "enabled_notification_listeners";
    final String listeners = Settings.Secure.getString(ctx.getContentResolver(), settingName);
    final String pkgName = ctx.getPackageName();
    // Access counts as granted when the package name appears anywhere in the secure setting's list
    // of enabled listener components; a missing setting means no access.
    return (listeners != null) && listeners.contains(pkgName);
  }

  private void sendToMain(Message msg) {
    final Intent i = new Intent(msg.getSource() + ".MESSAGE_RECEIVED");
    i.setPackage(getPackageName());

    i.putExtras(msg.toBundle());

    for (String str : msg.getMessages()) {
      Log.d("NotificationListener", "new msg: " + str);
    }
    sendBroadcast(i);
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    Log.d("NotificationListener", "onNotificationPosted, ID :" + sbn.getId() + "\t"
        + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

    Log.d("NotificationListener", "listener: " + (listener != null));

    if (listener != null) {
      // The callback runs synchronously before the Message is built, so the broadcast is sent only
      // after the callback returns.
      listener.onNotificationPosted(this, sbn);
    }

    final Message msg = new Message(sbn.getPackageName());
    final Notification notification = sbn.getNotification();
    // addMessage returns the Message, which lets the three texts be added in a chain in the order
    // ticker, title, text.
    msg.addMessage(notification.tickerText)
        .addMessage(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        .addMessage(notification.extras.getCharSequence(Notification.EXTRA_TEXT));

    sendToMain(msg);
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    // empty
  }
}
