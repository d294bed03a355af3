/*
 * Tests event and theme downloads against the test backend: downloaded events fill the stored list
 * and one can be made current, an event without a start imposes no step cap, and a theme download
 * either updates the stored theme or replaces it. Each download reports to a RecordingDelegate,
 * and waitFor holds the test until that delegate is done before stored state is read.
 */
package com.solrodor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solrodor.model.Event;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Theme;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EventThemeServicesTest extends AppTestCase {

    private static Event eventNamed(EventService service, String name) {
        // Linear search by name over all stored events; a missing name fails the test through an
        // AssertionError.
        for (Event e : service.getAllEvents()) {
            if (name.equals(e.getName())) return e;
        }
        throw new AssertionError("no event " + name);
    }

    @Test
    public void downloadedEventsReplaceTheStoredOnesAndOneBecomesCurrent() {
        backend();
        EventService service = new EventService(app());
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);

        service.downloadEvents();
        waitFor(delegate::done);

        List<Event> events = service.getAllEvents();
        // Three events came from the server.
        assertEquals(3, events.size());
        Event teamSteps = eventNamed(service, "teamsteps");
        service.makeCurrent(teamSteps);
        // Making teamsteps current makes it the event getCurrentEvent returns.
        assertEquals("TEAMSTEPS", service.getCurrentEvent().getActivationCode());
    }

    @Test
    public void anEventWithoutAStartCapsNoSteps() {
        // Long.MAX_VALUE here means no limit on steps.
        assertEquals(Long.MAX_VALUE, new Event().maxAllowedStepCount(new Date()));
    }

    @Test
    public void themeWithTheSameIdIsUpdatedInPlaceAndANewOneReplacesIt() throws Exception {
        backend();
        ThemeService themes = new ThemeService(app());
        Theme seeded = themes.getCurrentTheme();
        EventService events = new EventService(app());

        RecordingDelegate same = new RecordingDelegate();
        themes.setServiceDelegate(same);
        // Downloading the current event's theme gives the same theme id, so the stored row is
        // updated in place and keeps its local id and install time.
        themes.downloadTheme(events.getCurrentEvent());
        waitFor(same::done);
        Theme updated = themes.getCurrentTheme();
        assertEquals(seeded.getLocalId(), updated.getLocalId());
        assertEquals(seeded.getInstalledAt(), updated.getInstalledAt());

        RecordingDelegate delegate = new RecordingDelegate();
        events.setServiceDelegate(delegate);
        events.downloadEvents();
        waitFor(delegate::done);
        RecordingDelegate other = new RecordingDelegate();
        themes.setServiceDelegate(other);
        // The teamsteps event has a different theme, id 2, which replaces the stored one rather
        // than adding a row.
        themes.downloadTheme(eventNamed(events, "teamsteps"));
        waitFor(other::done);

        Theme replaced = themes.getCurrentTheme();
        assertEquals(2, replaced.getId());
        assertEquals(1, ModelManager.getInstance(app()).getModel().getThemeDao().countOf());
        // Installing succeeds once; a second call on the already installed theme returns false.
        assertTrue(themes.installTheme());
        assertFalse(themes.installTheme());
        assertNotNull(replaced.getEventSwitchMode());
    }
}
