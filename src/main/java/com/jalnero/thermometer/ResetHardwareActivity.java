/*
 * Screen that takes an SSID and password and sends them to the sensor's settings page through
 * AssignSsidAsyncTask, while a non-cancelable progress dialog blocks input. The JSON reply is read
 * in wifiConnectionResponse: the exact success message closes the screen, and anything else shows
 * an error dialog.
 */
package com.jalnero.thermometer;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends new router settings to a sensor on its own network (thermometer row menu "Reset").
 */
public class ResetHardwareActivity extends AppCompatActivity implements View.OnClickListener, AssignSsidAsyncTask.AsyncTaskConnectionListener {

    private Context context;
    private EditText ssidET, passET;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connection_manually);
        context = this;
        // The hardwareId extra becomes the subtitle; setToolbar skips it when null or empty.
        GlobalApplication.getInstance().setToolbar(this, " Reset hardware ", getIntent().getStringExtra("hardwareId"));

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait ....");
        progressDialog.setCancelable(false);
        ssidET = findViewById(R.id.ssid_et);
        passET = findViewById(R.id.pass_et);
        findViewById(R.id.connect_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String ssid = ssidET.getText().toString();
        String password = passET.getText().toString();
        if (ssid.equals("")) {
            Toast.makeText(context, "enter ssid !!", Toast.LENGTH_SHORT).show();
        } else if (password.equals("")) {
            Toast.makeText(context, "enter password !!", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.show();
            // Uri.encode keeps spaces, & and = in the fields from breaking the query: ssid "my
            // net" is sent as my%20net. The sensor address ends with a slash by default, so
            // "setting" joins straight on.
            new AssignSsidAsyncTask(context).execute(GlobalApplication.getInstance().getSensorAddress()
                    + "setting?ssid=" + Uri.encode(ssid) + "&pass=" + Uri.encode(password));
        }
    }

    @Override
    public void wifiConnectionResponse(String response) {
        // The dialog is dismissed first so that it closes on every outcome.
        progressDialog.dismiss();
        String successMsg = null;
        try {
            // A body that is not JSON, or the task's {"Error": ...} body, leaves successMsg null
            // and lands in the failure branch.
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("Success")) {
                successMsg = jsonObject.getString("Success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only this exact text counts, and any other Success value fails too. The literal comes
        // first because successMsg may be null.
        if ("StandAlone is Successfully Configured".equals(successMsg)) {
            Toast.makeText(context, "router settings saved in device", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            new DeviceDisConnectionDialog(context).getMsgDialog("unable to save router settings in device").show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every item, not only home, is reported as handled.
        return true;
    }
}
