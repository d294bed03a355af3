/*
 * Drives the login and password-reset screens against the backend server. A good login is expected
 * to download the account with its device, ticket, steps block and event, open the dashboard and
 * remember the credentials when asked. The screen that follows a login depends on the account:
 * ChooseTrackerActivity for an activated user, ActivationActivity for one without an attendance.
 * Reset uses the token the backend records for the address. A wrong password, a reply without a
 * user and mismatched passwords each show an error dialog. Closing a screen before the server
 * answers must pass quietly.
 */
package com.solrodor.walkingchallenge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.Ticket;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.model.rest.RestDevice;
import com.solrodor.model.rest.RestStepsBlock;
import com.solrodor.model.rest.RestTicket;
import com.solrodor.model.rest.RestUser;
import com.solrodor.services.user.UserService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.walkingchallenge.app.account.ActivationActivity;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit.client.Response;

public class LoginTest extends ShellTestCase {

    /**
     * Fills in both fields and clicks login, then returns the screen without waiting, so the
     * caller can call next or read a dialog.
     */
    private static LoginActivity login(String email, String password) {
        LoginActivity screen = open(LoginActivity.class);
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        click(screen, R.id.login);
        return screen;
    }

    @Test
    public void aGoodLoginStoresTheAccountAndOpensTheDashboard() throws Exception {
        register("lou@i6.example", "Lou");
        HekaModel model = ModelManager.getInstance(app()).getModel();
        Device band = new Device();
        band.setName("FitPolo");
        // Creates a device, a ticket and a steps block on the server for the freshly registered
        // session, so the later login has data to download.
        AppTestCase.<RestDevice.Wrapper>call(cb -> ModelManager.getInstance(app()).getRest().getRestDevice().create(new RestDevice.Wrapper(band), cb));
        RestTicket.TicketUpdate ticket = new RestTicket.TicketUpdate();
        ticket.value = "CITY-BOOST";
        AppTestCase.<RestTicket.Wrapper>call(cb -> ModelManager.getInstance(app()).getRest().getRestTicket().create(new RestTicket.UpdateWrapper(ticket), cb));
        StepsBlock block = new StepsBlock();
        block.setStart(new Date(System.currentTimeMillis() - 3600000));
        block.setCount(1234);
        AppTestCase.<RestStepsBlock.Wrapper>call(cb -> ModelManager.getInstance(app()).getRest().getRestStepsBlock().create(new RestStepsBlock.Wrapper(block), cb));
        // Removes the local user, so everything checked after the login must have come back from
        // the server.
        new UserService(app()).deleteAll();

        LoginActivity screen = open(LoginActivity.class);
        assertEquals("City Walking Challenge", screen.getTitle().toString());
        type(screen, R.id.email, "lou@i6.example");
        type(screen, R.id.password, PASSWORD);
        ((CheckBox) screen.findViewById(R.id.savelogin)).setChecked(true);
        click(screen, R.id.login);
        next(DashboardActivity.class);

        User user = new UserService(app()).getCurrentUser();
        assertEquals("Lou", user.getNickName());
        assertEquals("FitPolo", user.getPairedDevice().getName());
        assertEquals("citywalk", user.getActiveAttendance().getEvent().getName());
        assertEquals(2, user.getActiveAttendance().getEvent().getTicketCodes().size());
        Ticket stored = model.getTicketDao().queryForAll().get(0);
        // The downloaded ticket is expected to be linked to the CITY-BOOST ticket code.
        assertEquals("CITY-BOOST", stored.getTicketCode().getCode());
        assertEquals(1234, model.getStepsBlockDao().queryForAll().get(0).getCount());
        // Only the login through the screen is expected to count; registration does not.
        assertEquals(1, new UserService(app()).getNumLogins());

        LoginActivity again = open(LoginActivity.class);
        assertEquals("lou@i6.example", ((EditText) again.findViewById(R.id.email)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.savelogin)).isChecked());
    }

    @Test
    public void loginGoesOnAsTheAccountStandsOrRefusesAWrongPassword() {
        register("may@i6.example", "May");
        User bare = new User();
        bare.setEmail("ned@i6.example");
        bare.setPassword(PASSWORD);
        bare.setPasswordConfirmation(PASSWORD);
        // Creates Ned through REST without any activation code, so his account has no attendance.
        AppTestCase.<RestUser.Wrapper>call(cb -> ModelManager.getInstance(app()).getRest().getRestUser().create(new RestUser.Wrapper(bare), cb));

        login("may@i6.example", PASSWORD);
        // May was registered with the bundled event and has no paired device, so her login is
        // expected to lead to tracker choice.
        next(ChooseTrackerActivity.class);
        login("ned@i6.example", PASSWORD);
        // Ned's login is expected to lead to activation, and his stored user has no active
        // attendance.
        next(ActivationActivity.class);
        assertNull(new UserService(app()).getCurrentUser().getActiveAttendance());

        LoginActivity refused = login("ned@i6.example", "wrong-one");
        assertEquals("Login Failed: Check your Email or Password", dialog(refused, "LOGIN_ERROR"));
    }

    @Test
    public void aResetCodeFromTheServerSetsTheNewPassword() {
        register("pia@i6.example", "Pia");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.forgotpassword);
        ForgotActivity screen = open(ForgotActivity.class, next(ForgotActivity.class));

        type(screen, R.id.resetemail, "pia@i6.example");
        click(screen, R.id.tokenbutton);
        assertEquals("Emailed Reset Code: Check your email inbox for the code", dialog(screen, "TOKEN_RESET"));
        // The code is read from the backend's record for this address and then typed in as the
        // user would.
        String code = backend().lastResetToken("pia@i6.example");
        assertNotNull(code);

        type(screen, R.id.resetcode, code);
        type(screen, R.id.newpassword, "fresh-secret");
        type(screen, R.id.newpasswordconfirmation, "fresh-secret");
        click(screen, R.id.resetbutton);

        assertEquals("Password Reset: Your password has been successfully reset", dialog(screen, "PASSWORD_RESET"));
        login("pia@i6.example", "fresh-secret");
        next(ChooseTrackerActivity.class);
    }

    @Test
    public void resetRefusesDifferentPasswordsBeforeAskingAndAnUnknownEmail() {
        register("quin@i6.example", "Quin");
        ForgotActivity screen = open(ForgotActivity.class);
        type(screen, R.id.resetemail, "nobody@i6.example");
        click(screen, R.id.tokenbutton);
        // An unknown address is refused with the server's "Email not found" message.
        assertEquals("Password Reset Code Error: Email not found", dialog(screen, "TOKEN_RESET_ERROR"));

        type(screen, R.id.resetemail, "quin@i6.example");
        click(screen, R.id.tokenbutton);
        dialog(screen, "TOKEN_RESET");
        String code = backend().lastResetToken("quin@i6.example");
        type(screen, R.id.resetcode, code);
        type(screen, R.id.newpassword, "fresh-secret");
        type(screen, R.id.newpasswordconfirmation, "fresh-secret2");
        click(screen, R.id.resetbutton);

        // The mismatch is caught on the screen: the backend's token is unchanged and the old
        // password still works, so no reset was applied.
        assertEquals("Password Reset Error: Passwords do not match", dialog(screen, "PASSWORD_RESET_ERROR"));
        assertEquals(code, backend().lastResetToken("quin@i6.example"));
        assertNotNull(serverUser("quin@i6.example", PASSWORD));
    }

    @Test
    public void aLoginReplyWithoutTheUserFailsTheLogin() {
        register("ray@i6.example", "Ray");
        LoginActivity screen = open(LoginActivity.class);
        // Gets the login form fragment so its LoginCallback can be called directly with an empty
        // LoginResponse and HTTP 200, a reply that carries no user.
        LoginActivity.LoginFragment form = (LoginActivity.LoginFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        Dialogs.Progress progress = new Dialogs.Progress();
        // The callback is built with a progress dialog, so one is shown first under the login
        // progress tag.
        progress.show(screen.getSupportFragmentManager(), "LOGIN_PROGRESS");
        form.new LoginCallback(progress).success(new LoginResponse(), new Response("", 200, "OK", Collections.emptyList(), null));
        assertEquals("Login Failed: The account could not be saved", dialog(screen, "LOGIN_ERROR"));
    }

    @Test
    public void leavingTheLoginOrTheResetScreensBeforeTheServerAnswersIsQuiet() {
        register("sid@i6.example", "Sid");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.email, "sid@i6.example");
        type(login.get(), R.id.password, PASSWORD);
        click(login.get(), R.id.login);
        // Waits until the login has been counted, then destroys the screen; settle lets any
        // remaining work run against the destroyed screen.
        waitFor(() -> new UserService(app()).getNumLogins() == 1);
        login.pause().stop().destroy();
        settle();

        ActivityController<ForgotActivity> forgot = Robolectric.buildActivity(ForgotActivity.class).setup();
        type(forgot.get(), R.id.resetemail, "sid@i6.example");
        click(forgot.get(), R.id.tokenbutton);
        // Destroyed right after the click, without waiting; the backend still holding a token
        // shows the request went through.
        forgot.pause().stop().destroy();
        settle();
        assertNotNull(backend().lastResetToken("sid@i6.example"));
    }
}
