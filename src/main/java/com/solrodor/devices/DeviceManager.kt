/*
 * Finds and connects to the user's paired step tracker through one shared instance.
 * connectIfNeeded first stops any running scan. If no active device is known, it looks up the
 * paired device, builds a DeviceCentral with a DiscoveryDelegate and scans, then connects to
 * whatever the delegate reports; otherwise it connects straight away. Discovery (for BLE trackers
 * only) and connection are each guarded by a 20-second timeout posted on a main-looper handler.
 * cancel() clears every pending runnable on both handlers, so whichever of success, failure or
 * timeout comes first stops the others.
 */
package com.solrodor.devices

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solrodor.model.Device
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.device.StepSource
import com.solrodor.walkingchallenge.app.BluetoothActivity

/**
 * The constructor is private, so the instance in the companion object is the only one, and callers
 * reach it through getInstance.
 */
class DeviceManager private constructor() {
    private var context: BluetoothActivity? = null
    /**
     * Set by a successful discovery or by setActive; while it is non-null, connectIfNeeded skips
     * discovery and connects directly.
     */
    private var active: ConnectedDevice? = null
    /**
     * Replaced on each discovery run; connectIfNeeded, attemptToConnectToDevice and abort stop its
     * scan if one exists.
     */
    internal var central: DeviceCentral? = null
    private val connectHandler = Handler(Looper.getMainLooper())
    internal val discoverHandler = Handler(Looper.getMainLooper())
    private var connectRunner: Runnable? = null
    internal var discoverRunner: Runnable? = null

    interface DiscoverCallback {
        fun discoverProgress(device: ConnectedDevice?, message: String)
        fun discoverSuccess(device: ConnectedDevice)
        fun discoverFail(device: ConnectedDevice?, message: String)
        fun noDevicePaired()
    }

    /**
     * Turns scan results for the paired device into DiscoverCallback calls. Each outcome first
     * runs cleanupTrash, so the discovery timeout cannot also fire after a result.
     */
    inner class DiscoveryDelegate(private val paired: Device, public val callback: DiscoverCallback) : DeviceCentralDelegate {
        override fun deviceFound(central: DeviceCentral, device: ConnectedDevice) {
            cleanupTrash(central)
            Log.v(TAG, "deviceFound called " + device.name)
            Log.v(TAG, "discover success, device found = " + device.name + " paired = " + paired.name)
            // Storing the device here lets later connectIfNeeded calls skip discovery.
            active = device
            active?.let {
                callback.discoverSuccess(it)
            }
        }

        override fun deviceScanFailed(central: DeviceCentral, message: String) {
            cleanupTrash(central)
            callback.discoverFail(null, message)
        }

        /**
         * Removes the discovery timeout, clears all pending runnables on both handlers and stops
         * the scan.
         */
        private fun cleanupTrash(discoverCentral: DeviceCentral) {
            discoverHandler.removeCallbacks(discoverRunner)
            cancel()
            discoverCentral.stopScan()
        }
    }

    fun getContext(): BluetoothActivity? {
        return context
    }

    fun setContext(context: BluetoothActivity?) {
        this.context = context
    }

    fun getActive(): ConnectedDevice? {
        return active
    }

    fun setActive(active: ConnectedDevice?) {
        this.active = active
    }

    fun connectIfNeeded(callback: ConnectCallback) {
        Log.v(TAG, "connect if needed")
        central?.stopScan()
        if (active == null) {
            Log.v(TAG, "active is null, calling discoverDevice")
            // Discovery results are mapped onto the connect callback: a missing paired device
            // reports notpaired as true, and a failed scan reports it as false.
            discoverPairedDevice(object : DiscoverCallback {
                override fun discoverSuccess(device: ConnectedDevice) {
                    Log.v(TAG, "active discovered, attempting connect to " + device.name)
                    active = device
                    attemptToConnectToDevice(device, callback)
                }

                override fun discoverProgress(device: ConnectedDevice?, message: String) {
                    callback.connectProgress(device, message)
                }

                override fun discoverFail(device: ConnectedDevice?, message: String) {
                    Log.v(TAG, "active not rediscovered")
                    callback.connectFail(false, message)
                }

                override fun noDevicePaired() {
                    callback.connectFail(true, "No tracker paired")
                }
            })
        } else {
            Log.v(TAG, "active is present, calling attemptToConnectToDevice")
            active?.let { attemptToConnectToDevice(it, callback) }
        }
    }

    private fun attemptToConnectToDevice(target: ConnectedDevice, callback: ConnectCallback) {
        Log.v(TAG, "attempt to connect to active")
        // A null central counts as not connected, so the connect attempt goes ahead.
        if (central?.isConnected(target) ?: false) {
            Log.v(TAG, "already connected")
            callback.connectSuccess(target)
            return
        }
        central?.stopScan()
        callback.connectProgress(target, "Connecting to " + target.name + " ...")

        // set a timeout on the connect attempt
        connectRunner = Runnable {
            Log.v(TAG, "connect timed out")
            val message: String
            message = if (target is BLEDevice) {
                val bluetoothEnabled = context!!.isBluetoothEnabled
                if (bluetoothEnabled) "Tracker did not connect!" else "Bluetooth is not enabled"
            } else {
                "Connect timeout"
            }
            target.disconnect()
            cancel()
            callback.connectFail(false, message)
        }
        // The delay is 20 * 1000 = 20000 ms.
        connectHandler.postDelayed(connectRunner, CONNECT_TIMEOUT_MILLIS.toLong())
        target.connect(object : DeviceConnectionHandler {
            override fun onComplete(device: ConnectedDevice) {
                Log.i(TAG, "connect success")
                // The timeout is removed before success is reported, so a late connectFail cannot
                // follow connectSuccess.
                connectHandler.removeCallbacks(connectRunner)
                cancel()
                callback.connectSuccess(device)
            }
        })
    }

    /**
     * A null token removes every callback and message on both handlers, including those posted by
     * the other flow.
     */
    fun cancel() {
        connectHandler.removeCallbacksAndMessages(null)
        discoverHandler.removeCallbacksAndMessages(null)
    }

    fun abort() {
        Log.v(TAG, "abort")
        central?.stopScan()
        cancel()
    }

    private fun discoverPairedDevice(callback: DiscoverCallback) {
        Log.v(TAG, "discover paired device")
        // The paired device comes from DeviceService. If there is none, no scan starts and the
        // caller gets noDevicePaired.
        val paired = DeviceService(context).getPairedDevice()
        if (paired != null) {
            val name = paired.name
            Log.v(TAG, "paired device = " + name!!)
            // The central is built for the paired device's name and the step sources of the
            // current theme.
            central = DeviceCentral(context!!, name, ThemeService(context).currentTheme.stepSourceSet)
            central?.delegate = DiscoveryDelegate(paired, callback)
            val discoverable = DeviceRegistry.findByName(name)
            // If the name has no registry entry or is not BLE, the scan starts with no timeout and
            // ends only through the delegate's callbacks.
            if (discoverable != null) {
                if (discoverable.isBle()) {
                    callback.discoverProgress(null, "Looking for tracker " + name + "...")
                    discoverRunner = Runnable {
                        Log.v(TAG, "discover paired device timed out")
                        central?.stopScan()
                        cancel()
                        callback.discoverFail(null, "Tracker not found")
                    }
                    // launch for BLE only
                    context?.runOnUiThread(Runnable { discoverHandler.postDelayed(discoverRunner, DISCOVER_TIMEOUT_MILLIS.toLong()) })
                }
            }
            central?.startScan(true)
        } else {
            Log.v(TAG, "discover: no device paired")
            cancel()
            callback.noDevicePaired()
        }
    }

    interface ConnectCallback {
        fun connectProgress(device: ConnectedDevice?, message: String)
        fun connectSuccess(device: ConnectedDevice)
        fun connectFail(notpaired: Boolean, message: String)
    }

    companion object {
        val DISCOVER_TIMEOUT_MILLIS = 20 * 1000
        val CONNECT_TIMEOUT_MILLIS = 20 * 1000
        val TAG = DeviceManager::class.java.simpleName
        private val ourInstance = DeviceManager()
        /**
         * Synchronized; each call replaces the stored activity, so the most recent caller's
         * context is used.
         */
        @Synchronized
        fun getInstance(ctx: BluetoothActivity): DeviceManager {
            ourInstance.context = ctx
            return ourInstance
        }
    }
}
