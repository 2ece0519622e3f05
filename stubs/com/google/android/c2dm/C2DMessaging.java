package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the old C2DM push client's C2DMessaging: a plain replacement with the members this
 * app calls. There is no push server here: register makes a new random registration id and
 * unregister drops it, each answered the way the push service answers, with a REGISTRATION intent
 * to the app's C2DMReceiver service, which stores or clears the id.
 */
public class C2DMessaging {

	static final String PREFERENCES = "c2dm";
	static final String KEY_REGISTRATION_ID = "registration_id";

	private C2DMessaging() {
	}

	/** The app's C2DMReceiver service is told the new id. */
	public static void register(Context context, String senderId) {
		Intent intent = registrationIntent(context);
		intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	/** The app's C2DMReceiver service is told the id is gone. */
	public static void unregister(Context context) {
		Intent intent = registrationIntent(context);
		intent.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	/** The stored registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private static Intent registrationIntent(Context context) {
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		return intent;
	}
}
