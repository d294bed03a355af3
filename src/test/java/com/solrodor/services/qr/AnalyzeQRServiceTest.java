/*
 * Drives offline QR code analysis through its refusal rules and checks what each kind of code
 * grants. analyze builds a fresh service and delegate for every call, assertRefused reads the
 * failure message from that latest delegate, and change edits the stored CITY-BOOST code between
 * calls so each rule can be reached in turn. The second test checks the scan messages, and the
 * tickets and steps createTicket stores for each code type.
 */
package com.solrodor.services.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrodor.model.Ticket;
import com.solrodor.model.TicketCode;
import com.solrodor.model.TicketCodeAnalysis;
import com.solrodor.model.TicketCodeType;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;
import com.solrodor.walkingchallenge.app.R;

import java.util.List;

import org.junit.Test;

public class AnalyzeQRServiceTest extends AppTestCase {

    /**
     * Replaced by every analyze call, so it always holds the delegate of the latest analysis.
     */
    private RecordingDelegate delegate;

    private TicketCodeType analyze(String code) {
        AnalyzeQRService service = new AnalyzeQRService(app());
        delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);
        return service.analyzeCodeOffline(code).getTicketCodeType();
    }

    private void assertRefused(String code, int message) {
        assertTrue(analyze(code) instanceof TicketCodeType.Error);
        // The failure text must equal the string resource passed in.
        assertEquals(app().getString(message), delegate.failure);
    }

    /** Sets a column of the stored CITY-BOOST code. */
    private static void change(String column, String value) throws Exception {
        // The column name is spliced into the SQL; the value and the code are bound as parameters.
        new TicketService(app()).getModel().getTicketCodeDao().updateRaw(
                "UPDATE ticketcode SET " + column + " = ? WHERE code = ?", value, "CITY-BOOST");
    }

    @Test
    public void eachOfflineRuleRefusesWithItsOwnMessage() throws Exception {
        register("rules@i9.example", "Rules");
        // An unknown code is refused as invalid.
        assertRefused("CITY-NOPE", R.string.error_invalid_code);
        TicketCodeType first = analyze("CITY-BOOST");
        // The first grant takes the first boost on the list, 500.
        assertEquals(Integer.valueOf(500), ((TicketCodeType.Regular) first).getBooster());
        // Recording the ticket makes the following scans count this grant.
        new TicketCodeAnalysis().createTicket(first, new TicketService(app()).getAttendance());

        assertRefused("CITY-BOOST", R.string.error_only_one_code_tal);
        // Each change lifts the rule that refused last, so the next check is reached: after
        // throttleMinutes is set to 0, the daily maximum refuses.
        change("throttleMinutes", "0");
        assertRefused("CITY-BOOST", R.string.error_max_scan_reached);
        change("dailyMax", "2");
        // the second grant takes the second boost on the list
        assertEquals(Integer.valueOf(1000), ((TicketCodeType.Regular) analyze("CITY-BOOST")).getBooster());
        // With one boost listed and one already granted, none is left.
        change("boosters", "500");
        assertRefused("CITY-BOOST", R.string.error_all_boosts_received);
        // An entry that is not a number makes the boost list unusable.
        change("boosters", "500,many");
        assertRefused("CITY-BOOST", R.string.error_please_contact_support);
        // With a maximum of one scan and one ticket stored, the code counts as already scanned.
        change("max", "1");
        assertRefused("CITY-BOOST", R.string.error_code_already_scanned);
    }

    @Test
    public void aCodeWithoutHandleAndHashtagIsRegularAndEachTypeGrantsAsItSays() throws Exception {
        register("grants@i9.example", "Grants");
        // CITY-TWEET is analysed as a Twitter code.
        assertTrue(analyze("CITY-TWEET") instanceof TicketCodeType.Twitter);
        TicketCode code = new TicketService(app()).findTicketCodeByCode("CITY-BOOST");
        assertTrue(analyze("CITY-BOOST") instanceof TicketCodeType.Regular);

        TicketCodeAnalysis analysis = new TicketCodeAnalysis();
        // A Regular code's message shows its booster with a thousands separator, 1500 as 1,500.
        assertEquals("Congratulations, your step count for today has been boosted by 1,500 steps",
                analysis.scanMessage(new TicketCodeType.Regular(code, 1500)));
        assertEquals("Scan success", analysis.scanMessage(new TicketCodeType.Twitter(code, null)));
        // An Error's message is the text it carries.
        assertEquals("Sorry", analysis.scanMessage(new TicketCodeType.Error(code, "Sorry")));

        TicketService tickets = new TicketService(app());
        analysis.createTicket(new TicketCodeType.Error(code, "Sorry"), tickets.getAttendance());
        analysis.createTicket(new TicketCodeType.Regular(code, null), tickets.getAttendance());
        // Neither the Error nor a Regular code without a booster adds steps.
        assertEquals(Long.valueOf(0), new StepsBlockService(app()).countSteps(false));
        analysis.createTicket(new TicketCodeType.Twitter(code, 250), tickets.getAttendance());
        // The Twitter code's 250 are added as steps.
        assertEquals(Long.valueOf(250), new StepsBlockService(app()).countSteps(false));
        List<Ticket> stored = tickets.findUnsynchronizedTickets();
        // Three createTicket calls leave two unsynchronized tickets; the later one carries the 250
        // boost and the code's value.
        assertEquals(2, stored.size());
        assertNull(stored.get(0).getBooster());
        assertEquals(Integer.valueOf(250), stored.get(1).getBooster());
        assertEquals("CITY-BOOST", stored.get(1).getValue());
    }
}
