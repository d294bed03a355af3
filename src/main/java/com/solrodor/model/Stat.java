/*
 * Flat record read from JSON by Gson and stored by ORMLite as a row. It holds integer counters,
 * two text fields and three dates, each with a plain getter and setter, and has no logic of its
 * own.
 */
package com.solrodor.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Stat {

    /**
     * SQLite generates localId on insert, though setLocalId lets a caller overwrite it. id is a
     * separate plain column.
     */
    @DatabaseField(generatedId=true)
    private int localId;

    @DatabaseField
    private int id;

    /**
     * The JSON key differs from the field name; SerializedName binds it for Gson, while the
     * database column keeps the field name fundsRaised.
     */
    @SerializedName("fundsraisedtowards50k")
    @DatabaseField
    private int fundsRaised;
    /**
     * With no SerializedName, Gson's default naming reads a JSON key equal to the field name, here
     * fundsThreshold.
     */
    @DatabaseField
    private int fundsThreshold;
    @DatabaseField
    private int stepThreshold;
    /**
     * Declared int, so it holds a number, not a flag. A missing key leaves it 0.
     */
    @SerializedName("numparticipants75k")
    @DatabaseField
    private int thresholdReached;
    @SerializedName("totalsteps")
    @DatabaseField
    private int totalSteps;
    /**
     * ydayavg keeps this exact spelling as both its JSON key and its column name.
     */
    @DatabaseField
    private int ydayavg;
    /**
     * A missing or null JSON value leaves this null.
     */
    @SerializedName("ydaychamp")
    @DatabaseField
    private String ydayChamp;

    @SerializedName("updated_at")
    @DatabaseField
    private Date updatedAt;

    /**
     * Uses the same event_start key as Event.eventStart, so a Stat carries its own copy of the
     * start date.
     */
    @SerializedName("event_start")
    @DatabaseField
    private Date eventStart;

    @SerializedName("event_end")
    @DatabaseField
    private Date eventEnd;

    @DatabaseField
    private String message;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFundsRaised() {
        return fundsRaised;
    }

    public void setFundsRaised(int fundsRaised) {
        this.fundsRaised = fundsRaised;
    }

    public int getFundsThreshold() {
        return fundsThreshold;
    }

    public void setFundsThreshold(int fundsThreshold) {
        this.fundsThreshold = fundsThreshold;
    }

    public int getStepThreshold() {
        return stepThreshold;
    }

    public void setStepThreshold(int stepThreshold) {
        this.stepThreshold = stepThreshold;
    }

    public int getThresholdReached() {
        return thresholdReached;
    }

    public void setThresholdReached(int thresholdReached) {
        this.thresholdReached = thresholdReached;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getYdayavg() {
        return ydayavg;
    }

    public void setYdayavg(int ydayavg) {
        this.ydayavg = ydayavg;
    }

    public String getYdayChamp() {
        return ydayChamp;
    }

    public void setYdayChamp(String ydayChamp) {
        this.ydayChamp = ydayChamp;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getEventStart() {
        return eventStart;
    }

    public void setEventStart(Date eventStart) {
        this.eventStart = eventStart;
    }

    public Date getEventEnd() {
        return eventEnd;
    }

    public void setEventEnd(Date eventEnd) {
        this.eventEnd = eventEnd;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
