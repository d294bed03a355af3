/*
 * An ORMLite row holding three plain integers for one ranking: rank, step count and scan count.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The signed-in user's own standing in the current event, shown at the top of the leaderboard.
 */
@DatabaseTable
public class PersonalRanking {

    /**
     * A key the database generates on insert; it is not part of the ranking values themselves.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    @DatabaseField
    private int rank;

    @DatabaseField
    private int stepCount;

    @DatabaseField
    private int scanCount;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getScanCount() {
        return scanCount;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }
}
