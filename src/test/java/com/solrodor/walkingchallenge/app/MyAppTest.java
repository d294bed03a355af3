/*
 * Checks that a started app already holds theme 1 and a current event before any user action: the
 * theme's scan title, two image files that must exist on disk, and the event's activation code and
 * priority 0.
 */
package com.solrodor.walkingchallenge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrodor.model.Event;
import com.solrodor.model.Theme;
import com.solrodor.services.EventService;
import com.solrodor.services.ThemeService;
import com.solrodor.testsupport.AppTestCase;

import java.io.File;
import java.net.URI;

import org.junit.Test;

public class MyAppTest extends AppTestCase {

    @Test
    public void startSeedsTheBundledThemeAndMakesItsEventCurrent() throws Exception {
        Theme theme = new ThemeService(app()).getCurrentTheme();
        assertEquals(1, theme.getId());
        assertEquals("Scan a booster code", theme.getScanTitle());
        // The logo is stored as a URI string, while the footer image comes as a URL and is
        // converted with toURI; both must name existing files.
        assertTrue(new File(new URI(theme.getLogoUrl())).isFile());
        assertTrue(new File(theme.getBrandingFooterImageURL().toURI()).isFile());

        Event event = new EventService(app()).getCurrentEvent();
        assertEquals("CITYWALK", event.getActivationCode());
        assertEquals(0, event.getPriority());
    }
}
