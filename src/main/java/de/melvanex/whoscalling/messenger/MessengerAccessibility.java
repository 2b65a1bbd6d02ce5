/*
 * Announces the notifications of one other installed app, named by its package, which also serves
 * as its settings key. Events arrive as broadcasts whose action is the package name plus
 * ".MESSAGE_RECEIVED". The receiver turns their extras into a Message and passes it to
 * onMessageReceived, which drops repeats before the base class forwards it. Activation also needs
 * notification-listener access, which is checked when the source is switched on and again on every
 * isActive call.
 */
package de.melvanex.whoscalling.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.services.NotificationListener;
import de.melvanex.whoscalling.utils.IconHelper;

public class MessengerAccessibility extends Messenger {

	/**
	 * Window in milliseconds within which a message whose text equals the last forwarded one is
	 * dropped.
	 */
	final int MAX_MESSAGE_AGE = 15000;
			
	protected String packageName;
	protected MessageReceiver messageReceiver;
	/**
	 * Copy of the last forwarded message, used for the repeat check. It is null until the first
	 * message passes.
	 */
	protected Message lastMessage;

	final static String LOGTAG = "MessengerAccessibility";

	public class MessageReceiver extends BroadcastReceiver {

		private MessengerAccessibility messenger;

		public MessageReceiver(MessengerAccessibility messenger) {
			this.messenger = messenger;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts for other packages are ignored. Messages whose list is null are dropped.
			if(!intent.getAction().equals(messenger.getPackageName() + ".MESSAGE_RECEIVED")) {
				return;
			}

			Message msg = new Message(intent.getExtras());

			if(msg.getMessages() != null) {
				messenger.onMessageReceived(msg);
			}
		}
	}

	public MessengerAccessibility(Context context, String packageName) {
		super(context);
		this.packageName = packageName;

		lastMessage = null;

		Log.d(LOGTAG, "Create: " + packageName);
	}

	@Override
	protected void doRegister() {
		messageReceiver = new MessageReceiver(this);

		String intent = getPackageName() + ".MESSAGE_RECEIVED";
		Log.d(LOGTAG, "registering: " + intent);

		// From API 33 a receiver must be registered with an export flag. Here it is registered as
		// not exported, so only this app can deliver the action.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(messageReceiver, new IntentFilter(intent), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			context.registerReceiver(messageReceiver, new IntentFilter(intent));
		}
	}

	@Override
	public void unRegister() {
		// Failures, such as a receiver that was never registered, are logged and ignored.
		// messageReceiver is left set afterwards.
		try {			
			if(messageReceiver != null) {
				context.unregisterReceiver(messageReceiver);
			}
		}
		catch(Exception e) {
			Log.d(LOGTAG, "unRegister: " + getPackageName() + ": " + e.getMessage());
		}
	}

	protected boolean appInstalledOrNot(String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean appInstalled;
		try {
			// Any lookup failure, not only an unknown package, counts as not installed.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (Exception e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	public boolean isAccessibilityEnabled(){
		Log.d(LOGTAG, "isAccessibilityEnabled: " + NotificationListener.isNotificationAccessEnabled(context));
		return NotificationListener.isNotificationAccessEnabled(context);
	}

	@Override
	protected boolean setActiveInternal(final Activity activity, boolean active) {
		
		// Without notification access, activation returns false and the flag is not written. When
		// an activity is given, a dialog offers to open the system notification-listener settings.
		// The method returns at once, so the source stays off after access is granted until it is
		// switched on again.
		if(active && !isAccessibilityEnabled()) {

			active = false;
			if(activity == null) return active; 

			new AlertDialog.Builder(activity).setTitle(R.string.accessibility)
					.setMessage(context.getString(R.string.enableAccessibility))
					.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

							activity.startActivityForResult(settingsIntent, 0xBEEF);

						}
					})
					.setCancelable(true)
					.setNegativeButton(context.getText(android.R.string.cancel), null)
					.show();

			return active;
		}

		return super.setActiveInternal(activity, active);
	}

	@Override
	public String getAppTitle() {	
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null for a package that is not found.
			return null;
		}
		return packageManager.getApplicationLabel(applicationInfo).toString();
	}

	@Override
	public String getAppKey() {
		return getPackageName();
	}
  	
	@Override
	public Drawable getDrawable() {
		Drawable icon = null;
		try {
			icon = context.getPackageManager().getApplicationIcon(getPackageName());			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A package that is not found gets the default icon tinted through IconHelper. An
			// installed app's own icon is returned untinted.
			icon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
			
			return IconHelper.colorIcon(context, icon);			
		}
		
		return icon;
	}

	@Override
	public boolean isActive() {		
		return super.isActive() && isAccessibilityEnabled();
	}

	@Override
	public boolean isInstalled() {
		return appInstalledOrNot(getPackageName());
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public String getText() {
		// The default template "#1" speaks the first line, so no contact match is needed.
		return settings.getString(getAppKey()+"_text", "#1");

	}
	@Override
	public String getTextTitle() {
		return context.getString(R.string.incomingNotificationTitle);
	}
	@Override
	public String getTextDescription() {
		return context.getString(R.string.incomingNotificationDescription);
	}
	
	/**
	 * Both texts are computed here so they can be compared; because msg then has text, the base
	 * class skips processing. Example: identical texts at 0 s and 10 s give diff 10000 < 15000, so
	 * the second is dropped. A third at 20 s is compared with the first, which is still stored,
	 * and passes. Only forwarded messages replace lastMessage.
	 */
	void onMessageReceived(Message msg) {
		if(lastMessage != null) {
			if(lastMessage.getText() == null) {
				lastMessage.setText(processMessage(lastMessage));
			}
			msg.setText(processMessage(msg));
			
			long diff = msg.getTimeStamp().getTime() - lastMessage.getTimeStamp().getTime();
			Log.d(LOGTAG, "equals: " + lastMessage.getText().equals(msg.getText()) + ", diff: " + diff);
			if(lastMessage.getText().equals(msg.getText()) && diff < MAX_MESSAGE_AGE) {
				return;		
			}			
		}
		
		lastMessage = new Message(msg);
		super.onMessageReceived(msg);
	}

}
