/*
 * Turns the result of a scanned ticket code into a message for the user and, for a successful
 * result, a stored Ticket. Regular and Twitter results are handled the same way. A non-null
 * booster yields a boost message and adds a boost steps block through StepsBlockService; otherwise
 * the message is a plain success. Error results pass their own message through and create nothing.
 */
package com.solrodor.model

import com.solrodor.helpers.Formatters
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.walkingchallenge.app.MyApp

import java.util.Date

class TicketCodeAnalysis {


    /**
     * A Regular result with booster 2000 gives the congratulations text with 2000 formatted by
     * Formatters.stepsFormatter(). A booster of null gives "Scan success".
     */
    fun scanMessage(ticketCodeType: TicketCodeType): String = when (ticketCodeType) {
        is TicketCodeType.Regular -> {
            if (ticketCodeType.booster != null) {
                boostMessage(ticketCodeType.booster)
            } else {
                "Scan success"
            }
        }
        is TicketCodeType.Twitter -> {
            if (ticketCodeType.booster != null) {
                boostMessage(ticketCodeType.booster)
            } else {
                "Scan success"
            }
        }
        is TicketCodeType.Error -> {
            ticketCodeType.message
        }
    }

    private fun boostMessage(booster: Int): String {
        return "Congratulations, your step count for today has been boosted by ${Formatters.stepsFormatter().format(booster)} steps"
    }

    fun createTicket(ticketCodeType: TicketCodeType, attendance: Attendance?) {
        val ticketService = TicketService(MyApp.applicationContext())

        val ticket = Ticket()
        ticket.grantTime = Date()
        ticket.attendance = attendance
        // The ticket starts with id 0 and the current time as its grant time. It is saved only
        // after the branch below fills in the code.
        ticket.id = 0

        when (ticketCodeType) {
            is TicketCodeType.Regular -> {
                initTicket(ticket, ticketCodeType.ticketCode)
                if (ticketCodeType.booster != null) {
                    ticket.booster = ticketCodeType.booster
                    // The boost steps block is created before createTicket runs, so if saving the
                    // ticket throws, the boosted steps are already stored.
                    createBoostStepsBlock(ticketCodeType.booster)
                }
            }
            is TicketCodeType.Twitter -> {
                initTicket(ticket, ticketCodeType.ticketCode)
                if (ticketCodeType.booster != null) {
                    ticket.booster = ticketCodeType.booster
                    createBoostStepsBlock(ticketCodeType.booster)
                }
            }
            is TicketCodeType.Error -> {
                return
            }
        }

        ticketService.createTicket(ticket)
    }

    private fun initTicket(ticket: Ticket, ticketCode: TicketCode) {
        ticket.value = ticketCode.code
        ticket.ticketCode = ticketCode
    }

    private fun createBoostStepsBlock(booster: Int) {
        val stepsBlockService = StepsBlockService(MyApp.applicationContext())
        stepsBlockService.createBoostStepsBlock(booster)
    }

}
