package com.google.firebase.firestore;

/**
 * STAND-IN for Cloud Firestore (a server that can't be had here): a document store kept in the
 * file of com.google.firebase.StubCloudFile.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * The settings are ignored; Firestore applies them and throws once the instance has started.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(name);
    }
}
