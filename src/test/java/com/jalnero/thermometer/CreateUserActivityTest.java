/*
 * Exercises the sign-up form. open builds a fresh CreateUserActivity into field a, and submit
 * fills the six text fields, clicks Save and idles so auth and database callbacks finish before
 * the checks. The tests cover a good account, each validation error in turn, and an email that
 * already has an account.
 */
package com.jalnero.thermometer;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateUserActivityTest extends AppTest {

    /**
     * Set by open(); til and submit read it, so open must run first in each test.
     */
    private CreateUserActivity a;

    private TextInputLayout til(int id) {
        return a.findViewById(id);
    }

    /**
     * Each setText replaces the field's text, so repeated submits on one screen start from the
     * given values only.
     */
    private void submit(String name, String phone, String email, String pass, String cPass, String lock) {
        til(R.id.usernameWrapper).getEditText().setText(name);
        til(R.id.phonewrapper).getEditText().setText(phone);
        til(R.id.Emailwrapper).getEditText().setText(email);
        til(R.id.passwordwrapper).getEditText().setText(pass);
        til(R.id.confirm_passwordwrapper).getEditText().setText(cPass);
        til(R.id.lock_passwordwrapper).getEditText().setText(lock);
        a.findViewById(R.id.save).performClick();
        idle();
    }

    private void open() {
        a = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
    }

    /** Valid input creates the account, saves the user's details with hashed passwords and opens MainActivity. */
    @Test
    public void createsAccount() {
        open();
        // With valid input the account exists afterwards, so getCurrentUser is non-null and its
        // uid keys the stored details.
        submit("Asha", "9876543210", "asha@example.com", "secret", "secret", "1234");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> details = (Map<?, ?>) value("standaloneUserDetails/" + uid);
        assertEquals("Asha", details.get("userName"));
        assertEquals("9876543210", details.get("phoneNumber"));
        assertEquals("asha@example.com", details.get("email"));
        assertTrue(details.get("lockPassword") instanceof String);
        // Passwords are stored hashed, so the test only checks that neither plain password value
        // appears anywhere in the details.
        assertFalse(details.containsValue("secret") || details.containsValue("1234"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Each bad field shows its error on its own field and creates no account. */
    @Test
    public void fieldRules() {
        open();
        // A name of one space fails, and the empty phone shows no error, so checking stops at the
        // first bad field.
        submit(" ", "", "", "", "", "");
        assertEquals("Enter valid userName !!", til(R.id.usernameWrapper).getError().toString());
        assertNull(til(R.id.phonewrapper).getError());
        // Nine digits fail the phone rule; the ten-digit 9876543210 passes.
        submit("Asha", "987654321", "", "", "", "");
        assertEquals("Enter valid phone !!", til(R.id.phonewrapper).getError().toString());
        // "asha@" has no domain, so email fails while the empty password still has no error, again
        // stopping at the first failure.
        submit("Asha", "9876543210", "asha@", "", "", "");
        assertEquals("Not a valid email address!", til(R.id.Emailwrapper).getError().toString());
        assertNull(til(R.id.passwordwrapper).getError());
        // A password and confirmation that differ mark both fields.
        submit("Asha", "9876543210", "asha@example.com", "secret1", "secret2", "1234");
        assertEquals("Not a valid password!", til(R.id.passwordwrapper).getError().toString());
        assertEquals("Not a valid password!", til(R.id.confirm_passwordwrapper).getError().toString());
        // "12a" fails the lock password rule, while "1234" passes elsewhere.
        submit("Asha", "9876543210", "asha@example.com", "secret", "secret", "12a");
        assertEquals("Enter valid lock password !!", til(R.id.lock_passwordwrapper).getError().toString());
        // A matching five-character password. After all these submits no user exists, nothing has
        // started, and Save is still enabled for another try.
        submit("Asha", "9876543210", "asha@example.com", "12345", "12345", "1234");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.findViewById(R.id.save).isEnabled());
    }

    /** An email already in use shows the "Login failure" dialog and lets the user try again. */
    @Test
    public void usedEmail() {
        // signIn creates an account with the same email, so creating it again fails.
        signIn();
        open();
        submit("Asha", "9876543210", "user@example.com", "secret", "secret", "1234");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The failure shows a titled dialog instead of opening MainActivity.
        assertEquals("Login failure", shadowOf(d).getTitle().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.findViewById(R.id.save).isEnabled());
    }
}
