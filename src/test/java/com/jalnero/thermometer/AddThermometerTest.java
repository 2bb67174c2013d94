/*
 * Robolectric tests for AddThermometerActivity's full path: scan a code, submit, let the sensor's
 * setup page load in the WebView, wait for Wi-Fi setup, name the device, press SAVE, then check
 * what landed in the database. scanAndSave drives that path, and each test varies the code or the
 * database beforehand.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddThermometerTest extends AppTest {

    static final String ID = "T00ABCDEF123456";
    SensorStandIn sensor;
    String uid;

    @Before
    public void sensorPage() throws Exception {
        uid = signIn();
        sensor = new SensorStandIn(ID);
        root.child("keepAlive").child(ID).child("online").setValue(true);
    }

    @After
    public void stopSensor() {
        // The sensor made in @Before is stopped after each test, pass or fail.
        sensor.stop();
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    AddThermometerActivity scanAndSave(String code) throws Exception {
        AddThermometerActivity a = Robolectric.buildActivity(AddThermometerActivity.class).setup().get();
        idle();
        a.findViewById(R.id.reader).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReaderActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(111, scan.requestCode);
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QRCodeDetails", code));
        // The type field must read Thermometer only for a code starting with T and stay empty
        // otherwise.
        assertEquals(Arrays.asList(code, code.startsWith("T") ? "Thermometer" : ""), Arrays.asList(text(a, R.id.controller_hardwareid_et), text(a, R.id.controller_type_et)));
        a.findViewById(R.id.controller_submit_Btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.connection_cv).getVisibility());
        WebView web = a.findViewById(R.id.webview);
        // The page load is reported before the connect click, and the WebView must then have
        // loaded the sensor address itself.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        a.findViewById(R.id.wifi_connect_btn).performClick();
        assertEquals(GlobalApplication.getInstance().getSensorAddress(), shadowOf(web).getLastLoadedUrl());
        // Waits on the private isWifiSetupDone flag, read by reflection, before the name is set.
        await(() -> ReflectionHelpers.<Boolean>getField(a, "isWifiSetupDone"));
        ((EditText) a.findViewById(R.id.cname_et)).setText("Lobby");
        // Item 11's action view is the SAVE control the test descriptions refer to.
        actionView(a, 11).performClick();
        idle();
        return a;
    }

    /** The sensor's setup page lets SAVE store the device for the user and return to the add screen. */
    @Test
    public void addBySetupPage() throws Exception {
        AddThermometerActivity a = scanAndSave(ID);
        for (String path : new String[]{"devices/" + ID, "Thermometer/devices/" + uid + "/" + ID}) {
            Map<?, ?> d = (Map<?, ?>) value(path);
            // Both the shared devices entry and the user's own copy must carry the id, the name
            // Lobby, the uid, the filter uid_Thermometer that MainActivity's list queries, and
            // online true.
            assertEquals(Arrays.asList(ID, "Lobby", uid, uid + "_Thermometer", true), Arrays.asList(
                    d.get("id"), d.get("name"), d.get("uid"), d.get("filter"), d.get("online")));
        }
        assertEquals(AddNewThermometerDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** SAVE for an id another user already holds warns and changes nothing. */
    @Test
    public void idAlreadyAdded() throws Exception {
        // A different owner's uid on the shared entry is what marks the id as taken.
        root.child("devices").child(ID).child("uid").setValue("someone");
        AddThermometerActivity a = scanAndSave(ID);
        assertEquals(ID + " hardware id already added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("someone", value("devices/" + ID + "/uid"));
        // Nothing may be written under this user's own devices subtree.
        assertEquals(null, value("Thermometer/devices/" + uid));
        assertFalse(a.isFinishing());
    }

    /** A code too short to read does not crash; SAVE for a code not starting with T says so and can be tapped again. */
    @Test
    public void wrongCodes() throws Exception {
        AddThermometerActivity shortCode = Robolectric.buildActivity(AddThermometerActivity.class).setup().get();
        shortCode.findViewById(R.id.reader).performClick();
        shadowOf(shortCode).receiveResult(shadowOf(shortCode).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("QRCodeDetails", "T"));
        assertEquals("T", text(shortCode, R.id.controller_hardwareid_et));
        // The X code gets its own online keepAlive entry, just as @Before gives one to ID.
        root.child("keepAlive").child("X" + ID).child("online").setValue(true);
        AddThermometerActivity a = scanAndSave("X" + ID);
        assertEquals("Wrong the Device Type", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the rejection the wait dialog must be closed and SAVE still clickable, so the user
        // can try again.
        assertFalse(ReflectionHelpers.<Dialog>getField(a, "dialog").isShowing());
        assertTrue(actionView(a, 11).isClickable());
        assertEquals(null, value("devices/X" + ID));
    }
}
