/*
 * Replacement for Cloud Firestore, part of stubs/: an in-process document store, since the
 * Firestore SDK is not served here. Only the members that SubscriptionManager calls.
 */
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /**
     * No id check, unlike Firestore.
     */
    public DocumentReference document(String documentId) {
        return new DocumentReference(db, path + "/" + documentId);
    }
}
