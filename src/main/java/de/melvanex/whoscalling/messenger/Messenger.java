/*
 * Base class for every announcement source. Each subclass hooks one event source in doRegister,
 * turns its events into Message objects and passes them to onMessageReceived. That method fills in
 * the spoken text through processMessage and hands the message to the registered listener.
 * Per-source preferences live in the shared GlobalSettings under keys made from getAppKey() plus a
 * suffix such as "_active" or "_pause", so instances with the same key share settings.
 */
package de.melvanex.whoscalling.messenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.ContactHelper;

public abstract class Messenger {
	
	public static final int PAUSE_INITIAL_DEF = 2000;
	public static final int PAUSE_BETWEEN_DEF = 5000;
	public static final String NAME_FORMAT_INDEX_DEF = "4";
	public static final int CALL_STREAM_DEF = -1;
	public static final int SMS_PAUSE_INITIAL_DEF = 1500;
	public static final int WHATSAPP_PAUSE_INITIAL_DEF = 1500;
	public static final int SPEECH_VOLUME_DEF = 1;

	protected Context context;
	protected OnMessageListener listener;
	protected GlobalSettings settings;

	public interface OnMessageListener {
		public void messageReceived(Messenger sender, Message msg);
		public void interrupt(String reason);
	}

	protected abstract void doRegister();
	public abstract void unRegister();
	public abstract String getAppTitle();
	public abstract String getAppKey();
	public abstract Drawable getDrawable();
	public abstract String getTextTitle();
	public abstract String getTextDescription();

	/**
	 * Does nothing unless the source is active. The listener is stored before doRegister runs. An
	 * exception from doRegister is printed and swallowed, which leaves the listener set but no
	 * hook installed.
	 */
	public final void register(OnMessageListener listener) {
		if(!isActive()) return;
		this.listener = listener;
		try {
			doRegister();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isInstalled() {
		return true;
	}

	/**
	 * Needs both the stored flag, which defaults to false, and isInstalled, so a removed app reads
	 * as inactive even if its flag is still true.
	 */
	public boolean isActive() {		
		return settings.getBoolean(getAppKey()+"_active", false) && isInstalled();
	}

	public void setLowerRing(boolean lower) {		
		settings.put(getAppKey()+"_lowerRing", lower);
	}
	public boolean lowerRing() {		
		return settings.getBoolean(getAppKey()+"_lowerRing", false);		
	}
	
	boolean setActiveInternal(Activity activity, boolean active) {
		settings.put(getAppKey()+"_active", active);
		return active;
	}

	/**
	 * The finally block starts or stops the service by the requested flag, not by the returned
	 * value, and it runs even if setActiveInternal throws. A subclass that refuses activation and
	 * returns false therefore still triggers startOrUpdateService.
	 */
	public boolean setActive(Activity activity, boolean active) {
		try {
			return setActiveInternal (activity, active);
		}
		finally {
			if(active) ServiceControl.getInstance(activity).startOrUpdateService();
			else ServiceControl.getInstance(activity).stopService(false);
		}
	}

	public boolean hasPermission() { return true; }

	public boolean isRing() {
		return false;
	}
	
	public int getVolume() {
		return settings.getInt(getAppKey()+"_volume", SPEECH_VOLUME_DEF);
	}

	public void setVolume(int volume) {
		settings.put(getAppKey()+"_volume", volume);
	}
	

	public int getStream() {
		return settings.getInt(getAppKey()+"_stream", CALL_STREAM_DEF);
	}

	public void setStream(int stream) {
		settings.put(getAppKey()+"_stream", stream);
	}

	/**
	 * When nothing is stored, ringing sources default to 2000 ms and all others to 1500 ms.
	 */
	public int getPause() { return settings.getInt(getAppKey()+"_pause", isRing()?PAUSE_INITIAL_DEF:SMS_PAUSE_INITIAL_DEF); }

	public void setPause(int pause) {
		settings.put(getAppKey()+"_pause", pause);
	}

	public int getRepetitions() {
		
		// Non-ringing sources always get 0 and ignore any stored value. Ringing sources default to
		// Integer.MAX_VALUE when no count is stored.
		if(isRing() == false) return 0;
		
		return settings.getInt(getAppKey()+"_repetitions", Integer.MAX_VALUE);
	}

	public void setRepetitions(int repetitions) {
		settings.put(getAppKey()+"_repetitions", repetitions);
	}
	
	public int getPauseBetween() {
		return settings.getInt(getAppKey()+"_pause_between", PAUSE_BETWEEN_DEF);
	}

	public void setPauseBetween(int pauseBetween) {
		settings.put(getAppKey()+"_pause_between", pauseBetween);
	}
	
	public String getText() {
		return settings.getString(getAppKey()+"_text", "*");
	}
	
	public void setText(String text) {
		settings.put(getAppKey()+"_text", text);
	}
	
	/**
	 * Text already set on the message is kept; otherwise the template is expanded here. An
	 * exception from processing or from the listener is printed and the message is dropped.
	 */
	void onMessageReceived(Message msg) {
		if(listener == null) return;
		
		try {
			if(msg.getText() == null) {
				msg.setText(processMessage(msg));
			}
			listener.messageReceived(this, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Messenger(Context context) {
		this.context = context;			
		settings = GlobalSettings.getInstance(context);
	}

	public String processMessage(Message msg) {
		
		if(msg == null || msg.getMessages().isEmpty()) return "";
		
		for (String message:msg.getMessages()) {
			Log.d(getAppTitle(), message);											
		}
		
		
		String title = msg.getMessages().get(0), text = "";
		
		if(msg.getMessages().size() > 1) text = msg.getMessages().get(1);
			
		String contactName = getContactText(title);
		
		String message = getText();
		
		// "*" stands for the contact name, so a template that needs it yields "" when the lookup
		// finds nothing.
		if(TextUtils.isEmpty(contactName) && message.contains("*")) return "";
			
		String[] titleTokens = title.split("\\s+");
		String[] textTokens = text.split("\\s+");
		
		// Indexed placeholders are expanded before bare "#1" and "#2"; otherwise "#1[2]" would
		// become the whole title followed by "[2]". Only indices 1 to 9 are handled, and a missing
		// token gives "". Example: title "Anna Smith", text "Hi there" and template "#1[1] says
		// #2" give "Anna says Hi there".
		if (message.contains("#1[")) {
			for (int i = 1; i < 10; i++) {
				message = message.replace("#1[" + i +"]", titleTokens.length < i ? "" : titleTokens[i-1]);					
			}
		}
		if (message.contains("#2[")) {
			for (int i = 1; i < 10; i++) {
				message = message.replace("#2[" + i +"]", textTokens.length < i ? "" : textTokens[i-1]);					
			}
		}


		message = message.replace("#1", title);
		message = message.replace("#2", text);
		message = message.replace("*",contactName);				
		
		return message;
	}

	protected String getContactText(String from) {
		String text = "";
		
		if(TextUtils.isEmpty(from)) return "";
		
		// The name format comes from the string preference "formatOfNamePref", default "4", parsed
		// to an int.
		text = new ContactHelper(context).GetContactName(context, from,
				Integer.valueOf(settings.getString("formatOfNamePref", NAME_FORMAT_INDEX_DEF)));					
		
		Log.d(getAppTitle(), "getText for " +  from + ": " + text);
		return text;
	}
}
