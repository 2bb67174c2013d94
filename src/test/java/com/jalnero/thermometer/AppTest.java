package com.jalnero.thermometer;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts signed out with an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected DatabaseReference root;

    @Before
    public void emptyDatabase() {
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", null);
        root = GlobalApplication.getInstance().firebaseRef = FirebaseDatabase.getInstance().getReference();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account, as CreateUserActivity does, and returns its uid. */
    protected static String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user@example.com", "secret1");
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The plain value stored at path, or null. */
    protected Object value(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }
}
