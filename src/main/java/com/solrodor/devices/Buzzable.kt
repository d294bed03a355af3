/*
 * Marks devices whose buzzer can be switched on or off.
 */
package com.solrodor.devices

interface Buzzable {

	fun buzzer(on: Boolean)

}
