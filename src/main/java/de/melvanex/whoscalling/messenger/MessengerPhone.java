/*
 * Turns incoming phone calls into announcements by listening to call-state changes through
 * TelephonyManager. The listener announces a call when ringing starts from idle and sends an
 * interrupt to the registered listener on every other change of state. As a ringing source it uses
 * repetitions and a pause between them. Its pause settings fall back to global preferences before
 * the class defaults. From Android P on, activation needs the call-log permission.
 */
package de.melvanex.whoscalling.messenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.umlaut.crowd.utils.AppUsageUtils;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.utils.IconHelper;
import de.melvanex.whoscalling.utils.PermissionUtils;

public class MessengerPhone extends Messenger {

	private TelephonyManager tm;
	private MessengerPhoneStateListener phoneStateListener;
	
	/**
	 * Announces only the IDLE to RINGING transition. oldState starts at CALL_STATE_IDLE. A call ringing during another call (OFFHOOK to RINGING) interrupts instead.
	 */
	public class MessengerPhoneStateListener extends PhoneStateListener {

		private int oldState = TelephonyManager.CALL_STATE_IDLE;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// A repeated report of the same state does nothing. oldState is updated after every
			// report, so RINGING followed by OFFHOOK sends exactly one interrupt.
			if(state == TelephonyManager.CALL_STATE_RINGING && oldState == TelephonyManager.CALL_STATE_IDLE) {				
				onMessageReceived(new Message(getAppKey(), incomingNumber));
			}
			else {
				if(state != oldState) {
					listener.interrupt("MessengerPhoneStateListener: " +
							"CallStateChanged (" + oldState + " => " + state + ")");
				}
			}
				
			oldState = state;
		}

	}

	public MessengerPhone(Context context) {
		super(context);	
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("MissingPermission")
	@Override
	protected void doRegister() {
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		phoneStateListener = new MessengerPhoneStateListener();		

		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);				
	}

	@Override
	public void unRegister() {
		
		// tm stays null until doRegister runs, so unregistering an instance that was never
		// registered does nothing.
		if(tm != null) {
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);				
		}
	}

	@Override
	public boolean setActive(Activity activity, boolean active) {
		
		// Without permission, a dialog is shown and false is returned before any setting or
		// service changes.
		if(!hasPermission()) {
			 PermissionUtils.showFeatureNotAvailableDialog(activity);
			 return false;
		}
		
		return super.setActive(activity, active);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	boolean setActiveInternal(Activity activity, boolean active) {
		
		// When switching on without usage-access permission, the permission request is started if
		// the device can handle its intent. The flag is written either way.
		if(active && !AppUsageUtils.isAppUsageStatsPermissionGranted(activity) && 
				AppUsageUtils.canHandleAppUsagePermissionIntent(activity)) {
			PermissionUtils.checkIfAppUsagePermissionGranted(activity);
		}		
		
		return super.setActiveInternal(activity, active);
	}

	@Override
	public String getAppTitle() {
		return context.getString(R.string.phoneApp);
	}

	@Override
	public String getAppKey() {
		return "Phone";
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean isRing() {
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Drawable getDrawable() {
		return IconHelper.colorIcon(context, context.getResources().getDrawable(R.drawable.ic_launcher_phone));		
	}
	
	@Override
	public String getText() {
		return settings.getString(getAppKey()+"_text", "*");
	}
	@Override
	public String getTextTitle() {
		return context.getString(R.string.incomingCallsTitle);
	}
	
	@Override
	public String getTextDescription() {
		return context.getString(R.string.incomingCallsDescription);
	}
	
	@Override
	public int getPause() {
		// Lookup order is "Phone_pause", then the global "PauseInitial", then 2000 ms.
		// getPauseBetween follows the same pattern and ends at 5000 ms.
		return settings.getInt(getAppKey()+"_pause", 
				settings.getInt("PauseInitial", PAUSE_INITIAL_DEF));
	}

	@Override
	public int getPauseBetween() {
		return settings.getInt(getAppKey()+"_pause_between", 
				settings.getInt("PauseBetween", PAUSE_BETWEEN_DEF));
	}

	@Override
	public void setText(String text) {
		super.setText(text);
	}
	
	@Override
	public boolean hasPermission() {		
		// check call log permission:
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || context.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED;		
	}		
}
