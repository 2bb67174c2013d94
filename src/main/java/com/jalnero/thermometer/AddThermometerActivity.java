/*
 * Guides the user through adding a thermometer, from scanning a code to saving the device in the
 * database. A scan through ReaderActivity fills the hardware id and type. The submit button then
 * shows the connection card, where each connect tap loads the sensor address in a WebView while a
 * worker thread fetches the same page and sorts its text into outcomes. SAVE in the toolbar reads
 * keepAlive/<id>/online. saveDeviceDetails then validates the form and checks devices/<id> for an
 * owner, and saveDetails writes the record. The callbacks share isWifiSetupDone, deviceTypes and
 * isInternetAvailable, so the intended order is scan, Wi-Fi setup, then SAVE.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AddThermometerActivity extends AppCompatActivity {

    /**
     * Set in onActivityResult from the characters at index 1 and 2 of the scanned code, or left
     * empty when the code has fewer than three characters.
     */
    String deviceConfiguration = "";
    private EditText mControllerHardwareIdEt, mControllerType;
    private CardView mControllerDetailCv;
    private EditText mCnameEt;
    private ImageButton reader;
    private Context context;
    private Button mControllerSubmitBtn, connectWifiBtn;
    private String TAG = AddThermometerActivity.class.getSimpleName();
    /**
     * Flips on every tap of connectWifiBtn; when it is true before a tap, the button label goes
     * back to Connect before the page reloads.
     */
    private boolean isConnectClick = false;
    /**
     * Set to true only when the fetched page contains "StandAlone Configuration" or "Successfully
     * Configured", and nothing here sets it back to false. Both the keepAlive callback and
     * saveDeviceDetails refuse to save while it is false.
     */
    private boolean isWifiSetupDone = false;
    private TextView connDetailsTV, msgTV;
    private CardView webViewCV;
    /**
     * Set to true by the first devices/<id> response. The 6-second timer in saveDeviceDetails
     * reads it, and once it is true later saves never show the timeout alert.
     */
    private boolean isInternetAvailable = false;

    /**
     * Blocking spinner shown while a save is in progress; setDialog makes it impossible to cancel
     * by touch or back.
     */
    private SimpleArcDialog dialog;
    /**
     * Holds "Thermometer" only after a scanned code whose first character is T in either case; a
     * null or other value blocks saving in both saveDeviceDetails and saveDetails.
     */
    private String deviceTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_thermometer);
        context = this;
        toolbarSettup();
        setDialog();
        // initView must run after setContentView, which supplies the views, and before the
        // listeners below, which dereference the fields it fills.
        initView();
        // Each tap reloads the sensor page and installs a new WebViewClient, so the progressDialog
        // field below starts as null for every tap.
        connectWifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (isConnectClick) {
                        connectWifiBtn.setText("Connect");
                    }
                    isConnectClick = !isConnectClick;
                    // The view is looked up on each tap rather than kept in a field; JavaScript is
                    // enabled before the load starts.
                    WebView webView = findViewById(R.id.webview);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(GlobalApplication.getInstance().getSensorAddress());

                    webView.setWebViewClient(new WebViewClient() {
                        // Created by the first onLoadResource of this client and dismissed by
                        // onPageFinished or by the page classification, whichever comes first.
                        ProgressDialog progressDialog;

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            // WebResourceError.getErrorCode needs API 23, so on older devices load
                            // errors show no toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Toast.makeText(AddThermometerActivity.this, "" + error.getErrorCode(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);

                            final String finalUrl = url;
                            // Fetch the page separately to inspect the sensor's configuration response
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    URL urlTemp = null;
                                    try {
                                        urlTemp = new URL(finalUrl);
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                    StringBuilder result = null;
                                    HttpURLConnection urlConnection = null;
                                    try {
                                        // If the connection cannot be opened, a toast is posted to
                                        // the UI thread and the thread ends without classifying
                                        // anything.
                                        urlConnection = (HttpURLConnection) urlTemp.openConnection();
                                    } catch (IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                        return;
                                    }
                                    try {
                                        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                        String line;
                                        result = new StringBuilder();
                                        while ((line = reader.readLine()) != null) {
                                            // Lines are joined with newlines so that the contains
                                            // checks below see the whole response as one string.
                                            result.append(line).append("\n");
                                        }
                                        final String page = result.toString();
                                        reader.close();
                                        urlConnection.disconnect();

                                        // Classification runs on the UI thread because every
                                        // branch touches views or shows dialogs.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (page.contains("StandAlone Configuration")) {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    isWifiSetupDone = true;
                                                } else if (page.contains("192.168.")) {
                                                    connectWifiBtn.setText("Reload Page");
                                                    connectWifiBtn.setEnabled(true);
                                                    getMessageDialog("Connection Issue ", "please turn off router to which sensor connected,click reload page!! ").show();
                                                } else if (page.contains("0.0")) {
                                                    connectWifiBtn.setText("Reload Page");
                                                    connectWifiBtn.setEnabled(true);
                                                    getMessageDialog("Connection Issue ", "Reset the sensor Hardware,click reload page!! ").show();
                                                } else if (page.contains("Successfully Configured")) {
                                                    isWifiSetupDone = true;
                                                    getAlertDialog("Please connect to internet !!", "Alert Message ").show();
                                                } else if (page.contains("This site can't be reached") || page.contains("Web page ")) {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    getMessageDialog("Connection Issue ", "please Connect to SmartSense router, click reload page!! ").show();
                                                    connectWifiBtn.setText("Reload Page");
                                                    connectWifiBtn.setEnabled(true);
                                                } else {
                                                    getMessageDialog("Connection Issue ", "please Connect to SmartSense router, click reload page!! ").show();
                                                    connectWifiBtn.setText("Reload Page");
                                                    connectWifiBtn.setEnabled(true);
                                                }
                                            }
                                        });
                                    } catch (IOException e) {
                                        // A read failure is only printed; the button and the
                                        // dialogs stay as they were.
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();

                            Log.d(TAG, "msg : " + view.getContentDescription());
                            Log.d(TAG, "exception ");

                        }

                        @Override
                        public void onLoadResource(WebView view, String url) {
                            // Only the first resource load creates and shows the dialog. Later
                            // loads see a non-null reference, so once dismissed it is not shown
                            // again for this client.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(view.getContext());
                                progressDialog.setMessage("Loading...");
                                progressDialog.show();
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            try {
                                // The button is re-enabled only if the dialog was still showing.
                                // If the classification already dismissed it, the label is left to
                                // that branch.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    connectWifiBtn.setText("Reload Page");
                                    connectWifiBtn.setEnabled(true);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "exception : " + e.getMessage());
                }
            }
        });
        reader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 111 is the one onActivityResult checks before reading the scan
                // result.
                Intent intent = new Intent(context, ReaderActivity.class);
                intent.putExtra("calledFrom", "AddControllerActivity");
                startActivityForResult(intent, 111);
            }
        });
        mControllerSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit works once: it disables itself, hides the scan button and message, and
                // reveals the connection card.
                mControllerSubmitBtn.setEnabled(false);
                reader.setVisibility(View.GONE);
                msgTV.setVisibility(View.GONE);
                webViewCV.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the discard dialog decides.
        getDialog().show();
    }

    private void cancelAllOperation() {
        // Both a confirmed discard and a completed save leave through here, starting
        // AddNewThermometerDeviceActivity and finishing this activity.
        Intent intent = new Intent(context, AddNewThermometerDeviceActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu event is passed on.
        return true;
    }

    public void toolbarSettup() {
        GlobalApplication.getInstance().setToolbar(this, " Add device ", "");
    }

    public void setDialog() {
        dialog = new SimpleArcDialog(this);
        ArcConfiguration configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configuration.setText("Please wait...");
        configuration.setAnimationSpeedWithIndex(SimpleArcLoader.SPEED_SLOW);
        dialog.setConfiguration(configuration);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // SAVE is a TextView action view, so its taps go to this listener and not to
        // onOptionsItemSelected.
        final TextView tv = new TextView(this);
        tv.setText(" SAVE ");
        tv.setTextColor(this.getResources().getColor(R.color.home_card_gray));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling clicks stops a double submit. Every failure path below, including
                // those in saveDeviceDetails, makes it clickable again.
                tv.setClickable(false);
                // A single read of keepAlive/<id>/online. When the node exists, its Boolean
                // becomes the online flag stored with the device.
                GlobalApplication.getInstance().firebaseRef.child("keepAlive").child("" + mControllerHardwareIdEt.getText().toString()).child("online")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // A missing node means the device has not reported in. The message
                                // depends on whether Wi-Fi setup has finished.
                                if (dataSnapshot.exists()) {
                                    saveDeviceDetails(tv, dataSnapshot.getValue(Boolean.class));
                                } else {
                                    tv.setClickable(true);
                                    if (!isWifiSetupDone) {
                                        getAlertDialog("Please Connect to the router First !!", "Missing WIFI settup ").show();
                                    } else {
                                        Toast.makeText(context, "didn't get keep alive, connect " + deviceTypes + " to router ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                tv.setClickable(true);
                                Toast.makeText(context, "Exception :" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        });
        tv.setPadding(5, 0, 30, 0);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextSize(18);
        // Item id 11 at order 1, always shown in the toolbar with the TextView above as its view.
        menu.add(0, 11, 1, "SAVE").setActionView(tv).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Writes one map to devices/<id> and to Thermometer/devices/<uid>/<id>. Only the devices/<id>
     * write has a completion listener, which dismisses the spinner and leaves the screen.
     */
    private void saveDetails(Boolean online) {

        try {
            DatabaseReference myUserDeviceDatabaseReference = GlobalApplication.getInstance().firebaseRef.child("devices").
                    child(mControllerHardwareIdEt.getText().toString());

            // With no signed-in user, getCurrentUser() returns null. The exception this raises is
            // caught at the end of the method and reported.
            DatabaseReference myThermometerUserDeviceDatabaseReference = GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("devices").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).
                    child(mControllerHardwareIdEt.getText().toString());
            final Map<String, Object> deviceDetails = new HashMap<>();
            deviceDetails.put("id", mControllerHardwareIdEt.getText().toString());
            deviceDetails.put("name", "" + mCnameEt.getText().toString());
            deviceDetails.put("uid", "" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            deviceDetails.put("online", online);
            // The filter joins uid and type, e.g. uid "abc" gives "abc_Thermometer".
            deviceDetails.put("filter", FirebaseAuth.getInstance().getCurrentUser().getUid() + "_"
                    + "Thermometer");
            // For any other type nothing is written and only a message is shown; saveDeviceDetails
            // already stops such calls earlier.
            if (deviceTypes != null && deviceTypes.equals("Thermometer")) {
                deviceDetails.put("state", false);
                deviceDetails.put("currentTemp", "0.0");
                // addTemp is stored as a float, while currentTemp and detectedTemp are stored as
                // the string "0.0".
                deviceDetails.put("addTemp", 0.0f);
                deviceDetails.put("detectedTemp", "0.0");
                deviceDetails.put("controllerType", "Thermometer");
                // Save time in epoch milliseconds.
                deviceDetails.put("timestamp", System.currentTimeMillis());
                myThermometerUserDeviceDatabaseReference.setValue(deviceDetails);
                myUserDeviceDatabaseReference.setValue(deviceDetails)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // The screen is left whether or not the write succeeded, so the
                                // failure alert below is shown on a finishing activity.
                                cancelAllOperation();
                                if (task.isSuccessful()) {
                                    deviceDetails.clear();
                                } else {
                                    getAlertDialog("" + task.getException().getMessage(), "").show();
                                    Toast.makeText(context, "Device Not Added successfully",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                Utils.showMessage(context);
            }
        } catch (Exception e) {
            // Sends the exception to Crashlytics and shows its message prefixed with the method
            // name.
            Crashlytics.logException(e);
            Toast.makeText(context, "saveDetails() : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order: Wi-Fi setup, then a thermometer code, then a non-empty name, then
     * whether devices/<id> is already claimed. Each failure makes SAVE clickable again.
     */
    private void saveDeviceDetails(final TextView tv, final boolean online) {
        try {
            // Collects missing-field messages; the only check at present is the device name.
            StringBuilder stringBuilder = new StringBuilder();
            if (!isWifiSetupDone) {
                getAlertDialog("Please Connect to the router First !!", "Missing WIFI settup ").show();
                tv.setClickable(true);
            } else if (deviceTypes == null || !deviceTypes.equals("Thermometer")) {
                Utils.showMessage(context);
                tv.setClickable(true);
            } else {
                if (mCnameEt.getText() == null || mCnameEt.getText().toString().equals("")) {
                    stringBuilder.append("please enter Controller name");
                }
                // Any real message is longer than 2 characters; "please enter Controller name" has
                // 28, so an empty name always shows the alert.
                if (!stringBuilder.toString().equals("") && stringBuilder.length() > 2) {
                    tv.setClickable(true);
                    getAlertDialog(stringBuilder.toString(), "Missing Parameters ").show();
                } else {
                    // The spinner is shown before the database read; the timer, the error path and
                    // saveDetails' completion dismiss it.
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                    // Treat a missing database response within 6 seconds as no internet
                    final Handler handler = new Handler();
                    // The Handler is created on the UI thread, so after 6000 ms the check runs
                    // there. A response within that time has set isInternetAvailable, so nothing
                    // happens.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!isInternetAvailable) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                getAlertDialog("Please connect to internet !!", "Alert Message ").show();
                                tv.setClickable(true);
                            }
                        }
                    }, 6000);
                    // Reads devices/<id> once to find out whether another account already claimed
                    // this hardware id.
                    GlobalApplication.getInstance().firebaseRef.child("devices").child("" + mControllerHardwareIdEt.getText().toString())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Marks the database as reachable, so the pending timer does
                                    // nothing.
                                    isInternetAvailable = true;
                                    if (dataSnapshot.exists()) {
                                        String uid = dataSnapshot.child("uid").getValue(String.class);
                                        // A node with a null or empty uid counts as unclaimed and
                                        // is saved over.
                                        if (uid == null || uid.equals("")) {
                                            saveDetails(online);
                                            // The spinner is shown again while the write runs;
                                            // saveDetails' completion listener dismisses it.
                                            if (dialog != null && !dialog.isShowing()) {
                                                dialog.show();
                                            }
                                        } else {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            // Any non-empty uid is rejected, including the current
                                            // user's own.
                                            getAlertDialog("" + mControllerHardwareIdEt.getText().toString() + " hardware id already added",
                                                    "Alert Message").show();
                                            tv.setClickable(true);
                                        }
                                    } else {
                                        saveDetails(online);
                                        if (dialog != null && !dialog.isShowing()) {
                                            dialog.show();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    getAlertDialog("" + mControllerHardwareIdEt.getText().toString() + databaseError.getMessage(),
                                            "Alert Message").show();
                                    tv.setClickable(true);
                                    Toast.makeText(context, "Exception :" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        } catch (Exception e) {
            // Any exception re-enables SAVE and is reported to Crashlytics.
            tv.setClickable(true);
            Crashlytics.logException(e);
            Toast.makeText(context, "saveDeviceDetails() : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        reader = findViewById(R.id.reader);
        msgTV = findViewById(R.id.msg_tv);
        connDetailsTV = findViewById(R.id.connection_msg_tv1);
        mControllerDetailCv = findViewById(R.id.controller_add_cv);
        mCnameEt = findViewById(R.id.cname_et);
        mControllerHardwareIdEt = findViewById(R.id.controller_hardwareid_et);
        mControllerSubmitBtn = findViewById(R.id.controller_submit_Btn);
        mControllerType = findViewById(R.id.controller_type_et);
        webViewCV = findViewById(R.id.connection_cv);
        connectWifiBtn = findViewById(R.id.wifi_connect_btn);
    }

    /**
     * The title is always prefixed with "Sensor ". The ok button has no action, so it only closes
     * the dialog.
     */
    public Dialog getMessageDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sensor " + title);
        builder.setMessage("" + msg);
        builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 111 with RESULT_OK and a non-null QRCodeDetails extra is handled; any other
        // result is ignored.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getStringExtra("QRCodeDetails") != null) {
                    String qrResult = data.getStringExtra("QRCodeDetails");
                    // The first character selects the type. For example, "T12ab" gives "T" here
                    // and "12" below; an empty code gives "" for both.
                    String deviceStartsWith = qrResult.length() > 0 ? qrResult.substring(0, 1) : "";
                    // The length check keeps substring(1, 3) in bounds; a two-character code such
                    // as "T1" gives "".
                    deviceConfiguration = qrResult.length() > 2 ? qrResult.substring(1, 3) : "";
                    mControllerDetailCv.setVisibility(View.VISIBLE);
                    // The whole scanned text becomes the hardware id and is locked against
                    // editing, since the keepAlive and devices paths are keyed by it.
                    mControllerHardwareIdEt.setText(qrResult);
                    mControllerSubmitBtn.setEnabled(true);
                    mControllerHardwareIdEt.setEnabled(false);
                    connDetailsTV.setText(" Connect to " + qrResult + " Wifi. Passwod : 12345678 ");
                    // For any first character other than T or t, a message is shown and
                    // deviceTypes keeps its previous value.
                    if (deviceStartsWith != null && deviceStartsWith.equalsIgnoreCase("T")) {
                        mControllerType.setText("Thermometer");
                        deviceTypes = "Thermometer";
                    } else {
                        Utils.showMessage(context);
                    }
                    mControllerType.setEnabled(false);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Discard leaves through cancelAllOperation; No has no action, so it only closes the dialog.
     */
    public Dialog getDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Discard Changes ");
        builder.setMessage("Would you like to diacard changes ?");
        builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAllOperation();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    /**
     * Arguments are message first, then title, the opposite order from getMessageDialog; the Ok
     * button only closes the dialog.
     */
    public Dialog getAlertDialog(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }
}
