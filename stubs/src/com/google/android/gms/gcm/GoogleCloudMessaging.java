// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging, from
// play-services-gcm, which is not served): registration answers an id made from the app's package
// and the sender ids it registers for; no message arrives unless a run broadcasts one to the app's
// receiver (action com.google.android.c2dm.intent.RECEIVE).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** The registration id for this app and these senders; an empty sender id is refused. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || Arrays.asList(senderIds).contains("")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = mContext.getPackageName() + "|" + Arrays.toString(senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    /** The type of a received message, or null for an intent that is no message. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
