/*
 * Bean that FirebaseRecyclerOptions in MainActivity fills from each devices child. The Firebase
 * client reads and writes it through the getter and setter pairs, so key names come from them:
 * isOnline gives "online" and isState gives "state".
 */
package com.jalnero.thermometer;

/**
 * One thermometer under devices/<id>, as the add screens write it and the sensor updates it.
 */
public class ThermometerDetails {

    private String id;
    private String name;
    private boolean online;
    private boolean state;
    /**
     * detectedTemp is kept as a String while addTemp is a float, so the two are not the same
     * number type.
     */
    private String detectedTemp;
    private float addTemp;
    /**
     * The key is spelled tempInCelcious, and renaming the getter would change it.
     */
    private boolean tempInCelcious;
    private String controllerType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getDetectedTemp() {
        return detectedTemp;
    }

    public void setDetectedTemp(String detectedTemp) {
        this.detectedTemp = detectedTemp;
    }

    public float getAddTemp() {
        return addTemp;
    }

    public void setAddTemp(float addTemp) {
        this.addTemp = addTemp;
    }

    public boolean isTempInCelcious() {
        return tempInCelcious;
    }

    public void setTempInCelcious(boolean tempInCelcious) {
        this.tempInCelcious = tempInCelcious;
    }

    public String getControllerType() {
        return controllerType;
    }

    public void setControllerType(String controllerType) {
        this.controllerType = controllerType;
    }
}
