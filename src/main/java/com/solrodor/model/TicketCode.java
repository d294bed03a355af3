/*
 * Code definition belonging to one Event, with three int settings (max, dailyMax and
 * throttleMinutes) and a boosters string. Every field except event has only a getter, so the
 * values arrive through Gson or ORMLite filling the fields directly.
 */
package com.solrodor.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TicketCode {

    @DatabaseField(generatedId=true)
    private int localId;

    @DatabaseField
    private int id;

    @DatabaseField
    private String code;
    /**
     * Gson reads the description key into descr, and the database column keeps the name descr.
     */
    @SerializedName("description")
    @DatabaseField
    private String descr;
    @DatabaseField
    private String name;
    @DatabaseField
    private int max;
    @DatabaseField
    private int dailyMax;
    @DatabaseField
    private int throttleMinutes;
    @DatabaseField
    private String boosters;
    @DatabaseField
    private String twitterHandle;
    @DatabaseField
    private String twitterHashtag;

    /**
     * Stores the linked Event's generated localId, not its id. Event.ticketCodes is built from
     * this column, so a code appears there only once its event is set and it is saved.
     */
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Event event;

    /**
     * Lists the Ticket rows whose ticketCode column points to this code's localId.
     */
    @ForeignCollectionField
    private ForeignCollection<Ticket> tickets;

    public String getCode() {
        return code;
    }

    public String getDescr() {
        return descr;
    }

    public String getName() {
        return name;
    }

    public int getMax() {
        return max;
    }

    public int getDailyMax() {
        return dailyMax;
    }

    public int getThrottleMinutes() {
        return throttleMinutes;
    }

    public String getBoosters() {
        return boosters;
    }

    public int getId() {
        return id;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public String getTwitterHashtag() {
        return twitterHashtag;
    }

    public ForeignCollection<Ticket> getTickets() {
        return tickets;
    }
}
