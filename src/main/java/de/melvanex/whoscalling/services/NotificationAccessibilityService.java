/*
 * An accessibility service that reacts to notification-state events and gathers text from the
 * notification's content view. Because there is no public API for this, it reads the RemoteViews'
 * private mActions list by reflection. It keeps the value of each action whose type field is 9 or
 * 10. The collected strings go into a Message keyed by the source package, which is broadcast
 * inside this app under a source-specific action. Any exception along the way is printed, and
 * nothing is sent for that event.
 */
package de.melvanex.whoscalling.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import de.melvanex.whoscalling.messenger.Message;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationAccessibilityService extends AccessibilityService {

  private final static String TAG = "NotificationAccessibilityService";
  private final static boolean DEBUG = false;

  private void sendToMain(Message msg) {
    // The action is the source package plus ".MESSAGE_RECEIVED", so a notification from
    // org.example.chat is broadcast as "org.example.chat.MESSAGE_RECEIVED"; setPackage limits
    // delivery to this app.
    final Intent i = new Intent(msg.getSource() + ".MESSAGE_RECEIVED");
    i.setPackage(getPackageName());

    i.putExtras(msg.toBundle());
    sendBroadcast(i);
  }

  /**
   * @param event
   *          the event
   * @see android.accessibilityservice.AccessibilityService#onAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
   */
  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    try {
      if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
        return;
      }

      final StringBuilder sb = new StringBuilder();
      for (CharSequence msg : event.getText()) {
        sb.append(msg);
      }

      // A missing notification or content view throws a NullPointerException here, which the outer
      // catch handles, so nothing is broadcast.
      final Notification notification = (Notification) event.getParcelableData();
      final RemoteViews views = notification.contentView;
      final Class<?> viewsClass = views.getClass();

      final Message msg = new Message(event.getPackageName().toString());

      final Field[] fields = viewsClass.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        // Only the declared field named mActions is read; if the RemoteViews class has no such
        // field, the message is sent with no text added.
        if (!fields[i].getName().equals("mActions")) {
          continue; // not the right Field
        }
        fields[i].setAccessible(true);
        ArrayList<?> actions = (ArrayList<?>) fields[i].get(views);

        for (Object p : actions) {
          Object value = null;
          Integer type = null;
          // The action's own fields and its superclasses'; newer Android names them "mValue" and
          // "mType".
          for (Class<?> c = p.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
              f.setAccessible(true);
              if (f.getName().equals("value") || f.getName().equals("mValue")) {
                value = f.get(p);
              } else if (f.getName().equals("type") || f.getName().equals("mType")) {
                type = f.getInt(p);
              }
            }
          }
          // Actions of any other type, or with no type field, add nothing; for a type 9 or 10
          // action, a null value is skipped.
          if ((type != null) && ((type == 9) || (type == 10))) {
            if (value != null) {
              msg.addMessage(value.toString());
            }
          }
        }
      }

      sendToMain(msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Simpliest cancel notification
   * 
   * @param context
   * @param notifyId
   */
  public static void CancelNotification(Context context, int notifyId) {
    // Cancels the notification with this id among the notifications posted by this app's
    // NotificationManager.
    final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    nMgr.cancel(notifyId);
  }

  @Override
  public void onInterrupt() {
  }

  @Override
  public void onServiceConnected() {
    // The service configuration is set in code when the service connects, replacing the
    // configuration it had before.
    setServiceInfo();
  }

  private void setServiceInfo() {
    final AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    // A null packageNames means events from every package. The 100 ms timeout is the shortest gap
    // between two events of this type that are delivered.
    info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
    info.notificationTimeout = 100;
    info.packageNames = null;
    setServiceInfo(info);
  }
}
