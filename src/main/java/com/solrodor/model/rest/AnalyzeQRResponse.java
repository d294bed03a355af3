package com.solrodor.model.rest;

import java.io.Serializable;

/**
 * The server's verdict on a scanned code, passed on to the result screen as an Intent extra.
 * booster: steps granted, -1 when the challenge is over; operation: 1 granted, 2 throttled,
 * 3 daily maximum reached.
 */
public class AnalyzeQRResponse implements Serializable {

    public static class Rank implements Serializable {
        public int rank;
        public int total;
    }

    private int booster;
    private int operation;
    private int tickets;
    private Rank rank;

    public int getBooster() {
        return booster;
    }

    public int getOperation() {
        return operation;
    }

    public int getTickets() {
        return tickets;
    }

    public Rank getRank() {
        return rank;
    }
}
