/*
 * Finds devices for the step sources the caller allows and reports them to a delegate. A named
 * device is first built directly from its registry entry. If that gives nothing, or no name was
 * set, a BLE scan filtered on the registered service UUIDs runs on a background task, and the
 * factory turns each strong enough result into a device. The scanning flag and the object lock
 * together keep stopScan and a scan still starting from crossing. getDeviceByAddress skips
 * scanning and builds a device from a known MAC.
 */
package com.solrodor.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.AsyncTask
import android.os.ParcelUuid
import android.util.Log

import com.solrodor.services.device.StepSource
import com.solrodor.walkingchallenge.app.BluetoothActivity

import java.util.UUID

class DeviceCentral(
        val context: BluetoothActivity,
        val deviceName: String? = null,
        val sources: Set<StepSource>) : ScanCallback() {


    var delegate: DeviceCentralDelegate? = null
    private var scanner: BluetoothLeScanner? = null
    // Cleared by stopScan, so a scan still being set up in the background is not started after it
    @Volatile private var scanning = false

    /**
     * Service UUIDs of every BLE registry entry; it feeds both the scan filters and the check on
     * each result's advertised UUIDs.
     */
    private var scanForUUID: MutableSet<UUID>
    /**
     * Names already reported during the current scan; emptied at each scan start.
     */
    private val discoveredDeviceNames = HashSet<String>()
    private var deduplicate = true

    /**
     * Results weaker than this, in dBm, are ignored: -70 is dropped, -60 is kept.
     */
    var RSSI_THRESHOLD = -67

    init {
        // An entry without a BLE UUID makes construction throw.
        scanForUUID = DeviceRegistry.getBleValues().map { it.getBleUUID() ?: throw NullPointerException() }.toHashSet()
    }

    fun startScan(dedup: Boolean = true) {

        Log.v(TAG, "Start scan for $deviceName with sources $sources")

        when {
            // With a target name, the name must be known and its source among the allowed sources,
            // or the scan fails at once; a device that can be created directly is reported without
            // scanning.
            deviceName != null -> {
                val deviceType = DeviceRegistry.findByName(deviceName)
                if (deviceType == null) {
                    delegate?.deviceScanFailed(this, deviceName + " not recognized")
                    return
                }
                if (!sources.contains(deviceType.source)) {
                    delegate?.deviceScanFailed(this, deviceName + " not configured")
                    return
                }
                //attempt direct create
                val device = deviceType.createInstance(context)
                if (device != null) {
                    delegate?.deviceFound(this, device)
                    return
                }
            }
        }

        // Reached with no target name, or when direct creation gave null.
        runBLEScan(dedup)

    }

    private fun runBLEScan(dedup: Boolean) {

        // The activity settles whether Bluetooth is on, possibly by asking the user, and calls
        // back with the adapter.
        context.checkBluetoothEnabled(object : BluetoothActivity.BluetoothActivityDelegate {
            override fun complete(enabled: Boolean, adapter: BluetoothAdapter) {
                if (!enabled) {
                    Log.d(TAG, "bluetooth enable refused by user")
                    delegate?.deviceScanFailed(this@DeviceCentral, "Bluetooth not enabled")
                    return
                }

                discoveredDeviceNames.clear()
                this@DeviceCentral.deduplicate = dedup
                // Set before the background task, so that a stopScan arriving in between prevents
                // the start.
                scanning = true

                AsyncTask.execute {

                    // Any classic discovery in progress is cancelled before the LE scan starts.
                    adapter.cancelDiscovery()

                    val filters = ArrayList<ScanFilter>()

                    // One filter per UUID; the scanner reports a result matching any of them.
                    for (uuid in scanForUUID) {
                        val scanFilter = ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid)).build()
                        filters.add(scanFilter)
                    }

                    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

                    scanner = adapter.bluetoothLeScanner
                    synchronized(this@DeviceCentral) {
                        // Checked under the same lock stopScan takes, so a stop either comes first
                        // and the scan never starts, or comes after and stops it.
                        if (scanning) scanner?.startScan(filters, settings, this@DeviceCentral)
                    }
                }
            }
        })
    }


    fun stopScan() {

        Log.v(TAG, "Stop scan for $deviceName with sources $sources")

        context.isBluetoothEnabled()

        // Uses the scanner saved when the scan started; a scan not yet started is not started.
        synchronized(this) {
            scanning = false
            // Stops nothing when no scan has started yet, since the scanner is only saved by the
            // background task.
            this.scanner?.stopScan(this)
        }

        context.getBluetoothAdapter().cancelDiscovery()
    }

    fun isConnected(device: ConnectedDevice): Boolean {
        if (device is BLEDevice) {
            var state = false
            // A BLE device counts as connected only when it has a GATT link and the system
            // Bluetooth manager reports GATT connected; other devices answer for themselves.
            if (device.btGatt != null) {
                val connectionState = context.bluetoothManager.getConnectionState(device.bluetoothDevice, BluetoothProfile.GATT)
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    state = true
                }
            }
            return state
        } else {
            return device.isConnected()
        }
    }

    fun getDeviceByAddress(deviceName: String, address: String) {
        Log.d(TAG, "Get Device $deviceName by Address $address")

        context.checkBluetoothEnabled(object : BluetoothActivity.BluetoothActivityDelegate {
            override fun complete(enabled: Boolean, adapter: BluetoothAdapter) {

                if (!enabled) {
                    Log.d(TAG, "bluetooth enable refused by user")
                    delegate?.deviceScanFailed(this@DeviceCentral, "Bluetooth not enabled")
                    return
                }

                try {

                    // A malformed address throws IllegalArgumentException, which is reported as a
                    // scan failure below.
                    val btDevice = adapter.getRemoteDevice(address)

                    // An unknown name gives null, and then the delegate hears nothing.
                    val device = BLEDeviceFactory.create(deviceName, btDevice, context)

                    device?.let {
                        delegate?.deviceFound(this@DeviceCentral, it)
                    }

                } catch (ex: IllegalArgumentException) {
                    Log.e(TAG, "illegal mac address", ex)
                    delegate?.deviceScanFailed(this@DeviceCentral, "Illegal MAC address")
                }

            }
        }
        )
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)

        Log.v(TAG, "On Scan Result type: $callbackType $result")
        if( result == null )
            return

        if(result.rssi < RSSI_THRESHOLD) {
            return
        }

        Log.v(TAG, "On Scan Result contents: ${result.describeContents()}")

        // The record is parsed on a background task, so deviceFound may arrive off the main
        // thread.
        AsyncTask.execute(
                Runnable {
                    val scanRecord = result.scanRecord
                    if (scanRecord == null) {
                        return@Runnable
                    }

                    val serviceUuids = scanRecord.serviceUuids
                    if (serviceUuids == null) {
                        Log.v(TAG, "No service uuids")
                        return@Runnable
                    }

                    for (parcelUuid in serviceUuids) {

                        // Only registered UUIDs are turned into devices; any other advertised UUID
                        // is skipped.
                        if (scanForUUID.contains(parcelUuid.uuid)) {

                            val device = BLEDeviceFactory.create(parcelUuid.uuid, result.rssi, result.device, scanRecord, context)

                            if (device != null) {
                                val deviceName = device.name

                                // With deduplication on, a name already reported ends handling of
                                // this whole result, not just this UUID.
                                if (discoveredDeviceNames.contains(deviceName) && deduplicate) {
                                    return@Runnable
                                }

                                discoveredDeviceNames.add(deviceName)

                                Log.v(TAG, "LE scan found device $deviceName")

                                // When a target name is set, only a device with exactly that name
                                // is reported; otherwise every new device is.
                                if (this@DeviceCentral.deviceName != null) {
                                    if (this@DeviceCentral.deviceName == deviceName) {
                                        delegate?.deviceFound(this@DeviceCentral, device)
                                    }
                                } else {
                                    delegate?.deviceFound(this@DeviceCentral, device)
                                }
                            }
                        }
                    }

                }
        )
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // The scanner's error code is passed on in the message.
        delegate?.deviceScanFailed(this, "BLE scan failed, reason: $errorCode")
    }

    companion object {
        private val TAG = DeviceCentral::class.java.simpleName
    }

}
