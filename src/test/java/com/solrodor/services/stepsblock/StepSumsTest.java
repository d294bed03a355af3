/*
 * Tests StepSums, which holds step totals keyed by LocalDate, and LocalDate's day arithmetic.
 */
package com.solrodor.services.stepsblock;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

import com.solrodor.testsupport.AppTestCase;

public class StepSumsTest extends AppTestCase {

    @Test
    public void normalizeFillsMissingDaysUpToTodayWithZero() {
        LocalDate today = LocalDate.getToday();
        StepSums sums = new StepSums();
        sums.put(today.before(4), 1200);
        sums.put(today.before(2), 800);

        // Normalizing fills every missing day from the earliest key through today with 0, in date
        // order.
        sums.normalize();

        assertEquals(Arrays.asList(today.before(4), today.before(3), today.before(2), today.before(1), today),
                sums.getKeyList());
        assertEquals(Arrays.asList(1200, 0, 800, 0, 0), Arrays.asList(sums.values().toArray()));
        assertEquals(today.before(3), sums.getDateAtIndex(1));
    }

    @Test
    public void tomorrowOfADayWhenClocksFallBackIsTheNextDate() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one where clocks fall back on the day tested, so that
        // day lasts 25 hours and 24 hours after its midnight is still the same date; finally
        // restores the previous zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        try {
            assertEquals(new LocalDate("10/28/19"), new LocalDate("10/27/19").tomorrow());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
