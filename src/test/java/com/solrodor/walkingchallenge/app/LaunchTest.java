/*
 * Checks the first start of a fresh install. MainActivity is expected to start
 * AccountSettingsActivity flagged both as registration and as launch screen, showing the Register
 * title and button. The already-registered view must stay visible after the screen is recreated.
 */
package com.solrodor.walkingchallenge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solrodor.testsupport.AppTestCase;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestCase {

    @Test
    public void aFreshInstallOpensTheRegistrationScreen() {
        // Starts the backend so the app's start-up calls have a server to reach.
        backend();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Reads the intent MainActivity started, without running it; the test then builds the
        // registration screen from that intent itself.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsRegistration", false));
        assertTrue(next.getBooleanExtra("IsLaunchScreen", false));

        AccountSettingsActivity screen = Robolectric.buildActivity(AccountSettingsActivity.class, next).setup().get();
        assertEquals("Register", screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.register).getVisibility());
    }

    @Test
    public void theRegistrationScreenKeepsItsLaunchLookWhenRotated() {
        backend();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(app()).getNextStartedActivity();
        ActivityController<AccountSettingsActivity> screen = Robolectric.buildActivity(AccountSettingsActivity.class, next).setup();
        // recreate destroys and rebuilds the screen as a rotation would, so the launch look must
        // survive on the same intent.
        screen.recreate();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.alreadyregistered).getVisibility());
    }
}
