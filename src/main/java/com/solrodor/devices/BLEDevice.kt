/*
 * Base for Bluetooth LE devices. The object is its own GATT callback, so `connect` opens a GATT
 * link that reports back here, and reaching the connected state starts service discovery.
 * Subclasses supply the notification descriptor UUID and call `enableNotifications` once they hold
 * a characteristic. `disconnect` closes the link and drops it, so the next `connect` builds a
 * fresh one.
 */
package com.solrodor.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.util.Log

import java.util.Date
import java.util.UUID

abstract class BLEDevice(
      override val name: String,
      val bluetoothDevice: BluetoothDevice,
      val context: Context
) : BluetoothGattCallback(), ConnectedDevice {

    /**
     * Never set, so isConnected() here stays false; DeviceCentral.isConnected
     * asks the Bluetooth manager for BLE devices instead.
     */
    private var isConnected = false
    /**
     * Null until the first connect and again after disconnect; connect uses it to choose between
     * opening a new link and reconnecting the existing one.
     */
    var btGatt: BluetoothGatt? = null

    /**
     * Signal strength reported as proximity; the factory sets it from the scan result, and it
     * stays 0 otherwise.
     */
    var rssi = 0

    override val address: String
        get() = bluetoothDevice.address

    override val proximity: Int
        get() = rssi

    /**
     * Set once, when the object is built.
     */
    override val timeLastSeen: Date = Date()

    var deviceConnectionHandler: DeviceConnectionHandler? = null

    init {

        Log.v(TAG, "Created BLE device with mac " + bluetoothDevice.address)
    }

    override fun connect(handler: DeviceConnectionHandler?) {
        deviceConnectionHandler = handler

        if (btGatt == null) {
            // From API 23 the LE transport is requested explicitly; autoConnect is false, so the
            // system tries a direct connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btGatt = bluetoothDevice.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
            } else {
                btGatt = bluetoothDevice.connectGatt(context, false, this)
            }
        } else {
            btGatt?.connect()
        }
    }

    override fun disconnect() {
        if (btGatt != null) {
            try {
                btGatt?.disconnect()
                // close releases the GATT client, so the reference is cleared below and the next
                // connect opens a new one.
                btGatt?.close()
            } catch (t: Throwable) {
                Log.e(TAG, t.message, t)
            }

            btGatt = null
        }
    }

    override fun isConnected(): Boolean {
        return isConnected
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Log.v(TAG, "Old connection state: " + status + ", New connection state: " + newState)
        // Only the connected state is acted on; every other state is just logged.
        when (newState) {
            BluetoothGatt.STATE_CONNECTED -> {
                Log.i(TAG, "Connected to Gatt server, discovering services")
                gatt.discoverServices()
            }
        }
    }

    protected fun enableNotifications(gatt: BluetoothGatt, notifyChar: BluetoothGattCharacteristic) {
        // With no descriptor UUID nothing is done, not even enabling notifications locally.
        val descriptorUUID = updateDescriptorUUID
        if (descriptorUUID != null) {
            if (gatt.setCharacteristicNotification(notifyChar, true)) {
                Log.v(TAG, "notifications enabled")
                notifyChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                val descriptor = notifyChar.getDescriptor(descriptorUUID)
                // Writing the enable value to the descriptor asks the peripheral to send
                // notifications; setCharacteristicNotification alone only turns on delivery on
                // this side.
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            } else {
                Log.v(TAG, "notifications enabling failed")
            }

        }
    }

    abstract val updateDescriptorUUID: UUID?

    override fun toString(): String {
        return name
    }

    /**
     * Equality and hashCode use the name only, so two devices with the same name but different
     * addresses count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BLEDevice) {
            return false
        }
        return other.name == name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    companion object {
        private val TAG = BLEDevice::class.java.simpleName
    }

}
