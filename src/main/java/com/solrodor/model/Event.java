/*
 * Event row stored by ORMLite and filled from JSON by Gson, holding the event's dates, activation
 * code, priority and its ticket codes. The codes exist in two forms: ticketCodeList is filled only
 * by Gson and never stored, while ticketCodes is the ORMLite collection of TicketCode rows whose
 * event column points here. maxAllowedStepCount turns the time since eventStart into a step
 * ceiling, and isInFirstDay compares a date against the same eventStart.
 */
package com.solrodor.model;

import com.google.gson.annotations.SerializedName;
import com.solrodor.helpers.DateHelpers;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@DatabaseTable
public class Event {

    // 350 steps per minute = 5.83 steps per second
    private static final int MAX_STEPS_PER_MINUTE = 350;

    /**
     * SQLite generates this key on insert; id below is a separate plain column that is not
     * generated locally.
     */
    @DatabaseField(generatedId=true)
    private int localId;

    @DatabaseField
    private int id;

    @DatabaseField
    private String title;
    @DatabaseField
    private String name;

    /**
     * SerializedName maps the snake_case JSON keys onto these fields, while the database columns
     * keep the field names eventStart and startTime, the names the version 8 step in HekaModel
     * adds.
     */
    @SerializedName("start_time")
    @DatabaseField
    private Date startTime;
    @SerializedName("event_start")
    @DatabaseField
    private Date eventStart;

    @DatabaseField
    private String activationCode;
    @DatabaseField
    private boolean current;
    @DatabaseField
    private int priority;

    /**
     * Has no DatabaseField, so ORMLite never persists it; an Event read back from the database has
     * this list null.
     */
    @SerializedName("ticket_codes")
    private ArrayList<TicketCode> ticketCodeList;

    @SerializedName("ticket_code_collection")
    @ForeignCollectionField
    private ForeignCollection<TicketCode> ticketCodes;

    /**
     * A null title makes toString return null.
     */
    @Override
    public String toString() {
        return getTitle();
    }

    public int getLocalId() {
        return localId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEventStart() {
        return eventStart;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setEventStart(Date eventStart) {
        this.eventStart = eventStart;
    }

    public ForeignCollection<TicketCode> getTicketCodes() {
        return ticketCodes;
    }

    public ArrayList<TicketCode> getTicketCodeList() {
        return ticketCodeList;
    }


    /**
     * Compares the given date with eventStart through DateHelpers.isInSameDay, so "same day" means
     * whatever that helper decides.
     */
    public boolean isInFirstDay(Date date) {
        return DateHelpers.isInSameDay(getEventStart(), date);
    }

    public long maxAllowedStepCount(Date date) {
        // Without an event start no cap applies, so any count passes.
        if (getEventStart() == null) {
            return Long.MAX_VALUE;
        }
        long millisSinceEventStart = date.getTime() - getEventStart().getTime();
        if (millisSinceEventStart < 0) {
            // date is before the start of the event
            return Long.MAX_VALUE;
        }
        // toMinutes truncates. A date 90 seconds after the start gives 1 minute and a cap of 350,
        // and any date within the first minute gives 0.
        long minutesSinceEventStart = TimeUnit.MILLISECONDS.toMinutes(millisSinceEventStart);
        return minutesSinceEventStart * MAX_STEPS_PER_MINUTE;
    }
}
