/*
 * Marks devices that can be asked to begin reading their battery status.
 */
package com.solrodor.devices

interface BatteryPowered {

    fun startReadBatteryStatus()

}
