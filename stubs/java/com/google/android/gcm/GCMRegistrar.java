/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client library; the push service is
 * gone), written from this project's calls. register() makes a registration id here and hands a
 * REGISTRATION intent to GCMBroadcastReceiver as the push service's broadcast would; unregister()
 * does the same with "unregistered". The id is kept in SharedPreferences and is "" when none.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		new GCMBroadcastReceiver().onReceive(context, new Intent(ACTION_REGISTRATION)
				.putExtra(EXTRA_REGISTRATION_ID, "local-" + UUID.randomUUID()));
	}

	public static void unregister(Context context) {
		new GCMBroadcastReceiver().onReceive(context, new Intent(ACTION_REGISTRATION)
				.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context)));
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
