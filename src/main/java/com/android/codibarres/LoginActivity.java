/*
 * Checks the form locally, then signs in with Firebase Auth. On success it clears the startup flag
 * and returns to MainActivity; on failure it marks the password field.
 */
package com.android.codibarres;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.PVMApp;
import com.google.firebase.auth.FirebaseAuth;
import com.ralvolin.gestionproductos.R;

/**
 * Sign-in with e-mail and password. On success the start of MainActivity runs again, now with a
 * signed-in user.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.btnSignIn).setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        // Errors from an earlier attempt are cleared first, so only the current problem is shown.
        emailView.setError(null);
        passwordView.setError(null);
        // Only the e-mail is trimmed; spaces in the password are kept as typed.
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();

        // The only local e-mail check is for an "@"; the server judges the rest.
        if (!email.contains("@")) {
            emailView.setError(getString(R.string.error_invalid_email));
            emailView.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
            return;
        }

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // The startup workflow stopped at the sign-in, so MainActivity runs it again.
                        PVMApp.isFirstRun = false;
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // CLEAR_TOP with NEW_TASK brings back an existing MainActivity and drops
                        // the screens above it, this one included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // Every failed task, whatever its cause, ends in this same error.
                        passwordView.setError(getString(R.string.error_incorrect_password));
                        passwordView.requestFocus();
                    }
                });
    }
}
