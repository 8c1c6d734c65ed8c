// Stand-in for Google's push-messaging client (GCM), which can't be had here. It hands out a
// made-up registration token and reads the message type of a received intent; nothing is sent to
// or received from any push service.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * A new registration token for the given sender ids.
     */
    public String register(String... senderIds) throws IOException {
        // Returns a random token with no network call; the real register blocks on the network and
        // can throw IOException.
        return "stub-reg-" + UUID.randomUUID();
    }

    /**
     * The "message_type" extra; a received intent without one is a plain message.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
