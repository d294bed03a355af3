/*
 * Tests registration as a fresh install shows it. MainActivity starts the account settings screen
 * as a register form, and fill enters a complete entry. The tests check which fields the theme
 * shows, what the server stores and where the app goes next. They also check that each invalid
 * entry is refused before anything is sent.
 */
package com.solrodor.walkingchallenge.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solrodor.model.Event;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.services.EventService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.MainActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ShellTestCase;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

import org.junit.Test;

public class RegistrationTest extends ShellTestCase {

    /** The registration screen as a fresh install opens it. */
    private static AccountSettingsActivity registration() {
        // The intent read by next is the one MainActivity hands on to on a fresh install.
        backend();
        open(MainActivity.class);
        return open(AccountSettingsActivity.class, next(AccountSettingsActivity.class));
    }

    private static void fill(AccountSettingsActivity screen, String email, String password, String confirmation) {
        type(screen, R.id.email, email);
        type(screen, R.id.firstname, "Reg");
        type(screen, R.id.lastname, "Istered");
        type(screen, R.id.nickname, "Reggie");
        type(screen, R.id.custom1, "Sales");
        type(screen, R.id.password, password);
        // Group index 2 is stored on the server as Green Team; index 0 is the Select Teams
        // placeholder, which the last test uses as a missing choice.
        type(screen, R.id.confirmpassword, confirmation);
        ((Spinner) screen.findViewById(R.id.groupSpinner)).setSelection(2);
    }

    private static String error(AccountSettingsActivity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        // Null when the field shows no error, so a cleared error can be asserted.
        return error == null ? null : error.toString();
    }

    @Test
    public void aFreshInstallShowsTheThemesFieldsForRegistration() {
        AccountSettingsActivity screen = registration();

        assertEquals("Register", screen.getTitle().toString());
        // The theme hides the job title, the company and the third custom field, and shows the
        // group spinner and two custom fields with its own hints.
        assertEquals(View.GONE, screen.findViewById(R.id.jobtitle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.companyname).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.groupSpinner).getVisibility());
        assertEquals("Department", ((EditText) screen.findViewById(R.id.custom1)).getHint().toString());
        assertEquals("Office", ((EditText) screen.findViewById(R.id.custom2)).getHint().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.custom2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.custom3).getVisibility());
        // The version line is hidden while registering, though the settings screen shows it, and
        // the already-registered link is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.version).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alreadyregistered).getVisibility());
        // Before any choice the spinner shows its placeholder entry.
        assertEquals("Select Teams \u25BC", ((Spinner) screen.findViewById(R.id.groupSpinner)).getSelectedItem());
    }

    @Test
    public void aFilledFormCreatesAndActivatesTheAccountAndGoesOnToTheTrackers() {
        AccountSettingsActivity screen = registration();
        fill(screen, "reg@i6.example", PASSWORD, PASSWORD);

        click(screen, R.id.register);
        // With the bundled event's activation code, the new account is activated at once and goes
        // straight on to the tracker choice.
        next(ChooseTrackerActivity.class);

        User local = new UserService(app()).getCurrentUser();
        assertEquals("citywalk", local.getActiveAttendance().getEvent().getName());
        User remote = serverUser("reg@i6.example", PASSWORD);
        assertEquals("Green Team", remote.getGroup());
        assertEquals("Sales", remote.getCustom1());
        assertEquals("citywalk", remote.getActiveAttendance().getEvent().getName());
        // Registration counts as the first login.
        assertEquals(1, new UserService(app()).getNumLogins());

        open(MainActivity.class);
        // The next start of MainActivity goes to the login with the registered email filled in.
        LoginActivity login = open(LoginActivity.class, next(LoginActivity.class));
        assertEquals("reg@i6.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() {
        // The address is taken on the server before the form is sent with it again.
        register("taken@i6.example", "Taken");
        AccountSettingsActivity screen = registration();
        fill(screen, "taken@i6.example", PASSWORD, PASSWORD);

        click(screen, R.id.register);

        assertEquals("Save Error: Email has already been taken", dialog(screen, "SAVE_ERROR"));
    }

    @Test
    public void withoutAnEventCodeTheNewAccountGoesOnToActivation() throws Exception {
        Event current = new EventService(app()).getCurrentEvent();
        current.setActivationCode(null);
        // Clearing the stored event's activation code leaves the new account with nothing to
        // activate.
        ModelManager.getInstance(app()).getModel().getEventDao().update(current);
        AccountSettingsActivity screen = registration();
        fill(screen, "noevent@i6.example", PASSWORD, PASSWORD);

        click(screen, R.id.register);

        next(ActivationActivity.class);
        // A null attendance on the server shows that the account was created but not attached to
        // an event.
        assertNull(serverUser("noevent@i6.example", PASSWORD).getActiveAttendance());
    }

    @Test
    public void eachInvalidEntryShowsItsMessageAndSendsNothing() {
        AccountSettingsActivity screen = registration();
        fill(screen, "invalid@i6.example", PASSWORD, PASSWORD);
        // Each step corrects the previous error and brings in the next one, so every click checks
        // a single rule.
        type(screen, R.id.firstname, "");
        click(screen, R.id.register);
        assertEquals("First name is required", error(screen, R.id.firstname));
        assertEquals("Save Error: Please complete required fields", dialog(screen, "SAVE_ERROR"));

        type(screen, R.id.firstname, "Reg");
        // No @ sign.
        type(screen, R.id.email, "invalid.i6.example");
        click(screen, R.id.register);
        assertEquals("Invalid email address format", error(screen, R.id.email));

        type(screen, R.id.email, "invalid@i6.example");
        // Any confirmation that differs from the password fails the match.
        type(screen, R.id.confirmpassword, "secret124");
        click(screen, R.id.register);
        assertEquals("Your passwords must match", error(screen, R.id.confirmpassword));

        // Five characters, one below the minimum of six.
        type(screen, R.id.password, "abcde");
        type(screen, R.id.confirmpassword, "abcde");
        click(screen, R.id.register);
        assertEquals("Your password must be at least 6 characters in length", error(screen, R.id.password));

        type(screen, R.id.password, PASSWORD);
        type(screen, R.id.confirmpassword, PASSWORD);
        ((Spinner) screen.findViewById(R.id.groupSpinner)).setSelection(0);
        // The group spinner is back on its index-0 placeholder, the only fault left, so this click
        // must still be refused.
        click(screen, R.id.register);

        assertNull(error(screen, R.id.password));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("REGISTRATION_PROGRESS"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        // No progress dialog, no started screen and no server account together show that nothing
        // was sent.
        assertNull(serverUser("invalid@i6.example", PASSWORD));
    }
}
