/*
 * Handles pushes from the C2DM service. A message carrying a payload becomes a status-bar
 * notification that opens the login screen when no session login is held in RuntimeStorage, and
 * the main screen otherwise. Registration errors are shown as toasts, but only while the
 * notifications setting is on. The registered and unregistered callbacks do nothing.
 */
package com.zenleza.pandora;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.google.android.c2dm.C2DMBaseReceiver;

/**
 * Concrete receiver handling the intents sent by the C2DM servers.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	
	public C2DMReceiver() {
		super("push.sender@mail.example");
	}
	
	/**
	 * Called when a cloud message has been received.
	 */
	@Override
	protected void onMessage(Context context, Intent receiveIntent) {
		try {
			String payload = receiveIntent.getStringExtra("payload");			
			// Messages without a payload extra are ignored.
			if (payload!=null) {
				Intent intent;
				if (RuntimeStorage.login==null) {
					intent = new Intent(this, LoginActivity.class);			
				} else {
					intent = new Intent(this, MainActivity.class);										
				}
				// NEW_TASK is needed to start an activity from this non-activity context;
				// SINGLE_TOP reuses the target if it is already on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the
				// notification opens the screen chosen for this message.
				PendingIntent contentIntent = PendingIntent.getActivity(this.getBaseContext(), 0, intent,
						 			  PendingIntent.FLAG_CANCEL_CURRENT);			
				NotificationManager mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);				
				Notification notification = new Notification(R.drawable.ic_stat_pandora, payload, System.currentTimeMillis());
				notification.defaults |= Notification.DEFAULT_SOUND |
										Notification.DEFAULT_LIGHTS;
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE |
										Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, getString(R.string.app_name), payload, contentIntent);		
				// Every message uses id 0, so a new one replaces the previous notification instead
				// of stacking.
				mManager.notify(0, notification);
			}		
		} catch (Exception ex) {}
	}

	/**
	 * Called when the registration with the C2DM servers fails.
	 */
	@Override
	public void onError(Context context, String errorId) {
		// Errors are silenced while the user has notifications off, e.g. after turning them off on
		// the settings screen.
		if (SettingsStorage.getInstance().getBoolean(this, "notifications")==false) return;
		if (errorId.equals("ACCOUNT_MISSING")) {
			showToast(getString(R.string.c2dm_no_account_message), context);
		} else if (errorId.equals("AUTHENTICATION_FAILED")) {
			showToast(getString(R.string.c2dm_auth_failed_message), context);
		} else if (errorId.equals("TOO_MANY_REGISTRATIONS")) {
			showToast(getString(R.string.c2dm_too_many_apps), context);
		}
	}

	/**
	 * Called when the device has been unregistered from C2DM.
	 */
	@Override
	public void onUnregistered(Context context) {}

	/**
	 * Called when the device has been successfully registered with C2DM.
	 */
	@Override
	public void onRegistered(Context context, String registration) {}
	
    /**
     * The toast is posted to mHandler rather than shown directly inside the callback.
     */
    private void showToast(String text, Context context){
        mHandler.post(new DisplayToast(text, context));
    }
       
    private class DisplayToast implements Runnable{
        String mText;
        Context mContext;
        public DisplayToast(String text, Context context){
            mText = text;
            mContext = context;
        }
        public void run(){
            Toast.makeText(mContext,mText, Toast.LENGTH_LONG).show();
        }
    }	
	
}
