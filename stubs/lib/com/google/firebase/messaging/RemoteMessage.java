// Stand-in for Firebase Messaging's RemoteMessage, which no registry serves: only the members the
// app calls, plus a public constructor so a run or test can build the push message it hands to
// the service.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The message's key/value payload. */
    public Map<String, String> getData() {
        return data;
    }
}
