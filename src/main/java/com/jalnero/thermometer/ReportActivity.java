/*
 * Lists the signed-in user's saved reports from Thermometer/reportSet/<uid>, filtered by the
 * "deviceType" extra when it is present and otherwise by the "hardwareId" extra. A
 * FirebaseRecyclerAdapter keeps the list in step with the database, reverses it so the newest
 * report is on top, and swaps in a message when nothing matches. Tapping a row opens
 * ViewUserRecordActivity with each field passed as a string extra, using "NA" for missing values.
 * The adapter listens only between onStart and onStop.
 */
package com.jalnero.thermometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class ReportActivity extends AppCompatActivity {

    private FirebaseRecyclerAdapter<ReportDetails, ReportViewHolder> mAdapter;
    private TextView msgTV;
    private RecyclerView recyclerView;
    /**
     * Ignored whenever deviceType is set, since the query filters on only one of the two.
     */
    private String hardwareID=null;
    private String deviceType=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        if (getIntent() != null) {
            hardwareID=getIntent().getStringExtra("hardwareId");
            if(getIntent().hasExtra("deviceType")) {
                deviceType = getIntent().getStringExtra("deviceType");
            }
        }
        GlobalApplication.getInstance().setToolbar(this, " Reports ", "");
        initView();
        setReportList();
    }

    private void setReportList() {
        Query query=null;

        DatabaseReference databaseReference= GlobalApplication.getInstance().firebaseRef
                .child("Thermometer")
                .child("reportSet")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        // An exact-match query on one child; RecordUserActivity writes deviceType as "Wifinity" or
        // "OTG" and hardwareId from its intent extra.
        if(deviceType!=null)
            query =databaseReference.orderByChild("deviceType").equalTo(deviceType);
        else
            query =databaseReference.orderByChild("hardwareId").equalTo(hardwareID);


        FirebaseRecyclerOptions<ReportDetails> options=new FirebaseRecyclerOptions.Builder<ReportDetails>()
                .setQuery(query,ReportDetails.class).build();
        mAdapter=new FirebaseRecyclerAdapter<ReportDetails, ReportViewHolder>(options) {
            @Override
            protected void onBindViewHolder(final ReportViewHolder holder, int position, final ReportDetails reportDetails) {

                String tempUnit;
                // The unit is chosen by prefix: null, "F…" or "f…" give ℉, and anything else, such
                // as the "C" written for Celsius records, gives ℃.
                if(reportDetails.getTempUnit()!=null && !reportDetails.getTempUnit().startsWith("F") && !reportDetails.getTempUnit().startsWith("f"))
                    tempUnit= " ℃";
                else
                    tempUnit= " ℉";
                holder.name.setText(reportDetails.getName());
                // Rounded to one decimal in the row; example: 98.64 with no unit shows "98.6 ℉".
                holder.tempTV.setText(String.format("%.1f", reportDetails.getTemperature())+tempUnit);
                // The timestamp is passed to Utils.getTime as its decimal string.
                holder.timeTV.setText(""+Utils.getTime(""+reportDetails.getTimestamp()));
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=new Intent(ReportActivity.this,ViewUserRecordActivity.class);
                        // Not rounded, unlike the row: 98.64 is sent as "98.64 ℉".
                        i.putExtra("temp_val",reportDetails.getTemperature() + tempUnit);

                        // Each text field follows the same pattern: null or empty becomes "NA",
                        // otherwise the value is passed as it is.
                        if(reportDetails.getName()!=null&&!reportDetails.getName().equals(""))
                            i.putExtra("name_val",""+reportDetails.getName());
                        else
                            i.putExtra("name_val","NA");

                        // An age of 0 is treated as missing and sent as "NA".
                        if(reportDetails.getAge()!=0)
                            i.putExtra("age_val",""+reportDetails.getAge());
                        else
                            i.putExtra("age_val","NA");


                        if(reportDetails.getGender()!=null&&!reportDetails.getGender().equals(""))
                            i.putExtra("gender_val",""+reportDetails.getGender());
                        else
                            i.putExtra("gender_val","NA");

                        if(reportDetails.getDesignation()!=null&&!reportDetails.getDesignation().equals(""))
                            i.putExtra("designation_val",""+reportDetails.getDesignation());
                        else
                            i.putExtra("designation_val","NA");

                        if(reportDetails.getMobileNumber()!=null&&!reportDetails.getMobileNumber().equals(""))
                            i.putExtra("mobile_val",""+reportDetails.getMobileNumber());
                        else
                            i.putExtra("mobile_val","NA");

                        if(reportDetails.getEmail()!=null&&!reportDetails.getEmail().equals(""))
                            i.putExtra("email_val",""+reportDetails.getEmail());
                        else
                            i.putExtra("email_val","NA");

                        if(reportDetails.getAddress()!=null&&!reportDetails.getAddress().equals(""))
                            i.putExtra("addr_val",""+reportDetails.getAddress());
                        else
                            i.putExtra("addr_val","NA");

                        if(reportDetails.getPanId()!=null&&!reportDetails.getPanId().equals(""))
                            i.putExtra("panID_val",""+reportDetails.getPanId());
                        else
                            i.putExtra("panID_val","NA");

                        if(reportDetails.getAdharId()!=null&&!reportDetails.getAdharId().equals(""))
                            i.putExtra("adharID_val",""+reportDetails.getAdharId());
                        else
                            i.putExtra("adharID_val","NA");

                        if(reportDetails.getInTime()!=null&&!reportDetails.getInTime().equals(""))
                            i.putExtra("inTime_val_tv",""+reportDetails.getInTime());
                        else
                            i.putExtra("inTime_val_tv","NA");

                        if(reportDetails.getOutTime()!=null&&!reportDetails.getOutTime().equals(""))
                            i.putExtra("outTime_val",""+reportDetails.getOutTime());
                        else
                            i.putExtra("outTime_val","NA");

                        // A timestamp of 0 becomes "NA"; otherwise it is formatted the same way as
                        // in the row.
                        if(reportDetails.getTimestamp()!=0)
                            i.putExtra("date_val",""+Utils.getTime(""+reportDetails.getTimestamp()));
                        else
                            i.putExtra("date_val","NA");

                        if(reportDetails.getVisitReason()!=null&&!reportDetails.getVisitReason().equals(""))
                            i.putExtra("visit_reson_val",""+reportDetails.getVisitReason());
                        else
                            i.putExtra("visit_reson_val","NA");

                        startActivity(i);
                    }
                });

            }

            // Newest reports first
            @Override
            public ReportDetails getItem(int position) {
                // Mirrors the index: with 5 reports, position 0 reads underlying item 4 and
                // position 4 reads item 0; matching children are ordered by key, and keys are save
                // times, so the last one is the newest.
                return super.getItem(getItemCount() - (position + 1));
            }

            // The change indices count from the oldest item, not from the top of this reversed
            // list, so the whole list is rebound.
            @Override
            public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
                notifyDataSetChanged();
            }

            @Override
            public void onDataChanged() {
                // The base call runs first; after it, getItemCount reflects the loaded results, so
                // the empty check works on current data.
                super.onDataChanged();
                // Runs after each load or change, so the message appears or disappears as reports
                // are added or removed.
                if (getItemCount() == 0) {
                        msgTV.setText("No reports !!");
                        msgTV.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                } else {
                    msgTV.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.report_list_item, null);
                return new ReportViewHolder(view);
            }
        };

        LinearLayoutManager mLayoutManager=new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        if(mAdapter!=null)
            mAdapter.startListening();
    }

    private void initView() {
        msgTV = findViewById(R.id.msg_tv);
        recyclerView = findViewById(R.id.recycler_view);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening resumes on each onStart and stops in onStop, so the list gets no updates while
        // the activity is not visible.
        if(mAdapter!=null)
            mAdapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mAdapter!=null)
            mAdapter.stopListening();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Every item is reported as handled, because true is returned whatever the id.
            onBackPressed();
        }

        return true;
    }

    /**
     * rowLayout is the row's click target; it is bound to R.id.ll.
     */
    private static class ReportViewHolder extends RecyclerView.ViewHolder{

        /**
         * Bound to views in report_list_item, which onCreateViewHolder inflates for each row.
         */
        TextView tempTV, timeTV, name;
        RelativeLayout rowLayout;

        public ReportViewHolder(View view)
        {
            super(view);
            tempTV = view.findViewById(R.id.temp_tv);
            timeTV = view.findViewById(R.id.time_tv);
            name = view.findViewById(R.id.name_tv);
            rowLayout = view.findViewById(R.id.ll);

        }
    }


}
