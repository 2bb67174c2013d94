/*
 * Tests the device rows on MainActivity's list through the single device that row() seeds. row()
 * writes the same device map under devices/ID and Thermometer/devices/<uid>/ID, opens MainActivity
 * and returns the first laid-out row. After each database change, layout() fetches the row again
 * instead of reusing the old view. Commands and deletions are checked through AppTest's value
 * reads of the database. The tests cover Start and Stop, rebinding after an id change, temperature
 * display and Record, and the settings menu.
 */
package com.jalnero.thermometer;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThermalSensorFRecyclerAdapterTest extends AppTest {

    private static final String ID = "T00A1B2C3D4E5F6G";
    /**
     * Both fields are set by row(), so each test calls it before layout() or value paths that use
     * uid.
     */
    private String uid;
    private MainActivity main;

    /**
     * The seeded reading is the string "35.8" with addTemp 0.5; state and the Celsius flag come
     * from the caller. filter is the uid followed by "_Thermometer".
     */
    private View row(boolean state, boolean celsius) {
        uid = signIn();
        Map<String, Object> d = new HashMap<>();
        d.put("id", ID);
        d.put("name", "Gate");
        d.put("filter", uid + "_Thermometer");
        d.put("state", state);
        d.put("online", true);
        d.put("detectedTemp", "35.8");
        d.put("addTemp", 0.5);
        d.put("tempInCelcious", celsius);
        d.put("controllerType", "Thermometer");
        root.child("devices/" + ID).setValue(d);
        root.child("Thermometer/devices/" + uid + "/" + ID).setValue(d);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return layout();
    }

    private View layout() {
        idle();
        // Only one device is seeded, so child 0 is its row.
        return layOut(main.findViewById(R.id.recycler_view)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each call clicks the settings icon and returns the newest popup, so every menu action opens
     * a fresh popup.
     */
    private PopupMenu menu(View row) {
        row.findViewById(R.id.setting_iv).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Start on a stopped row leaves $M2000# as the message; a running row's Stop leaves $M1000#. */
    @Test
    public void startAndStopSendCommands() {
        View row = row(false, false);
        assertEquals(View.VISIBLE, row.findViewById(R.id.start_thermometer_tv).getVisibility());
        row.findViewById(R.id.start_thermometer_tv).performClick();
        idle();
        // Start on a stopped row must leave "$M2000#" at messages/ID/applianceData/message.
        assertEquals("$M2000#", value("messages/" + ID + "/applianceData/message"));

        // Only devices/ID changes here, and the row is re-read after it. The label keeps its two
        // spaces on each side.
        root.child("devices/" + ID + "/state").setValue(true);
        row = layout();
        assertEquals("  Stop  ", text(row, R.id.opration_switch));
        assertEquals(View.VISIBLE, row.findViewById(R.id.opration_switch).getVisibility());
        row.findViewById(R.id.opration_switch).performClick();
        idle();
        assertEquals("$M1000#", value("messages/" + ID + "/applianceData/message"));
    }

    /** A row bound to a T02 id and then again to a running T00 one shows its reading again. */
    @Test
    public void bluetoothRowReboundAsWifi() {
        row(true, false);
        // Without change animations a change rebinds the row's own holder, as recycling does.
        ((RecyclerView) main.findViewById(R.id.recycler_view)).setItemAnimator(null);
        root.child("devices/" + ID + "/id").setValue("T02A1B2C3D4E5F6G");
        assertEquals(View.INVISIBLE, layout().findViewById(R.id.temp_tv).getVisibility());
        root.child("devices/" + ID + "/id").setValue(ID);
        assertEquals(View.VISIBLE, layout().findViewById(R.id.temp_tv).getVisibility());
    }

    /** Reading plus addTemp shows in ℉ or ℃, red from 36 ℃; tapping toggles the unit; Record sends ℉. */
    @Test
    public void readingUnitColourToggleAndRecord() {
        View row = row(true, false);
        int red = ContextCompat.getColor(main, R.color.red_1);
        // 35.8 + 0.5 = 36.3 ℃, and 36.3 × 1.8 + 32 = 97.34, shown as "97.3". The row is red
        // because 36.3 ℃ is at least 36.
        assertEquals("97.3", text(row, R.id.temp_tv));
        assertEquals(" \u2109", text(row, R.id.temp_unit_tv));
        assertEquals(red, ((TextView) row.findViewById(R.id.temp_tv)).getCurrentTextColor());

        // Tapping the reading writes tempInCelcious true to devices/ID. The same 36.3 then shows
        // in ℃, still red.
        row.findViewById(R.id.temp_layout).performClick();
        row = layout();
        assertEquals(true, value("devices/" + ID + "/tempInCelcious"));
        assertEquals("36.3", text(row, R.id.temp_tv));
        assertEquals(" \u2103", text(row, R.id.temp_unit_tv));
        assertEquals(red, ((TextView) row.findViewById(R.id.temp_tv)).getCurrentTextColor());

        // 35.4 + 0.5 = 35.9 ℃ is below 36, so the colour returns to colorPrimary.
        root.child("devices/" + ID + "/detectedTemp").setValue("35.4");
        row = layout();
        assertEquals("35.9", text(row, R.id.temp_tv));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary),
                ((TextView) row.findViewById(R.id.temp_tv)).getCurrentTextColor());

        // Record sends the value in ℉ even while the row shows ℃: 35.9 × 1.8 + 32 = 96.62. The id
        // goes under the extra key "hardwareID".
        row.findViewById(R.id.record).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordUserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(96.62f, i.getFloatExtra("temp", 0), 0.01f);
        assertEquals(ID, i.getStringExtra("hardwareID"));
    }

    /** The menu opens reset and reports for the device; delete removes it and all it left behind. */
    @Test
    public void menuResetReportsAndDelete() {
        View row = row(false, false);
        // The test leaves data behind that delete must clear: a message, a keepAlive entry and two
        // reports, only one of which belongs to ID.
        root.child("messages/" + ID + "/applianceData/message").setValue("aa");
        root.child("keepAlive/" + ID + "/online").setValue(true);
        Map<String, Object> mine = new HashMap<>(), other = new HashMap<>();
        mine.put("hardwareId", ID);
        other.put("hardwareId", "T00OTHERDEVICE01");
        root.child("Thermometer/reportSet/" + uid + "/1600000000000").setValue(mine);
        root.child("Thermometer/reportSet/" + uid + "/1600000000001").setValue(other);
        idle();

        // Reset and View reports each start their screen with the row's id as the hardwareId
        // extra.
        menu(row).getMenu().performIdentifierAction(R.id.reset_menu_item, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ResetHardwareActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ID, i.getStringExtra("hardwareId"));
        menu(row).getMenu().performIdentifierAction(R.id.view_reports_menu_item, 0);
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ID, i.getStringExtra("hardwareId"));

        // Delete first asks for confirmation, and only the positive "Remove" button removes the
        // device.
        menu(row).getMenu().performIdentifierAction(R.id.delete, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Every path tied to ID is gone. The report of the other device is kept unchanged,
        // compared as a whole map.
        assertNull(value("devices/" + ID));
        assertNull(value("Thermometer/devices/" + uid + "/" + ID));
        assertNull(value("messages/" + ID));
        assertNull(value("keepAlive/" + ID));
        assertNull(value("Thermometer/reportSet/" + uid + "/1600000000000"));
        assertEquals(other, value("Thermometer/reportSet/" + uid + "/1600000000001"));
        assertTrue(ShadowToast.showedToast("hardware removed successfully !!"));
        // With no device left, the list gives way to the "No devices added" message.
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_tv).getVisibility());
        assertEquals("No devices added", ((TextView) main.findViewById(R.id.msg_tv)).getText().toString());
    }
}
