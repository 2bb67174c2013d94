/*
 * Drives a USB serial thermometer from one screen. It binds SerialService, picks the first
 * attached USB device, opens its serial port at 9600 baud with 8 data bits, 1 stop bit and no
 * parity, and hands the port to the service, which reports back through the BSerialListener
 * callbacks. Incoming bytes are split two ways: identification frames are acknowledged and used to
 * register the device and the signed-in user in Firebase and to follow a per-device calibration
 * offset, and numeric lines become the current Celsius reading. The reading feeds a gauge or
 * digital view in Celsius or Fahrenheit, and with auto recording on, a repeating handler task
 * sounds an alert and writes a report to Firebase.
 */
package com.jalnero.thermometer.version2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnero.thermometer.BSerialListener;
import com.jalnero.thermometer.GlobalApplication;
import com.jalnero.thermometer.R;
import com.jalnero.thermometer.RecordUserActivity;
import com.jalnero.thermometer.ReportDetails;
import com.jalnero.thermometer.ThermoUsbDetails;
import com.jalnero.thermometer.UsbFirebaseReference;
import com.jalnero.thermometer.Utils;
import com.github.anastr.speedviewlib.SpeedView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;

/**
 * Acts as its own ServiceConnection and serial listener, so binding, connection events and
 * incoming data all come back to this instance on its callbacks.
 */
public class ThermometerSmallActivity extends AppCompatActivity implements ServiceConnection, BSerialListener {


    /**
     * Holds this activity for preference lookups and toasts made from inner listeners.
     */
    private Context context;

    /*.................. Complete Firebase database operation ......*/
    private double calTemp;
    private UsbFirebaseReference usbFirebaseDbRef;
    /**
     * The calibration reference and its listener are kept as a pair so the old listener can be
     * removed before another device's one is added, and again in onDestroy; the listener writes
     * calTemp, which receive adds to every parsed reading.
     */
    private DatabaseReference calTempRef;
    private ValueEventListener calTempVEL;
    /**
     * hID collects an identification frame that may arrive over several reads; ishRecordStarted
     * stays true from the chunk holding "$ID" until a chunk holding "1F" completes it.
     */
    String hID = "";
    boolean ishRecordStarted = false;


    /*................ Usb other field ................................... */

    private enum Connected {False, Pending, True}

    /**
     * Set by connect from the chosen driver and cleared by disconnect.
     */
    private UsbSerialPort usbSerialPort;
    private String msg;
    /**
     * deviceId and portNum come from startDeviceConnectionService and are read by connect;
     * viewType 1 selects the gauge and 2 the digital text; recordType 1 is auto recording and 2
     * manual, as set by the settings menu.
     */
    private int deviceId, portNum,viewType,recordType;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    private SerialService service;
    /**
     * True while measuring: set by the first incoming read or by sending a command starting "$M2",
     * cleared by one starting "$M1"; it decides which controls setViewVisibility shows.
     */
    private boolean state = false;
    private int baudRate = 9600;
    /**
     * Only changes what is displayed and stored in reports; temp itself always stays in Celsius.
     */
    private boolean istempInFahrenheit = true;
    private ArrayList<ListItem> listItems = new ArrayList<>();
    /**
     * lastString buffers a numeric line that arrives in pieces until a chunk ends in CR or CRLF;
     * newline is appended to every command that send writes.
     */
    private String lastString = "",newline="\r\n";
    /**
     * Makes the automatic connect happen once, from whichever of onStart or onServiceConnected
     * first finds initialStart set with the service bound.
     */
    private boolean initialStart = true;
    /**
     * Pending covers the time between opening the port and onSerialConnect; send writes nothing
     * unless this is True.
     */
    private Connected connected = Connected.False;
    private String hardwareId = "";
    private SharedPreferences sharedPref;
    /**
     * Created during field initialisation, so it posts to the UI thread's looper; onDestroy sets
     * it to null, which is why every use checks it first.
     */
    private Handler handler = new Handler();
    // Plays the alert, records the reading and repeats while auto recording is on and the reading is high enough
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // playSound does both the alert and the Firebase record, and itself does nothing
                // below recordBeginRange.
                playSound();
                // Reposts itself every intervalTimeInMiliSec while the reading is above
                // recordBeginRange and auto recording is on; the hasCallbacks check keeps at most
                // one pending copy. Example: temp 34.0 with recordType 1 records every 5000 ms.
                if (handler != null && !handler.hasCallbacks(this) && temp > recordBeginRange && recordType == 1) {
                    handler.postDelayed(this, intervalTimeInMiliSec);
                }
                // A reading below the threshold clears any pending copy; at exactly 33 neither
                // branch runs, so no new copy is posted and the chain ends after this run.
                if (handler != null && temp < recordBeginRange && handler.hasCallbacks(this)) {
                    handler.removeCallbacks(this);
                }
            }catch (Exception e){
                Toast.makeText(ThermometerSmallActivity.this, "Runnable()"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    private BroadcastReceiver broadcastReceiver;
    /**
     * Thresholds compare against the Celsius reading: above 33 up to 36 plays the normal beep,
     * above 36 the risk alert, and the digital text turns red at 36 or more, so exactly 36 gives a
     * normal beep with red text.
     */
    private int intervalTimeInMiliSec = 5000;
    private int recordBeginRange = 33;
    private int highRiskRange = 36;
    /**
     * Latest reading in Celsius including the calibration offset; reset to 0 on disconnect and
     * when a "$M1" command is sent.
     */
    private float temp;

    //...........view ...................................
    private TextView operationTV,statusTV,
            operationSwitch, recordTV,
            nameTV;
    private Button start_thermometer_tv;
    private ImageView settingIV;
    private View divider1;
    private SpeedView speedView;
    private LinearLayout tempLayout;
    private TextView tempUnitTV,tempValueTV;

    /**
     * Created once in ringtoneInitialization and released in onDestroy.
     */
    private MediaPlayer normalAlertRingtone,riskAlertRingtone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermometer_small);
        context = this;
        try {
            // initUsbRef must come before any Firebase work; initUsbSetting must run before
            // initData so the stored view type and unit decide the first layout; initView must run
            // before initData, which attaches listeners to the views it finds.
            initUsbRef();
            initUsbSetting();
            initView();
            initData();
            ringtoneInitialization();
            // The receiver turns the USB permission result into a second connect call carrying the
            // granted flag. It is registered once, here, and unregistered in onDestroy.
            if (broadcastReceiver == null) {
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only the permission action this activity sends itself is handled.
                        if (intent.getAction().equals("com.jalnero.thermometer.GRANT_USB")) {
                            Boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                            // granted is never null here, so connect skips asking again and only
                            // reports permission denied or open failure when the device still
                            // cannot be opened.
                            connect(granted);
                        }
                    }
                };
                registerReceiver(broadcastReceiver, new IntentFilter("com.jalnero.thermometer.GRANT_USB"));
                // Binding delivers onServiceConnected, which attaches this listener and may start
                // the first connect; starting the service as well keeps it running apart from the
                // binding.
                bindService(new Intent(this, SerialService.class), this, Context.BIND_AUTO_CREATE);
                startService(new Intent(this, SerialService.class));
            }
        }catch (Exception e){
            Toast.makeText(this, "onCreate () : "+ e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect from here only if the service is already bound; otherwise onServiceConnected
        // makes the first attempt.
        if (initialStart && service != null) {
            initialStart = false;
            runOnUiThread(this::connect);
        }
        // Reprobes attached devices on every start, which also sets deviceId, portNum and the
        // device name shown.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Settings are saved first, while the fields still hold the user's choices.
        saveSettings();
        if (calTempRef != null && calTempVEL != null)
            calTempRef.removeEventListener(calTempVEL);

        usbFirebaseDbRef = null;

        // Pending runs are removed before the handler is nulled so no alert or record fires after
        // the activity is gone.
        if (handler != null && runnable != null && handler.hasCallbacks(runnable))
            handler.removeCallbacks(runnable);
        handler = null;
        runnable = null;
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);
        // disconnect also unbinds and stops the service, so the unbind below is wrapped because
        // unbinding a connection that is no longer registered throws.
        if (connected != Connected.False)
            disconnect();
        try {
            unbindService(this);
        } catch (Exception ignored) {
        }
        stopService(new Intent(this, SerialService.class));

        // Releases the players created in ringtoneInitialization.
        if (riskAlertRingtone!=null) { riskAlertRingtone.release(); riskAlertRingtone=null; }
        if(normalAlertRingtone!=null) { normalAlertRingtone.release(); normalAlertRingtone = null; }

        super.onDestroy();
    }

    /**
     * Looks up every view that later methods use; it must run before setViewVisibility and before
     * the listeners are set in initData.
     */
    private void initView(){
        operationTV = findViewById(R.id.opration_tv);
        recordTV = findViewById(R.id.record);
        operationSwitch = findViewById(R.id.opration_switch);
        nameTV = findViewById(R.id.name_tv);
        statusTV= findViewById(R.id.status_tv);
        settingIV = findViewById(R.id.setting_iv);
        divider1 = findViewById(R.id.divider1);
        start_thermometer_tv = findViewById(R.id.start_thermometer_tv);
        speedView = findViewById(R.id.speedView);
        tempLayout = findViewById(R.id.temp_layout);
        tempUnitTV = findViewById(R.id.temp_unit_tv);
        tempValueTV = findViewById(R.id.temp_tv);

        // Sets this screen's toolbar title through the shared application object.
        GlobalApplication.getInstance().setToolbar(this, " Thermometer ","");
    }

    /**
     * Running shows the control row and hides the start button; stopped hides the row and shows
     * the button. nameTV, statusTV and settingIV are only ever made visible here, so they stay
     * shown once measuring has started.
     */
    private void setViewVisibility() {
        try {
            setTempView();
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
            } else {
                operationTV.setText("Stop");
                operationSwitch.setText("Start ");
                operationTV.setVisibility(View.INVISIBLE);
                recordTV.setVisibility(View.INVISIBLE);
                operationSwitch.setVisibility(View.INVISIBLE);
                divider1.setVisibility(View.INVISIBLE);
                start_thermometer_tv.setVisibility(View.VISIBLE);
            }
            // The gauge unit is set to Celsius on every call; showTemperatureInUnit sets it again
            // from istempInFahrenheit on the next reading.
            speedView.setUnit(" \u2103");
        }catch (Exception e){
            Toast.makeText(this, "setViewVisibility () : "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * viewType 1 shows the gauge, any other value the digital text; while stopped both are hidden.
     */
    private void setTempView(){
        if (state) {
            if (viewType == 1) {
                speedView.setVisibility(View.VISIBLE);
                tempLayout.setVisibility(View.GONE);
            } else {
                speedView.setVisibility(View.INVISIBLE);
                tempLayout.setVisibility(View.VISIBLE);
            }
        } else {
            speedView.setVisibility(View.INVISIBLE);
            tempLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void initData() {
        try {

            setViewVisibility();
            // Sends the two commands in order; if the port is not connected, each one is dropped
            // with a "not connected" toast.
            start_thermometer_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * Connect - $ID#0F  & wait for return
                     * Start Record - $M2000#
                     */
                    msg = "$ID#0F";
                    send(msg);
                    msg = "$M2000#";
                    send(msg);
                }
            });

            // Sends the command that reverses the current state; send then updates state and the
            // layout from the command's prefix.
            operationSwitch.setOnClickListener(view -> {
                msg = "";
                if (state) {
                    msg = "$M1000#";
                } else {
                    msg = "$M2000#";
                }
                send(msg);
            });
            // Starts the gauge at the current reading, which is 0 before any data.
            speedView.speedTo(temp);
            speedView.setOnClickListener(view -> {
                // Tapping either temperature view flips the unit and redraws at once; the choice
                // is persisted by saveSettings on destroy.
                istempInFahrenheit = !istempInFahrenheit;
                showTemperatureInUnit();
            });
            tempLayout.setOnClickListener(view -> {
                istempInFahrenheit = !istempInFahrenheit;
                showTemperatureInUnit();
            });
            recordTV.setOnClickListener(view -> {
                // Passes the reading in Fahrenheit and Celsius together with the unit flag, so the
                // record screen can show either.
                Intent intent = new Intent(this, RecordUserActivity.class);
                intent.putExtra("temp", Utils.getTempInFahrenheit(temp));
                intent.putExtra("tempInCelsius", temp);
                intent.putExtra("tempUnit", istempInFahrenheit);
                // Prefers the id read from the device's identification frame and falls back to the
                // numeric USB device id as text.
                if (hardwareId != null && !hardwareId.equals(""))
                    intent.putExtra("hardwareID", "" + hardwareId);
                else intent.putExtra("hardwareID", "" + deviceId);
                startActivity(intent);
                overridePendingTransition(R.transition.slide_up, R.transition.stay);
            });
            settingIV.setOnClickListener(view -> {
                usbSettings(view);
            });
        }catch (Exception e){    Toast.makeText(this, "initData() : "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /*..........................Usb Setting........................... */

    public void usbSettings(View view){
        // The menu changes only in-memory fields; they are written to preferences when the
        // activity is destroyed.
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.digital_temp_view_menu:
                        viewType = 2;
                        setTempView();
                        return true;
                    case R.id.speedometer_view_menu:
                        viewType = 1;
                        setTempView();
                        return true;
                    case R.id.manual_record_menu:
                        // Switching to manual also cancels any pending auto-record run so no
                        // further alerts fire.
                        recordType = 2;
                        if (handler != null && runnable != null && handler.hasCallbacks(runnable))
                            handler.removeCallbacks(runnable);
                        return true;
                    case R.id.auto_record_menu:
                        // Only sets the mode; the next reading of 33 or more in receive posts the
                        // first run.
                        recordType = 1;
                        return true;
                    default:
                        return true;
                }
            }
        });
        popup.inflate(R.menu.usb_settings_menu);
        popup.show();
    }

    /*..............save setting in shared preference .............*/
    private void initUsbSetting(){
        // Defaults to the gauge; a stored unit of 1 means Fahrenheit and 2 Celsius, and any other
        // value keeps the field default of Fahrenheit. With no stored record type, recordType
        // stays 0, which receive treats like manual because only 1 posts the runnable.
        sharedPref = context.getSharedPreferences("com.jalnero.thermometer.Usb_thermoplus_setting", Context.MODE_PRIVATE);
        if (sharedPref.contains("USB_VIEW_TYPE")) {
            viewType = sharedPref.getInt("USB_VIEW_TYPE", 1);
        } else viewType = 1;
        if (sharedPref.contains("TEMP_UNIT_TYPE")) {
            int temUnit = sharedPref.getInt("TEMP_UNIT_TYPE", 0);
            if (temUnit == 1)
                istempInFahrenheit = true;
            else  if (temUnit == 2)
                istempInFahrenheit = false;
        }
        if (sharedPref.contains("USB_RECORD_TYPE")) {
            recordType = sharedPref.getInt("USB_RECORD_TYPE", 2);
        }
    }
    /**
     * Uses the same keys and codes that initUsbSetting reads; each apply writes the edits made so
     * far asynchronously, so the last apply carries all three values.
     */
    private void saveSettings(){
        if (sharedPref == null)
            sharedPref = context.getSharedPreferences("com.jalnero.thermometer.Usb_thermoplus_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt("USB_VIEW_TYPE", viewType);
        sharedPrefEditor.apply();
        if (istempInFahrenheit) sharedPrefEditor.putInt("TEMP_UNIT_TYPE", 1);
        else sharedPrefEditor.putInt("TEMP_UNIT_TYPE", 2);
        sharedPrefEditor.apply();
        sharedPrefEditor.putInt("USB_RECORD_TYPE", recordType);
        sharedPrefEditor.apply();
    }

    /**
     * Both views are updated together whichever is visible, so switching view type later needs no
     * redraw. Example: temp 36.64 in Celsius shows "36.6" formatted with the default locale.
     */
    private void showTemperatureInUnit() {
      try {

          if (istempInFahrenheit) {
              speedView.speedTo(Utils.getTempInFahrenheit(temp));
              speedView.setUnit(" \u2109");
              tempValueTV.setText(String.format("%.1f", Utils.getTempInFahrenheit(temp)));
              tempUnitTV.setText(" \u2109");
          } else {
              speedView.speedTo(temp);
              speedView.setUnit(" \u2103");
              tempValueTV.setText(String.format("%.1f", temp));
              tempUnitTV.setText(" \u2103");
          }
          setTempTextColor();
      }catch (Exception e){
          Toast.makeText(service, "showTemperatureInUnit() : "+e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Colours only the digital text: 35.9 stays the primary colour and 36.0 or more turns red.
     */
    private void setTempTextColor() {
        if (viewType==2) {
            if (temp<highRiskRange) {
                tempUnitTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                tempValueTV.setTextColor(getResources().getColor(R.color.colorPrimary));
            }else {
                tempUnitTV.setTextColor(getResources().getColor(R.color.red_1));
                tempValueTV.setTextColor(getResources().getColor(R.color.red_1));
            }
        }
    }
    /* ......................................................
     * Alert part
     * ...........................................
     */
    private void recordData() {
  try {
      long currentTimeStamp = System.currentTimeMillis();
      ReportDetails thermoData = setThermometerData(currentTimeStamp);
      GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("reportSet")
              .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
              .child("" + currentTimeStamp)
              .setValue(thermoData).addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
              Toast.makeText(this, "Report recorded !!", Toast.LENGTH_SHORT).show();
          }
      });
  }catch (Exception e){
      Toast.makeText(this, "recordData()"+e.getMessage(), Toast.LENGTH_SHORT).show();
  }
    }

    private void playSound() {
      try {
          // Stops whichever alert is still playing so the two sounds never overlap.
          if (normalAlertRingtone != null && normalAlertRingtone.isPlaying())
              normalAlertRingtone.stop();
          if (riskAlertRingtone != null && riskAlertRingtone.isPlaying())
              riskAlertRingtone.stop();

          // Example: 34.5 plays the beep and records, 37.2 plays the risk alert and records, and
          // 32.0 does nothing.
          if (temp > recordBeginRange && temp <= highRiskRange) {
              if (normalAlertRingtone != null) {
                  normalAlertRingtone.start();
              }
              recordData();
          }
          if (temp > highRiskRange) {
              if (riskAlertRingtone != null) {
                  riskAlertRingtone.start();
              }
              recordData();
          }
      }catch (Exception e){
          Toast.makeText(service, "playSound() : "+e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Creates each player only when it is missing, so calling this again reuses the existing ones.
     */
    public void ringtoneInitialization() {
        try{
        if(normalAlertRingtone == null) {
            normalAlertRingtone = MediaPlayer.create(ThermometerSmallActivity.this, R.raw.beep);
        }

        if (riskAlertRingtone == null) {
            riskAlertRingtone  = MediaPlayer.create(ThermometerSmallActivity.this, R.raw.risk_alert);
        }
    }catch (Exception e){
            Toast.makeText(service, "ringtoneInitialization() : "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The temperature is set twice; the unit branch below decides the stored value. Example: with
     * Fahrenheit on, the report holds Utils.getTempInFahrenheit(temp) and "F".
     */
    private ReportDetails setThermometerData(long time) {
        ReportDetails reportDetails = new ReportDetails();
        try {
            reportDetails.setTimestamp(time);
            reportDetails.setTemperature(temp);
            reportDetails.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
            // When no id frame has been received, the id falls back to the extra on the intent
            // that launched this activity.
            if (hardwareId != null && !hardwareId.equals(""))
                reportDetails.setHardwareId(hardwareId);
            else reportDetails.setHardwareId(getIntent().getStringExtra("hardwareID"));
            if (istempInFahrenheit) {
                reportDetails.setTemperature(Utils.getTempInFahrenheit(temp));
                reportDetails.setTempUnit("F");
            } else {
                reportDetails.setTemperature(temp);
                reportDetails.setTempUnit("C");
            }

            // The device type depends only on the launch intent's id extra: a value starting with
            // "T" gets the first label and anything else, including no extra, gets "OTG".
            if (getIntent().getStringExtra("hardwareID")!=null && getIntent().getStringExtra("hardwareID").startsWith("T")){
                reportDetails.setDeviceType("Wifinity");
            }else reportDetails.setDeviceType("OTG");

        } catch (Exception e) {
            Toast.makeText(this, "setThermometerData()"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return reportDetails;
    }


    /*.................usb part.............................. */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // attach routes the service's serial callbacks to this activity; the first connect happens
        // here when onStart ran before binding completed.
        service = ((SerialService.SerialBinder) binder).getService();
        service.attach(this);
        if (initialStart) {
            initialStart = false;
            runOnUiThread(this::connect);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the reading and device id and cancels auto recording, since no more data can
        // arrive.
        service = null;
        hardwareId = "";
        temp = 0;
        showTemperatureInUnit();
        if (handler != null && runnable != null && handler.hasCallbacks(runnable))
            handler.removeCallbacks(runnable);
    }

    @Override
    public void onSerialConnect() {
        // Marks the link as usable, so send stops rejecting commands.
        status("connected");
        connected = Connected.True;

        // After 5000 ms sends the same two commands as the start button, so identification and
        // measuring begin without a tap. It uses a new Handler rather than the field, so the
        // removeCallbacks calls elsewhere do not cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                msg = "$ID#0F";
                send(msg);
                msg = "$M2000#";
                send(msg);
            }
        }, 5000);
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // A failed open goes through the full disconnect path so the reading and service state are
        // reset.
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        // The first data received switches to the running layout even if no start command was sent
        // from this screen.
        receive(data);
        if (state == false) {
            state = true;
            setViewVisibility();
        }
    }

    @Override
    public void onSerialIoError(Exception e) {
        // Write failures in send also end up here through the catch.
        statusTV.setText("connection lost");
        disconnect();
    }


    /**
     * Resets the display to 0, cancels auto recording, closes the link through the service, then
     * unbinds and stops the service; a later reconnect relies on onNewIntent binding and starting
     * it again.
     */
    private void disconnect() {
        temp = 0;
        hardwareId = "";
        showTemperatureInUnit();
        if (handler != null && runnable != null && handler.hasCallbacks(runnable))
            handler.removeCallbacks(runnable);
        connected = Connected.False;
        service.disconnect();
        usbSerialPort = null;
        try {
            unbindService(this);
        } catch (Exception ignored) {
        }
        stopService(new Intent(this, SerialService.class));
    }

    /**
     * Every command gets CRLF appended, and its prefix updates local state after a successful
     * write. Example: "$M1000#" is written as "$M1000#\r\n", then state becomes false and temp 0;
     * a write that throws is treated as an I/O error and disconnects.
     */
    private void send(String str) {
        if (connected != Connected.True) {
            Toast.makeText(this, "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            byte[] data = (str + newline).getBytes();
            service.write(data);
            if (str != null && str.startsWith("$M1")) {
                state = false;
                temp = 0;
                showTemperatureInUnit();
                setViewVisibility();
            } else if (str != null && str.startsWith("$M2")) {
                state = true;
                setViewVisibility();
            }
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Replaces any earlier calibration listener with one for this hardware id; the offset tracks
     * the database value live, and a missing node sets it to 0.0.
     */
    private void tempCalibration(String hardwareID) {

            if (hardwareID != null) {
                if (calTempRef != null && calTempVEL != null)
                    calTempRef.removeEventListener(calTempVEL);
                calTempRef = usbFirebaseDbRef.getTempaddRef(hardwareID);
                calTempVEL = calTempRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            calTemp = dataSnapshot.getValue(Double.class);
                        }else calTemp = 0.0;
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) { }
                });
            }
    }

    /**
     * Expects a frame starting "$ID" and ending "1F"; the id is the text between the "$ID" prefix
     * and the first '#'. Example: a frame "$IDX7#..1F" yields "X7", which becomes hardwareId and
     * the calibration key.
     */
    private void completeFirebaseDbOperation(String data){
        try {

        if (data.startsWith("$ID") && data.endsWith("1F")) {
            int index = data.indexOf('#');
            String deviceid = data.substring(3, index);
            hardwareId = deviceid;
            tempCalibration(deviceid);
            final DatabaseReference hardwareRef = usbFirebaseDbRef.getHardwareRef(deviceid);
            // One read decides the write: no node creates one with offset 0.0 and this user; a
            // node with no list gets a list holding only this user; a list without the user gets
            // the user appended; a list that already has the user, or no user id, writes nothing.
            hardwareRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    ArrayList<String> uidList = new ArrayList<>();
                    String uid = Utils.getUid();

                    DatabaseReference uidRef = usbFirebaseDbRef.getUidRef(deviceid);
                    if (uid != null) {
                        if (dataSnapshot.exists()) {
                            ThermoUsbDetails thermoUsbDetails = dataSnapshot.getValue(ThermoUsbDetails.class);
                            if (thermoUsbDetails.getUidList() == null) {
                                uidList.add(uid);
                                if (uidRef!=null)
                                    uidRef.setValue(uidList);
                            } else if (thermoUsbDetails.getUidList() != null && !thermoUsbDetails.getUidList().contains(uid)) {
                                uidList = thermoUsbDetails.getUidList();
                                uidList.add(uid);
                                if (uidRef!=null)
                                    uidRef.setValue(uidList);
                            }
                        } else {
                            uidList.add(uid);

                            ThermoUsbDetails newThermoData = new ThermoUsbDetails();
                            newThermoData.setHardwareId(deviceid);
                            newThermoData.setAddTemp(0.0);
                            newThermoData.setUidList(uidList);
                            Toast.makeText(context, "new entry addedd", Toast.LENGTH_SHORT).show();
                            if (usbFirebaseDbRef.getHardwareRef(deviceid)!=null)
                                usbFirebaseDbRef.getHardwareRef(deviceid).setValue(newThermoData);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        }catch (Exception e){
            Toast.makeText(context, ""+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each chunk is read either as part of an identification frame or as part of a numeric
     * reading, never both.
     */
    private void receive(byte[] data) {
        try {

        // Decodes with the platform default charset.
        String dataBytes = new String(data);

        /*-------- Complete Firebase table operation---------*/
            if (dataBytes.contains("$ID")) {
                // Anything before "$ID" in the chunk is dropped, and the early return below keeps
                // this chunk from being parsed as a temperature.
                hID = dataBytes.substring(dataBytes.indexOf("$ID"));
                ishRecordStarted = true;
                // When the terminator arrives in the same chunk, the frame is cut just after "1F",
                // acknowledged with "$ID#2F" and then registered.
                if (hID.contains("1F")) {
                    hID = hID.substring(0,hID.indexOf("1F")+2);
                    ishRecordStarted = false;
                    msg = "$ID#2F";
                    send(msg);
                    completeFirebaseDbOperation(hID);
                }
                return;
            }
            if (ishRecordStarted) {
                // Later chunks are appended until one holds "1F"; text after the terminator in
                // that chunk is discarded.
                if (dataBytes.contains("1F")) {
                    hID = hID + dataBytes.substring(0, dataBytes.indexOf("1F")+2);
                    ishRecordStarted = false;
                    msg = "$ID#2F";
                    send(msg);
                    completeFirebaseDbOperation(hID);
                } else hID = hID + dataBytes;
                return;
            }
            if (ishRecordStarted) { return; }

        // A chunk that does not end in CR or CRLF is only buffered; a CR or CRLF inside a chunk
        // does not end the line.
        if (!dataBytes.endsWith("\r\n") && !dataBytes.endsWith("\r")) {
            lastString += dataBytes;
        }
        if (dataBytes.endsWith("\r\n") || dataBytes.endsWith("\r")) {
            lastString += dataBytes;
            // parseFloat trims the trailing CR and LF. Example: chunks "36." then "5\r\n" give
            // 36.5, and with calTemp 0.3 temp becomes 36.8.
            temp = (float) (Float.parseFloat(lastString) + calTemp);

            // Below the threshold any pending auto-record run is cancelled; otherwise, in auto
            // mode with none pending, the first run is posted for 5000 ms later.
            if (temp < recordBeginRange) {
                if (handler != null && runnable != null && handler.hasCallbacks(runnable)) {
                    handler.removeCallbacks(runnable);
                }
            } else if (handler != null && runnable != null && !handler.hasCallbacks(runnable) && recordType==1) {
                handler.postDelayed(runnable, intervalTimeInMiliSec);
            }
            showTemperatureInUnit();
            lastString = "";
        }
    } catch (NumberFormatException e) {
            lastString = "";
        }catch (Exception e){
            lastString = "";
        }
    }

    /**
     * Shows connection progress and errors.
     */
    void status(String str) {
        statusTV.setText(str);
    }


    /*---------------------------------------------------------------------------------------------
     * Serial + UI
     */
    class ListItem {
        /**
         * One entry per serial port of a device; a device with no matching driver gets one entry
         * with port 0 and a null driver.
         */
        UsbDevice device;
        int port;
        UsbSerialDriver driver;

        ListItem(UsbDevice device, int port, UsbSerialDriver driver) {
            this.device = device;
            this.port = port;
            this.driver = driver;
        }
    }

    /**
     * Tries the default prober first and the custom prober only when it finds nothing.
     * startDeviceConnectionService runs once per device but always reads item 0, so the first
     * device's first port is chosen; with no devices attached the previous deviceId and portNum
     * are kept.
     */
    void refresh() {
        try {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
            UsbSerialProber usbCustomProber = CustomProber.getCustomProber();
            listItems.clear();
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                UsbSerialDriver driver = usbDefaultProber.probeDevice(device);
                if (driver == null) {
                    driver = usbCustomProber.probeDevice(device);
                }
                if (driver != null) {
                    for (int port = 0; port < driver.getPorts().size(); port++)
                        listItems.add(new ListItem(device, port, driver));
                } else {
                    listItems.add(new ListItem(device, 0, null));
                }
                startDeviceConnectionService();
            }
        }catch (Exception e){
            Toast.makeText(service, "refresh() : "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * null means no permission answer has been received yet, which lets connect request
     * permission.
     */
    private void connect() {
        connect(null);
    }

    /**
     * Looks up deviceId among the attached devices, finds a driver, takes portNum and opens the
     * device; each failed step shows a status message and returns.
     */
    private void connect(Boolean permissionGranted) {
        UsbDevice device = null;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice v : usbManager.getDeviceList().values())
            if (v.getDeviceId() == deviceId)
                device = v;
        if (device == null) {
            status("connection failed: device not found");
            return;
        }
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        if (driver == null) {
            status("connection failed: no driver for device");
            return;
        }
        if (driver.getPorts().size() < portNum) {
            status("connection failed: not enough ports at device");
            return;
        }
        usbSerialPort = driver.getPorts().get(portNum);
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Permission is requested only on the first attempt; the broadcast receiver answers by
        // calling connect again with the result, so a refusal cannot loop.
        if (usbConnection == null && permissionGranted == null && !usbManager.hasPermission(driver.getDevice())) {
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.jalnero.thermometer.GRANT_USB"), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                status("connection failed: permission denied");
            else
                status("connection failed: open failed");
            return;
        }

        // Stays Pending until onSerialConnect sets True; any exception while opening or
        // configuring goes to onSerialConnectError, which disconnects.
        connected = Connected.Pending;
        try {
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
            SerialSocket socket = new SerialSocket(this.getApplicationContext(), usbConnection, usbSerialPort);
            service.connect(socket);
            onSerialConnect();
        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }

    /**
     * Requires listItems to be non-empty; refresh calls it only after at least one item has been
     * added.
     */
    private void startDeviceConnectionService() {
        deviceId = listItems.get(0).device.getDeviceId();
        portNum = listItems.get(0).port;
        nameTV.setText(listItems.get(0).device.getDeviceName());
    }

    private void firebaseDataEntry() {
        GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("usbDevices");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        bindService(new Intent(this, SerialService.class), this, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, SerialService.class));
        refresh();
        connect();
    }
    /**
     * Created first in onCreate because tempCalibration and the device registration use it.
     */
    private void initUsbRef() {
        usbFirebaseDbRef = new UsbFirebaseReference();
    }
}
