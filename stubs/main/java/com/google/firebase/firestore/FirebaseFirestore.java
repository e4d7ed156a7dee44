/*
 * Replacement for Cloud Firestore, part of stubs/: an in-process document store, since the
 * Firestore SDK is not served here. Only the members that SubscriptionManager calls.
 */
package com.google.firebase.firestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds every document of the process, keyed by its path "collection/document". */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /**
     * Memory only, gone with the process, unlike Firestore.
     */
    final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
