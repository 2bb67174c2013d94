/*
 * Entry screen that either sends a signed-out user to account creation or shows a live list of
 * that user's thermometers from the Firebase devices node. onCreate builds a query-backed adapter,
 * which onStart and onStop switch on and off. The adapter is given this activity, whose public
 * methods toggle the empty message, show or hide a blocking wait dialog and open the Bluetooth
 * screen for a device. The options menu leads to adding a device or to USB reports.
 */
package com.jalnero.thermometer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.Query;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;

/**
 * Launcher. Signed out it opens CreateUserActivity; signed in it lists the user's thermometers,
 * the devices whose filter is "<uid>_Thermometer".
 */
public class MainActivity extends AppCompatActivity {

    private ThermalSensorFRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private TextView msgTV;
    private SimpleArcDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sign-in check comes before setContentView; after this return no view or adapter is
        // set, which is why onStart and onStop test adapter for null.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(this, CreateUserActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        setDialog();
        msgTV = findViewById(R.id.msg_tv);
        recyclerView = findViewById(R.id.recycler_view);

        // Only children whose filter equals the uid plus "_Thermometer" are listed: uid abc
        // matches filter abc_Thermometer.
        Query query = GlobalApplication.getInstance().firebaseRef.child("devices")
                .orderByChild("filter").equalTo(Utils.getUid() + "_Thermometer");
        FirebaseRecyclerOptions<ThermometerDetails> options = new FirebaseRecyclerOptions.Builder<ThermometerDetails>()
                .setQuery(query, ThermometerDetails.class).build();
        adapter = new ThermalSensorFRecyclerAdapter(options, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adapter != null)
            adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.stopListening();
    }

    /**
     * Neither back nor a touch outside closes this dialog, so only dismissDialog hides it.
     */
    private void setDialog() {
        dialog = new SimpleArcDialog(this);
        ArcConfiguration configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configuration.setText("Please wait...");
        configuration.setAnimationSpeedWithIndex(SimpleArcLoader.SPEED_SLOW);
        dialog.setConfiguration(configuration);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * The isShowing checks make show and dismiss idempotent, so callers may call either more than
     * once.
     */
    public void showDialog() {
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * With no thermometers the list gives way to the "no devices" message.
     */
    public void thermalItemCount(int count) {
        // Zero shows the message and hides the list; any other count does the reverse.
        msgTV.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens BTOperationActivity for the bonded device named like the hardware id.
     */
    public void checkBluetoothConnectivity(String hardwareId) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the method only asks the user to turn it on and returns; it does not
        // retry, so the user must tap again.
        if (!bluetoothAdapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            // Devices are matched by name against the hardware id, not by address; the first
            // bonded match is used, and its address and the id go to the next screen as deviceAddr
            // and deviceId.
            if (hardwareId.equals(device.getName())) {
                Intent intent = new Intent(this, BTOperationActivity.class);
                intent.putExtra("deviceAddr", device.getAddress());
                intent.putExtra("deviceId", hardwareId);
                startActivity(intent);
                return;
            }
        }
        Toast.makeText(this, "pair " + hardwareId + " in the Bluetooth settings first", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items 1 and 2 are the ids onOptionsItemSelected tests, so the two places must change
        // together.
        menu.add(0, 1, 1, "Add device");
        menu.add(0, 2, 2, "USB reports");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            startActivity(new Intent(this, AddNewThermometerDeviceActivity.class));
            return true;
        } else if (item.getItemId() == 2) {
            Intent intent = new Intent(this, ReportActivity.class);
            intent.putExtra("deviceType", "OTG");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
