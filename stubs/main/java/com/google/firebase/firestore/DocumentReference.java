/*
 * Replacement for Cloud Firestore, part of stubs/: an in-process document store, since the
 * Firestore SDK is not served here. Only the members that SubscriptionManager calls.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /** A snapshot of the document as it is now; a missing document gives one that does not exist. */
    public Task<DocumentSnapshot> get() {
        // Already complete; real Firestore tasks complete asynchronously.
        return Tasks.forResult(new DocumentSnapshot(db.documents.get(path)));
    }

    /** Replaces the whole document with a copy of the data. */
    public Task<Void> set(Map<String, Object> data) {
        db.documents.put(path, new HashMap<>(data));
        return Tasks.forResult(null);
    }
}
