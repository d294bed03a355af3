/*
 * An ORMLite row for one received message, holding the server's message number, its channel, its
 * text and the time it arrived.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A message pushed over the websocket; the latest one tells the server where to resume.
 */
@DatabaseTable
public class Message {

    /**
     * Assigned by the database on insert, independent of the server's messageId.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    @DatabaseField
    private int messageId;

    @DatabaseField
    private String channel;

    @DatabaseField
    private String text;

    /**
     * Stored by ORMLite as a date column, so it can be compared to find the latest message.
     */
    @DatabaseField
    private Date receivedAt;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }
}
