/*
 * Tests the report list screen against reports seeded under
 * Thermometer/reportSet/<uid>/<timestamp>. It relies on AppTest's signIn, root, idle and layOut.
 * report writes one entry, and list turns the screen into one string that the assertions compare.
 * The first test checks filtering by hardware id, newest-first order, the empty message and the
 * USB list opened from the main menu. The second checks that each row keeps its own unit and shows
 * its time on a 24-hour clock.
 */
package com.jalnero.thermometer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReportActivityTest extends AppTest {

    private static final String ID = "T00A1B2C3D4E5F6G";

    /**
     * Each report is keyed by its timestamp under the user, so two reports with the same time
     * overwrite each other. Every report reads 98.6, so the unit is the only thing that differs
     * when one is opened.
     */
    private void report(String uid, long time, String name, String hardwareId, String deviceType) {
        Map<String, Object> r = new HashMap<>();
        r.put("timestamp", time);
        r.put("name", name);
        r.put("temperature", 98.6);
        r.put("hardwareId", hardwareId);
        r.put("deviceType", deviceType);
        root.child("Thermometer/reportSet/" + uid + "/" + time).setValue(r);
    }

    private static String list(ReportActivity a) {
        idle();
        // When the message view is visible its text is returned instead of row names, so an empty
        // list yields "No reports !!" rather than "".
        if (a.findViewById(R.id.msg_tv).getVisibility() == View.VISIBLE)
            return ((TextView) a.findViewById(R.id.msg_tv)).getText().toString();
        // A RecyclerView's children are only the rows it has laid out, so it goes through layOut
        // before the rows are counted.
        RecyclerView rv = layOut(a.findViewById(R.id.recycler_view));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            names.append(((TextView) rv.getChildAt(i).findViewById(R.id.name_tv)).getText()).append(';');
        return names.toString();
    }

    /** A device's reports list newest first, "No reports !!" when it has none, and USB reports filter by OTG. */
    @Test
    public void listsByDeviceNewestFirstAndOtg() {
        String uid = signIn();
        // Only the first two reports carry ID, and 1700000000000 is later than 1600000000000, so
        // New must come before Old. Usb has deviceType OTG and Other belongs to another id, so
        // neither may appear in ID's list.
        report(uid, 1600000000000L, "Old", ID, "Wifinity");
        report(uid, 1700000000000L, "New", ID, "Wifinity");
        report(uid, 1650000000000L, "Usb", "USB01", "OTG");
        report(uid, 1660000000000L, "Other", "T00OTHERDEVICE01", "Wifinity");
        assertEquals("New;Old;", list(Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra("hardwareId", ID)).setup().get()));
        assertEquals("No reports !!", list(Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra("hardwareId", "T00NOREPORTS0001")).setup().get()));

        // Menu item 2 of the main screen is clicked and the intent it starts is reused as is. The
        // list must then hold only the OTG report.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(2);
        Intent usb = shadowOf(main).getNextStartedActivity();
        assertEquals("Usb;", list(Robolectric.buildActivity(ReportActivity.class, usb).setup().get()));
    }

    /** Each opened report keeps its own unit, and its time reads in 24 hours in any time zone. */
    @Test
    public void rowsOpenWithOwnUnitAndShow24HourTime() {
        String uid = signIn();
        Calendar afternoon = Calendar.getInstance();
        // The time is built in the default time zone and at hour 16, so the expected "16:00:00"
        // fails if the row uses another zone or a 12-hour clock, which would show 04.
        afternoon.set(2023, Calendar.NOVEMBER, 14, 16, 0, 0);
        afternoon.set(Calendar.MILLISECOND, 0);
        long time = afternoon.getTimeInMillis();
        report(uid, time, "Fahrenheit", ID, "Wifinity");
        // This report is one second older, so it lists second. It alone gets tempUnit "C"; the
        // newer one has no tempUnit and is expected in ℉.
        report(uid, time - 1000, "Celsius", ID, "Wifinity");
        root.child("Thermometer/reportSet/" + uid + "/" + (time - 1000) + "/tempUnit").setValue("C");

        ReportActivity a = Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra("hardwareId", ID)).setup().get();
        assertEquals("Fahrenheit;Celsius;", list(a));
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        assertEquals("2023-11-14 16:00:00",
                ((TextView) rv.getChildAt(0).findViewById(R.id.time_tv)).getText().toString());
        String[] units = {" \u2109", " \u2103"};
        for (int i = 0; i < units.length; i++) {
            // Rows are clicked in list order, so row 0 (Fahrenheit) must open with " ℉" and row 1
            // (Celsius) with " ℃" appended to the value.
            rv.getChildAt(i).findViewById(R.id.ll).performClick();
            assertEquals("98.6" + units[i], shadowOf(a).getNextStartedActivity().getStringExtra("temp_val"));
        }
    }
}
