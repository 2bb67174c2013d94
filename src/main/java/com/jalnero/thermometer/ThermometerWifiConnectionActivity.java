/*
 * Guides the user to join a device's own Wi-Fi network and offers Next only while the phone is on
 * it. The expected network name is the cHardwareId extra. initView checks the current SSID once,
 * and after that the registered WifiNetworkConnectionStatusReceiver reports changes through
 * getWifiSSID; both paths end in handleViewVisibility. Next forwards the three extras to
 * ScanWifiNetworkActivity. Fine-location permission is requested at start, and refusing it closes
 * the screen.
 */
package com.jalnero.thermometer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ThermometerWifiConnectionActivity extends AppCompatActivity implements View.OnClickListener, WifiNetworkConnectionStatusReceiver.WifiNetworkConnectionStatusListener {

    private String cName;
    private String cType;
    private String cHardwareId;
    private String TAG=ThermometerWifiConnectionActivity.class.getSimpleName();
    private Context context;
    private ProgressBar mProgressBar;
    private RelativeLayout wifiConnStausRL;
    private TextView connctMsgTV;
    private RelativeLayout nextRL;
    private TextView connDescriptionTV;
    private Intent intent;


    private String conneStepDetails;
    private WifiManager wifiManager;
    private WifiNetworkConnectionStatusReceiver wifiConnectionNetworkReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermometer_wifi_connection);
        context=this;

        // Android reports the Wi-Fi SSID only to apps that hold location permission. Request code
        // 1002 ties this request to onRequestPermissionsResult.
        checkPermission();

        // Each extra is optional. A missing one leaves its field null, and onClick forwards it as
        // null.
        if(getIntent()!=null && getIntent().hasExtra("cName")){
            cName=getIntent().getStringExtra("cName");
        }
        if(getIntent()!=null && getIntent().hasExtra("cType")){
            cType=getIntent().getStringExtra("cType");
        }

        if(getIntent()!=null && getIntent().hasExtra("cHardwareId")){
            cHardwareId=getIntent().getStringExtra("cHardwareId");
            // The instructions are built only when the hardware id is present; otherwise the
            // layout's default description stays.
            conneStepDetails="Open the Wi-Fi settings on your phone and select the network that shows like \""+cHardwareId+"\". It may take a moment to appear.\n" +
                    "        If it is still not visible please restart the device. Please note that the Wi-Fi is available for 90 seconds after restart if no devices are connected to it.";

        }
        // Must come after the extras are read, because initView uses conneStepDetails and
        // cHardwareId.
        initView();

        wifiManager=(WifiManager) context.getSystemService(WIFI_SERVICE);
        // The activity implements the receiver's listener interface and is passed to it as its
        // context.
        wifiConnectionNetworkReceiver=new WifiNetworkConnectionStatusReceiver(context,wifiManager);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(wifiConnectionNetworkReceiver,
               new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void initView() {
        mProgressBar=findViewById(R.id.progress_bar);
        wifiConnStausRL=findViewById(R.id.wifi_connect_status_layout);
        connctMsgTV=findViewById(R.id.connct_msg_tv);
        nextRL=findViewById(R.id.next_layout);
        nextRL.setOnClickListener(this);
        connDescriptionTV=findViewById(R.id.connection_description_tv);
        if (conneStepDetails!=null){
            connDescriptionTV.setText(conneStepDetails);
        }



        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The SSID is read without Android's quotes. A null cHardwareId never matches, so the
        // screen starts in the waiting state.
        if (wifiMgr != null && wifiMgr.getConnectionInfo() != null && wifiMgr.getConnectionInfo().getSSID() != null
                && wifiMgr.getConnectionInfo().getSSID().replace("\"", "").equals(cHardwareId)) {
            handleViewVisibility(true);
        } else {
            handleViewVisibility(false);

        }


    }

    /**
     * true shows the connected message and Next and hides the spinner; false does the reverse, so
     * Next can't be tapped while waiting.
     */
    private void handleViewVisibility(boolean connected) {
        if (connected) {
            nextRL.setVisibility(View.VISIBLE);
            connctMsgTV.setVisibility(View.VISIBLE);
            wifiConnStausRL.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            nextRL.setVisibility(View.GONE);
            connctMsgTV.setVisibility(View.GONE);
            wifiConnStausRL.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.next_layout:
                // Open Next Activity
                intent=new Intent(this,ScanWifiNetworkActivity.class);
                intent.putExtra("cName",cName);
                intent.putExtra("cType",cType);
                intent.putExtra("cHardwareId",cHardwareId);
                startActivity(intent);
                break;


        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; leaving it out would leak the
        // receiver.
        unregisterReceiver(wifiConnectionNetworkReceiver);
    }

    @Override
    public void getWifiSSID(String s) {
        // The name is compared as given, with no quote removal. Both an empty name and an
        // unrelated network return the screen to waiting.
        if (s != null && s.equals(cHardwareId)) {
            // connected to the device's network
            handleViewVisibility(true);
        } else if (s != null && !s.equals("")) {
           handleViewVisibility(false);

        } else {
            handleViewVisibility(false);


        }

    }

    private void checkPermission() {
        // Runtime permission checks apply only from Android 6.0 on; earlier versions grant the
        // permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
            }


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // An interrupted request gives empty results and counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

}
