/*
 * Tests TicketService against the backend server that AppTestCase starts. One test registers a
 * user, stores two tickets locally, syncs them, and expects only the ticket the server accepts to
 * remain. The other test checks the ticket count when no user is logged in.
 */
package com.solrodor.services.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrodor.model.Ticket;
import com.solrodor.model.TicketCode;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;

import java.util.Date;

import org.junit.Test;

public class TicketServiceTest extends AppTestCase {

    /**
     * Builds a ticket for the service's current attendance with the grant time set to now and a
     * fixed booster of 500, then stores it through createTicket and returns what that call gives
     * back.
     */
    private static Ticket ticket(TicketService service, String value, TicketCode code) {
        Ticket ticket = new Ticket();
        ticket.setGrantTime(new Date());
        ticket.setValue(value);
        ticket.setTicketCode(code);
        ticket.setBooster(500);
        ticket.setAttendance(service.getAttendance());
        return service.createTicket(ticket);
    }

    @Test
    public void unsentTicketsUploadAndOneTheServerDoesNotKnowIsDeleted() throws Exception {
        register("ida@walk.example", "Ida");
        TicketService service = new TicketService(app());
        TicketCode boost = service.findTicketCodeByCode("CITY-BOOST");
        ticket(service, "CITY-BOOST", boost);
        // Uses the same ticket code as the first ticket, so only the value differs; this ticket is
        // the one expected to be gone after the sync.
        ticket(service, "FORGED", boost);
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);

        service.syncUnsynchronizedTickets();
        // The wait needs both one finished report and a failure message, so the sync is expected
        // to report the unknown ticket as a failure and still finish once.
        waitFor(() -> delegate.finished == 1 && delegate.failure != null);

        assertEquals(0, service.findUnsynchronizedTickets().size());
        // With the unknown ticket removed, only one row remains in the local table, so index 0 is
        // the ticket that was kept.
        Ticket kept = service.getModel().getTicketDao().queryForAll().get(0);
        assertEquals("CITY-BOOST", kept.getValue());
        assertTrue(kept.getId() > 0);
        assertEquals(1, service.getTicketCount());
    }

    @Test
    public void withNoUserLoggedInTheTicketCountIsZero() {
        // register is not called here, so there is no current user and the count is expected to be
        // 0.
        assertEquals(0, new TicketService(app()).getTicketCount());
    }
}
