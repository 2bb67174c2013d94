/*
 * Checks the launcher screen: with no user it hands over to sign-up, and with a user it lists the
 * devices whose filter names that user. addDevice writes one device record with the owner built
 * into its filter. open builds MainActivity and idles so the list's database read has landed.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * The filter is owner + "_Thermometer", e.g. "abc_Thermometer". A device stored for
     * "someoneElse" must therefore not appear in the signed-in user's list.
     */
    private void addDevice(String id, String owner, String name) {
        Map<String, Object> d = new HashMap<>();
        d.put("id", id);
        d.put("name", name);
        d.put("filter", owner + "_Thermometer");
        d.put("state", false);
        d.put("online", true);
        d.put("detectedTemp", "0.0");
        d.put("addTemp", 0.0);
        d.put("controllerType", "Thermometer");
        root.child("devices").child(id).setValue(d);
        idle();
    }

    private static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Signed out, the launcher hands over to CreateUserActivity and finishes. */
    @Test
    public void signedOutOpensCreateUser() {
        // No idle is needed: the screen must already be finishing once setup returns.
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(CreateUserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signed in, the list shows only the user's thermometers by name. */
    @Test
    public void listsOwnDevices() {
        String uid = signIn();
        addDevice("T00A1B2C3D4E5F6G", uid, "Kitchen");
        addDevice("T00ZZZZZZZZZZZZZ", "someoneElse", "Theirs");
        MainActivity a = open();
        // Rows exist only after layout, and a single child proves the other user's device was left
        // out.
        RecyclerView list = layOut(a.findViewById(R.id.recycler_view));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.msg_tv).getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals("Kitchen", ((TextView) list.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());
    }

    /** With no devices the "no devices" text shows and the list is gone; the menu opens the add screen and USB reports. */
    @Test
    public void emptyListAndMenu() {
        signIn();
        MainActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_tv).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recycler_view).getVisibility());
        // Menu items are clicked by id: 1 opens the add screen, and 2 opens the report list with
        // device type "OTG".
        shadowOf(a).clickMenuItem(1);
        assertEquals(AddNewThermometerDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("OTG", i.getStringExtra("deviceType"));
    }
}
