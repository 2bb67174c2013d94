/*
 * Lets the user type a router SSID and password, sends them to the sensor's HTTP settings
 * endpoint, then registers the sensor under the signed-in user in the Firebase Realtime Database.
 * Control runs as a chain of callbacks: the Connect button, verifyConnectionData,
 * connectDeviceToWifi, the AssignSsidAsyncTask reply in wifiConnectionResponse, then saveDetails,
 * checkKeepAlive and writeDeviceDetails. One progress dialog is shown at the start and dismissed
 * by whichever step ends the chain. Meanwhile a network receiver reports the phone's current SSID
 * through getWifiSSID, which shows a disconnection dialog when it stops matching the hardware id.
 */
package com.jalnero.thermometer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnectionManuallyActivity extends AppCompatActivity implements View.OnClickListener, WifiNetworkConnectionStatusReceiver.WifiNetworkConnectionStatusListener, AssignSsidAsyncTask.AsyncTaskConnectionListener,DeviceDisConnectionDialog.DeviceDisconnectionListener {

    /**
     * Activity context shared by the dialogs, toasts, receiver and async task.
     */
    private Context context;

    private EditText ssidET, passET;
    private Button mConnectBtn;

    /**
     * Captured from the text fields only after both pass validation; read by connectDeviceToWifi
     * to build the request.
     */
    private String ssid, password;

    private ProgressDialog progressDialog;
    private AssignSsidAsyncTask asyncTask;

    /**
     * Created lazily and then reused, so repeated failures show the same dialog; getWifiSSID also
     * creates it, which is what lets checkKeepAlive show it.
     */
    private Dialog unableToSaveDetailsDialg;
    private DeviceDisConnectionDialog deviceDisConnectionDialog;
    private Dialog connectionDialog;
    private WifiNetworkConnectionStatusReceiver wifiConnectionNetworkReceiver;

    /**
     * Name, type and hardware id of the device being added, taken from the launching intent.
     * cHardwareId keys every database path and is compared with the phone's SSID, so it must be
     * present before any save; cType decides whether writeDeviceDetails writes anything.
     */
    private String cName,cType,cHardwareId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connection_manually);

        context = WifiConnectionManuallyActivity.this;
        deviceDisConnectionDialog = new DeviceDisConnectionDialog(context);

        // Each extra is read only when present, so a missing key leaves its field null.
        if(getIntent()!=null && getIntent().hasExtra("cName")){
            cName = getIntent().getStringExtra("cName");
        }

        if(getIntent()!=null && getIntent().hasExtra("cType")){
            cType = getIntent().getStringExtra("cType");
        }

        if(getIntent()!=null && getIntent().hasExtra("cHardwareId")){
            cHardwareId = getIntent().getStringExtra("cHardwareId");
        }

        initView();

        // Registered here and unregistered in onDestroy, as ThermometerWifiConnectionActivity does.
        wifiConnectionNetworkReceiver = new WifiNetworkConnectionStatusReceiver(context, (WifiManager) getSystemService(WIFI_SERVICE));
        registerReceiver(wifiConnectionNetworkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void initView() {

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait ....");
        // Not cancelable, so the user can't dismiss it while the network and database calls run;
        // each ending branch dismisses it instead.
        progressDialog.setCancelable(false);

        ssidET = findViewById(R.id.ssid_et);
        passET = findViewById(R.id.pass_et);
        mConnectBtn = findViewById(R.id.connect_btn);
        mConnectBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.connect_btn) {
            verifyConnectionData();
        }
    }

    private void verifyConnectionData() {
        // Both fields must be non-empty, and the text is not trimmed, so a field holding only
        // spaces passes.
        if (ssidET.getText() != null && !ssidET.getText().toString().equals("")) {
            if (passET.getText() != null && !passET.getText().toString().equals("")) {
                ssid = ssidET.getText().toString();
                password = passET.getText().toString();
                connectDeviceToWifi();

            } else {
                Toast.makeText(context, "enter password !!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "enter ssid !!", Toast.LENGTH_SHORT).show();
        }
    }

    private void connectDeviceToWifi() {

        // Guards against calling show again when Connect is tapped while the dialog is already up.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Uri.encode percent-escapes both values so each stays a single query parameter: a
        // password a&b is sent as a%26b, and an SSID My Net as My%20Net.
        String url = GlobalApplication.getInstance().getSensorAddress() + "setting?ssid=" + Uri.encode(ssid) + "&pass=" + Uri.encode(password) ;
        // An AsyncTask runs once, so each Connect sends through a new one.
        asyncTask = new AssignSsidAsyncTask(context);
        asyncTask.execute(url);
    }


    /**
     * Called with the sensor's reply text. Only a JSON object whose Success field equals the exact
     * configured message counts as success. Malformed JSON is logged and, like a missing field or
     * any other message, falls to the failure branch, which ends the progress and shows the save
     * error.
     */
    @Override
    public void wifiConnectionResponse(String response) {

        String successMsg = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("Success")) {
                successMsg = jsonObject.getString("Success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (successMsg != null && successMsg.equals("StandAlone is Successfully Configured")) {
            saveDetails();
        } else {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (unableToSaveDetailsDialg == null) {
                unableToSaveDetailsDialg = deviceDisConnectionDialog.getMsgDialog("unable to save router sattings in device");
            }
            unableToSaveDetailsDialg.show();

        }

    }

    private void saveDetails() {
        try {
            // Reads devices/<hardwareId> once. A non-empty uid there means the device is already
            // registered, so the user is alerted and the flow stops; a missing node or an empty
            // uid continues to checkKeepAlive.
            GlobalApplication.getInstance().firebaseRef.child("devices").child(cHardwareId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        String uid = dataSnapshot.child("uid").getValue(String.class);
                        if (uid!=null && !uid.equals("")){
                            if (progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            getAlertDialog(cHardwareId+" hardware id already added","Alert Message").show();
                        } else {
                            checkKeepAlive();
                        }
                    } else {
                        checkKeepAlive();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Exception :"+databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch(Exception e){

        }
    }

    private void checkKeepAlive(){
        // Reads keepAlive/<hardwareId>/online once; the device must already have reported an
        // online value before it is registered, and that value is copied into the device record.
        // With no value, progress ends and the save error shows only if that dialog was created
        // earlier.
        GlobalApplication.getInstance().firebaseRef.child("keepAlive").child(cHardwareId).child("online").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    Boolean online = dataSnapshot.getValue(Boolean.class);
                    writeDeviceDetails(online);
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (unableToSaveDetailsDialg != null && !unableToSaveDetailsDialg.isShowing()) {
                        unableToSaveDetailsDialg.show();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "Exception :"+databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one map and writes it to two places, Thermometer/devices/<uid>/<hardwareId> and
     * devices/<hardwareId>, and only when cType is Thermometer. Only the devices write is awaited:
     * its completion ends the progress and either returns to the add-device screen or shows the
     * error. A missing signed-in user throws inside the try, and the exception is logged to
     * Crashlytics and shown as a toast.
     */
    private void writeDeviceDetails(final Boolean online) {
        try {
            DatabaseReference devicesRef = GlobalApplication.getInstance().firebaseRef.child("devices").child(cHardwareId);
            DatabaseReference thermometerRef = GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("devices").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(cHardwareId);

            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("id",cHardwareId);
            map.put("name",cName);
            map.put("uid",FirebaseAuth.getInstance().getCurrentUser().getUid()+"");
            map.put("online",online);
            // Joins the user id with _Thermometer, so uid u1 gives u1_Thermometer: one value per
            // user and controller type.
            map.put("filter",FirebaseAuth.getInstance().getCurrentUser().getUid()+"_Thermometer");

            if (cType!=null && cType.equals("Thermometer")){
                // Starting reading values: the temperatures are the strings 0.0 while addTemp is a
                // float 0, and timestamp is the write time in milliseconds.
                map.put("state",false);
                map.put("currentTemp","0.0");
                map.put("addTemp",0f);
                map.put("detectedTemp","0.0");
                map.put("controllerType","Thermometer");
                map.put("timestamp",System.currentTimeMillis());
                thermometerRef.setValue(map);
                devicesRef.setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        if (task.isSuccessful()){
                            Toast.makeText(context, "successfully added", Toast.LENGTH_SHORT).show();
                            cancelAllOperation();
                            map.clear();
                        } else {
                            getAlertDialog(task.getException().getMessage()+"","").show();
                            Toast.makeText(context, "Device Not Added successfully", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e){
            Crashlytics.logException(e);
            Toast.makeText(this, "saveDetails1() : "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds, but does not show, an alert whose Ok button leaves through cancelAllOperation;
     * callers call show themselves.
     */
    public Dialog getAlertDialog(String msg, String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAllOperation();
            }
        });
        return builder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver in onCreate. The progress dialog is dismissed so it
        // doesn't outlive the window, and a running sensor request is cancelled with interruption
        // allowed.
        unregisterReceiver(wifiConnectionNetworkReceiver);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    @Override
    public void reconnect() {


        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (unableToSaveDetailsDialg != null) {
            if (unableToSaveDetailsDialg.isShowing()) {
                unableToSaveDetailsDialg.dismiss();
            }
        }
    }

    @Override
    public void cancel() {
        cancelAllOperation();
    }

    /**
     * Opens the add-device screen and finishes this one, so Back won't return to the half-finished
     * form. Used after a successful save, by the alert's Ok button and by the dialog's cancel.
     */
    private void cancelAllOperation() {
        Intent mIntent = new Intent(context, AddNewThermometerDeviceActivity.class);
        startActivity(mIntent);
        finish();
    }

    @Override
    public void getWifiSSID(String wifiSsid) {

        if (connectionDialog == null) {
            connectionDialog = deviceDisConnectionDialog.getMsgDialog("Device got disconnected");
        }

        if (unableToSaveDetailsDialg == null) {
            unableToSaveDetailsDialg = deviceDisConnectionDialog.getMsgDialog("unable to save router sattings in device");
        }

        if (unableToSaveDetailsDialg != null && unableToSaveDetailsDialg.isShowing()) {
            unableToSaveDetailsDialg.dismiss();
        }


        if (wifiSsid != null) {
            if (!wifiSsid.equals("") && wifiSsid.equals(cHardwareId)) {
                return;
            } else {
                if (connectionDialog != null && !connectionDialog.isShowing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    connectionDialog.show();
                }
            }

        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            connectionDialog.show();
        }

    }
}
