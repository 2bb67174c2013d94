/*
 * Builds database references under Thermometer/UsbThermoPlusDetails, starting from the root of
 * firebaseRef, for a USB thermometer's node and its uidList and addTemp children. Each per-device
 * method returns null for a null id.
 */
package com.jalnero.thermometer;

import com.google.firebase.database.DatabaseReference;

public class UsbFirebaseReference {

    public DatabaseReference getUsbRef(){
        return GlobalApplication.getInstance().firebaseRef.getRoot().child("Thermometer").child("UsbThermoPlusDetails");
    }

    public DatabaseReference getHardwareRef(String hID){
        if(hID!=null){
            return getUsbRef().child(hID);
        }
        return null;

    }

    public DatabaseReference getUidRef(String hId){
        if(hId!=null){
            return getHardwareRef(hId).child("uidList");

        }
        return null;
    }

    public DatabaseReference getTempaddRef(String hId) {
        if(hId!=null){
            return getHardwareRef(hId).child("addTemp");

        }
        return null;
    }
}
