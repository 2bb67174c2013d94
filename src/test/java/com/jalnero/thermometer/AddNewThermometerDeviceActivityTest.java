/*
 * Robolectric tests for the add-device screen. Each scan is played by catching the ReaderActivity
 * request and feeding a QRCodeDetails result back, and each press of Next is checked through the
 * next intent it starts.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddNewThermometerDeviceActivityTest extends AppTest {

    private AddNewThermometerDeviceActivity a;

    private void scan(String code) {
        a.findViewById(R.id.qr_scan_layout).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReaderActivity.class.getName(), r.intent.getComponent().getClassName());
        // The screen must start the scan with request code 111.
        assertEquals(111, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("QRCodeDetails", code));
        idle();
    }

    private String text(int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private Intent next() {
        a.findViewById(R.id.next_layout).performClick();
        // Returns null when Next started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /** A scanned T00 code fills type, id and name, shows Next, and Next opens the Wi-Fi screen with them. */
    @Test
    public void wifiCodeGoesToWifiScreen() {
        a = Robolectric.buildActivity(AddNewThermometerDeviceActivity.class).setup().get();
        // Next stays hidden until a valid code is scanned.
        assertEquals(View.GONE, a.findViewById(R.id.next_layout).getVisibility());
        // The code is 16 characters: T00, nine digits, then A1B2; the expected name is Thermometer
        // plus those last four.
        scan("T00123456789A1B2");
        assertEquals("Thermometer", text(R.id.controller_type_et));
        assertEquals("T00123456789A1B2", text(R.id.controller_hardwareid_et));
        assertEquals("ThermometerA1B2", text(R.id.cname_et));
        assertEquals(View.VISIBLE, a.findViewById(R.id.next_layout).getVisibility());
        Intent i = next();
        assertEquals(ThermometerWifiConnectionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("ThermometerA1B2", i.getStringExtra("cName"));
        assertEquals("Thermometer", i.getStringExtra("cType"));
        assertEquals("T00123456789A1B2", i.getStringExtra("cHardwareId"));
    }

    /** A T02 code goes to the Bluetooth screen; Next on another T code, and a code of the wrong length or letter shows "Wrong the Device Type" and hides Next. */
    @Test
    public void bluetoothAndBadCodes() {
        a = Robolectric.buildActivity(AddNewThermometerDeviceActivity.class).setup().get();
        scan("T0212345678909F3");
        assertEquals(ABThermoplusActivity.class.getName(), next().getComponent().getClassName());
        // A 16-character T05 code passes the scan, but Next then starts nothing and shows the
        // wrong-type dialog.
        scan("T05123456789A1B2");
        // Clearing first means the null below can only come from this Next.
        shadowOf(a).clearNextStartedActivities();
        assertNull(next());
        assertEquals("Wrong the Device Type", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first bad code is one character short (15), and the second starts with X instead of
        // T.
        for (String bad : new String[]{"T00123456789A1B", "X00123456789A1B2"}) {
            scan(bad);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            assertEquals("Wrong the Device Type", shadowOf(d).getMessage().toString());
            assertEquals(View.GONE, a.findViewById(R.id.next_layout).getVisibility());
            // A rejected scan leaves the hardware id field empty, and the dialog is dismissed so
            // the next pass reads a fresh one.
            assertEquals("", text(R.id.controller_hardwareid_et));
            d.dismiss();
        }
    }
}
