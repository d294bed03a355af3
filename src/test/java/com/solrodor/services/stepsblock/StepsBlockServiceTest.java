/*
 * Tests StepsBlockService against the test server: uploaded blocks read back as recent blocks and
 * whole-day sums, collection from a date, and the split of first-day steps around an event's
 * start. uploadTwoDays registers a user and leaves two uploaded blocks for the server tests; the
 * first-day tests use a bare attendance whose event has only a start.
 */
package com.solrodor.services.stepsblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Attendance;
import com.solrodor.model.Event;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class StepsBlockServiceTest extends AppTestCase {

    private static final long HOUR = 3600 * 1000L;

    /**
     * Stores a block five days ago and one today and uploads both.
     */
    private StepsBlockService uploadTwoDays(String email) throws Exception {
        register(email, "Gil");
        StepsBlockService service = new StepsBlockService(app());
        // Noon five days ago, 2000 steps over 600 seconds.
        service.persistStepsBlock(new Date(DateHelpers.startOfDay(new Date(), -5).getTime() + 12 * HOUR), 2000, 600, false, 0);
        // Today's block starts at midnight with 1000 steps.
        service.persistStepsBlock(DateHelpers.startOfDay(new Date(), 0), 1000, 600, false, 0);
        RecordingDelegate uploaded = new RecordingDelegate();
        service.setServiceDelegate(uploaded);
        service.syncUnsynchronizedStepsBlocks();
        // Waits until the delegate has counted two finishes, not just the first.
        waitFor(() -> uploaded.finished == 2);
        // Cleared so later calls in the test do not report into this delegate.
        service.setServiceDelegate(null);
        return service;
    }

    @Test
    public void uploadedStepsComeBackAsRecentBlocksAndConsolidatedDays() throws Exception {
        StepsBlockService service = uploadTwoDays("gil@walk.example");
        // Both uploaded blocks are counted: 2000 + 1000 = 3000.
        assertEquals(Long.valueOf(3000), service.countSteps(true));

        RecordingDelegate refreshed = new RecordingDelegate();
        service.setServiceDelegate(refreshed);
        service.refreshStepsBlocksFromServer(true);
        waitFor(refreshed::done);

        assertNull(refreshed.failure);
        StepSums sums = service.getStepSumsByDay();
        LocalDate today = LocalDate.getToday();
        // After the refresh, sums exist only for the two days that have steps.
        assertEquals(Arrays.asList(today.before(5), today), sums.getKeyList());
        assertEquals(Integer.valueOf(2000), sums.get(today.before(5)));
        // Exactly one stored block spans a whole day, and the total stays 3000.
        assertEquals(1, service.getModel().getStepsBlockDao().queryForEq("duration", StepsBlockService.ONE_DAY).size());
        assertEquals(Long.valueOf(3000), service.countSteps(false));
    }

    @Test
    public void collectingFromADateKeepsOnlyTheBlocksSinceThen() throws Exception {
        StepsBlockService service = uploadTwoDays("gus@walk.example");
        // Local blocks are removed, so only what the collection brings back is counted.
        service.deleteAll();
        RecordingDelegate collected = new RecordingDelegate();
        service.setServiceDelegate(collected);

        service.collectStepsBlocksFromServer(DateHelpers.startOfDay(new Date(), -1));
        waitFor(collected::done);

        assertNull(collected.failure);
        // Progress is reported as 10, then 30.
        assertEquals(Arrays.asList(10, 30), collected.progress);
        // Collecting from the start of yesterday brings back only today's 1000 steps; the block
        // from five days ago is left out.
        assertEquals(Long.valueOf(1000), service.countSteps(false));
    }

    /** An attendance of an event that starts at eventStart. */
    private static Attendance attending(Date eventStart) {
        Event event = new Event();
        event.setEventStart(eventStart);
        Attendance attendance = new Attendance();
        attendance.setEvent(event);
        return attendance;
    }

    @Test
    public void firstDayStepsAboveTheCapAddUpBeforeTheEventStart() throws Exception {
        // The event started at 10:00 three days ago, so both blocks below fall on its first day.
        Date eventStart = new Date(DateHelpers.startOfDay(new Date(), -3).getTime() + 10 * HOUR);
        StepsBlockService service = new StepsBlockService(app());
        // One minute after the start allows 350 steps, two minutes 700.
        service.persistStepsBlockFairly(new Date(eventStart.getTime() + 60000), 1000, 600, false, attending(eventStart));
        service.persistStepsBlockFairly(new Date(eventStart.getTime() + 120000), 1000, 600, false, attending(eventStart));

        // The two excesses, 1000 - 350 = 650 and 1000 - 700 = 300, add up to 950 in the block one
        // second before the start.
        assertEquals(950, service.getModel().getStepsBlockDao().queryForEq("start", new Date(eventStart.getTime() - 1000)).get(0).getCount());
        // The kept and the moved parts still total the 2000 steps given.
        assertEquals(Long.valueOf(2000), service.countSteps(false));
    }

    @Test
    public void aFirstDayBlockWithNoStepsIsSavedFairly() throws Exception {
        Date eventStart = new Date(DateHelpers.startOfDay(new Date(), -3).getTime() + 10 * HOUR);
        StepsBlockService service = new StepsBlockService(app());

        // Zero steps leave nothing above the cap to move.
        service.persistStepsBlockFairly(new Date(eventStart.getTime() + 60000), 0, 600, true, attending(eventStart));

        // The one stored block keeps its full 600 seconds.
        assertEquals(600, service.getModel().getStepsBlockDao().queryForAll().get(0).getDuration());
    }
}
