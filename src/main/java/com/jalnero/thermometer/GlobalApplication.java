package com.jalnero.thermometer;

import android.app.Application;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class GlobalApplication extends Application {

    private static GlobalApplication instance;

    /**
     * Root of the Firebase database, set in onCreate.
     */
    public DatabaseReference firebaseRef;

    public static GlobalApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        firebaseRef = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Shows the title, the subtitle when not empty, and the up arrow that each screen handles as
     * android.R.id.home.
     */
    public void setToolbar(AppCompatActivity activity, String title, String subtitle) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            if (subtitle != null && !subtitle.equals(""))
                actionBar.setSubtitle(subtitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Address of the Wi-Fi sensor's page while the phone is on the sensor's own network. The
     * "sensorAddress" entry of the "settings" preferences points it elsewhere.
     */
    public String getSensorAddress() {
        return getSharedPreferences("settings", MODE_PRIVATE).getString("sensorAddress", "http://192.168.4.1/");
    }
}
