/*
 * Exercises the REST model's session and logging behaviour: a session that must still work after
 * the cookie state a new process starts without has been cleared, and request bodies that reach
 * the log only when the app is flagged debuggable.
 */
package com.solrodor.model.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.solrodor.model.ModelManager;
import com.solrodor.testsupport.AppTestCase;

import java.net.CookieHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class RestModelTest extends AppTestCase {

    @Test
    public void sessionCookieSurvivesANewRestModelAfterARestart() throws Exception {
        register("lea@walk.example", "Lea");
        // What a new process starts with: no cookie manager yet.
        set(RestModel.class, "cookieManager", null);
        CookieHandler.setDefault(null);
        // The REST model is rebuilt after the reset, and the rank query below must still succeed
        // with the registered user's session.
        ModelManager.getInstance(app()).refreshRestModel();
        RestModel rest = ModelManager.getInstance(app()).getRest();

        Answer<AnalyzeQRResponse> mine = call(cb -> rest.getRestAnalyzeQR().performRequest(new AnalyzeQRRequest("---RANK---"), cb));

        assertNull(mine.error);
        // The user has uploaded no steps, so the total is 0.
        assertEquals(0, mine.body.getRank().total);
    }

    @Test
    public void requestBodiesAreLoggedOnlyInDebuggableBuilds() {
        register("rae@i20.example", "Rae");
        // Without the debuggable flag, registering leaves the password out of every log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(PASSWORD)));

        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The model is rebuilt after the flag changes, so the next registration runs through a
        // model built with the flag set.
        ModelManager.getInstance(app()).refreshRestModel();
        register("rio@i20.example", "Rio");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(PASSWORD)));
    }
}
