/*
 * Collects a thermometer's name, type and hardware id, mostly from a QR scan, and hands them to
 * the setup screen that matches the id. The Next control starts hidden and appears only after a
 * scan result passes the format check in onActivityResult, which also fills in and locks the type
 * and id fields. Pressing Next routes by id prefix and passes the three field values as the extras
 * cName, cType and cHardwareId. A separate link opens the older add screen instead.
 */
package com.jalnero.thermometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class AddNewThermometerDeviceActivity extends AppCompatActivity implements View.OnClickListener
{

    private String TAG = AddNewThermometerDeviceActivity.class.getSimpleName();
    private Context context;
    private EditText cNameET, cTypeET, cHardwareIdET;
    private TextView oldAddSettingTV;
    private RelativeLayout qrScanRL, nextRL;
    private CardView controllerDetailsCV;

    /**
     * Holds whichever screen is being launched; it is set again before each start.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_thermometer_device);

        context = this;

        initView();

    }

    private void initView()
    {

        oldAddSettingTV = findViewById(R.id.goto_old_screen_tv);
        qrScanRL = findViewById(R.id.qr_scan_layout);
        controllerDetailsCV = findViewById(R.id.controller_details_cv);
        cNameET = findViewById(R.id.cname_et);
        cTypeET = findViewById(R.id.controller_type_et);
        cHardwareIdET = findViewById(R.id.controller_hardwareid_et);
        nextRL = findViewById(R.id.next_layout);

        // Stays hidden until a scan passes the check in onActivityResult.
        nextRL.setVisibility(View.GONE);

        nextRL.setOnClickListener(this);
        qrScanRL.setOnClickListener(this);
        oldAddSettingTV.setOnClickListener(this);
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.qr_scan_layout:

                qrScan();

                break;
            case R.id.next_layout:

                connectScanDeviceWifiScreen();

                break;
            case R.id.goto_old_screen_tv:

                oldThermometerAddScreen();
                break;

        }
    }

    private void qrScan()
    {
        // Started for a result under request code 111, which onActivityResult handles, with a
        // calledFrom extra attached.
        Intent i = new Intent(context, ReaderActivity.class);
        i.putExtra("calledFrom", "AddControllerActivity");
        startActivityForResult(i, 111);

    }

    private void connectScanDeviceWifiScreen()
    {

        // The id prefix picks the next screen: "T00" goes to the Wi-Fi connection screen, "T02"
        // goes to the Bluetooth pairing screen, and any other prefix shows "Wrong the Device Type".
        if (cHardwareIdET.getText().toString().startsWith("T00"))
        {
            intent = new Intent(this, ThermometerWifiConnectionActivity.class);
        }
        else if (cHardwareIdET.getText().toString().startsWith("T02"))
        {
            intent = new Intent(this, ABThermoplusActivity.class);
        }
        else
        {
            // Any other id has no setup screen.
            Utils.showMessage(context);
            return;
        }
        // The target screens read these keys; ABThermoplusActivity, for example, looks for a
        // Bluetooth device named with the cHardwareId value.
        intent.putExtra("cName", cNameET.getText().toString());
        intent.putExtra("cType", cTypeET.getText().toString());
        intent.putExtra("cHardwareId", cHardwareIdET.getText().toString());

        startActivity(intent);
    }

    private void oldThermometerAddScreen()
    {
        intent = new Intent(this, AddThermometerActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    // read gets your QR Code details
                    String qrCodeStr = data.getStringExtra("QRCodeDetails");

                    // Takes the first character, or an empty string for null or empty input, so
                    // substring is never called on an empty string.
                    String startStr = qrCodeStr != null && !qrCodeStr.isEmpty() ? qrCodeStr.substring(0, 1) : "";

                    // Accepts only 16-character strings that start with T or t. For example, a
                    // valid id ending in "9A3F" sets the type to Thermometer, fills in the id and
                    // names the device "Thermometer9A3F" from its last four characters.
                    if (qrCodeStr != null && qrCodeStr.length() == 16 && startStr.equalsIgnoreCase("T"))
                    {
                        cTypeET.setText("Thermometer");
                        cHardwareIdET.setText(qrCodeStr);
                        nextRL.setVisibility(View.VISIBLE);

                        // Locks the type and id fields so the id used for routing is the scanned
                        // one; the name field stays editable.
                        cTypeET.setEnabled(false);
                        cHardwareIdET.setEnabled(false);

                        String lastStrs = qrCodeStr.substring(qrCodeStr.length() - 4);
                        cNameET.setText("Thermometer" + lastStrs);
                    }
                    else
                    {
                        // A rejected scan clears all three fields and hides Next, so values left
                        // from an earlier valid scan cannot be sent.
                        nextRL.setVisibility(View.GONE);
                        Utils.showMessage(context);
                        cTypeET.setText("");
                        cNameET.setText("");
                        cHardwareIdET.setText("");
                    }

                }
            }

        }

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Any new intent delivered to this activity closes it instead of updating it.
        this.finish();
    }
}
