package com.google.firebase.firestore;

/**
 * STAND-IN for Firestore's settings. The stand-in always keeps its documents on disk, so there is
 * nothing to set.
 */
public class FirebaseFirestoreSettings {

    public static class Builder {

        /**
         * The flag is ignored, unlike Firestore, which turns its local cache on or off.
         */
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
