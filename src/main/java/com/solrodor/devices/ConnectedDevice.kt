/*
 * Common surface of a device: identity, signal-based proximity, last-seen time and connection
 * control.
 */
package com.solrodor.devices

import java.util.Date

interface ConnectedDevice {

	val proximity: Int

	val address: String

	val name: String

	val timeLastSeen: Date

	fun connect(handler: DeviceConnectionHandler?)

	fun disconnect()

	fun isConnected(): Boolean

}
