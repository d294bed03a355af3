/*
 * Pairs a date with a step count; both stay null until assigned.
 */
package com.solrodor.model

import java.util.Date

class StepsConsolidation {
    var date: Date? = null
    var count: Int? = null
}
