/*
 * Lets the user pick a Wi-Fi network for the device named by cHardwareId, sends that network's
 * name and password to the device, then registers the device in Firebase. onCreate starts a scan
 * whose results fill the list, and tapping a network opens a password dialog that sends both
 * values to the device's "setting" URL through AssignSsidAsyncTask. A reply confirming
 * configuration makes the phone join the same network. The status receiver's getWifiSSID callback,
 * or a 20-second fallback runnable, then calls saveDetails. saveDetails, checkKeepAlive and
 * writeDeviceDetails chain two Firebase reads into a final write, after which the activity returns
 * to AddNewThermometerDeviceActivity.
 */
package com.jalnero.thermometer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: network changes arrive in getWifiSSID, the disconnection
 * dialog's buttons arrive in reconnect and cancel, and the device's reply to the settings request
 * arrives in wifiConnectionResponse.
 */
public class ScanWifiNetworkActivity extends AppCompatActivity implements WifiNetworkConnectionStatusReceiver.WifiNetworkConnectionStatusListener, DeviceDisConnectionDialog.DeviceDisconnectionListener, AssignSsidAsyncTask.AsyncTaskConnectionListener {

    private TextView manualDetailsEnterTV;
    private WifiManager wifiManager;
    private ListView wifiList;
    private Context context;
    private WifiListAdapter mAdapter;
    ProgressDialog progressDialog;
    /**
     * Copied from the launching intent and left null when an extra is absent. cHardwareId is both
     * the Firebase key and the SSID compared against the phone's current network before the
     * connect step.
     */
    private String cName, cType, cHardwareId;
    /**
     * connectionDialog and unableToSaveDetailsDialg are built lazily by DeviceDisConnectionDialog
     * and then reused. connectDialog is rebuilt on every list tap.
     */
    private Dialog connectDialog, connectionDialog, unableToSaveDetailsDialg;
    private AssignSsidAsyncTask async;
    private WifiNetworkConnectionStatusReceiver wifiConnectionNetworkReceiver;
    private DeviceDisConnectionDialog connectionDialogObject;
    private ProgressBar progressBar;
    boolean isSaveCalled = false;
    private String TAG = ScanWifiNetworkActivity.class.getSimpleName();

    /**
     * Holds SSIDs in scan order and is the same list object given to mAdapter, so it is cleared
     * and refilled in place rather than replaced.
     */
    private ArrayList<String> wifiNameList = new ArrayList<>();
    /**
     * EXTRA_RESULTS_UPDATED tells a fresh scan apart from one that failed. Both paths still read
     * whatever getScanResults returns.
     */
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                scanSuccess();
            } else {
                scanFailure();
            }
        }
    };

    /**
     * False until connectToWifi runs. It switches getWifiSSID from watching the device's own
     * network to waiting for the chosen network.
     */
    private boolean isConnectTowifi = false;
    private Handler handler = new Handler();
    /**
     * Set when Connect is pressed and read later by connectToWifi, and by getWifiSSID for the
     * match.
     */
    String mSsid, mPassword;
    private boolean isSSIDMatch = false;
    /**
     * Set once the status receiver has been unregistered after a match, so onDestroy does not
     * unregister it a second time, which would throw IllegalArgumentException.
     */
    private boolean iswifiConnectionNetworkReceiverUnRegister = false;
    /**
     * Fallback posted 20 seconds after connectToWifi. getWifiSSID removes it on a match, so
     * normally it runs only when no matching SSID arrived, and it then shows the unable-to-save
     * dialog.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSSIDMatch) {
                        saveDetails();
                        Log.i(TAG, "--- : calling save from handler.post()");
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (unableToSaveDetailsDialg != null && !unableToSaveDetailsDialg.isShowing()) {
                            unableToSaveDetailsDialg.show();
                            Log.i(TAG, "--- : post delay ssid not match");
                        }
                    }
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_wifi_network);
        context = this;

        initView();
        // Not cancelable, so the user waits until one of the send, reply or save paths dismisses
        // it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait ....");
        connectionDialogObject = new DeviceDisConnectionDialog(context);
        if (getIntent() != null && getIntent().hasExtra("cName")) {
            cName = getIntent().getStringExtra("cName");

        }

        if (getIntent() != null && getIntent().hasExtra("cType")) {
            cType = getIntent().getStringExtra("cType");

        }

        if (getIntent() != null && getIntent().hasExtra("cHardwareId")) {
            cHardwareId = getIntent().getStringExtra("cHardwareId");

        }
        //get the wifimanager object
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        //enable the wifi
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, "WiFi is disabled ... We need to enable it", Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);

        }


        // Both receivers are registered before startScan so the results broadcast cannot arrive
        // unheard. onDestroy unregisters them.
        registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiConnectionNetworkReceiver = new WifiNetworkConnectionStatusReceiver(context, wifiManager);

        registerReceiver(wifiConnectionNetworkReceiver, new IntentFilter(WifiManager.
                NETWORK_STATE_CHANGED_ACTION));

        wifiManager.startScan();

    }

    private void initView() {

        wifiList = findViewById(R.id.wifi_list);
        manualDetailsEnterTV = findViewById(R.id.manual_wifi_enter_tv);
        progressBar = findViewById(R.id.progress_bar);
        // Stays hidden, with the progress bar showing, until the first successful scan.
        wifiList.setVisibility(View.GONE);
        mAdapter = new WifiListAdapter(context, wifiNameList);
        wifiList.setAdapter(mAdapter);
        manualDetailsEnterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Manual entry forwards the same three extras this activity received.
                Intent intent = new Intent(context, WifiConnectionManuallyActivity.class);
                intent.putExtra("cName", cName);
                intent.putExtra("cType", cType);
                intent.putExtra("cHardwareId", cHardwareId);
                startActivity(intent);
            }
        });
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A dialog for the network tapped, so its own SSID is sent.
                connectDialog = getWifiConnectDialog(wifiNameList.get(position));
                if (!connectDialog.isShowing()) {
                    connectDialog.show();
                }
            }
        });
    }

    /**
     * Refills the shared list and reveals it in place of the progress bar.
     */
    private void scanSuccess() {

        List<ScanResult> results = wifiManager.getScanResults();
        wifiNameList.clear();
        for (ScanResult result : results) {
            wifiNameList.add(result.SSID);
            mAdapter.notifyDataSetChanged();
        }
        wifiList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Refills the list like scanSuccess but leaves visibility alone. If no scan has succeeded yet,
     * the list stays hidden behind the progress bar.
     */
    private void scanFailure() {

        List<ScanResult> results = wifiManager.getScanResults();
        wifiNameList.clear();
        for (ScanResult result : results) {
            wifiNameList.add(result.SSID);
            mAdapter.notifyDataSetChanged();
        }
        Toast.makeText(context, "scan failure", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the pending fallback and cancels the settings request, so neither can reach dialogs
     * of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (async != null) {
            async.cancel(true);
        }
        async = null;
        unregisterReceiver(wifiScanReceiver);
        if (!iswifiConnectionNetworkReceiverUnRegister) {
            unregisterReceiver(wifiConnectionNetworkReceiver);
        }
    }

    /**
     * Called with the phone's current SSID on each network change. Before the connect step it
     * tracks whether the phone is still on the network named cHardwareId; afterwards it waits for
     * mSsid and triggers the save.
     */
    @Override
    public void getWifiSSID(String ssid) {
        if (connectionDialog == null && connectionDialogObject != null) {
            connectionDialog = connectionDialogObject.getMsgDialog("Device got disconnected");
        }
        if (unableToSaveDetailsDialg == null && connectionDialogObject != null) {
            unableToSaveDetailsDialg = connectionDialogObject.getMsgDialog("unable to save router settings in device");
        }

        if (isConnectTowifi) {
            Log.i(TAG, "--- : Listener " + ssid);
            if (connectionDialog != null && connectionDialog.isShowing()) {
                connectionDialog.dismiss();
            }
            // On a match the receiver is unregistered so later network changes cannot start a
            // second save, and the fallback is cancelled before saving.
            if (ssid.equals(mSsid)) {
                unregisterReceiver(wifiConnectionNetworkReceiver);
                handler.removeCallbacks(runnable);
                iswifiConnectionNetworkReceiverUnRegister = true;
                isSSIDMatch = true;
                saveDetails();
                Log.i(TAG, "--- : calling save from getWIFIssid()");
            }
        } else {

            if (unableToSaveDetailsDialg != null && unableToSaveDetailsDialg.isShowing()) {
                unableToSaveDetailsDialg.dismiss();
            }

            // && binds tighter than ||. With cHardwareId "T1": ssid "T1" enters and dismisses any
            // existing dialog. ssid "Home" with the dialog built but hidden falls to the else
            // branch and shows "Device got disconnected". ssid "Home" while that dialog is already
            // showing enters, but nothing is dismissed, so it stays up.
            if (ssid != null && (!ssid.equals("") && ssid.equals(cHardwareId)
                    || connectionDialog == null || connectionDialog.isShowing())) {
                boolean isConnectionDialog = false;
                if (!(connectionDialog == null)) {
                    isConnectionDialog = true;
                }
                if (ssid.equals(cHardwareId) & isConnectionDialog) {
                    connectionDialog.dismiss();
                }
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                connectionDialog.show();
            }
        }
    }

    /**
     * Reads devices/<cHardwareId> once. A non-empty uid means the device is already registered, so
     * an alert ends the flow. A missing node or empty uid continues to checkKeepAlive.
     */
    private void saveDetails() {
        try {
            GlobalApplication.getInstance().firebaseRef.child("devices").child(cHardwareId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    if (dataSnapshot.exists()) {

                        String uid = dataSnapshot.child("uid").getValue(String.class);

                        if ( uid != null && !uid.equals("")) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            isSaveCalled = false;
                            getAlertDialog(cHardwareId + " hardware id already added", "Alert Message").show();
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
                    Toast.makeText(context, "Exception :" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A missing online value reads as null, which Boolean.TRUE.equals turns into false, so
     * writeDeviceDetails always gets true or false.
     */
    private void checkKeepAlive() {
        GlobalApplication.getInstance().firebaseRef.child("keepAlive").child(cHardwareId).child("online").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                writeDeviceDetails(Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class)));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "Exception :" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Builds one map and writes it to devices/<id> and to Thermometer/devices/<uid>/<id>. With no
     * signed-in user, getCurrentUser() is null and getUid throws into the catch, which logs to
     * Crashlytics and shows a toast.
     */
    private void writeDeviceDetails(final Boolean online) {

        try {


            DatabaseReference devicesRef = GlobalApplication.getInstance().firebaseRef.child("devices").child(cHardwareId);
            DatabaseReference thermometerRef = GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("devices").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(cHardwareId);
            final Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("id", cHardwareId);
            dataMap.put("name", cName);
            dataMap.put("uid", "" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            dataMap.put("online", online);
            // For uid "abc" this gives "abc_Thermometer".
            String filter = FirebaseAuth.getInstance().getCurrentUser().getUid() + "_" + "Thermometer";
            dataMap.put("filter", filter);


            // Only the Thermometer type is written. For any other cType nothing is sent and no
            // completion callback runs.
            if (cType != null && cType.equals("Thermometer")) {
                dataMap.put("state", false);
                dataMap.put("currentTemp", "0.0");
                dataMap.put("addTemp", 0.0f);
                dataMap.put("detectedTemp", "0.0");
                dataMap.put("controllerType", "Thermometer");
                dataMap.put("timestamp", System.currentTimeMillis());
                // Both paths get the same map, but only the devicesRef write's completion decides
                // success or failure.
                thermometerRef.setValue(dataMap);
                devicesRef.setValue(dataMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (task.isSuccessful()) {

                            Toast.makeText(context, "successfully added", Toast.LENGTH_SHORT).show();
                            // Success leaves this screen for the add-device screen. The map is
                            // cleared only after the write has completed.
                            cancelAllOperation();
                            dataMap.clear();

                        } else {
                            isSaveCalled = false;
                            getAlertDialog("" + task.getException().getMessage(), "").show();
                            Toast.makeText(context, "Device Not Added successfully", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(context, "saveDetails1() : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * reconnect just closes this screen, while cancel returns to the add-device screen through
     * cancelAllOperation.
     */
    @Override
    public void reconnect() {
        finish();
    }

    @Override
    public void cancel() {
        cancelAllOperation();
    }

    /**
     * Used for the already-added and write-failure messages. Its Ok button also ends the flow
     * through cancelAllOperation.
     */
    public Dialog getAlertDialog(String msg, String title) {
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

    /**
     * Inflates the password layout per call and captures ssid, so Connect always sends the network
     * that was tapped.
     */
    public Dialog getWifiConnectDialog(final String ssid) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.wifi_password_layout, null);
        final EditText passwordET = view.findViewById(R.id.pass_et);
        TextView connectTv = view.findViewById(R.id.connect_tv);
        TextView cancelTv = view.findViewById(R.id.cancel_tv);
        connectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.dismiss();
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();

                }
                // Uri.Builder encodes the values, e.g. ssid "Home" and password "pw 1" give
                // ...setting?ssid=Home&pass=pw%201.
                String url = Uri.parse(GlobalApplication.getInstance().getSensorAddress() + "setting").buildUpon()
                        .appendQueryParameter("ssid", ssid)
                        .appendQueryParameter("pass", passwordET.getText().toString())
                        .build().toString();
                // Kept for connectToWifi and for the SSID match in getWifiSSID.
                mSsid = ssid;

                mPassword = passwordET.getText().toString();


                // An AsyncTask runs once, so each Connect sends through a new one.
                async = new AssignSsidAsyncTask(context);
                async.execute(url);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.dismiss();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * A null or non-JSON response, or one without "Success", leaves strJson null (new
     * JSONObject(null) throws a NullPointerException caught by the second catch). Any value other
     * than the exact confirmation string takes the failure branch.
     */
    @Override
    public void wifiConnectionResponse(String response) {

        String strJson = null;
        try {
            JSONObject jObject = new JSONObject(response);
            if (jObject.has("Success")) {
                strJson = jObject.getString("Success");
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        if (strJson == null || !strJson.equals("StandAlone is Successfully Configured")) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (connectDialog != null && connectDialog.isShowing()) {
                connectDialog.dismiss();
            }
            if (unableToSaveDetailsDialg == null && connectionDialogObject != null) {
                unableToSaveDetailsDialg = connectionDialogObject.getMsgDialog("unable to save router settings in device");
            }
            unableToSaveDetailsDialg.show();
            Log.i(TAG, "--- : StandAlone is Successfully not Configured");

        } else {

            connectToWifi();

        }
    }

    /**
     * WifiManager expects an ASCII SSID and key wrapped in double quotes, so "Home" becomes
     * "\"Home\"". The phone disconnects, enables the new network with attemptConnect true, then
     * reconnects.
     */
    private void connectToWifi() {
        String ssid = mSsid;
        String key = mPassword;
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", key);
        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        wifiManager.getConnectionInfo().getSSID();
        Log.i(TAG, "--- : Not Listener " + wifiManager.getConnectionInfo().getSSID());
        WifiConfiguration wifiConfig1 = new WifiConfiguration();
        // Registers a second entry whose SSID is wrapped in two quote characters on each side,
        // e.g. ""Home"".
        wifiConfig1.SSID = "\"\"" + ssid + "\"\"";
        wifiConfig1.preSharedKey = String.format("\"%s\"", key);
        wifiManager.addNetwork(wifiConfig1);

        isConnectTowifi = true;
        // Arms the match wait before the 20000 ms fallback, so a network change arriving first is
        // handled by getWifiSSID's match branch.
        handler.postDelayed(runnable, 20000);

    }


    /**
     * Common exit for success, the alert's Ok and cancel: opens the add-device screen and closes
     * this one.
     */
    private void cancelAllOperation() {
        startActivity(new Intent(context, AddNewThermometerDeviceActivity.class));
        finish();
    }
}
