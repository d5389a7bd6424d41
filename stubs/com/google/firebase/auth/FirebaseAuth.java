package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubCloudFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Firebase Auth (a sign-in service, not rebuilt): checks e-mail and password against
 * the "accounts" of StubCloudFile and keeps the signed-in account's uid there as "currentUser".
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        try {
            Map<String, Object> root = StubCloudFile.read();
            Object uid = root.get("currentUser");
            for (Map<String, Object> account : accounts(root)) {
                if (account.get("uid").equals(uid)) {
                    return new FirebaseUser((String) account.get("uid"), (String) account.get("email"));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * The returned task is already complete, whereas Firebase's finishes later, and bad
     * credentials fail with a plain Exception instead of a FirebaseAuth exception.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            Map<String, Object> root = StubCloudFile.read();
            for (Map<String, Object> account : accounts(root)) {
                if (email.equalsIgnoreCase((String) account.get("email")) && password.equals(account.get("password"))) {
                    root.put("currentUser", account.get("uid"));
                    StubCloudFile.write(root);
                    return Tasks.forResult(new AuthResult(new FirebaseUser((String) account.get("uid"), (String) account.get("email"))));
                }
            }
            return Tasks.forException(new Exception("The password is invalid or the user does not exist."));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public void signOut() {
        try {
            Map<String, Object> root = StubCloudFile.read();
            root.remove("currentUser");
            StubCloudFile.write(root);
        } catch (IOException e) {
            // Nothing stored, nobody signed in.
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> accounts(Map<String, Object> root) {
        Object accounts = root.get("accounts");
        return accounts == null ? List.of() : (List<Map<String, Object>>) accounts;
    }
}
