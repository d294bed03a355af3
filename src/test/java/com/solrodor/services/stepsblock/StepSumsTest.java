package com.solrodor.services.stepsblock;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.solrodor.testsupport.AppTestCase;

public class StepSumsTest extends AppTestCase {

    @Test
    public void normalizeFillsMissingDaysUpToTodayWithZero() {
        LocalDate today = LocalDate.getToday();
        StepSums sums = new StepSums();
        sums.put(today.before(4), 1200);
        sums.put(today.before(2), 800);

        sums.normalize();

        assertEquals(Arrays.asList(today.before(4), today.before(3), today.before(2), today.before(1), today),
                sums.getKeyList());
        assertEquals(Arrays.asList(1200, 0, 800, 0, 0), Arrays.asList(sums.values().toArray()));
        assertEquals(today.before(3), sums.getDateAtIndex(1));
    }
}
