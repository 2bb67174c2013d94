/*
 * Shows one visitor report read-only. onCreate copies string extras from the launching intent into
 * fields. initView then binds the matching TextViews, and initData copies each field into its
 * view. The order matters because initData writes into the views that initView looks up.
 */
package com.jalnero.thermometer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ViewUserRecordActivity extends AppCompatActivity {

    /**
     * Each value comes from a string extra and is null when the caller did not supply that key;
     * setText(null) then shows an empty view.
     */
    String temp_val,name_val,age_val,gender_val,designation_val,mobile_val,email_val,addr_val,panID_val,adharID_val,inTime_val,outTime_val,date_val,visit_reson_val,temperature_unit;
    /**
     * Bound by initView; each id must exist in activity_view_user_record, or the later setText in
     * initData fails on a null view.
     */
    TextView temp_val_tv,name_val_tv,age_val_tv,gender_val_tv,designation_val_tv,mobile_val_tv,email_val_tv,addr_val_tv,panID_val_tv,adharID_val_tv,inTime_val_tv,outTime_val_tv,date_val_tv,visit_reson_val_tv;

    private ReportDetails reportDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user_record);

        GlobalApplication.getInstance().setToolbar(ViewUserRecordActivity.this,"View Report ","");

        // Extras are read by fixed keys, which must match the keys the sending screen uses, or the
        // field stays null.
        if(getIntent()!=null){
            Intent intent=getIntent();
            temp_val=intent.getStringExtra("temp_val");
            name_val=intent.getStringExtra("name_val");
            age_val=intent.getStringExtra("age_val");
            gender_val=intent.getStringExtra("gender_val");
            designation_val=intent.getStringExtra("designation_val");
            mobile_val=intent.getStringExtra("mobile_val");
            email_val=intent.getStringExtra("email_val");
            addr_val=intent.getStringExtra("addr_val");
            panID_val=intent.getStringExtra("panID_val");
            adharID_val=intent.getStringExtra("adharID_val");
            // The in-time is read under the key inTime_val_tv, not inTime_val, so the caller must
            // put it under that exact name.
            inTime_val=intent.getStringExtra("inTime_val_tv");
            outTime_val=intent.getStringExtra("outTime_val");
            date_val=intent.getStringExtra("date_val");
            visit_reson_val=intent.getStringExtra("visit_reson_val");
            temperature_unit = intent.getStringExtra("temperature_unit");

        }

        // initView must run first, because initData writes into the TextViews it looks up and they
        // are null until then.
        initView();
        initData();
    }

    /**
     * Copies each stored value into its matching view one to one, with no formatting, so the text
     * appears exactly as it was sent.
     */
    private void initData() {
        temp_val_tv.setText(temp_val);
        name_val_tv.setText(name_val);
        age_val_tv.setText(age_val);
        gender_val_tv.setText(gender_val);
        designation_val_tv.setText(designation_val);
        mobile_val_tv.setText(mobile_val);
        email_val_tv.setText(email_val);
        addr_val_tv.setText(addr_val);
        panID_val_tv.setText(panID_val);
        adharID_val_tv.setText(adharID_val);
        inTime_val_tv.setText(inTime_val);
        outTime_val_tv.setText(outTime_val);
        date_val_tv.setText(date_val);
        visit_reson_val_tv.setText(visit_reson_val);
    }

    private void initView() {

        temp_val_tv=findViewById(R.id.temp_val_tv);
        name_val_tv=findViewById(R.id.name_val_tv);
        age_val_tv=findViewById(R.id.age_val_tv);
        gender_val_tv=findViewById(R.id.gender_val_tv);
        designation_val_tv=findViewById(R.id.designation_val_tv);
        mobile_val_tv=findViewById(R.id.mobile_val_tv);
        email_val_tv=findViewById(R.id.email_val_tv);
        addr_val_tv=findViewById(R.id.addr_val_tv);
        panID_val_tv=findViewById(R.id.panID_val_tv);
        adharID_val_tv=findViewById(R.id.adharID_val_tv);
        inTime_val_tv=findViewById(R.id.inTime_val_tv);
        outTime_val_tv=findViewById(R.id.outTime_val_tv);
        date_val_tv=findViewById(R.id.date_val_tv);
        visit_reson_val_tv=findViewById(R.id.visit_reson_val_tv);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's home arrow acts, and it routes through the same back handling as the
        // hardware back key; returning true for every item marks all selections as consumed here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
