/*
 * Signs up a new user: the save button checks each field in turn, creates a Firebase Auth account
 * with the email and password, then writes a profile under standaloneUserDetails/<uid> in the
 * Realtime Database. The password and lock password are stored only as salted PBKDF2 strings, and
 * other fields are stored as entered. Each failing step re-enables the save button, and a
 * successful write opens MainActivity. Validation, account creation and the database write happen
 * one after another, each started from the previous step's callback.
 */
package com.jalnero.thermometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.jalnero.thermometer.Helper.UserValidation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CreateUserActivity extends AppCompatActivity {

    private String TAG = CreateUserActivity.class.getSimpleName();
    private TextInputLayout userNameTIL, phoneNumTIL, emailTIL, passTIL, cPassTIL, lockPassTIL;
    private Button saveBtn;
    private FirebaseAuth mAuth;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        context = this;
        mAuth = FirebaseAuth.getInstance();
        try {

            GlobalApplication.getInstance().setToolbar(this, "Create Account ", "");

            userNameTIL = findViewById(R.id.usernameWrapper);
            phoneNumTIL = findViewById(R.id.phonewrapper);
            emailTIL = findViewById(R.id.Emailwrapper);
            passTIL = findViewById(R.id.passwordwrapper);
            cPassTIL = findViewById(R.id.confirm_passwordwrapper);
            lockPassTIL = findViewById(R.id.lock_passwordwrapper);
            saveBtn = findViewById(R.id.save);
            userNameTIL.setHint("Username ");
            phoneNumTIL.setHint("Phone Number ");
            emailTIL.setHint("Email ID ");
            passTIL.setHint("Password (greater than 5 digit)");
            cPassTIL.setHint("Confirm Password (greater than 5 digit)");
            lockPassTIL.setHint("Lock Password (must 4 digit) ");


            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled first so that repeated taps can't start a second sign-up while one
                    // is running; each failure path turns it back on.
                    saveBtn.setEnabled(false);

                    CreateUserActivity.this.hideKeyboard();

                    String userName = userNameTIL.getEditText().getText().toString();
                    String phone = phoneNumTIL.getEditText().getText().toString();
                    String email = emailTIL.getEditText().getText().toString();
                    String pass = passTIL.getEditText().getText().toString();
                    String cPass = cPassTIL.getEditText().getText().toString();
                    String lockPass = lockPassTIL.getEditText().getText().toString();


                    UserValidation userValidation = new UserValidation();
                    // Checks run in a fixed order and stop at the first failure, so only one field
                    // shows an error per tap: name, phone, email, password, confirm, match, then
                    // lock.
                    if (!userValidation.validateUser(userName)) {
                        userNameTIL.setError("Enter valid userName !!");
                        saveBtn.setEnabled(true);
                        return;
                    } else if (!userValidation.validPhone(phone)) {
                        phoneNumTIL.setError("Enter valid phone !!");
                        saveBtn.setEnabled(true);
                        return;
                    } else if (!userValidation.validateEmail(email)) {
                        emailTIL.setError("Not a valid email address!");
                        saveBtn.setEnabled(true);
                        return;
                    } else if (!userValidation.validatePassword(pass)) {
                        passTIL.setError("Not a valid password!");
                        saveBtn.setEnabled(true);
                        return;
                    } else if (!userValidation.validatePassword(cPass)) {
                        cPassTIL.setError("Not a valid password!");
                        saveBtn.setEnabled(true);
                        return;
                    } else if (!userValidation.isPasswordCorrect(pass, cPass)) {
                        cPassTIL.setError("Not a valid password!");
                        passTIL.setError("Not a valid password!");
                        saveBtn.setEnabled(true);
                        return;
                    } else if (!userValidation.validateLockPassword(lockPass)) {
                        lockPassTIL.setError("Enter valid lock password !!");
                        saveBtn.setEnabled(true);
                        return;
                    } else {
                        // Clears the error state of every field only once all checks pass; errors
                        // set by earlier taps stay visible until then.
                        userNameTIL.setErrorEnabled(false);
                        phoneNumTIL.setErrorEnabled(false);
                        cPassTIL.setErrorEnabled(false);

                        lockPassTIL.setErrorEnabled(false);

                        emailTIL.setErrorEnabled(false);
                        passTIL.setErrorEnabled(false);

                        createAccount(userName, phone, email, pass, lockPass);
                    }


                }
            });


        } catch (Exception e) {
            Crashlytics.logException(e);
        }


    }

    private void createAccount(String userName, String phone, String email, String pass, String lockPass) {
        try {

            // Runs asynchronously; the callback is tied to this activity, so it is not delivered
            // after the activity is destroyed.
            mAuth.createUserWithEmailAndPassword(email, pass)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                CreateUserActivity.this.saveUserDetails(userName, phone, email, pass, lockPass);

                            } else {
                                // Shows the Firebase exception message, for example for an email
                                // already in use, and logs it to Crashlytics.
                                Utils.getDialogWithNoAction(CreateUserActivity.this, "Login failure", task.getException().getMessage()).show();
                                Crashlytics.logException(task.getException());
                                saveBtn.setEnabled(true);

                            }
                        }
                    });

        } catch (Exception e) {
            Crashlytics.logException(e);

        }
    }

    private void saveUserDetails(String userName, String phone, String email, String pass, String lockPass) {
        try {

            // The password is sent to Firebase Auth as entered, but this map keeps only the hashed
            // forms of it and of the lock password.
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("userName", userName);
            userMap.put("phoneNumber", phone);
            userMap.put("email", email);
            userMap.put("password", hash(pass));
            userMap.put("lockPassword", hash(lockPass));
            userMap.put("application", "Deft Thermo+");
            if (GlobalApplication.getInstance().firebaseRef != null) {
                GlobalApplication.getInstance().firebaseRef = FirebaseDatabase.getInstance().getReference().getRoot();
            }

            // Stored under the Firebase Auth uid of the account just created, so each account has
            // one profile node; writing again overwrites it.
            GlobalApplication.getInstance().firebaseRef.child("standaloneUserDetails").child("" + mAuth.getCurrentUser().getUid()).setValue(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                    if (task.isSuccessful()) {
                        CreateUserActivity.this.nextStart();
                    } else {
                        Toast.makeText(CreateUserActivity.this, "UserDetails save Failed !!!", Toast.LENGTH_SHORT).show();
                        saveBtn.setEnabled(true);
                    }
                }
            });

        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "UserDetails save Failed !!!", Toast.LENGTH_SHORT).show();
            saveBtn.setEnabled(true);
        }
    }

    /**
     * Salted PBKDF2 hash of a password, stored as "salt:hash" in Base64, so the details keep no
     * password in plain text.
     */
    private String hash(String pass) throws Exception {
        // A fresh random salt is drawn on every call, so the same password gives a different
        // string each time; checking it means splitting on ":" and recomputing with that salt.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // PBKDF2 with HMAC-SHA256 at 10000 iterations, asking for a 256-bit key, gives 32 bytes.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 10000, 256)).getEncoded();
        // Without line wrapping, 16 salt bytes give 24 Base64 characters and 32 hash bytes give
        // 44, so the result is 69 characters.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }


    private void nextStart() {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void hideKeyboard() {
        try {
            View focus = this.getCurrentFocus();
            // With no focused view there is no window token to pass, so nothing is hidden.
            if (focus != null) {
                InputMethodManager manager =
                        (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(focus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

    }

    @Override
    public void onBackPressed() {
        // Finishes this screen after the default back handling.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
