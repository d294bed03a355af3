/*
 * Regular and Twitter carry a code and an optional booster. Error carries a message and may have
 * no code.
 */
package com.solrodor.model

sealed class TicketCodeType {
    class Regular(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class Twitter(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class Error(val ticketCode: TicketCode?, val message: String) : TicketCodeType()
}
