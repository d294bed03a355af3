/*
 * Stores one group's rank and step count as ORMLite columns, with Gson reading the "stepcount" and
 * "updated_at" keys into the camel-case fields.
 */
package com.solrodor.model

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField

import java.util.Date

class GroupRanking {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var rank: Int = 0

    @SerializedName("stepcount")
    @DatabaseField
    var stepCount: Int = 0

    @SerializedName("updated_at")
    @DatabaseField
    var updatedAt: Date? = null
}
