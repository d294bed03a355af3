/*
 * Handles a scanned QR code in one of two ways. Online, analyzeCode sends it to a REST endpoint;
 * if the reply has a positive booster, it saves a step block with that count and then tells the
 * delegate. Offline, analyzeCodeOffline checks a locally stored ticket code against its limits and
 * returns a TicketCodeEvent of type Error, Regular or Twitter. The online path reports only
 * through delegate callbacks and lastResponse. The offline path returns a result and also calls
 * delegate.serviceFailed before each Error.
 */
package com.solrodor.services.qr

import android.content.Context
import android.util.Log

import com.solrodor.helpers.DateHelpers
import com.solrodor.model.StepsBlock
import com.solrodor.model.Ticket
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeEvent
import com.solrodor.model.TicketCodeType
import com.solrodor.model.rest.AnalyzeQRRequest
import com.solrodor.model.rest.AnalyzeQRResponse
import com.solrodor.services.AbstractService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R

import java.sql.SQLException
import java.util.Date

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class AnalyzeQRService(context: Context) : AbstractService(context) {

    /**
     * Set only in the success callback, and only when a delegate exists. Reading it before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var lastResponse: AnalyzeQRResponse

    private val ticketService: TicketService = TicketService(context)
    private val userService: UserService = UserService(context)

    /**
     * Returns at once. The outcome comes later through the Retrofit callback, as either
     * serviceFinished or serviceFailed on the delegate.
     */
    fun analyzeCode(qrCode : String) {
        getRest().restAnalyzeQR.performRequest(AnalyzeQRRequest(qrCode), object : Callback<AnalyzeQRResponse> {
            override fun success(analyzeQRResponse: AnalyzeQRResponse, response: Response) {
                Log.v(TAG, "REST call success " + analyzeQRResponse.booster);

                // Booster
                if (analyzeQRResponse.booster > 0) {
                    // A booster of 500 stores one block that starts now with count 500 and
                    // duration and id both -1.
                    var sb: StepsBlock = StepsBlock()
                    sb.start = Date()
                    sb.duration = -1
                    sb.id = -1
                    sb.count = analyzeQRResponse.booster
                    try {
                        model.stepsBlockDao.create(sb)
                    } catch (e : SQLException) {
                        Log.e(TAG, "Failed to create stepsblock for boost")

                        if (delegate != null) {
                            delegate!!.serviceFailed(this@AnalyzeQRService, context.getResources().getString(R.string.error_analyze_qr_failed))
                        }
                        // Returning here stops the delegate from also getting serviceFinished, so
                        // it sees only the failure.
                        return
                    }
                }

                // The response is stored only when a delegate is set. If the stepsblock insert
                // failed, the delegate got serviceFailed only.
                if (delegate != null) {
                    lastResponse = analyzeQRResponse
                    delegate!!.serviceFinished(this@AnalyzeQRService)
                }
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "REST call failed: " + error)
                if (delegate != null) {
                    delegate!!.serviceFailed(this@AnalyzeQRService, context.getResources().getString(R.string.error_analyze_qr_failed))
                }
            }
        })
    }

    /**
     * Runs the checks in a fixed order: the code exists, capacity is left, the throttle window,
     * the daily maximum, then the boosters. The first check that fails sends its message to
     * serviceFailed and returns an Error event carrying that same message.
     */
    fun analyzeCodeOffline(code : String) : TicketCodeEvent {
        var ticketCode : TicketCode? = ticketService.findTicketCodeByCode(code)
        if (ticketCode == null) {
            Log.e(TAG, "Ticket code not found for this event")
            delegate.serviceFailed(this, context.getResources().getString(R.string.error_invalid_code))
            return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.getResources().getString(R.string.error_invalid_code)))
        }
        Log.v(TAG, "TicketCode id: " + ticketCode.id + ",name: " + ticketCode.name)
        // For example, max 3 with 3 tickets already granted gives 0, so the code is rejected.
        var ctRemaining: Int = ticketCode.max - ticketCode.tickets!!.size
        if (ctRemaining == 0) {
            Log.w(TAG, "Exceeded maximum number of tickets for this code")
            delegate.serviceFailed(this, context.getResources().getString(R.string.error_code_already_scanned))
            return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.getResources().getString(R.string.error_code_already_scanned)))
        }

        // Reject grants inside the throttle window and count today's grants
        val now : Date = Date()
        var todayCtr : Int = 0
        for (ticket : Ticket in (ticketCode.tickets)!!) {
            // With throttleMinutes 30 the window is 1,800,000 ms. A ticket granted 10 minutes ago
            // (600,000 ms) falls inside it and is rejected.
            if (now.getTime() - (ticket.grantTime!!.getTime()) < ticketCode.throttleMinutes * 60 * 1000) {
                Log.w(TAG, "Time is too close to previous grant")
                delegate.serviceFailed(this, context.getResources().getString(R.string.error_only_one_code_tal))
                return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.getResources().getString(R.string.error_only_one_code_tal)))
            }

            if (DateHelpers.isToday(ticket.grantTime!!)) {
                ++todayCtr
            }
        }
        // The count is only complete when no ticket hit the throttle check, because that check
        // returns from inside the loop.
        if (todayCtr == ticketCode.dailyMax) {
            Log.w(TAG, "Daily max reached: " + todayCtr)
            delegate.serviceFailed(this, context.getResources().getString(R.string.error_max_scan_reached))
            return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.getResources().getString(R.string.error_max_scan_reached)))
        }

        // Get boost
        var boost: Int? = null
        if (ticketCode.boosters != null) {
            // Boosters is a comma list with one entry per grant. Empty entries at the end are
            // dropped.
            var splits: Array<String> = ticketCode.boosters!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The number of tickets already granted picks the entry. With "100,200,300" and 1
            // ticket the boost is 200; with 3 tickets every boost has been received.
            var boostIdx = ticketCode.tickets!!.size
            if (boostIdx >= splits.size) {
                Log.w(TAG, "No more boosts available")
                delegate.serviceFailed(this, context.getResources().getString(R.string.error_all_boosts_received))
                return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.getResources().getString(R.string.error_all_boosts_received)))
            }

            try {
                // An entry with extra text, such as " 200" after a comma plus space, makes
                // parseInt throw and ends here.
                boost = Integer.parseInt(splits[boostIdx])
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Invalid booster value in ticket code")
                delegate.serviceFailed(this, context.getResources().getString(R.string.error_please_contact_support))
                return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.getResources().getString(R.string.error_please_contact_support)))
            }
        }

        // Returns Twitter when either the handle or the hashtag has non-blank text. When boosters
        // is null, boost stays null in either result.
        if (ticketCode.twitterHandle.isNullOrBlank() && ticketCode.twitterHashtag.isNullOrBlank()) {
            return TicketCodeEvent(TicketCodeType.Regular(ticketCode, boost))
        } else {
            return TicketCodeEvent(TicketCodeType.Twitter(ticketCode, boost))
        }
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = AnalyzeQRService::class.java.simpleName
    }
}
