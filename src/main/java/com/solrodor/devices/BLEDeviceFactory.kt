package com.solrodor.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.content.Context

import java.util.UUID

class BLEDeviceFactory {

    companion object {

        /**
         * Builds a device from a known name; unknown names and registry entries without a matching
         * branch give null.
         */
        fun create(deviceName: String, btDevice: BluetoothDevice, context: Context): BLEDevice? {

            val registry = DeviceRegistry.findByName(deviceName) ?: return null

            var device: BLEDevice? = null

            when (registry) {

                DeviceRegistry.SPARKBAND -> device = SparkBand(deviceName, btDevice, context)
                DeviceRegistry.FITPOLO -> device = FitPolo(deviceName, btDevice, context)
                else -> {}
            }

            return device

        }

        /**
         * Builds a device from an advertised service UUID and keeps the scan's signal strength.
         * FitPolo needs the scan record, so without one the result is null; a SparkBand with no
         * cached name and unmatched UUIDs also give null.
         */
        fun create(uuid: UUID, rssi: Int, btDevice: BluetoothDevice, scanRecord: ScanRecord?, context: Context): BLEDevice? {

            var device: BLEDevice? = null

            if (uuid == SparkBand.serviceUUID) {

                device = SparkBand(btDevice.name ?: return null, btDevice, context)

            } else if (uuid == FitPolo.serviceUUID) {
                if (scanRecord == null) {
                    return null
                }
                device = FitPolo(scanRecord, btDevice, context)
            }

            device?.rssi = rssi

            return device
        }

    }

}
