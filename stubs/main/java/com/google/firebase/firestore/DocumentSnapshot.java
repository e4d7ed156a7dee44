/*
 * Replacement for Cloud Firestore, part of stubs/: an in-process document store, since the
 * Firestore SDK is not served here. Only the members that SubscriptionManager calls.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    /** Null when the document or the field is missing. */
    public Boolean getBoolean(String field) {
        return data == null ? null : (Boolean) data.get(field);
    }
}
