/*
 * Process-wide registry of the announcement sources, created lazily by getInstance around the
 * application context. update throws away and rebuilds the list: the phone and SMS sources always,
 * the fixed-package subclass only when its app is installed, and one generic notification source
 * per package in the "apps" setting. Other code looks sources up by app key or iterates the live
 * list.
 */
package de.melvanex.whoscalling.messenger;

import android.content.Context;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;

import java.util.HashSet;
import java.util.Vector;

public class MessengerFactory {

	private static final String LOG = "MessengerFactory";

	private Context context;
	private Vector<Messenger> messengers;
	private HashSet<String> blackList;
	private static MessengerFactory instance;

	private MessengerFactory() {
	}

	public static MessengerFactory getInstance(Context context) {
		if(instance == null) {
			instance = new MessengerFactory();			
			instance.init(context);					
		}
		
		return instance;
	}
	
	private void init(Context context) {		
		this.context = context.getApplicationContext();
		messengers = new Vector<Messenger>();
		blackList = new HashSet<String>();

		// Holds the app's own package and the package covered by the dedicated subclass.
		// isOnBlackList only reports membership.
		blackList.add(context.getPackageName());
		blackList.add("com.whatsapp");
		
		update();
	}

	/**
	 * Old instances are unregistered before they are discarded, and failures are printed and
	 * skipped. None of the new instances is registered here.
	 */
	public void update() {		
        // Unregister all messenger receivers
        for(Messenger messenger:messengers) {
			try {
				messenger.unRegister();
				Log.d(LOG, "Listener unregistered for: " + messenger.getAppTitle()
						 + ", Messenger Id: " + messenger.hashCode());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
		messengers.clear();
		
		MessengerPhone messengerPhone = new MessengerPhone(context);

		// Without permission, the stored flag is forced to false through setActiveInternal with no
		// activity. This bypasses setActive and so shows no dialog and makes no service call.
		if(!messengerPhone.hasPermission()) {
			messengerPhone.setActiveInternal(null, false);
		}
		
		messengers.add(messengerPhone);

		MessengerSms messengerSms = new MessengerSms(context);		
		if(!messengerSms.hasPermission()) {
			messengerSms.setActiveInternal(null, false);
		}
		messengers.add(messengerSms);

		MessengerWhatsApp wa = new MessengerWhatsApp(context);		

		if(wa.isInstalled()) {
			messengers.add(wa);
		}
		
		Vector<String> installedApps = GlobalSettings.getInstance(context).getVector("apps");

		for(String app:installedApps) {
			messengers.add(new MessengerAccessibility(context, app));
		}
        
		Log.d("MessengerFactory", "Messenger list updated");
	}
		
	public boolean isOnBlackList(String app) {
		return blackList.contains(app);
	}
	
	/**
	 * Linear search in which the first match wins; returns null when no key matches.
	 */
	public Messenger getMessenger(String key) {
		for(Messenger messenger:messengers) {
			if (messenger.getAppKey().equals(key)) {
				return messenger;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the live vector, which update clears and refills in place.
	 */
	public Vector<Messenger> getList() {		
		Log.d("MessengerFactory", "getList");
		return messengers;
	}
	
	public boolean isOneActive() {
		for (Messenger msg:messengers) {
			if(msg.isActive()) return true;
		}
		
		return false;
	}
	
	public int getActiveCount() {
		int count = 0;
		
		for (Messenger msg:messengers) {
			if(msg.isActive()) count++;
		}
		
		return count;
	}

	
	
}
