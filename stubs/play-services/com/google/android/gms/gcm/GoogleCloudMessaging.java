/*
 * Stand-in for Google Play services' push messaging (not served here): it reads the type of a
 * delivered message and gives the device a registration id; nothing is sent anywhere. A push is
 * delivered by broadcasting com.google.android.c2dm.intent.RECEIVE to the app, as the host would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * A message without a "message_type" extra is a plain message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * @return a new registration id for this app and these senders
     */
    public String register(String... senderIds) throws IOException {
        return mContext.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
