/*
 * Drives a Bluetooth thermometer from the device list onward. listWithDevice stores a Bluetooth
 * device for the signed-in user and opens MainActivity, bond sets which device the adapter reports
 * as paired, and nextButton lays out the list to reach the first row's Next. The first test
 * follows Next into BTOperationActivity, binds it to a created BSerialService and talks to it
 * through the shadow socket's streams. The second checks the two refusals that start no Bluetooth
 * screen. Socket work runs on a background thread, so checks use await rather than one idle().
 */
package com.jalnero.thermometer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothThermometerTest extends AppTest {

    private static final String ID = "T02ABCDEFGHIJKLM";
    /**
     * The default adapter, whose enabled flag and bonded set bond() changes.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The row's Next opens the Bluetooth screen, which connects, sends Start, shows split readings in ℉/℃, records in ℉ and goes offline when the link drops. */
    @Test
    public void rowNextConnectsAndShowsReadings() throws Exception {
        MainActivity main = listWithDevice();
        BluetoothDevice thermo = bond(ID);
        Button next = nextButton(main);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        // The intent carries the bonded device's address and the hardware id, and both are
        // asserted below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BTOperationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(thermo.getAddress(), intent.getStringExtra("deviceAddr"));
        assertEquals(ID, intent.getStringExtra("deviceId"));

        Application app = RuntimeEnvironment.getApplication();
        BSerialService service = Robolectric.buildService(BSerialService.class).create().get();
        // Maps the service's component to this created service's binder, so the activity's
        // bindService reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BSerialService.class), service.onBind(null));
        BTOperationActivity bt = Robolectric.buildActivity(BTOperationActivity.class, intent).setup().get();
        TextView status = bt.findViewById(R.id.status_tv);
        // Connecting runs off the main thread, so the test polls until the status text reads
        // "online".
        await(() -> status.getText().toString().equals("online"));
        // Gives the test the shadow socket whose output sink and input feeder it reads and writes
        // below.
        BluetoothSocket socket = thermo.createRfcommSocketToServiceRecord(UUID.randomUUID());
        bt.findViewById(R.id.start_thermometer_tv).performClick();
        // readFully waits for all nine bytes of the Start command, including the trailing CR LF.
        byte[] sent = new byte[9];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertEquals("$M2000#\r\n", new String(sent));

        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // The reading arrives in two chunks, and the await lets the first be read on its own. The
        // final gauge text then shows that "36." and "5" were joined into one reading ended by CR
        // LF.
        feeder.write("36.".getBytes());
        await(() -> socket.getInputStream().available() == 0);
        feeder.write("5\r\n".getBytes());
        TextView gauge = bt.findViewById(R.id.speedView);
        // The gauge defaults to Fahrenheit: 36.5 × 9 / 5 + 32 = 97.7.
        await(() -> gauge.getText().toString().equals("97.7 \u2109"));
        assertEquals(View.VISIBLE, gauge.getVisibility());
        // Clicking the gauge switches it to Celsius, showing the value as received.
        gauge.performClick();
        assertEquals("36.5 \u2103", gauge.getText().toString());
        bt.findViewById(R.id.record).performClick();
        Intent record = shadowOf(bt).getNextStartedActivity();
        assertEquals(RecordUserActivity.class.getName(), record.getComponent().getClassName());
        // The recorded temperature is the Fahrenheit value, even though the gauge is showing ℃ at
        // that moment.
        assertEquals(97.7f, record.getFloatExtra("temp", 0), 0.01f);

        // Closing the feeder ends the socket's input, and the screen must then report offline.
        feeder.close();
        await(() -> status.getText().toString().equals("offline"));
    }

    /** The row's Next asks to turn Bluetooth on when it is off, and says to pair the thermometer first when no bonded device has its name. */
    @Test
    public void rowNextNeedsBluetoothOnAndPairedThermometer() {
        MainActivity main = listWithDevice();
        nextButton(main).performClick();
        // With the adapter off, Next starts the system enable request instead of the Bluetooth
        // screen.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        // Turns Bluetooth on with one bonded device whose name is not the id, so Next starts
        // nothing and shows the pairing toast.
        bond("Headset");
        nextButton(main).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("pair " + ID + " in the Bluetooth settings first", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Stores one Bluetooth device owned by the new user, with the fields the list reads, and opens
     * the list. idle() lets the database read reach the list before rows are looked at.
     */
    private MainActivity listWithDevice() {
        String uid = signIn();
        Map<String, Object> device = new HashMap<>();
        device.put("id", ID);
        device.put("name", "Ward");
        device.put("filter", uid + "_Thermometer");
        device.put("detectedTemp", "0.0");
        device.put("addTemp", 0.0);
        device.put("state", false);
        device.put("online", true);
        device.put("controllerType", "Thermometer");
        device.put("DeviceType", "Bluetooth");
        root.child("devices").child(ID).setValue(device);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private BluetoothDevice bond(String name) {
        // Same address on every call, and the bonded set is replaced, so this is the only paired
        // device.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName(name);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    private static Button nextButton(MainActivity main) {
        // Rows exist only after layout, so the list is measured and laid out before taking its
        // first child.
        return layOut(main.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.start_thermometer_tv);
    }
}
