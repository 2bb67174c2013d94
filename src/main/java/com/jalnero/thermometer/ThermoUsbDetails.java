/*
 * Holds a USB thermometer's hardware id, temperature offset and list of user ids, with getters and
 * setters named after the addTemp and uidList children that UsbFirebaseReference addresses.
 */
package com.jalnero.thermometer;

import java.util.ArrayList;

public class ThermoUsbDetails {

    private String hardwareId;
    private double addTemp;
    private ArrayList<String> uidList;

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public double getAddTemp() {
        return addTemp;
    }

    public void setAddTemp(double addTemp) {
        this.addTemp = addTemp;
    }

    public ArrayList<String> getUidList() {
        return uidList;
    }

    public void setUidList(ArrayList<String> uidList) {
        this.uidList = uidList;
    }
}
