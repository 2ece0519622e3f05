package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the old C2DM push client's C2DMBaseReceiver: a plain replacement with the members
 * this app calls. An IntentService that hands push intents to its subclass: RECEIVE to onMessage,
 * REGISTRATION to onRegistered (storing the id), onUnregistered (clearing it) or onError.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	/** Posts to the main thread, for work that must not run on the service's worker thread. */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	/** senderId names the push sender this app registers with. */
	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public abstract void onRegistered(Context context, String registrationId);

	public void onUnregistered(Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				C2DMessaging.setRegistrationId(context, "");
				onUnregistered(context);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		}
	}
}
