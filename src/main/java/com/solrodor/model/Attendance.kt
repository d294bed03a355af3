/*
 * Stores one attendance as an ORMLite row that links a user and an event, and owns the tickets and
 * step blocks whose rows point back to it through their attendance field.
 */
package com.solrodor.model

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

import java.util.ArrayList

@DatabaseTable
class Attendance {

    @DatabaseField(generatedId = true)
    var localId: Int = 0
        private set

    @DatabaseField
    private var id: Int = 0

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private lateinit var user: User

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var event: Event? = null

    /**
     * Gson fills this list from the JSON "tickets" array. It is kept apart from the
     * database-backed tickets collection below.
     */
    @SerializedName("tickets")
    var ticketList: ArrayList<Ticket>? = null
        private set

    @SerializedName("ticket_collection")
    @ForeignCollectionField
    var tickets: ForeignCollection<Ticket>? = null
        private set

    @ForeignCollectionField
    private lateinit var steps: ForeignCollection<StepsBlock>


}
