/*
 * Plain data holder for one visitor's temperature reading and visitor details. Each private field
 * has a getter and a setter, which is how the Firebase database client maps such a class to and
 * from keys of the same names.
 */
package com.jalnero.thermometer;

/**
 * One visitor's reading under Thermometer/reportSet/<uid>/<timestamp>.
 */
public class ReportDetails {

    /**
     * The primitive fields timestamp, temperature and age read as 0 when their key is absent,
     * unlike the String fields, which stay null.
     */
    private long timestamp;
    private double temperature;
    /**
     * tempUnit is stored beside temperature, so the number alone does not say which scale it is
     * in.
     */
    private String tempUnit;
    private String uid;
    private String hardwareId;
    private String deviceType;
    private String name;
    /**
     * age is an int while temperature is a double, so only temperature keeps decimals such as
     * 36.6.
     */
    private int age;
    private String gender;
    private String designation;
    private String mobileNumber;
    private String email;
    private String address;
    private String panId;
    private String adharId;
    /**
     * inTime and outTime are Strings, not numbers, so their format is whatever the writer put in.
     */
    private String inTime;
    private String outTime;
    private String visitReason;

    /**
     * Getter names set the key names: getTimestamp gives "timestamp", and getAdharId gives
     * "adharId".
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public void setTempUnit(String tempUnit) {
        this.tempUnit = tempUnit;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPanId() {
        return panId;
    }

    public void setPanId(String panId) {
        this.panId = panId;
    }

    public String getAdharId() {
        return adharId;
    }

    public void setAdharId(String adharId) {
        this.adharId = adharId;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public String getVisitReason() {
        return visitReason;
    }

    public void setVisitReason(String visitReason) {
        this.visitReason = visitReason;
    }
}
