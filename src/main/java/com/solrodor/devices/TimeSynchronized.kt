/*
 * Single-method contract for objects exposing a synchronizeTime operation.
 */
package com.solrodor.devices

interface TimeSynchronized {
    fun synchronizeTime()
}
