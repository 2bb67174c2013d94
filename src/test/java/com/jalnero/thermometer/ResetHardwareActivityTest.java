/*
 * Tests the reset screen that sends a new router SSID and password to the device whose hardware id
 * it is given. A SensorStandIn opened for that id records each received setting as "ssid/password"
 * in its settings list. One test checks that the settings arrive and that the screen confirms and
 * closes. The other checks the empty-SSID warning and the failure dialog when the sensor has been
 * stopped.
 */
package com.jalnero.thermometer;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ResetHardwareActivityTest extends AppTest {

    private static final String ID = "T00A1B2C3D4E5F6G";

    /**
     * The screen is opened with the hardware id, controller type Thermometer and an empty
     * controller name.
     */
    private static ResetHardwareActivity open() {
        return Robolectric.buildActivity(ResetHardwareActivity.class, new Intent().putExtra("hardwareId", ID)
                .putExtra("controllerType", "Thermometer").putExtra("controllerName", "")).setup().get();
    }

    /**
     * Both fields are filled before Connect is clicked, so the screen reads the values under test.
     */
    private static void connect(ResetHardwareActivity a, String ssid, String pass) {
        ((EditText) a.findViewById(R.id.ssid_et)).setText(ssid);
        ((EditText) a.findViewById(R.id.pass_et)).setText(pass);
        a.findViewById(R.id.connect_btn).performClick();
    }

    /** New router settings reach the sensor; the screen confirms and closes. */
    @Test
    public void resetSendsRouterSettings() throws Exception {
        SensorStandIn sensor = new SensorStandIn(ID);
        // The finally block stops the sensor even when an assertion throws.
        try {
            ResetHardwareActivity a = open();
            connect(a, "Home Net", "pa&ss");
            // The test waits until the screen finishes before reading what the sensor got.
            await(a::isFinishing);
            // The SSID keeps its space and the password its '&', joined by '/' in the recorded
            // entry.
            assertEquals(Collections.singletonList("Home Net/pa&ss"), sensor.settings);
            assertTrue(ShadowToast.showedToast("router settings saved in device"));
        } finally {
            sensor.stop();
        }
    }

    /** An empty SSID is refused; a sensor that cannot be reached gives the failure dialog. */
    @Test
    public void emptySsidAndUnreachableSensor() throws Exception {
        SensorStandIn sensor = new SensorStandIn(ID);
        // The sensor is stopped at once, so the second Connect has nothing to reach.
        sensor.stop();
        ResetHardwareActivity a = open();
        // The empty SSID is tried first on the same screen. The warning must not close it, since
        // Connect is clicked again after it.
        connect(a, "", "secret");
        assertEquals("enter ssid !!", ShadowToast.getTextOfLatestToast());
        connect(a, "Home", "secret");
        // The test waits until the latest dialog is an AlertDialog, since until then it may be
        // none or another kind.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("unable to save router settings in device",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // A failed save leaves the screen open, unlike the successful case.
        assertFalse(a.isFinishing());
    }
}
