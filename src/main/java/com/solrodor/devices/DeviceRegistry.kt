/*
 * Lists the supported tracker types. Each entry ties an implementing class to a name, an icon, an
 * icon width and a StepSource. isBle and isBuzzable check the class hierarchy by reflection, and
 * getBleUUID reads a static serviceUUID field. findByName accepts either an exact name or a full
 * regex match, which is why some names are patterns. createInstance builds a device by reflection.
 */
package com.solrodor.devices

import android.app.Activity
import com.solrodor.devices.mock.MockFitbit
import com.solrodor.services.device.StepSource
import java.util.UUID

enum class DeviceRegistry(val clazz: Class<*>, val deviceName: String, val icon: Int, val iconWidth: Int, val source: StepSource) {
    PHONE(PhoneStepTracker::class.java, "Phone", PhoneStepTracker.ICON, 100, StepSource.PHONE),
    FITBIT(Fitbit::class.java, Fitbit.NAME, Fitbit.ICON, 200, StepSource.FITBIT),
    MOCKFITBIT(MockFitbit::class.java, "MockFitbit", Fitbit.ICON, 200, StepSource.MOCKFITBIT),
    GARMIN(Garmin::class.java, "Garmin", Garmin.ICON, 200, StepSource.GARMIN),
    GOOGLEFIT(GoogleFitApiStepTracker::class.java, "Google Fit", GoogleFitApiStepTracker.ICON, 100, StepSource.GOOGLEFIT),
    /**
     * This name is a regex, so "ADA100" matches SPARKBAND. In the same way, "FP 12" matches
     * FITPOLO through "FP .+", because .+ needs at least one character after "FP ".
     */
    SPARKBAND(SparkBand::class.java, "FITs.+|ATS.+|ADA.+|DD.+", SparkBand.ICON, 100, StepSource.SPARKBAND),
    FITPOLO(FitPolo::class.java, "FP .+", FitPolo.ICON, 100, StepSource.FITPOLO);

    public fun isBle(): Boolean = BLEDevice::class.java.isAssignableFrom(clazz)
    public fun isBuzzable(): Boolean = Buzzable::class.java.isAssignableFrom(clazz)
    /**
     * Reads the static field with a null receiver. A class that does not declare serviceUUID makes
     * getDeclaredField throw NoSuchFieldException.
     */
    public fun getBleUUID():UUID? = clazz.getDeclaredField("serviceUUID").get(null) as UUID?

    companion object {
        // Returns the first entry, in declaration order, whose name equals the input or whose
        // regex matches the whole input. The order therefore decides the result when patterns
        // overlap, and unknown names return null.
        fun findByName(name: String): DeviceRegistry? {
            // there are very few device types, so simple linear search is fine
            for (possible in DeviceRegistry.values()) {
                if (possible.deviceName.equals(name) || possible.deviceName.toRegex().matches(name)) {
                    return possible
                }
            }
            return null
        }

        fun getBleValues(): List<DeviceRegistry>{
            return DeviceRegistry.values().filter{(it.isBle())}
        }
    }
    /**
     * Tries a static getInstance(Activity), then an Activity constructor, then a no-argument
     * constructor. A NoSuchMethodException moves on to the next option, an InstantiationException
     * returns null, and any other exception propagates.
     */
    public fun createInstance(activity: Activity):ConnectedDevice? {
        try {
            val m = clazz.getMethod("getInstance", Activity::class.java)
            return m.invoke(null, activity) as ConnectedDevice
        } catch (e: NoSuchMethodException) {
            // pass, look for other methods
        }

        try {
            return clazz.getConstructor(Activity::class.java).newInstance(activity) as ConnectedDevice
        } catch (e: NoSuchMethodException) {
            // pass, look for other methods
        }

        try {
            return clazz.newInstance() as ConnectedDevice
        } catch (e: InstantiationException) {
            return null
        }
    }
}
