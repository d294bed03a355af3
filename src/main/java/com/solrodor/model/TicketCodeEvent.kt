/*
 * Carries one TicketCodeType as an immutable value with data-class equality.
 */
package com.solrodor.model

data class TicketCodeEvent(val ticketCodeType:TicketCodeType)
