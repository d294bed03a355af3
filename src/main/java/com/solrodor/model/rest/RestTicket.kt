/*
 * Creates a ticket on the server. The request carries only TicketUpdate's grant time, value and
 * booster under a ticket key. The reply's ticket key is then read into a full Ticket, so request
 * and response use different wrapper types.
 */
package com.solrodor.model.rest

import com.solrodor.model.Ticket
import java.util.Date
import retrofit.Callback
import retrofit.http.Body
import retrofit.http.POST

interface RestTicket {
    class TicketUpdate {
        @JvmField var grantTime: Date? = null
        @JvmField var value: String? = null
        @JvmField var booster: Int? = null
    }

    /**
     * Nests the ticket under a "ticket" key in the request.
     */
    class UpdateWrapper(@JvmField var ticket: TicketUpdate)

    class Wrapper {
        @JvmField var ticket: Ticket? = null
    }

    @POST("/api/tickets")
    fun create(@Body ticket: UpdateWrapper,
               callback: Callback<Wrapper>)
}
