package com.jalnero.thermometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Registered for WifiManager.NETWORK_STATE_CHANGED_ACTION: on each change it hands the SSID the
 * phone is on to the screen that created it.
 */
public class WifiNetworkConnectionStatusReceiver extends BroadcastReceiver {

    private WifiNetworkConnectionStatusListener listener;
    private WifiManager wifiManager;

    /**
     * The context must implement WifiNetworkConnectionStatusListener.
     */
    public WifiNetworkConnectionStatusReceiver(Context context, WifiManager wifiManager) {
        this.listener = (WifiNetworkConnectionStatusListener) context;
        this.wifiManager = wifiManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Android puts quotes around an SSID it can read as text: "\"T00...\"" becomes "T00...".
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        listener.getWifiSSID(ssid);
    }

    public interface WifiNetworkConnectionStatusListener {
        void getWifiSSID(String ssid);
    }
}
