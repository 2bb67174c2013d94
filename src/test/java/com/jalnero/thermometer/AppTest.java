package com.jalnero.thermometer;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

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

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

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

    /** Polls until done, running the main looper, while a background thread (HTTP, socket) works. */
    protected static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            idle();
        }
    }

    /** Lays a list out on a 1080x1920 screen, so that its rows exist. */
    protected static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The action view of menu item id in the activity's action bar. */
    protected static View actionView(Activity activity, int id) {
        return actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(id).getActionView();
    }

    private static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView)
            return (ActionMenuView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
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
