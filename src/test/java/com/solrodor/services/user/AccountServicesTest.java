/*
 * Tests the account flows of UserService, PasswordResetService and the REST session against the
 * backend server: registration with the bundled activation code, login, profile update, duplicate
 * registration, password reset and activation codes. Service calls report to a RecordingDelegate,
 * and each test polls with waitFor until the delegate is done. Raw REST calls go through call(),
 * which blocks until an Answer holds either a body or an error. The backend lives for the whole
 * test run, so each test registers its own e-mail address.
 */
package com.solrodor.services.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solrodor.model.Attendance;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.model.rest.RestError;
import com.solrodor.model.rest.RestModel;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;

import org.junit.Test;

public class AccountServicesTest extends AppTestCase {

    /**
     * Looks up the RestModel through the ModelManager singleton on every call, because AppTestCase
     * drops that singleton after each test.
     */
    private static RestModel rest() {
        return ModelManager.getInstance(app()).getRest();
    }

    /**
     * Sends a login with only the e-mail and password set and waits for the answer. On success the
     * body is set; on failure the error is set, and the caller reads whichever one its case
     * expects.
     */
    private static Answer<LoginResponse> login(String email, String password) {
        User credentials = new User();
        credentials.setEmail(email);
        credentials.setPassword(password);
        return call(cb -> rest().getRestSession().login(new LoginRequest(credentials), cb));
    }

    @Test
    public void registrationActivatesTheUserForTheBundledEvent() throws Exception {
        // The two-argument register passes the activation code "CITYWALK". That code is expected
        // to attach the "citywalk" event with its two ticket codes.
        User user = register("ann@walk.example", "Ann");

        assertEquals("ann@walk.example", user.getEmail());
        Attendance attendance = user.getActiveAttendance();
        assertEquals("citywalk", attendance.getEvent().getName());
        assertEquals(2, attendance.getEvent().getTicketCodes().size());
        // Registration is expected to store exactly one attendance row in the local database.
        assertEquals(1, ModelManager.getInstance(app()).getModel().getAttendanceDao().countOf());
    }

    @Test
    public void loginAnswersTheUserOrRefusesAWrongPassword() {
        register("bob@walk.example", "Bob");

        LoginResponse good = login("bob@walk.example", PASSWORD).body;
        assertEquals("Bob", good.getUser().getNickName());
        assertEquals("citywalk", good.getUser().getActiveAttendance().getEvent().getName());

        Answer<LoginResponse> bad = login("bob@walk.example", "wrong");
        // A wrong password is expected to come back as HTTP 403, with an error body that parses as
        // a RestError carrying a message.
        assertEquals(403, bad.error.getResponse().getStatus());
        assertNotNull(((RestError) bad.error.getBodyAs(RestError.class)).message);
    }

    @Test
    public void profileUpdateReachesServerAndLocalUser() {
        UserService service = new UserService(app());
        User user = register("cat@walk.example", "Cat");
        user.setNickName("Kitty");
        user.setMetric(true);
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);

        // Sends the locally edited user, with its new nickname and metric flag, through the
        // service.
        service.updateCurrentUser(user);
        waitFor(delegate::done);

        assertNull(delegate.failure);
        assertEquals("Kitty", service.getCurrentUser().getNickName());
        // A fresh login returns the server's copy of the user, which shows the new nickname
        // reached the server and not only the local store.
        assertEquals("Kitty", login("cat@walk.example", PASSWORD).body.getUser().getNickName());
    }

    @Test
    public void registeringATakenEmailFailsWithTheServersMessage() {
        register("dan@walk.example", "Dan");
        User again = new User();
        again.setEmail("dan@walk.example");
        again.setPassword(PASSWORD);
        again.setPasswordConfirmation(PASSWORD);
        UserService service = new UserService(app());
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);

        // Uses the e-mail already taken above, so the delegate is expected to get a failure and no
        // finished report.
        service.registerUser(again, "CITYWALK");
        waitFor(delegate::done);

        assertNotNull(delegate.failure);
        assertEquals(0, delegate.finished);
    }

    @Test
    public void passwordResetWithTheEmailedCodeSetsTheNewPassword() {
        register("eve@walk.example", "Eve");
        PasswordResetService service = new PasswordResetService(app());
        RecordingDelegate sent = new RecordingDelegate();
        service.setServiceDelegate(sent);
        service.emailResetToken("eve@walk.example");
        waitFor(sent::done);
        assertNull(sent.failure);

        // The reset token is read from the backend's record for this address and then submitted
        // with two matching passwords.
        String token = backend().lastResetToken("eve@walk.example");
        RecordingDelegate reset = new RecordingDelegate();
        service.setServiceDelegate(reset);
        service.resetPassword(token, "eve@walk.example", "newsecret", "newsecret");
        waitFor(reset::done);

        assertNull(reset.failure);
        // A non-null body means the login with the new password succeeded.
        assertNotNull(login("eve@walk.example", "newsecret").body);
    }

    @Test
    public void passwordResetRefusesUnknownEmailAndDifferentPasswords() {
        // Starts the backend, because this test registers no user that would start it.
        backend();
        PasswordResetService service = new PasswordResetService(app());
        RecordingDelegate unknown = new RecordingDelegate();
        service.setServiceDelegate(unknown);
        service.emailResetToken("nobody@walk.example");
        waitFor(unknown::done);
        assertNotNull(unknown.failure);

        RecordingDelegate mismatch = new RecordingDelegate();
        service.setServiceDelegate(mismatch);
        // No waitFor follows this call: the mismatch message is expected to be set at once, before
        // any request to the server.
        service.resetPassword("any", "nobody@walk.example", "one", "two");
        assertEquals("Passwords do not match", mismatch.failure);
    }

    @Test
    public void personalActivationCodeIsRequestedAndAWrongCodeRefused() {
        UserService service = new UserService(app());
        register("fay@walk.example", "Fay");
        RecordingDelegate requested = new RecordingDelegate();
        service.setServiceDelegate(requested);
        // Acts for the user registered above; the backend is then expected to hold an activation
        // code for that address.
        service.requestActivationCode();
        waitFor(requested::done);
        assertNull(requested.failure);
        assertNotNull(backend().lastActivationCode("fay@walk.example"));

        RecordingDelegate wrong = new RecordingDelegate();
        service.setServiceDelegate(wrong);
        // An unknown code must fail and leave the existing citywalk attendance in place.
        service.activateUser("NO-SUCH-EVENT");
        waitFor(wrong::done);
        assertNotNull(wrong.failure);
        assertEquals("citywalk", service.getCurrentUser().getActiveAttendance().getEvent().getName());
    }
}
