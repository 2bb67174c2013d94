/*
 * Shows a temperature reading handed over in intent extras, collects visitor details on a form and
 * saves them as one record in Firebase Realtime Database under Thermometer/reportSet/<signed-in
 * uid>. onCreate reads the reading and its unit, builds a non-cancelable progress dialog and fills
 * tempTV. The SAVE action view calls saveData, which shows the dialog and builds a ReportDetails
 * through setThermometerData. It then writes the record and, on success, closes with a slide-down
 * transition. The current time in milliseconds serves both as the record's timestamp field and as
 * its child key.
 */
package com.jalnero.thermometer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;

public class RecordUserActivity extends AppCompatActivity {

    private TextInputLayout fullname_til;
    private TextInputLayout age_til;
    private TextInputLayout designation_til;
    private TextInputLayout mobile_til;
    private TextInputLayout email_til;
    private TextInputLayout addr_til;
    private TextInputLayout pan_til;
    private TextInputLayout adhar_til;
    private TextInputLayout intime_til;
    private TextInputLayout outTime_til;
    private TextInputLayout visit_reason_til;
    private RadioGroup radioGroup;
    private SimpleArcDialog dialog;
    /**
     * Reading shown and saved while istempInFahrenheit is true; taken from the float extra "temp",
     * or 0 when that extra is missing.
     */
    private double temp;
    private TextView tempTV;
    /**
     * Used in place of temp when the unit extra says Celsius; stays 0 unless a "tempInCelsius"
     * extra is present.
     */
    private double tempInCelcious;
    /**
     * Starts as Fahrenheit, so a caller that sends no "tempUnit" extra gets the Fahrenheit
     * reading.
     */
    private boolean istempInFahrenheit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_user);
        dialog = new SimpleArcDialog(this);
        ArcConfiguration configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configuration.setText("Please wait...");
        configuration.setAnimationSpeedWithIndex(SimpleArcLoader.SPEED_SLOW);
        dialog.setConfiguration(configuration);
        // With both flags off, neither an outside touch nor back closes the dialog, so only
        // dismissDialog ends it once a save has started.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Intent it = getIntent();

        if (it != null)
        {
            // The float extra is widened to double; rounding to one decimal happens only when it
            // is displayed.
            temp = getIntent().getFloatExtra("temp", 0);
            if(it.hasExtra("tempUnit"))
            {
                istempInFahrenheit = it.getBooleanExtra("tempUnit", true);
            }
            if(it.hasExtra("tempInCelsius"))
                tempInCelcious = it.getFloatExtra("tempInCelsius", 0);
        }

        GlobalApplication.getInstance().setToolbar(this, "Report record", "");
        initView();
        // Example: temp 98.64 in Fahrenheit shows "Temperature   98.6 ℉"; String.format uses the
        // default locale, so the decimal mark may be a comma.
        if(istempInFahrenheit)
            tempTV.setText("Temperature   "+ String.format("%.1f", temp)+" ℉");
        else
            tempTV.setText("Temperature   "+ String.format("%.1f", tempInCelcious)+" ℃");

    }

    private void showDialog()
    {
        if (dialog != null)
            dialog.show();
    }

    private void dismissDialog()
    {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout, and before
     * tempTV is written in onCreate, because tempTV is assigned here.
     */
    private void initView() {
        tempTV = findViewById(R.id.temp_tv);
        fullname_til =  findViewById(R.id.fullname_til);
        age_til =  findViewById(R.id.age_til);
        designation_til =  findViewById(R.id.designation_til);
        mobile_til =  findViewById(R.id.mobile_til);
        email_til =  findViewById(R.id.email_til);
        addr_til = findViewById(R.id.addr_til);
        pan_til = findViewById(R.id.pan_til);
        adhar_til =  findViewById(R.id.adhar_til);
        intime_til =  findViewById(R.id.intime_til);
        outTime_til =  findViewById(R.id.outTime_til);
        visit_reason_til =  findViewById(R.id.visit_reason_til);
        radioGroup = findViewById(R.id.radio_group);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling so that the slide-down exit animation is applied.
        closeActivity();
    }

    private void closeActivity()
    {
        finish();
        // The override has to come right after finish to replace the default exit animation.
        overridePendingTransition(R.transition.stay, R.transition.slide_down);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow goes through onBackPressed, so it closes with the same
            // transition as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // A TextView serves as the action view so the item shows styled text; an action view
        // handles its own clicks, which is why the listener below calls saveData directly.
        TextView textView = new TextView(this);
        // Create a TextView programmatically.
        textView.setText(" SAVE ");
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setPadding(5, 0, 30, 0);
        textView.setTextSize(14f);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        // Item id 11, order 1, always shown in the toolbar rather than the overflow menu.
        menu.add(0, 11, 1, "SAVE").setActionView(textView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the record from the form. Any exception, such as an empty or non-numeric age or no
     * gender chosen, is shown as a toast, and null is returned so that nothing is saved.
     */
    private ReportDetails setThermometerData(long key)
    {
        ReportDetails details=new ReportDetails();
        try {
            details.setTimestamp(key);
            // Fahrenheit records leave tempUnit unset; ReportActivity treats a null unit as ℉.
            if (istempInFahrenheit)
                details.setTemperature(temp);
            else
            {
                details.setTemperature(tempInCelcious);
                 details.setTempUnit("C");
            }

            // Requires a signed-in user; without one, the failure lands in the catch below and
            // nothing is saved.
            details.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
            details.setHardwareId(getIntent().getStringExtra("hardwareID"));
            // A hardware id starting with "T", for example "T123", is tagged "Wifinity"; any other
            // id, or none, is tagged "OTG".
            if(getIntent().getStringExtra("hardwareID")!=null && getIntent().getStringExtra("hardwareID").startsWith("T"))
                details.setDeviceType("Wifinity");
            else
                details.setDeviceType("OTG");
            // Appending "" turns the Editable into a String, so an empty field is saved as an
            // empty name.
            details.setName(fullname_til.getEditText().getText() + "");
            // Example: "34" gives 34, while "" or "3a" throws NumberFormatException, which makes
            // this method return null.
            details.setAge(Integer.parseInt(age_til.getEditText().getText() + ""));

            // With nothing checked the group returns -1, findViewById gives null and getTag
            // throws, so a gender is required; the saved value is the button's tag, not its label.
            RadioButton checkedButton = findViewById(radioGroup.getCheckedRadioButtonId());
            details.setGender((String) checkedButton.getTag());
            details.setDesignation(designation_til.getEditText().getText().toString());
            details.setMobileNumber(mobile_til.getEditText().getText().toString());
            details.setEmail(email_til.getEditText().getText().toString());
            details.setAddress(addr_til.getEditText().getText().toString());
            details.setPanId(pan_til.getEditText().getText().toString());
            details.setAdharId(adhar_til.getEditText().getText().toString());
            details.setInTime(intime_til.getEditText().getText().toString());
            details.setOutTime(outTime_til.getEditText().getText().toString());
            details.setVisitReason(visit_reason_til.getEditText().getText().toString());
        }catch (Exception e) {
            Toast.makeText(this, e.getMessage()+"", Toast.LENGTH_SHORT).show();
            return null;
        }

        return details;
    }

    private void saveRecord()
    {

    }

    private void saveData()
    {
        try {
            // Shown before the record is built, so every early return below must dismiss it.
            showDialog();

            // The same value becomes the record's timestamp and its key in the database path.
            final long key = System.currentTimeMillis();
            ReportDetails details = setThermometerData(key);
            if (details == null) {
                dismissDialog();
                return;
            }

        // setValue writes the whole record at Thermometer/reportSet/<uid>/<key>, replacing
        // anything already at that path.
        GlobalApplication.getInstance().firebaseRef.child("Thermometer")
                    .child("reportSet")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .child(key+"")
                    .setValue(details).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Dismissed on both outcomes; on failure the activity stays open with the form
                    // intact, so the user can retry.
                    dismissDialog();
                    if(task.isSuccessful()) {

                        closeActivity();
                    }
                    else {
                        Toast.makeText(RecordUserActivity.this, task.getException().getMessage()+"", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch (Exception e)
        {
            // Reports exceptions thrown while starting the write; failures of the write itself
            // arrive in onComplete instead.
            Toast.makeText(this, e.getMessage()+"", Toast.LENGTH_SHORT).show();
        }

    }
}
