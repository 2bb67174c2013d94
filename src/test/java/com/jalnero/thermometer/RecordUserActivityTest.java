/*
 * Follows one visitor record from entry to display. RecordUserActivity takes a temperature and
 * hardware id from its intent and saves the form under the user's Thermometer/reportSet branch.
 * ReportActivity then lists records for that id, and a row click opens ViewUserRecordActivity with
 * the full record. The second test leaves age empty and checks that nothing is written. Each step
 * idles so database writes and reads finish before the next screen is built.
 */
package com.jalnero.thermometer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordUserActivityTest extends AppTest {

    private static final String ID = "T00A1B2C3D4E5F6G";

    /**
     * Reads a view's text as a String, used for the detail screen's value fields.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A recorded visitor is saved, listed for its device and shown in full with NA for empty fields. */
    @Test
    public void recordListAndView() {
        String uid = signIn();
        // This screen is given the key "hardwareID", while ReportActivity below is given
        // "hardwareId".
        Intent start = new Intent().putExtra("temp", 98.6f).putExtra("hardwareID", ID);
        RecordUserActivity record = Robolectric.buildActivity(RecordUserActivity.class, start).setup().get();
        idle();
        ((TextInputLayout) record.findViewById(R.id.fullname_til)).getEditText().setText("Asha");
        ((TextInputLayout) record.findViewById(R.id.age_til)).getEditText().setText("30");
        ((TextInputLayout) record.findViewById(R.id.mobile_til)).getEditText().setText("9876543210");
        record.findViewById(R.id.female_rb).performClick();
        // The save item, id 11, has an action view, so the click goes to that view found in the
        // action bar.
        actionView(record, 11).performClick();
        idle();
        // Finishing marks a successful save.
        assertTrue(record.isFinishing());
        Map<?, ?> reports = (Map<?, ?>) value("Thermometer/reportSet/" + uid);
        assertEquals(1, reports.size());
        // The single record sits under a generated key. The same key later gives the date shown on
        // the detail screen through Utils.getTime.
        String key = (String) reports.keySet().iterator().next();
        Map<?, ?> saved = (Map<?, ?>) reports.get(key);
        assertEquals("Asha", saved.get("name"));
        // Age typed as "30" is stored as a number, which the database hands back as a Long.
        assertEquals(30L, saved.get("age"));
        assertEquals("Female", saved.get("gender"));
        // The float 98.6f comes back as a Double near but not exactly 98.6, hence the tolerance.
        assertEquals(98.6, (Double) saved.get("temperature"), 0.01);
        assertEquals("Wifinity", saved.get("deviceType"));
        assertEquals(ID, saved.get("hardwareId"));

        ReportActivity list = Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra("hardwareId", ID)).setup().get();
        idle();
        // Rows exist only after layout; the first row is the only record.
        View row = layOut(list.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals("Asha", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("98.6 \u2109", ((TextView) row.findViewById(R.id.temp_tv)).getText().toString());
        row.findViewById(R.id.ll).performClick();

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewUserRecordActivity.class.getName(), next.getComponent().getClassName());
        ViewUserRecordActivity view = Robolectric.buildActivity(ViewUserRecordActivity.class, next).setup().get();
        // The shown value can carry float digits, so it is parsed and compared with a tolerance
        // rather than as text.
        assertEquals(98.6, Double.parseDouble(text(view, R.id.temp_val_tv).replace(" \u2109", "")), 0.01);
        assertEquals("Asha", text(view, R.id.name_val_tv));
        assertEquals("30", text(view, R.id.age_val_tv));
        assertEquals("Female", text(view, R.id.gender_val_tv));
        assertEquals("9876543210", text(view, R.id.mobile_val_tv));
        assertEquals(Utils.getTime(key), text(view, R.id.date_val_tv));
        // Every field the form left unset must show "NA".
        for (int id : new int[] {R.id.designation_val_tv, R.id.email_val_tv, R.id.addr_val_tv, R.id.panID_val_tv,
                R.id.adharID_val_tv, R.id.inTime_val_tv, R.id.outTime_val_tv, R.id.visit_reson_val_tv})
            assertEquals("NA", text(view, id));
    }

    /** An empty age saves nothing and keeps the form open. */
    @Test
    public void emptyAgeSavesNothing() {
        signIn();
        RecordUserActivity record = Robolectric.buildActivity(RecordUserActivity.class,
                new Intent().putExtra("temp", 98.6f).putExtra("hardwareID", ID)).setup().get();
        idle();
        ((TextInputLayout) record.findViewById(R.id.fullname_til)).getEditText().setText("Asha");
        actionView(record, 11).performClick();
        idle();
        assertFalse(record.isFinishing());
        // Null at reportSet means no record was written for any user.
        assertNull(value("Thermometer/reportSet"));
    }
}
