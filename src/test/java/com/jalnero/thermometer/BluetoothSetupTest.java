/*
 * Checks the pairing step of adding a thermometer. ABThermoplusActivity is opened with the name,
 * type and hardware id of the add flow, and its Next row must stay hidden until a bonded device
 * carries that id as its name. Two instances are built: one learns of the pairing from a
 * bond-state broadcast, the other finds the device already bonded at start. Next is then clicked,
 * and both database records it writes are read back.
 */
package com.jalnero.thermometer;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothSetupTest extends AppTest {

    /**
     * The hardware id passed in the intent. The thermometer device below is named exactly this,
     * and the headset is not.
     */
    private static final String ID = "T02ABCDEFGHIJKLM";

    /** Next shows only once a bonded device is named like the id (at start or by bond broadcast); Next saves the Bluetooth device and returns to the add screen. */
    @Test
    public void pairedThermometerIsSavedAsBluetoothDevice() {
        String uid = signIn();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen is built; the test does not go through a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A bonded device with a different name, so the first screen sees bonded devices but no
        // match and keeps Next GONE.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(Set.of(headset));
        Intent intent = new Intent(app, ABThermoplusActivity.class).putExtra("cName", "Lobby")
                .putExtra("cType", "Thermometer").putExtra("cHardwareId", ID);

        // setup() runs create, start and resume, so whatever the screen does at start has happened
        // before the GONE check.
        ABThermoplusActivity waiting = Robolectric.buildActivity(ABThermoplusActivity.class, intent).setup().get();
        assertEquals(View.GONE, waiting.findViewById(R.id.next_layout).getVisibility());
        BluetoothDevice thermo = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(thermo).setName(ID);
        // Sends the broadcast for a finished pairing (BONDING to BONDED) for the matching device;
        // idle() delivers it on the main looper, after which Next must be VISIBLE.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, thermo)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        idle();
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.next_layout).getVisibility());

        // Second path: the thermometer is already bonded before a fresh screen is built, so Next
        // must show without any broadcast.
        shadowOf(adapter).setBondedDevices(Set.of(headset, thermo));
        ABThermoplusActivity paired = Robolectric.buildActivity(ABThermoplusActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, paired.findViewById(R.id.next_layout).getVisibility());
        paired.findViewById(R.id.next_tv).performClick();
        idle();
        // The same record is checked in two places, the global devices node and the user's
        // Thermometer/devices branch. The filter joins uid and type, e.g. "abc_Thermometer" for
        // uid "abc".
        for (String path : new String[]{"devices/" + ID, "Thermometer/devices/" + uid + "/" + ID}) {
            Map<?, ?> saved = (Map<?, ?>) value(path);
            assertEquals("Bluetooth", saved.get("DeviceType"));
            assertEquals(ID, saved.get("id"));
            assertEquals("Lobby", saved.get("name"));
            assertEquals(uid + "_Thermometer", saved.get("filter"));
        }
        // After saving, the screen moves on to AddNewThermometerDeviceActivity.
        assertEquals(AddNewThermometerDeviceActivity.class.getName(),
                shadowOf(paired).getNextStartedActivity().getComponent().getClassName());
    }
}
