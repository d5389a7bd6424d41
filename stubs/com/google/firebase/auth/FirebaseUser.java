package com.google.firebase.auth;

/**
 * STAND-IN for Firebase Auth's user: an account of the stand-in's accounts file.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
