/*
 * Stores one ranked participant's entry as ORMLite columns, with Gson mapping lowercase keys such
 * as "nickname" and "stepcount" onto camel-case fields.
 */
package com.solrodor.model

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField

import java.util.Date

class Ranking {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @SerializedName("nickname")
    @DatabaseField
    var nickName: String? = null

    @DatabaseField
    var rank: Int = 0

    @SerializedName("stepcount")
    @DatabaseField
    var stepCount: Int = 0

    /**
     * countryCode2 and countryCode3 arrive under separate JSON keys and are stored side by side as
     * two columns.
     */
    @SerializedName("countrycode2")
    @DatabaseField
    var countryCode2: String? = null

    @SerializedName("countrycode3")
    @DatabaseField
    var countryCode3: String? = null

    @SerializedName("updated_at")
    @DatabaseField
    var updatedAt: Date? = null
}
