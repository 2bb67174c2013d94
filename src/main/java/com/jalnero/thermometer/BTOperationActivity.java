/*
 * Runs a screen that talks to one Bluetooth thermometer through the bound BSerialService and shows
 * its readings on a gauge. The device address and id come in as intent extras; once the service is
 * bound, connect() opens a BSerialSocket, and the service reports back through the BSerialListener
 * callbacks. Buttons send "$M1000#" or "$M2000#" commands, and incoming bytes are gathered into
 * lines and parsed as temperatures. The state and connected fields are shared by all of these
 * paths and decide which controls are visible and whether send() writes at all. Lifecycle methods
 * attach or detach the service, and onDestroy stops it.
 */
package com.jalnero.thermometer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.github.anastr.speedviewlib.SpeedView;

public class BTOperationActivity extends AppCompatActivity implements ServiceConnection, BSerialListener {

    String tempString;
    private TextView nameTV, statusTV, operationTV, recordTV, operationSwitch;
    private ImageView settingIV;
    private View divider1;
    private CardView thermometerCV;
    private Button start_thermometer_tv;
    private Context context;
    private SpeedView speedView;
    /**
     * True while readings are expected: set by sending a "$M2" command or by any incoming data,
     * cleared by a "$M1" command; setViewVisibility reads it.
     */
    private boolean state = false;
    private boolean istempInFahrenheit = true;
    private String newline = "\r\n";
    /**
     * send() writes only when this is True; any error or service loss puts it back to False.
     */
    private Connected connected = Connected.False;
    private float temp;
    private String deviceAddress, deviceId, msg;
    /**
     * Makes sure connect() runs only once, from whichever comes first: onResume with the service
     * already bound, or onServiceConnected.
     */
    private boolean initialStart = true;
    /**
     * Holds text across serial chunks until a chunk ends in a carriage return, then receive()
     * clears it.
     */
    private String lastString = "";
    private BSerialService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b_t_operation);
        context = this;
        Intent intent = getIntent();
        // Views, listeners and the service binding are set up only when both extras are present;
        // without them the screen stays unset.
        if (intent != null && intent.hasExtra("deviceAddr")) {
            deviceAddress = intent.getStringExtra("deviceAddr");
            if (intent != null && intent.hasExtra("deviceId")) {
                deviceId = intent.getStringExtra("deviceId");
                initView();
                initData();
                bindService(new Intent(this, BSerialService.class), this, Context.BIND_AUTO_CREATE);
            }

        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // On a later start the bound service just gets this listener again; before binding, the
        // service is started so it can outlive the binding.
        if (service != null)
            service.attach(this);
        else
            startService(new Intent(this, BSerialService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where binding finished before this resume; otherwise onServiceConnected
        // makes the first connection.
        if (initialStart && service != null) {
            initialStart = false;
            this.runOnUiThread(this::connect);
        }
    }

    @Override
    public void onStop() {
        // On a configuration change the listener stays attached, so events are not lost while the
        // activity is recreated.
        if (service != null && !this.isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (connected != Connected.False)
            disconnect();
        // unbindService throws if no binding was made, for example when the extras were missing,
        // so that case is ignored.
        try {
            unbindService(this);
        } catch (Exception ignored) {
        }
        stopService(new Intent(this, BSerialService.class));
        super.onDestroy();
    }


    private void initData() {
        try {

            setViewVisibility();
            // Shown only while state is false; sending "$M2000#" sets state to true on success and
            // switches the layout.
            start_thermometer_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    msg = "$M2000#";
                    send(msg);
                }
            });

            // Toggles the device: with state true it sends the "$M1" stop command, otherwise the
            // "$M2" start command; send() then flips state.
            operationSwitch.setOnClickListener(view -> {
                msg = "";
                if (state) {
                    msg = "$M1000#";
                } else {
                    msg = "$M2000#";
                }
                send(msg);
            });

            speedView.speedTo(temp);
            speedView.setOnClickListener(view -> {
                istempInFahrenheit = !istempInFahrenheit;
                showTemperatureInUnit();
            });

            // The record screen always gets the Fahrenheit value, whatever unit the gauge shows.
            recordTV.setOnClickListener(view -> {
                Intent intent = new Intent(BTOperationActivity.this, RecordUserActivity.class);
                intent.putExtra("temp", Utils.getTempInFahrenheit(temp));
                intent.putExtra("hardwareID", "" + deviceId);
                startActivity(intent);
                overridePendingTransition(R.transition.slide_up, R.transition.stay);

            });

            settingIV.setOnClickListener(view -> {

            });


        } catch (Exception e) {
            Toast.makeText(BTOperationActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


    private void initView() {
        operationTV = findViewById(R.id.opration_tv);
        recordTV = findViewById(R.id.record);
        operationSwitch = findViewById(R.id.opration_switch);


        nameTV = findViewById(R.id.name_tv);
        statusTV = findViewById(R.id.status_tv);
        settingIV = findViewById(R.id.setting_iv);
        thermometerCV = findViewById(R.id.thermometer_cv);
        divider1 = findViewById(R.id.divider1);
        start_thermometer_tv = findViewById(R.id.start_thermometer_tv);
        speedView = findViewById(R.id.speedView);
        nameTV.setText(deviceId);

        setViewVisibility();
        GlobalApplication.getInstance().setToolbar(this, " Bluetooth Thermo+ ", "");
    }


    private void setViewVisibility() {

        // With state true, every control is shown and the start button is hidden; with state
        // false, only the start button stays visible. Name, status and settings views are left as
        // they were.
        if (state) {
            operationTV.setText("Start");
            operationSwitch.setText("  Stop  ");

            operationTV.setVisibility(View.VISIBLE);
            recordTV.setVisibility(View.VISIBLE);
            operationSwitch.setVisibility(View.VISIBLE);
            nameTV.setVisibility(View.VISIBLE);
            statusTV.setVisibility(View.VISIBLE);
            settingIV.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            start_thermometer_tv.setVisibility(View.GONE);
            speedView.setVisibility(View.VISIBLE);

        } else {
            operationTV.setText("Stop");
            operationSwitch.setText("Start ");

            operationTV.setVisibility(View.INVISIBLE);
            recordTV.setVisibility(View.INVISIBLE);
            operationSwitch.setVisibility(View.INVISIBLE);
            divider1.setVisibility(View.INVISIBLE);
            start_thermometer_tv.setVisibility(View.VISIBLE);
            speedView.setVisibility(View.INVISIBLE);

        }


        // Uses the Unicode Fahrenheit (℉) or Celsius (℃) sign to match istempInFahrenheit.
        speedView.setUnit(istempInFahrenheit ? " \u2109" : " \u2103");
    }


    /**
     * Redraws the gauge from the raw temp: Fahrenheit goes through Utils.getTempInFahrenheit, and
     * Celsius shows temp as it is.
     */
    private void showTemperatureInUnit() {
        if (istempInFahrenheit) {
            speedView.speedTo(Utils.getTempInFahrenheit(temp));
            speedView.setUnit(" \u2109");
            tempString = Utils.getTempInFahrenheit(temp) + " \u2109";
        } else {
            speedView.speedTo(temp);
            speedView.setUnit(" \u2103");
            tempString = temp + " \u2103";
        }

    }


    /*
     * Serial
     */
    private void connect() {

        try {
            // getRemoteDevice throws on a malformed address; the catch sends that, like any other
            // failure here, to onSerialConnectError.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            status("connecting...");
            connected = Connected.Pending;
            BSerialSocket socket = new BSerialSocket(this.getApplicationContext(), device);
            service.connect(socket);
        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }

    /**
     * The label depends only on the connected field: True shows "online" in color _14, and Pending
     * or False shows "offline" in red. The str argument is not displayed.
     */
    private void status(String str) {

        if (Connected.True == connected) {
            statusTV.setText("online");
            statusTV.setTextColor(this.getResources().getColor(R.color._14));
        } else {
            statusTV.setText("offline");
            statusTV.setTextColor(this.getResources().getColor(R.color.red_1));
        }
    }

    private void disconnect() {

        service.disconnect();
    }

    private void send(String str) {
        // Refuses to write unless fully connected, and drops a Pending state back to False.
        if (connected != Connected.True) {
            Toast.makeText(context, "not connected", Toast.LENGTH_SHORT).show();
            connected = Connected.False;
            return;
        }
        try {

            // Each command is ended with "\r\n" and encoded with the platform default charset.
            byte[] data = (str + newline).getBytes();
            service.write(data);

            // The UI state changes only after write() returns without throwing, so a failed write
            // leaves the layout as it was.
            if (str != null && str.startsWith("$M1")) {
                state = false;
                setViewVisibility();
            } else if (str != null && str.startsWith("$M2")) {
                state = true;
                setViewVisibility();
            }

        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    private void receive(byte[] data) {

        try {

            // A reading may arrive split across several chunks, for example "36." then "5\r\n".
            String tempVal = new String(data);

            // Chunks with no line end are only buffered; in the example "36." is stored and
            // nothing is parsed yet.
            if (!(tempVal.endsWith("\r\n") || tempVal.endsWith("\r"))) {
                lastString += tempVal;
            }

            if (tempVal.endsWith("\r\n") || tempVal.endsWith("\r")) {
                // When "5\r\n" arrives, the buffer becomes "36.5\r\n", trim gives "36.5", and temp
                // becomes 36.5.
                lastString += tempVal;
                // A chunk may end one reading and hold the next, so the last line is read.
                String[] readings = lastString.trim().split("\\s+");
                temp = Float.parseFloat(readings[readings.length - 1]);
                showTemperatureInUnit();

                lastString = "";
            }
        } catch (NumberFormatException e) {

            // Unparsable text, such as a line with letters, is dropped along with the buffer so
            // the next line starts clean.
            lastString = "";

        } catch (Exception e) {
            lastString = "";
        }
    }

    /*
     * BSerialListener
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

        service = ((BSerialService.SerialBinder) binder).getService();
        service.attach(this);


        // Connects on first binding only; a rebind after onServiceDisconnected does not reconnect.
        if (initialStart) {
            initialStart = false;
            this.runOnUiThread(this::connect);
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {

        // Clearing service keeps onStart and onStop from calling into a service that is gone.
        service = null;
        connected = Connected.False;
    }

    @Override
    public void onSerialConnect() {

        connected = Connected.True;
        status("connected");
    }


    @Override
    public void onSerialConnectError(Exception e) {

        connected = Connected.False;
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {

        receive(data);
        // Any incoming data moves the screen into running mode, even when no start command was
        // sent from here.
        if (!state) {
            state = true;
            setViewVisibility();
        }

    }


    @Override
    public void onSerialIoError(Exception e) {

        connected = Connected.False;
        status("connection lost: " + e.getMessage());
        disconnect();
    }

    /**
     * Pending covers the time between connect() and onSerialConnect or an error.
     */
    private enum Connected {False, Pending, True}


}
