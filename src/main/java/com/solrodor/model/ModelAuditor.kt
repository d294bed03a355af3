/*
 * Runs consistency checks on the stored model and reports each failure through Log.wtf instead of
 * throwing. audit walks from the current user to its active attendance, then its event, then its
 * ticket codes, and stops at the first null link. auditSteps compares a caller's step count with
 * the total of the synced blocks. AuditException is raised and caught within the same method, so
 * it never reaches callers.
 */
package com.solrodor.model

import android.util.Log

import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp

object ModelAuditor {

    class AuditException(message: String) : Exception(message)

    fun audit() {
        try {
            val user = UserService(MyApp.applicationContext()).currentUser ?: throw AuditException("user is null")
            val attendance = user.activeAttendance ?: throw AuditException("attendance is null")
            val event = attendance.event ?: throw AuditException("event is null")
            event.ticketCodes ?: throw AuditException("ticketcodes is null")

        } catch (e: AuditException) {
            Log.wtf("ModelAuditor", "Audit fail " + e.message)
        }
    }

    /**
     * Compares the given count with the total of the blocks the server holds (those with a server
     * id) from StepsBlockService; a null total also counts as a mismatch.
     */
    fun auditSteps(stepCount: Long) {
        try {
            val auditStepCount = StepsBlockService(MyApp.applicationContext()).countSteps(synced = true)
            // A count of 500 against a synced total of 480 logs "Stepcount expected 500 doesn't
            // match actual 480".
            if (auditStepCount == null || auditStepCount != stepCount) {
                throw AuditException("Stepcount expected $stepCount doesn't match actual $auditStepCount")
            } else {
                Log.v("ModelAuditor", "Stepcount confirmed $stepCount")
            }
        } catch (e: AuditException) {
            Log.wtf("ModelAuditor", "Audit fail " + e.message)
        }
    }
}
