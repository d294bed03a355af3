/*
 * Records a block of counted steps with its duration and start time, tied to an attendance by a
 * foreign key. It stores localDate as the string form that LocalDate gives for the start.
 */
package com.solrodor.model

import com.solrodor.services.stepsblock.LocalDate
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

@DatabaseTable
class StepsBlock {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var count: Int = 0

    @DatabaseField
    var duration: Int = 0

    // Setting the start also keeps localDate in sync
    @DatabaseField
    var start: Date? = null
        set(value) {
            field = value
            // A null start leaves the previous localDate in place rather than clearing it, so the
            // two columns can disagree after that.
            if (value != null) {
                fillLocalDate(value)
            }
        }


    @DatabaseField
    var localDate: String? = null

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var attendance: Attendance? = null


    fun fillLocalDate(date: Date) {
        val localDate = LocalDate(date)
        this.localDate = localDate.toString()
    }


}
