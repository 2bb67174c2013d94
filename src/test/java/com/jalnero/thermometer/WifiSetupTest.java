/*
 * Tests the Wi-Fi setup screens for a new device. ThermometerWifiConnectionActivity waits until
 * the phone is on the network named like the hardware id. ScanWifiNetworkActivity picks a router
 * from a scan, and WifiConnectionManuallyActivity takes typed settings. Before each test a user
 * signs in, a SensorStandIn for ID starts and the phone joins network ID; after each test the
 * sensor is stopped. join fakes the connection and broadcasts the change, and the assertions read
 * the sensor's recorded settings and the device saved under both database paths.
 */
package com.jalnero.thermometer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiSetupTest extends AppTest {

    static final String ID = "T00ABCDEF123456";
    SensorStandIn sensor;
    String uid;

    @Before
    public void sensorNetwork() throws Exception {
        // Signing in comes first so uid is known for assertSaved, and join(ID) comes last so every
        // screen starts on the sensor's network.
        uid = signIn();
        sensor = new SensorStandIn(ID);
        join(ID);
    }

    @After
    public void stopSensor() {
        sensor.stop();
    }

    static WifiManager wifi() {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    }

    /**
     * The fake connection info is set before the broadcast, so receivers that read the SSID see
     * the new one.
     */
    static void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        networkChanged();
    }

    /**
     * The broadcast reports a connected Wi-Fi network, and idle() lets receivers on the main
     * looper run before the test continues.
     */
    static void networkChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        idle();
    }

    /**
     * All three screens get the same extras, so Next can be checked to pass Lobby, Thermometer and
     * ID on unchanged.
     */
    static Intent setup(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("cName", "Lobby").putExtra("cType", "Thermometer").putExtra("cHardwareId", ID);
    }

    static Dialog shown(String message) throws Exception {
        // A showing ProgressDialog does not count, so the test waits past it to the message
        // dialog.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    static void assertStarted(Class<?> screen, Activity from) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The five fields are compared as one list at each of the two paths, so any mismatch shows
     * every value at once.
     */
    void assertSaved() {
        for (String path : new String[]{"devices/" + ID, "Thermometer/devices/" + uid + "/" + ID}) {
            Map<?, ?> d = (Map<?, ?>) value(path);
            assertEquals(Arrays.asList(ID, "Lobby", uid, uid + "_Thermometer", "Thermometer"), Arrays.asList(
                    d.get("id"), d.get("name"), d.get("uid"), d.get("filter"), d.get("controllerType")));
        }
    }

    /**
     * The scan results carry only an SSID each and list in the order given, so scan(a, "Office",
     * "Home") puts Home at position 1.
     */
    ListView scan(ScanWifiNetworkActivity a, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            results.add(r);
        }
        shadowOf(wifi()).setScanResults(results);
        a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
        return a.findViewById(R.id.wifi_list);
    }

    /**
     * The dialog returned is the newest one, taken as the password dialog for the tapped network.
     */
    Dialog tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The count is taken before Connect, so the wait also works when the same settings are sent a
     * second time.
     */
    void connect(Dialog d, String pass) throws Exception {
        int sent = sensor.settings.size();
        ((EditText) d.findViewById(R.id.pass_et)).setText(pass);
        d.findViewById(R.id.connect_tv).performClick();
        await(() -> sensor.settings.size() > sent);
    }

    /** Next shows only while the phone is on the network named like the hardware id, also at start, and opens the router screen; an interrupted permission request closes the screen. */
    @Test
    public void joinSensor() {
        join("Home");
        // Location permission is granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ThermometerWifiConnectionActivity a = Robolectric.buildActivity(ThermometerWifiConnectionActivity.class,
                setup(ThermometerWifiConnectionActivity.class)).setup().get();
        View next = a.findViewById(R.id.next_layout);
        // On network Home, Next starts hidden, and it follows each join in both directions.
        assertEquals(View.GONE, next.getVisibility());
        join(ID);
        assertEquals(View.VISIBLE, next.getVisibility());
        join("Home");
        assertEquals(View.GONE, next.getVisibility());
        join(ID);
        next.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanWifiNetworkActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList("Lobby", "Thermometer", ID),
                Arrays.asList(i.getStringExtra("cName"), i.getStringExtra("cType"), i.getStringExtra("cHardwareId")));
        // A second screen built while the phone is already on ID must show Next without any
        // network change.
        ThermometerWifiConnectionActivity onSensor = Robolectric.buildActivity(ThermometerWifiConnectionActivity.class,
                setup(ThermometerWifiConnectionActivity.class)).setup().get();
        assertEquals(View.VISIBLE, onSensor.findViewById(R.id.next_layout).getVisibility());
        // Empty permission and result arrays for request code 1002 must make the screen finish.
        onSensor.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertTrue(onSensor.isFinishing());
    }

    /** A picked router and password reach the sensor; once the phone joins the router the device is saved. */
    @Test
    public void pickRouter() throws Exception {
        ScanWifiNetworkActivity a = Robolectric.buildActivity(ScanWifiNetworkActivity.class,
                setup(ScanWifiNetworkActivity.class)).setup().get();
        // The current connection, still the sensor's network, is broadcast once the screen is up.
        networkChanged();
        ListView list = scan(a, "Office", "Home");
        assertEquals("Home", ((TextView) list.getChildAt(1).findViewById(R.id.wifi_name_tv)).getText().toString());
        connect(tap(list, 1), "secret9");
        assertEquals(Arrays.asList("Home/secret9"), sensor.settings);
        // The test waits until the phone reports the router "Home", in quotes as WifiInfo gives
        // SSIDs, then broadcasts that change so the screen saves the device.
        await(() -> wifi().getConnectionInfo().getSSID().equals("\"Home\""));
        networkChanged();
        assertSaved();
        assertStarted(AddNewThermometerDeviceActivity.class, a);
    }

    /** Each failed answer shows its dialog and Connect sends again, for the network tapped last; leaving the sensor shows "Device got disconnected". */
    @Test
    public void routerErrors() throws Exception {
        ScanWifiNetworkActivity a = Robolectric.buildActivity(ScanWifiNetworkActivity.class,
                setup(ScanWifiNetworkActivity.class)).setup().get();
        networkChanged();
        ListView list = scan(a, "Office", "Home");
        // Cancel on the first network's dialog sends nothing, so the recorded settings hold only
        // Home entries.
        tap(list, 0).findViewById(R.id.cancel_tv).performClick();
        // The empty password is sent as "Home/". After that answer the failure dialog shows, and
        // Back closes it for the next try.
        connect(tap(list, 1), "");
        shown("unable to save router settings in device").onBackPressed();
        connect(tap(list, 1), "");
        assertEquals(Arrays.asList("Home/", "Home/"), sensor.settings);
        shown("unable to save router settings in device").onBackPressed();
        // Joining Home means leaving the sensor's network, which brings up the disconnect dialog;
        // its negative button leads to the add screen.
        join("Home");
        ((androidx.appcompat.app.AlertDialog) shown("Device got disconnected")).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertStarted(AddNewThermometerDeviceActivity.class, a);
    }

    /** Typed settings reach the sensor and the device is saved once it reports online, also on a second Connect after an id already held; an empty SSID only warns. */
    @Test
    public void enterRouter() throws Exception {
        WifiConnectionManuallyActivity a = Robolectric.buildActivity(WifiConnectionManuallyActivity.class,
                setup(WifiConnectionManuallyActivity.class)).setup().get();
        // Connect with an empty SSID only warns, and the later clicks run on the same screen.
        a.findViewById(R.id.connect_btn).performClick();
        assertEquals("enter ssid !!", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.ssid_et)).setText("Home");
        ((EditText) a.findViewById(R.id.pass_et)).setText("secret9");
        // Another uid under devices/ID makes the id count as already added.
        root.child("devices").child(ID).child("uid").setValue("someone");
        a.findViewById(R.id.connect_btn).performClick();
        shown(ID + " hardware id already added");
        root.child("devices").child(ID).removeValue();
        a.findViewById(R.id.connect_btn).performClick();
        await(() -> value("devices/" + ID) != null);
        // Two entries were recorded, so the first Connect reached the sensor even though the id
        // was held.
        assertEquals(Arrays.asList("Home/secret9", "Home/secret9"), sensor.settings);
        assertSaved();
        assertStarted(AddNewThermometerDeviceActivity.class, a);
    }

    /** On the typed-settings screen, leaving the sensor's network shows "Device got disconnected" and Cancel returns to the add screen. */
    @Test
    public void enterRouterDisconnected() throws Exception {
        WifiConnectionManuallyActivity a = Robolectric.buildActivity(WifiConnectionManuallyActivity.class,
                setup(WifiConnectionManuallyActivity.class)).setup().get();
        // The phone leaves the sensor's network right after the screen opens, with no settings
        // entered.
        join("Home");
        ((androidx.appcompat.app.AlertDialog) shown("Device got disconnected")).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertStarted(AddNewThermometerDeviceActivity.class, a);
    }
}
