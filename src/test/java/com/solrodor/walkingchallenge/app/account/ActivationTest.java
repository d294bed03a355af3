/*
 * Tests the activation screen, where a code attaches the user to an event. activate types a code
 * and presses the button, and activeEvent reads the event name from the phone's current user. The
 * tests then follow which screen starts next: the tracker choice after a first activation and the
 * dashboard after a switch.
 */
package com.solrodor.walkingchallenge.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestUser;
import com.solrodor.services.user.UserService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ShellTestCase;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActivationTest extends ShellTestCase {

    private static ActivationActivity activate(ActivationActivity screen, String code) {
        type(screen, R.id.activationcode, code);
        click(screen, R.id.activate);
        return screen;
    }

    private static String activeEvent() {
        // Throws for a user with no active attendance, so it is called only after an activation
        // has succeeded.
        return new UserService(app()).getCurrentUser().getActiveAttendance().getEvent().getName();
    }

    @Test
    public void aFirstActivationAttachesTheEventAndGoesOnToTheTrackers() {
        backend();
        User bare = new User();
        bare.setEmail("xia@i6.example");
        bare.setPassword(PASSWORD);
        // The account is created on the server directly, so it has no event yet and the login
        // below leads to the activation screen.
        AppTestCase.<RestUser.Wrapper>call(cb -> ModelManager.getInstance(app()).getRest().getRestUser().create(new RestUser.Wrapper(bare), cb));
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, "xia@i6.example");
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        ActivationActivity screen = open(ActivationActivity.class, next(ActivationActivity.class));

        activate(screen, "TEAMSTEPS");

        // A first activation asks the tracker choice to reset the tracker when pairing.
        assertTrue(next(ChooseTrackerActivity.class).getBooleanExtra("ResetTrackerOnPair", false));
        assertEquals("teamsteps", activeEvent());
        assertEquals(1, new UserService(app()).getCurrentUser().getActiveAttendance().getEvent().getTicketCodes().size());
        assertEquals("teamsteps", serverUser("xia@i6.example", PASSWORD).getActiveAttendance().getEvent().getName());
    }

    @Test
    public void aSwitchByCodeOpensTheDashboardAndAWrongCodeFails() {
        register("yan@i6.example", "Yan");
        // firstActivation false makes this a switch between events for a user who already has one.
        ActivationActivity screen = open(ActivationActivity.class,
                new Intent(app(), ActivationActivity.class).putExtra("firstActivation", false));

        activate(screen, "NO-SUCH-CODE");
        assertEquals("Activation Failed: Invalid activation code", dialog(screen, "SAVE_ERROR"));
        // A rejected code leaves the event from registration in place.
        assertEquals("citywalk", activeEvent());

        activate(screen, "TEAMSTEPS");
        // A switch ends on the dashboard rather than on the tracker choice.
        next(DashboardActivity.class);
        assertEquals("teamsteps", activeEvent());
    }

    @Test
    public void aPersonalCodeIsRequestedAndActivates() {
        register("zoe@i6.example", "Zoe");
        ActivationActivity screen = open(ActivationActivity.class);

        click(screen, R.id.requestCode);

        assertEquals("Activation code requested: Check your email inbox for zoe@i6.example", dialog(screen, "REQUEST_OK"));
        // The backend keeps the code it issued for this address, so the test can type the code the
        // email would carry.
        activate(screen, backend().lastActivationCode("zoe@i6.example"));
        next(ChooseTrackerActivity.class);
        assertEquals("citywalk", activeEvent());
    }

    @Test
    public void allSetDoneOpensTheTrackerChoice() {
        AllSetActivity screen = open(AllSetActivity.class);
        assertEquals("You're all set. Next step is to pair your tracker",
                ((TextView) screen.findViewById(R.id.paragraph1)).getText().toString());

        click(screen, R.id.doneButton);

        assertTrue(next(ChooseTrackerActivity.class).getBooleanExtra("ResetTrackerOnPair", false));
    }

    @Test
    public void aRotatedScreenStillActivatesForTheFirstTimeAndLeavingItIsQuiet() {
        register("abe@i6.example", "Abe");
        ActivityController<ActivationActivity> screen = Robolectric.buildActivity(ActivationActivity.class).setup();
        // Recreating before the activation checks that the first-activation state survives a
        // rotation.
        screen.recreate();
        activate(screen.get(), "TEAMSTEPS");
        assertTrue(next(ChooseTrackerActivity.class).getBooleanExtra("ResetTrackerOnPair", false));

        ActivityController<ActivationActivity> left = Robolectric.buildActivity(ActivationActivity.class).setup();
        activate(left.get(), "NO-SUCH-CODE");
        left.pause().stop().destroy();
        // The answer to the rejected code comes for a screen that is already destroyed; the test
        // only needs it to arrive during this second without an exception.
        settle();
    }
}
