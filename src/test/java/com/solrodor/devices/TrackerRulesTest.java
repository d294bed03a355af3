/*
 * Checks three tracker rules: how steps above the fair cap on an event's first day are moved, how
 * tracker day totals add only the steps missing from storage, and how the device registry maps
 * advertised names to device kinds. The helpers register, pair, blocks, paired, app and activity,
 * and the MINUTE and HOUR constants, come from TrackerTestCase.
 */
package com.solrodor.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrodor.devices.mock.MockFitbit;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Attendance;
import com.solrodor.model.StepTrackerSteps;
import com.solrodor.model.StepsBlock;
import com.solrodor.services.sparkband.StepTrackerService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.testsupport.TrackerTestCase;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TrackerRulesTest extends TrackerTestCase {

    @Test
    public void onTheEventsFirstDayStepsAboveTheFairCapGoBeforeTheStart() throws Exception {
        Attendance attendance = register("ria@walk.example", "Ria").getActiveAttendance();
        long eventStart = attendance.getEvent().getEventStart().getTime();
        StepsBlockService steps = new StepsBlockService(app());

        // 10 minutes in, at most 350 steps a minute count
        steps.persistStepsBlockFairly(new Date(eventStart + 10 * MINUTE), 5000, 600, false, attendance);
        // A day after the start the cap no longer applies, so all 5000 steps stay in one block.
        steps.persistStepsBlockFairly(new Date(eventStart + 24 * HOUR), 5000, 600, false, attendance);

        List<StepsBlock> blocks = blocks();
        assertEquals(3, blocks.size());
        // Ten minutes allow 3500 of the 5000 steps, so the other 1500 go into a block one second
        // before the event start.
        assertEquals(new Date(eventStart - 1000), blocks.get(0).getStart());
        assertEquals(1500, blocks.get(0).getCount());
        // The 600 seconds are split in proportion to the steps: 600 * 1500 / 5000 = 180 before the
        // start and 600 * 3500 / 5000 = 420 after it.
        assertEquals(180, blocks.get(0).getDuration());
        assertEquals(3500, blocks.get(1).getCount());
        assertEquals(420, blocks.get(1).getDuration());
        assertEquals(5000, blocks.get(2).getCount());
    }

    @Test
    public void dayTotalsAddOnlyWhatExceedsTheStepsStoredForThatDay() throws Exception {
        register("dia@walk.example", "Dia");
        Date now = new Date();
        Date today = DateHelpers.startOfDay(now, 0);
        Date yesterday = DateHelpers.startOfDay(now, -1);
        pair("FP 0A-1C", "F0:0F:00:00:00:04", new Date(yesterday.getTime() + 8 * HOUR));
        StepsBlockService steps = new StepsBlockService(app());
        // Stored so far are 4200 steps yesterday and 1000 today; the tracker history below reports
        // 5000 and 900 for the same days.
        steps.persistStepsBlock(new Date(yesterday.getTime() + 9 * HOUR), 4200, 3600, false, 0);
        steps.persistStepsBlock(today, 1000, 60, false, 0);

        assertTrue(new StepTrackerService(activity).historyStepsExtracted(new MockFitbit(activity), Arrays.asList(
                new StepTrackerSteps(5000, 86400, yesterday), new StepTrackerSteps(900, 86400, today)), now));

        List<StepsBlock> blocks = blocks();
        assertEquals(3, blocks.size());
        // Yesterday gets one new block of 5000 - 4200 = 800 steps, placed at the end of that day.
        assertEquals(DateHelpers.endOfDay(yesterday), blocks.get(1).getStart());
        assertEquals(800, blocks.get(1).getCount());
        // Today's total is below what is stored: nothing is taken away
        assertEquals(1000, blocks.get(2).getCount());
        // The paired device's last sync is set to the end of yesterday, the day that gained steps.
        assertEquals(DateHelpers.endOfDay(yesterday), paired().getLastSync());
    }

    @Test
    public void theRegistryKnowsTrackersByNameAndBandsByTheirNamePattern() {
        // DeviceRegistry is Kotlin, so its companion object is reached from Java through the
        // Companion field.
        DeviceRegistry.Companion registry = DeviceRegistry.Companion;
        // Each of these differently shaped names is recognised as a SparkBand by its name pattern.
        for (String band : new String[]{"FITs-01A2", "ATS 7", "ADA-3", "DD12"}) {
            assertEquals(band, DeviceRegistry.SPARKBAND, registry.findByName(band));
        }
        assertEquals(DeviceRegistry.FITPOLO, registry.findByName("FP 0A-1B"));
        assertEquals(DeviceRegistry.MOCKFITBIT, registry.findByName("MockFitbit"));
        assertEquals(DeviceRegistry.GOOGLEFIT, registry.findByName("Google Fit"));
        // A bare prefix, a name with extra leading text and an unrelated band all give null.
        for (String unknown : new String[]{"FP", "xFITs-1", "Mi Band 3"}) {
            assertNull(unknown, registry.findByName(unknown));
        }
        // Only SparkBand and FitPolo are listed as BLE devices, in this order.
        assertEquals(Arrays.asList(DeviceRegistry.SPARKBAND, DeviceRegistry.FITPOLO), registry.getBleValues());
        assertEquals(FitPolo.serviceUUID, DeviceRegistry.FITPOLO.getBleUUID());
    }
}
