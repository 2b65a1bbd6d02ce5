/*
 * Announces incoming SMS by listening for the system SMS_RECEIVED broadcast and passing the sender
 * address on in a Message keyed "SMS". The receiver is registered only while RECEIVE_SMS is
 * granted, and activation is refused without it. The spoken template falls back from the source's
 * own key to the "textSmsPref" preference and then to a string resource.
 */
package de.melvanex.whoscalling.messenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.SmsMessage;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.utils.IconHelper;
import de.melvanex.whoscalling.utils.PermissionUtils;

public class MessengerSms extends Messenger {

	private MessageReceiver messageReceiver;

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

			String intentAction = intent.getAction();
			if(!intentAction.equals(SMS_RECEIVED)) {
				return;
			}

			Bundle dataBundle = intent.getExtras();

			if(dataBundle==null) {
				return;
			}

			// Only the first PDU is decoded, since only its sender address is used. An empty array
			// produces no message.
			Object[] pdus = (Object[])dataBundle.get("pdus");

			if(pdus.length>0) {
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
				if(smsMessage == null) {
					return;
				}

				String sender = smsMessage.getOriginatingAddress();

				onMessageReceived(new Message(getAppKey(), sender));
			}
		}
	}

	public MessengerSms(Context context) {
		super(context);
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void doRegister() {

		// Without permission no receiver is created, so unRegister has nothing to remove.
		if(hasPermission()) {
			messageReceiver = new MessageReceiver();
			context.registerReceiver(messageReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}
	}

	@Override
	public void unRegister() {
		if(messageReceiver != null) {
			context.unregisterReceiver(messageReceiver);
		}
	}

	@Override
	public String getText() {
		return settings.getString(getAppKey()+"_text", 
				settings.getString("textSmsPref", settings.getResources().getString(R.string.incomingMessagesText)));
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getDrawable() {
		return IconHelper.colorIcon(context, context.getResources().getDrawable(R.drawable.ic_launcher_smsmms));
	}

	@Override
	public String getTextTitle() {
		return context.getString(R.string.incomingMessagesTitle);
	}
	
	@Override
	public String getTextDescription() {
		return context.getString(R.string.incomingMessagesDescription);
	}

	@Override
	public int getPause() {
		// Lookup order is "SMS_pause", then "SmsPauseInitial", then 1500 ms. Because this source
		// is not ringing, its repetitions are always 0.
		return settings.getInt(getAppKey()+"_pause", settings.getInt("SmsPauseInitial", SMS_PAUSE_INITIAL_DEF));
	}


	@Override
	public String getAppTitle() {
		return "SMS";
	}

	@Override
	public String getAppKey() {
		return "SMS";
	}

	@Override
	public boolean setActive(Activity activity, boolean active) {
		
		if(!hasPermission()) {
			 PermissionUtils.showFeatureNotAvailableDialog(activity);				
			 return false;
		}
		
		return super.setActive(activity, active);
	}
	
	@Override
	public boolean hasPermission() {		
		// check SMS receive permission:
		return context.checkCallingOrSelfPermission(Manifest.permission.RECEIVE_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}		
}
