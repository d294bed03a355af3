/*
 * Row linking one TicketCode and one Attendance, with a grant time, a text value and an optional
 * booster. foreignAutoRefresh makes ORMLite load both linked objects whenever a Ticket is read.
 */
package com.solrodor.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Ticket {

    @DatabaseField(generatedId=true)
    private int localId;

    @DatabaseField
    private int id;

    /**
     * Filled only by Gson from ticket_code_id and never stored. The persisted link is the
     * ticketCode foreign column, which TicketCode.tickets collects on.
     */
    @SerializedName("ticket_code_id")
    private int ticketCodeId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private TicketCode ticketCode;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Attendance attendance;

    @DatabaseField
    private Date grantTime;

    @DatabaseField
    private String value;

    /**
     * Integer rather than int, so a row can hold no booster. Rows that existed before the version
     * 11 column was added read back null.
     */
    @DatabaseField
    private Integer booster;

    public Date getGrantTime() {
        return grantTime;
    }

    public void setGrantTime(Date grantTime) {
        this.grantTime = grantTime;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getBooster() {
        return booster;
    }

    public void setBooster(Integer booster) {
        this.booster = booster;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }

    public TicketCode getTicketCode() {
        return ticketCode;
    }

    public void setTicketCode(TicketCode ticketCode) {
        this.ticketCode = ticketCode;
    }

    public int getTicketCodeId() {
        return ticketCodeId;
    }
}
