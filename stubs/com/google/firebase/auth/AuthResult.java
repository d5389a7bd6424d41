/*
 * AuthResult is a class here, while in Firebase it is an interface.
 */
package com.google.firebase.auth;

/**
 * STAND-IN for Firebase Auth's sign-in result.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
