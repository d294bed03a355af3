/*
 * Holds a device's server id, name and address, its battery level with the time that level was
 * read, and the time of its last sync, all as ORMLite columns.
 */
package com.solrodor.model

import com.j256.ormlite.field.DatabaseField

import java.util.Date

class Device {

    @DatabaseField(generatedId = true)
    private var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var address: String? = null

    @DatabaseField
    var batteryPercent: Int = 0

    @DatabaseField
    var lastBatteryUpdate: Date? = null

    @DatabaseField
    var lastSync: Date? = null


}
