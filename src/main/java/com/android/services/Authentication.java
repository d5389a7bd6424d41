/*
 * Static wrappers around one lazily fetched FirebaseAuth instance. Every read asks it for the
 * current user again, so a sign-in or sign-out made elsewhere shows at once.
 */
package com.android.services;

import com.android.codibarres_ddbb.CloudFirestoreData;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.views.listeners.SimpleListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The signed-in user of Firebase Auth.
 */
public class Authentication {

    private static FirebaseAuth auth;

    public static void init() {
        auth = FirebaseAuth.getInstance();
    }

    /**
     * Lets callers skip init; the first use fetches the instance.
     */
    private static FirebaseAuth auth() {
        if (auth == null) {
            init();
        }
        return auth;
    }

    private static FirebaseUser currentUser() {
        return auth().getCurrentUser();
    }

    public static boolean isUserLogged() {
        return currentUser() != null;
    }

    /**
     * Null when nobody is signed in, as is getEmail.
     */
    public static String getUid() {
        FirebaseUser user = currentUser();
        return user == null ? null : user.getUid();
    }

    public static String getEmail() {
        FirebaseUser user = currentUser();
        return user == null ? null : user.getEmail();
    }

    public static void logout() {
        auth().signOut();
    }

    /**
     * Records this device's access in the user's document and copies the user's client code and
     * role into the parameters.
     */
    public static void updateAccess(DBAdapter dba, SimpleListener listener) {
        // With no signed-in user, nothing is recorded and listener is not called here. A caller
        // that waits on the listener must check isUserLogged first.
        FirebaseUser user = currentUser();
        if (user != null) {
            CloudFirestoreData.getInstance().registerUserData(dba, user, listener);
        }
    }
}
