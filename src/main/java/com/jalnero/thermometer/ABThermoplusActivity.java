/*
 * Guides the pairing of a Bluetooth thermometer whose device name equals the hardware id passed in
 * the launching intent, then records that device in Firebase. On create it asks for fine location,
 * reads the cName, cType and cHardwareId extras, and builds the instruction text before initView
 * so the text can be shown. It then registers a bond-state receiver and either asks the user to
 * turn Bluetooth on or checks the bonded devices at once. The bonded-device check and the receiver
 * both show the Next controls through handleViewVisibility once a device with that name is bonded.
 * Pressing Next shows a progress dialog and writes the device record to two database paths, then
 * returns to the add-device screen when the write succeeds.
 */
package com.jalnero.thermometer;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ABThermoplusActivity extends AppCompatActivity implements View.OnClickListener
{

    private Context context;

    private String cName, cType, cHardwareId;

    private BluetoothAdapter bluetoothAdapter;

    private IntentFilter filter;

    private ProgressDialog mPDialog;

    private RelativeLayout nextRL, wifiConnStausRL;

    private TextView connDescriptionTV, connctMsgTV;

    private String conneStepDetails;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_b_thermoplus);

        context = this;

        // On API 23 and above, fine location is requested at runtime under code 1002; if it is
        // refused, onRequestPermissionsResult closes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
        }

        if (getIntent() != null && getIntent().hasExtra("cName"))
        {
            cName = getIntent().getStringExtra("cName");
        }

        if (getIntent() != null && getIntent().hasExtra("cType"))
        {
            cType = getIntent().getStringExtra("cType");
        }

        if (getIntent() != null && getIntent().hasExtra("cHardwareId"))
        {
            cHardwareId = getIntent().getStringExtra("cHardwareId");

            // This is built before initView, which copies it into the description only when it is
            // non-null, so without a cHardwareId extra the layout's own text stays.
            conneStepDetails = "Open the Bluetooth settings on your phone and select the device that shows like" +
                    " \"" + cHardwareId + "\". It may take a moment to appear.\n" +
                    "       If it is still not visible please scan for the device & pair with it. ";
        }

        initView();
        initProgressDialog();

        // Registered here and unregistered in onDestroy, so pairing done in the system settings
        // can update this screen while it is open.
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Request code 112 is handled in onActivityResult; when Bluetooth is already on, the
        // bonded list is checked straight away.
        if (!bluetoothAdapter.isEnabled())
        {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, 112);
        }
        else
        {
            getPairedList();
        }

    }

    /**
     * Acts only on bond changes where the device name equals cHardwareId and the state is
     * BOND_BONDED; a missing state defaults to 0 and so never counts as bonded. The receiver only
     * ever shows the paired views and never hides them again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String bleDeviceName = device.getName();
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

                if (bleDeviceName != null && bleDeviceName.equals(cHardwareId) && bondState == BluetoothDevice.BOND_BONDED)
                {

                    if (bleDeviceName.equals(cHardwareId))
                    {
                        handleViewVisibility(true);
                    }
                }
            }
        }
    };

    /**
     * The dialog appears when Next is pressed and is dismissed by closePDialog after the database
     * write completes or throws.
     */
    private void initProgressDialog()
    {
        mPDialog = new ProgressDialog(context);
        mPDialog.setTitle("please wait");
    }

    private void initView()
    {
        mProgressBar = findViewById(R.id.progress_bar);
        wifiConnStausRL = findViewById(R.id.wifi_connect_status_layout);
        connctMsgTV = findViewById(R.id.connct_msg_tv);

        nextRL = findViewById(R.id.next_layout);
        Button nextTV = findViewById(R.id.next_tv);
        nextTV.setOnClickListener(this);

        connDescriptionTV = findViewById(R.id.connection_description_tv);

        if (conneStepDetails != null)
        {
            connDescriptionTV.setText(conneStepDetails);
        }

        // The screen starts in the waiting state, with the spinner shown and Next hidden, until
        // getPairedList or the receiver finds the device.
        handleViewVisibility(false);
    }

    private void handleViewVisibility(boolean isPaired)
    {

        if (isPaired)
        {
            nextRL.setVisibility(View.VISIBLE);
            connctMsgTV.setVisibility(View.VISIBLE);
            wifiConnStausRL.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
        else
        {
            nextRL.setVisibility(View.GONE);
            connctMsgTV.setVisibility(View.GONE);
            wifiConnStausRL.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.next_tv:
                // The isShowing check stops show from being called on a dialog that is already up,
                // but each tap still calls saveDetails again.
                if (mPDialog != null)
                {
                    if (!mPDialog.isShowing())
                    {
                        mPDialog.show();
                    }
                }

                saveDetails();

                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array comes from a cancelled request, so a cancel is treated the same as
        // a denial.
        if (requestCode == 1002 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
        {
            this.finish();
        }
    }


    private void saveDetails()
    {

        try
        {

            // The same map is written under devices/<hardwareId> and under
            // Thermometer/devices/<uid>/<hardwareId>; any exception while building these
            // references or the map, for example with no signed-in user, goes to the catch below
            // and is shown as a toast.
            DatabaseReference saveRef = GlobalApplication.getInstance().firebaseRef.child("devices").child(cHardwareId);
            DatabaseReference userRef = GlobalApplication.getInstance().firebaseRef.child("Thermometer")
                    .child("devices")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(cHardwareId);

            final Map deviceDetails = new HashMap();
            deviceDetails.put("id", cHardwareId);
            deviceDetails.put("name", cName);
            deviceDetails.put("uid", "" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            deviceDetails.put("online", true);
            // Joins the uid with a suffix, so a uid of "abc" gives "abc_Thermometer".
            deviceDetails.put("filter",
                    "" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "_Thermometer");

            // Values are written only when cType is exactly "Thermometer", the value the QR flow
            // fills in; the temperatures start as the string "0.0" while addTemp is the float 0.
            if (cType != null && cType.equals("Thermometer"))
            {
                deviceDetails.put("state", false);
                deviceDetails.put("currentTemp", "0.0");
                deviceDetails.put("addTemp", 0F);
                deviceDetails.put("detectedTemp", "0.0");
                deviceDetails.put("controllerType", "Thermometer");
                deviceDetails.put("timestamp", System.currentTimeMillis());
                deviceDetails.put("DeviceType", "Bluetooth");

                // Only the devices/<id> write drives the dialog and the result; the per-user write
                // has no completion listener.
                userRef.setValue(deviceDetails);
                saveRef.setValue(deviceDetails).addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        if (task.isSuccessful())
                        {
                            closePDialog();
                            Toast.makeText(context, "successfully added", Toast.LENGTH_SHORT).show();
                            backToHome();
                            // The map is cleared only after its write has completed and the next
                            // screen has been started.
                            deviceDetails.clear();
                        }
                        else
                        {
                            closePDialog();
                            Toast.makeText(context, "Device Not Added successfully", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }
        catch (Exception e)
        {
            closePDialog();
            Toast.makeText(context, "saveDetails1() : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void backToHome()
    {
        // Starts the add-device screen and finishes this one, so Back does not return to the
        // pairing step.
        Intent intent = new Intent(context, AddNewThermometerDeviceActivity.class);
        startActivity(intent);
        finish();
    }

    void closePDialog()
    {
        if (mPDialog != null && mPDialog.isShowing())
        {
            mPDialog.dismiss();
        }
    }


    /**
     * Scans the bonded devices for the first one whose name equals cHardwareId, skipping devices
     * with null names. Both outcomes update the screen, so a call can also put it back into the
     * waiting state.
     */
    private void getPairedList()
    {
        boolean ispaired = false;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices)
            {
                String deviceName = device.getName();
                if (deviceName != null && cHardwareId.equals(deviceName))
                {
                    ispaired = true;
                    break;
                }
            }
        }
        if (ispaired)
        {
            handleViewVisibility(true);
        }
        else
        {
            handleViewVisibility(false);
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK means the user turned Bluetooth on, so the bonded list is read; otherwise a
        // toast appears and the screen stays in the waiting state.
        if (requestCode == 112)
        {

            if (resultCode == RESULT_OK)
            {
                getPairedList();

            }
            else
            {
                Toast.makeText(context, "permission needed to add device !!", Toast.LENGTH_SHORT).show();
            }

        }

    }

}
