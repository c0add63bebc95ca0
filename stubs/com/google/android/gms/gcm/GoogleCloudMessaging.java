/*
 * Stand-in for Google Cloud Messaging (Play Services, not served on any registry this project reaches).
 * register() gives a registration id that stays the same for this install; the messages themselves are
 * broadcast to the app's GcmBroadcastReceiver by the host, as GCM would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
		String regid = prefs.getString("regid", "");
		if (regid.isEmpty()) {
			regid = "APA91" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("regid", regid).commit();
		}
		return regid;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
	}
}
