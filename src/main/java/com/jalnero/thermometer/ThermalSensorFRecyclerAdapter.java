/*
 * Binds device records from a Firebase query into list rows, each showing a name, online status, a
 * gauge and the temperature in the device's stored unit, plus controls that send start or stop
 * commands. onBindViewHolder picks the row's layout from the record's state and id prefix. It then
 * wires click listeners that write to the database through sendMessage, changeTempUnit and
 * deleteHardware, or open other screens through recordOperation and showMenu. The context given to
 * the second constructor is cast to MainActivity for the progress dialog, the item count and the
 * Bluetooth check, so it has to be that activity. The temp field is scratch space shared by
 * binding and recording, and each use overwrites it.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.anastr.speedviewlib.SpeedView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class ThermalSensorFRecyclerAdapter extends FirebaseRecyclerAdapter<ThermometerDetails, ThermalSensorFRecyclerAdapter.ThermometerViewHolder> {
    /**
     * Set only by the two-argument constructor; the dialogs, toasts, colour lookups and intents
     * below all go through it.
     */
    private Context context;
    /**
     * Holds the command string a click listener last chose, just before it is handed to
     * sendMessage.
     */
    private String msg;
    /**
     * Threshold in Celsius for red text: readings of 36 or above are drawn red, and lower ones use
     * the primary colour.
     */
    private int highRiskRange = 36;
    /**
     * Both onBindViewHolder and recordOperation re-parse this before using it, so no value carries
     * over from one row or click to the next.
     */
    private float temp;

    /**
     * Cleared by the action mode callback when its mode ends.
     */
    private ActionMode actionMode;

    public ThermalSensorFRecyclerAdapter(@NonNull FirebaseRecyclerOptions<ThermometerDetails> options) {
        super(options);
    }

    public ThermalSensorFRecyclerAdapter(@NonNull FirebaseRecyclerOptions<ThermometerDetails> options, Context context) {
        super(options);
        this.context = context;
    }

    /**
     * The Firebase adapter calls this after applying a batch of changes, so getItemCount() already
     * counts the new data.
     */
    @Override
    public void onDataChanged() {
        super.onDataChanged();

        // report the current item count to the activity
        ((MainActivity) context).thermalItemCount(getItemCount());

    }

    @Override
    protected void onBindViewHolder(@NonNull ThermometerViewHolder holder, int position, @NonNull ThermometerDetails details) {

        // change icon depending on hType
        if (details.getId() != null && details.getId().startsWith("T00")) {
            holder.hTypeIV.setImageResource(R.drawable.ic_baseline_wifi_24);
        } else {
            // Any id that doesn't start with T00, including a null id, gets the Bluetooth icon.
            holder.hTypeIV.setImageResource(R.drawable.ic_baseline_bluetooth_24);
        }


        // A running device shows the Stop switch and the temperature readout. A stopped one hides
        // them and shows only the Start button. The gauge stays invisible in both branches,
        // although it still receives values below.
        if (details.isState()) {
            holder.operationTV.setText("Start");
            holder.operationSwitch.setText("  Stop  ");

            holder.operationTV.setVisibility(View.VISIBLE);
            holder.recordTV.setVisibility(View.VISIBLE);
            holder.operationSwitch.setVisibility(View.VISIBLE);
            holder.nameTV.setVisibility(View.VISIBLE);
            holder.statusTV.setVisibility(View.VISIBLE);
            holder.settingIV.setVisibility(View.VISIBLE);
            holder.divider1.setVisibility(View.VISIBLE);
            holder.start_thermometer_tv.setVisibility(View.GONE);

            holder.speedView.setVisibility(View.INVISIBLE);
            holder.temp_layout.setVisibility(View.VISIBLE);
            holder.tempValTv.setVisibility(View.VISIBLE);


        } else {

            holder.operationTV.setText("Stop");
            holder.operationSwitch.setText("Start ");
            holder.speedView.setVisibility(View.INVISIBLE);
            holder.temp_layout.setVisibility(View.INVISIBLE);
            holder.operationTV.setVisibility(View.INVISIBLE);
            holder.recordTV.setVisibility(View.INVISIBLE);
            holder.operationSwitch.setVisibility(View.INVISIBLE);
            holder.divider1.setVisibility(View.INVISIBLE);

            holder.start_thermometer_tv.setVisibility(View.VISIBLE);
            holder.start_thermometer_tv.setText("Start");

        }


        // Ids starting with T00 send the start command directly, ids starting with T02 are handed
        // to MainActivity's Bluetooth check, and any other prefix does nothing.
        holder.start_thermometer_tv.setOnClickListener(view -> {
            // send start message, or check bluetooth for T02 devices
            if (details.getId().startsWith("T00")) {
                msg = "$M2000#";
                sendMessage(msg, details);
            } else if (details.getId().startsWith("T02")) {
                ((MainActivity) context).checkBluetoothConnectivity(details.getId());
            }


        });


        holder.operationSwitch.setOnClickListener(view -> {


            // send stop or start message depending on current state

            ((MainActivity) context).showDialog();

            msg = "";
            // details is the object captured at bind time, so the command follows the state as of
            // the last bind. The running state pairs with the "Stop" label set above.
            if (details.isState()) {
                msg = "$M1000#";
            } else {
                msg = "$M2000#";
            }

            sendMessage(msg, details);


        });


        // An empty reading counts as 0, and any other text must parse as a float. Example: "36.5"
        // with addTemp 0.5 gives 37.0.
        if (details.getDetectedTemp().equals("")) {
            temp = 0;
        } else {
            temp = Float.parseFloat(details.getDetectedTemp());
        }

        // The offset is added before colouring and before any conversion, so it is applied in
        // Celsius.
        temp += details.getAddTemp();

        // set text colour as per temperatures
        setTempTextColor(holder, temp);

        //handle temperature bases on user Actions
        if (!(details.isTempInCelcious())) {
            // The colour was already chosen from the Celsius value, so 37.0 stays red here while
            // it is shown as 98.6.
            temp = Utils.getTempInFahrenheit(temp);
            holder.tempValTv.setText(String.format("%.1f", temp));
            holder.tempUnitTV.setText(" \u2109");
            holder.speedView.setUnit(" \u2109");
        } else {
            holder.tempValTv.setText(String.format("%.1f", temp));
            holder.tempUnitTV.setText(" \u2103");
            holder.speedView.setUnit(" \u2103");
        }

        // The gauge gets the same number as the text, in whichever unit is displayed.
        holder.speedView.speedTo(temp);

        // Tapping either the reading or the gauge flips the stored unit for this device.
        holder.temp_layout.setOnClickListener(view -> {
            changeTempUnit(details);
        });

        // change temp unit for app
        holder.speedView.setOnClickListener(view -> {

            changeTempUnit(details);
        });

        holder.nameTV.setText(details.getName());
        if (details.isOnline()) {
            holder.statusTV.setText("Online");
            holder.statusTV.setTextColor(context.getResources().getColor(R.color.login_bg_color));
        } else {
            holder.statusTV.setText("Offline");
            holder.statusTV.setTextColor(context.getResources().getColor(R.color.red_1));
        }

        holder.recordTV.setOnClickListener(view -> {

            // open record screen with the current temperature
            recordOperation(details);
        });

        holder.settingIV.setOnClickListener(view -> {

            showMenu(view, details);
        });

        // put this check in the end
        if (details.getId() != null && details.getId().startsWith("T02")) {
            // This runs after the state branch, so a T02 row shows only the Next button whatever
            // its state, overriding the visibilities set above.
            holder.start_thermometer_tv.setText("Next");
            holder.speedView.setVisibility(View.GONE);
            holder.temp_layout.setVisibility(View.INVISIBLE);
            holder.operationTV.setVisibility(View.INVISIBLE);
            holder.recordTV.setVisibility(View.INVISIBLE);
            holder.operationSwitch.setVisibility(View.INVISIBLE);
            holder.tempValTv.setVisibility(View.INVISIBLE);
            holder.divider1.setVisibility(View.INVISIBLE);
            holder.start_thermometer_tv.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Inflates the same menu as showMenu. Its reset and report items only close the mode, and any
     * other item is returned as unhandled.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.thermometer_menu_items, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.reset_menu_item:
                    mode.finish();
                    return true;

                case R.id.view_reports_menu_item:
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Drops the reference once the mode has ended.
            actionMode = null;
        }
    };


    @NonNull
    @Override
    public ThermometerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.thermometer_list_item, null);
        return new ThermometerViewHolder(v);
    }

    /**
     * Looks up the row's views once when the holder is created, so binding doesn't search the
     * layout again.
     */
    public static class ThermometerViewHolder extends RecyclerView.ViewHolder {

        TextView operationTV;
        TextView recordTV;
        TextView operationSwitch;
        TextView nameTV;
        TextView statusTV;
        ImageView settingIV;
        CardView thermometerCV;
        View divider1;
        Button start_thermometer_tv;
        SpeedView speedView;
        ImageView hTypeIV;
        TextView tempUnitTV;
        TextView tempValTv;
        LinearLayout temp_layout;

        public ThermometerViewHolder(@NonNull View itemView) {
            super(itemView);
            operationTV = itemView.findViewById(R.id.opration_tv);
            recordTV = itemView.findViewById(R.id.record);
            operationSwitch = itemView.findViewById(R.id.opration_switch);
            nameTV = itemView.findViewById(R.id.name_tv);
            statusTV = itemView.findViewById(R.id.status_tv);
            settingIV = itemView.findViewById(R.id.setting_iv);
            thermometerCV = itemView.findViewById(R.id.thermometer_cv);
            divider1 = itemView.findViewById(R.id.divider1);
            start_thermometer_tv = itemView.findViewById(R.id.start_thermometer_tv);
            speedView = itemView.findViewById(R.id.speedView);
            hTypeIV = itemView.findViewById(R.id.h_type_iv);
            tempUnitTV = itemView.findViewById(R.id.temp_unit_tv);
            tempValTv = itemView.findViewById(R.id.temp_tv);
            temp_layout = itemView.findViewById(R.id.temp_layout);
        }

    }


    /**
     * Writes the inverse of the current flag to devices/<id>/tempInCelcious. Nothing on screen
     * changes here; the new unit appears when the row is bound again with the updated record.
     */
    private void changeTempUnit(ThermometerDetails details) {
        DatabaseReference databaseReference = GlobalApplication.getInstance().firebaseRef
                .child("devices").child(details.getId()).child("tempInCelcious");
        if (details.isTempInCelcious()) {
            databaseReference.setValue(false);

        } else {
            databaseReference.setValue(true);
        }

    }

    /**
     * Receives the Celsius value before any conversion. Example: 35.9 uses colorPrimary, and 36.0
     * uses red_1.
     */
    private void setTempTextColor(ThermometerViewHolder holder, float temp) {
        if (temp < highRiskRange) {
            holder.tempUnitTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.tempValTv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else { // at or above the high risk range
            holder.tempUnitTV.setTextColor(context.getResources().getColor(R.color.red_1));
            holder.tempValTv.setTextColor(context.getResources().getColor(R.color.red_1));
        }
    }


    /**
     * Repeats the bind-time calculation but always converts to Fahrenheit, whatever unit the row
     * shows, and passes the result as the float extra "temp". Example: "36.5" plus 0.5 sends 98.6.
     */
    void recordOperation(ThermometerDetails details) {
        if (details.getDetectedTemp().equals("")) {
            temp = 0;
        } else {
            temp = Float.parseFloat(details.getDetectedTemp());
        }
        temp += details.getAddTemp();
        temp = Utils.getTempInFahrenheit(temp);
        Intent intent = new Intent(context, RecordUserActivity.class);
        intent.putExtra("temp", temp);
        // The concatenation turns a null id into the text "null" instead of passing null.
        intent.putExtra("hardwareID", "" + details.getId());
        // The overridePendingTransition call right after this applies the slide-up animation to
        // this launch, and it needs context to be an Activity.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.transition.slide_up, R.transition.stay);
    }

    /**
     * Writes "aa" and then the command to messages/<id>/applianceData/message, so the command is
     * the value left there. The progress dialog is dismissed when the command's write completes,
     * and a failure toasts the exception text.
     */
    void sendMessage(String message, ThermometerDetails details) {
        ((MainActivity) context).showDialog();
        DatabaseReference ref = GlobalApplication.getInstance().firebaseRef.child("messages").child(details.getId() + "").child("applianceData").child("message");
        ref.setValue("aa");

        ref.setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                ((MainActivity) context).dismissDialog();
                if (!task.isSuccessful()) {
                    Toast.makeText(context, "" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Popup menu for a row's settings icon. Reset and reports open their screens with the id and
     * controller type as text and an empty controllerName. Delete asks for confirmation first.
     */
    public void showMenu(View v, ThermometerDetails details) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.reset_menu_item: {
                        Intent intent = new Intent(context, ResetHardwareActivity.class);
                        intent.putExtra("hardwareId", "" + details.getId());
                        intent.putExtra("controllerType", "" + details.getControllerType());
                        intent.putExtra("controllerName", "");
                        context.startActivity(intent);
                        return true;
                    }
                    case R.id.view_reports_menu_item: {
                        Intent intent = new Intent(context, ReportActivity.class);
                        intent.putExtra("hardwareId", "" + details.getId());
                        intent.putExtra("controllerType", "" + details.getControllerType());
                        intent.putExtra("controllerName", "");
                        context.startActivity(intent);
                        return true;
                    }
                    case R.id.delete: {
                        getAlertDialog(context, details).show();
                        return true;
                    }

                }
                // Items not matched above are reported as unhandled.
                return false;
            }
        });
        popup.inflate(R.menu.thermometer_menu_items);
        popup.show();
    }


    /**
     * Cancel only dismisses the dialog, while Remove calls deleteHardware with no further check.
     * The dialog is created but not shown, so the caller must call show().
     */
    public Dialog getAlertDialog(final Context context, ThermometerDetails details) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Remove hardware");
        builder.setMessage("Would you like to remove hardware from account ??");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteHardware(details.getId());
            }
        });

        return builder.create();
    }

    /**
     * Removes the device node first. Only if that removal succeeds does it remove the user's
     * device entry, the pending message, the keep-alive node and the matching reports, and none of
     * those removals waits on the others.
     */
    private void deleteHardware(String hardwareID) {
        // The catch handles exceptions thrown while building or starting the request. Failures
        // reported by the database arrive through the listener instead.
        try {
            ((MainActivity) context).showDialog();


            GlobalApplication.getInstance().firebaseRef.child("devices").child(hardwareID).removeValue()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            ((MainActivity) context).dismissDialog();
                            if (task.isSuccessful()) {

                                // The entry is keyed by the uid of the user who is signed in when
                                // the removal completes.
                                GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("devices").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(hardwareID).removeValue();

                                Toast.makeText(context, "hardware removed successfully !!", Toast.LENGTH_SHORT).show();
                                GlobalApplication.getInstance().firebaseRef.child("messages").child(hardwareID).child("applianceData").child("message").removeValue();
                                GlobalApplication.getInstance().firebaseRef.child("keepAlive").child(hardwareID).removeValue();


                                // remove from reports in Thermometer Node
                                GlobalApplication.getInstance().firebaseRef.child("Thermometer").child("reportSet").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).orderByChild("hardwareId").equalTo(hardwareID).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // Reports are matched on their hardwareId child, and each
                                        // match is deleted on its own.
                                        if (snapshot.exists()) {
                                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                                dataSnapshot.getRef().removeValue();
                                            }

                                        }
                                    }

                                    // A cancelled query leaves the reports in place and shows no
                                    // message.
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });

                            } else {
                                Toast.makeText(context, "Please try again !!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            ((MainActivity) context).dismissDialog();
            Toast.makeText(context, "Please try again !!", Toast.LENGTH_SHORT).show();
        }
    }


}
