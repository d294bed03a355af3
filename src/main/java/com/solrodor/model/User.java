/*
 * ORMLite persists each annotated field as a column of the user row. The two foreign fields are
 * stored as the ids of their rows, and because of foreignAutoRefresh both are loaded again
 * whenever the user is read. The password, its confirmation and the activation code are not
 * database fields, so they live only in memory on the object that carries them in a request.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrodor.model.rest.RestModel;

/**
 * The signed-in participant, as stored locally (first row of the user table) and as sent to and
 * read from the server. Password fields and the activation code only travel in request bodies.
 */
@DatabaseTable
public class User {

    /**
     * A key the database generates, separate from the server's id below.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    /**
     * The server's id for the user; it has only a getter here, so it is set only when the object
     * is filled from a response or read from the database.
     */
    @DatabaseField
    private int id;

    @DatabaseField
    private String email;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String lastName;

    @DatabaseField
    private String nickName;

    @DatabaseField
    private String companyName;

    @DatabaseField
    private String jobTitle;

    @DatabaseField
    private String group;

    @DatabaseField
    private String country;

    @DatabaseField
    private String countryCode2;

    @DatabaseField
    private boolean metric;

    @DatabaseField
    private String custom1;

    @DatabaseField
    private String custom2;

    @DatabaseField
    private String custom3;

    @DatabaseField
    private String custom4;

    @DatabaseField
    private String custom5;

    @DatabaseField
    private String customLabels;

    /**
     * Held as a long, unlike the int step count in PersonalRanking, and read-only on this class.
     */
    @DatabaseField
    private long stepCount;

    /**
     * A separate integer column next to the pairedDevice foreign column below. Setting one does
     * not change the other, so callers must keep them in step.
     */
    @DatabaseField
    private int pairedDeviceId;

    /**
     * Not sent back to the server: its tickets, steps and the event's codes would be walked too.
     */
    @RestModel.SkipSerialization
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Attendance activeAttendance;

    /**
     * Stored as the device row's id. Like activeAttendance, it is skipped when the user is
     * serialised for the server, and it is loaded in full each time the user is read.
     */
    @RestModel.SkipSerialization
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Device pairedDevice;

    /**
     * Not a database field, so it is never written to the user table. A user read back from the
     * database has it null until it is set again, for example for a LoginRequest.
     */
    private String password;

    private String passwordConfirmation;

    /**
     * Like the password fields, held in memory only and never stored.
     */
    private String activationCode;

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public void setCountryCode2(String countryCode2) {
        this.countryCode2 = countryCode2;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public void setCustomLabels(String customLabels) {
        this.customLabels = customLabels;
    }

    public long getStepCount() {
        return stepCount;
    }

    public void setPairedDeviceId(int pairedDeviceId) {
        this.pairedDeviceId = pairedDeviceId;
    }

    public Attendance getActiveAttendance() {
        return activeAttendance;
    }

    public void setActiveAttendance(Attendance activeAttendance) {
        this.activeAttendance = activeAttendance;
    }

    public Device getPairedDevice() {
        return pairedDevice;
    }

    public void setPairedDevice(Device pairedDevice) {
        this.pairedDevice = pairedDevice;
    }
}
