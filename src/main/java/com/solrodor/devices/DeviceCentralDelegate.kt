/*
 * Receives DeviceCentral's results: each found device, or a failure message.
 */
package com.solrodor.devices

interface DeviceCentralDelegate {

	fun deviceFound(central: DeviceCentral, device: ConnectedDevice)

	fun deviceScanFailed(central: DeviceCentral, message: String)

}
