/*
 * Tests ChooseTrackerActivity, which shows or hides an icon and label for each tracker. Visibility
 * depends on the current theme's step sources and on whether the phone reports a step-counter
 * sensor. Each tracker's click starts its own flow: a counting service, Google Fit consent, a
 * Fitbit OAuth dialog or a Garmin web page, each ending in a paired device. assertPaired checks
 * three outcomes: the screen finishes and starts the dashboard, DeviceService holds the device
 * locally, and a fresh login shows it on the server. Theme sources and system features are set
 * before choose(), because the screen reads them only while it is built.
 */
package com.solrodor.walkingchallenge.app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.solrodor.devices.GoogleFitApiStepTracker;
import com.solrodor.devices.ServerConnectedTracker;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.helpers.Dialogs;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Theme;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.services.ThemeService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.StepCounterService;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;
import com.solrodor.walkingchallenge.app.dashboard.DashboardTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class ChooseTrackerTest extends AppTestCase {

    /**
     * A new activity is built on every call, so changed theme sources or sensor features take
     * effect only on the next screen.
     */
    private static ChooseTrackerActivity choose() {
        return Robolectric.buildActivity(ChooseTrackerActivity.class).setup().get();
    }

    /**
     * Returns whether the icon is visible and asserts that its label agrees, so a half-shown
     * option fails the test.
     */
    private static boolean shown(Activity screen, int icon, int label) {
        boolean shown = screen.findViewById(icon).getVisibility() == View.VISIBLE;
        assertEquals(shown, screen.findViewById(label).getVisibility() == View.VISIBLE);
        return shown;
    }

    /**
     * Sources are a comma-separated list written back through the theme DAO, so the next screen's
     * ThemeService read sees them.
     */
    private static void setStepSources(String sources) throws Exception {
        Theme theme = new ThemeService(app()).getCurrentTheme();
        theme.setStepSources(sources);
        ModelManager.getInstance(app()).getModel().getThemeDao().update(theme);
    }

    private static void setPhoneCounts(boolean counts) {
        // Robolectric's shadow package manager reports the step-counter feature as present or
        // absent.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, counts);
    }

    /** The screen started last. */
    private static String lastStarted() {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so
        // consecutive calls see successive starts, as the two checks in the first test rely on.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Logs in again with the shared test PASSWORD and returns the device the server reports as
     * paired, or null if there is none.
     */
    private static Device serverDevice(String email) {
        User credentials = new User();
        credentials.setEmail(email);
        credentials.setPassword(PASSWORD);
        Answer<LoginResponse> answer = call(cb -> ModelManager.getInstance(app()).getRest().getRestSession().login(new LoginRequest(credentials), cb));
        return answer.body.getUser().getPairedDevice();
    }

    /** The screen handed on to the dashboard, and the tracker is paired here and on the server. */
    static void assertPaired(Activity screen, String email, String name) {
        // Finishing comes first. The server check then polls, because the device reaches the
        // server through an asynchronous sync.
        waitFor(screen::isFinishing);
        assertEquals(DashboardActivity.class.getName(), lastStarted());
        assertEquals(name, new DeviceService(app()).getPairedDevice().getName());
        waitFor(() -> {
            Device device = serverDevice(email);
            return device != null && name.equals(device.getName());
        });
    }

    @Test
    public void theEventsTrackersAreOfferedAndSkipOpensTheDashboard() {
        register("cora@i8.example", "Cora");
        ChooseTrackerActivity screen = choose();

        // The bundled event allows every source, but this phone counts no steps, and the mock
        // tracker is hidden whenever a theme exists
        assertFalse(shown(screen, R.id.phoneIcon, R.id.phoneLabel));
        assertFalse(shown(screen, R.id.mockFitbitIcon, R.id.mockFitbitLabel));
        // The custom tracker's label text comes from the event rather than being fixed.
        assertEquals("Walking Challenge band Tracker", ((TextView) screen.findViewById(R.id.customTrackerLabel)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_skip);
        assertEquals(DashboardActivity.class.getName(), lastStarted());

        // The dashboard intent was already taken off the queue above, so this check sees only the
        // custom tracker's start.
        screen.findViewById(R.id.customTrackerLabel).performClick();
        assertEquals(CustomTrackerActivity.class.getName(), lastStarted());
    }

    @Test
    public void onlyTheThemesStepSourcesAreOfferedAndThePhoneOnlyWhereItCountsSteps() throws Exception {
        register("theo@i8.example", "Theo");
        setPhoneCounts(true);
        // Although the phone counts steps, it is hidden because PHONE is not among the listed
        // sources.
        setStepSources("FITBIT,GARMIN");
        ChooseTrackerActivity screen = choose();
        assertFalse(shown(screen, R.id.phoneIcon, R.id.phoneLabel));
        assertFalse(shown(screen, R.id.fitIcon, R.id.fitLabel));
        assertFalse(shown(screen, R.id.customTrackerIcon, R.id.customTrackerLabel));
        assertTrue(shown(screen, R.id.fitbitIcon, R.id.fitbitLabel));
        assertTrue(shown(screen, R.id.garminIcon, R.id.garminLabel));

        // Listing FITPOLO is what brings back the custom tracker option, per the assertion below.
        setStepSources("PHONE,FITPOLO");
        screen = choose();
        assertTrue(shown(screen, R.id.phoneIcon, R.id.phoneLabel));
        assertTrue(shown(screen, R.id.customTrackerIcon, R.id.customTrackerLabel));
        assertFalse(shown(screen, R.id.fitbitIcon, R.id.fitbitLabel));
        assertFalse(shown(screen, R.id.garminIcon, R.id.garminLabel));

        setPhoneCounts(false);
        // With the sensor feature off the phone stays hidden even though PHONE is still listed.
        assertFalse(shown(choose(), R.id.phoneIcon, R.id.phoneLabel));
    }

    @Test
    public void thePhoneStartsItsStepCounterAndIsPaired() {
        register("phil@i8.example", "Phil");
        setPhoneCounts(true);
        // The system runs the service the tracker starts and binds to
        StepCounterService service = Robolectric.buildService(StepCounterService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepCounterService.class), service.onBind(null));
        ChooseTrackerActivity screen = choose();

        screen.findViewById(R.id.phoneIcon).performClick();
        assertEquals(StepCounterService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertPaired(screen, "phil@i8.example", "Phone");
    }

    @Test
    public void googleFitConnectsAgainOnceTheUserConsents() {
        register("gail@i8.example", "Gail");
        ChooseTrackerActivity screen = choose();
        // Only the next connect attempt fails, with SIGN_IN_REQUIRED and this pending intent. The
        // tracker must therefore start the consent through an intent sender, and the later retry
        // connects normally.
        PendingIntent consent = PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, consent));

        screen.findViewById(R.id.fitLabel).performClick();
        // Idling the main looper runs the posted connection callbacks that issue the intent-sender
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        assertEquals(GoogleFitApiStepTracker.REQUEST_CODE, request.requestCode);
        // A refusal is reported; consent connects again
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled consent shows the "SIGN_IN_FAILED" dialog and leaves the chooser open for
        // another attempt.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("SIGN_IN_FAILED"));
        assertFalse(screen.isFinishing());

        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertPaired(screen, "gail@i8.example", GoogleFitApiStepTracker.NAME);
    }

    @Test
    public void fitbitWarnsThenSignsInKeepsTheTokenAndSyncsTheDaysSince() throws Exception {
        register("fitz@i8.example", "Fitz");
        ChooseTrackerActivity screen = choose();

        screen.findViewById(R.id.fitbitIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fitbit first shows a "WARNING" OK dialog; its positive button is what opens the sign-in
        // dialog.
        Dialogs.OkDialog warning = (Dialogs.OkDialog) screen.getSupportFragmentManager().findFragmentByTag("WARNING");
        ((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The sign-in dialog lives in the framework fragment manager, not the support one used for
        // the warning.
        DialogFragment signIn = (DialogFragment) screen.getFragmentManager().findFragmentByTag("oauth_dialog");
        WebView page = signIn.getView().findViewById(android.R.id.primary);
        // Feeding the redirect URL to the web view's client simulates the OAuth callback. The
        // token is carried in the URL fragment, and expires_in is 2592000 s, thirty days.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://localhost/Callback#access_token=i8-fit-token&token_type=Bearer&expires_in=2592000");
        assertPaired(screen, "fitz@i8.example", "Fitbit");
        assertTrue(app().getSharedPreferences("oauth-tokens-production", 0).getAll().toString().contains("i8-fit-token"));

        // Last synced two days ago: the dashboard's sync asks Fitbit for the days since
        java.time.LocalDate today = java.time.LocalDate.now();
        // Steps on three days: 9000 three days ago, 4300 two days ago, 1800 today, with nothing
        // yesterday.
        backend().fitbit().setStepLog("i8-fit-token", Map.of(today.minusDays(3), 9000, today.minusDays(2), 4300, today, 1800));
        Device device = new DeviceService(app()).getPairedDevice();
        // With the last sync at the start of two days ago, only days from then on are fetched. The
        // 9000 is left out, yesterday's missing entry becomes 0, and the sums read 4300, 0, 1800.
        device.setLastSync(DateHelpers.startOfDay(new Date(), -2));
        ModelManager.getInstance(app()).getModel().getDeviceDao().update(device);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardTest.synced(dashboard);
        DashboardTest.until(() -> DashboardTest.day(dashboard, "Today's Steps") != null);
        assertEquals("1,800", DashboardTest.text(DashboardTest.day(dashboard, "Today's Steps").getView().findViewById(R.id.stepcount)));
        StepsBlockService steps = new StepsBlockService(app());
        assertEquals(Arrays.asList(4300, 0, 1800), new ArrayList<>(steps.getStepSumsByDay().normalize().values()));
        // Waits until countSteps gives the same sum for true as for false.
        DashboardTest.until(() -> steps.countSteps(true).equals(steps.countSteps(false)));
    }

    @Test
    public void theMockFitbitPairsAtOnce() {
        register("mock@i8.example", "Mock");
        ChooseTrackerActivity screen = choose();
        // Offered only where there is no theme; its view still takes the click
        screen.findViewById(R.id.mockFitbitLabel).performClick();
        assertPaired(screen, "mock@i8.example", "MockFitbit");
    }

    @Test
    public void garminIsLinkedOnTheServersPage() {
        String email = "gert@i8.example";
        register(email, "Gert");
        ChooseTrackerActivity screen = choose();

        screen.findViewById(R.id.garminLabel).performClick();
        // The Garmin tracker starts the web activity asynchronously, so the test waits for the
        // request to be queued.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult web = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ServerConnectedTracker.REQUEST_CODE, web.requestCode);
        // The captured intent is replayed into a real WebViewActivity to see which page it loads.
        WebViewActivity link = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        WebView view = link.findViewById(R.id.webView);
        String page = shadowOf(view).getLastLoadedUrl();
        // The email is URL-encoded, so "@" appears as "%40".
        assertTrue(page, page.endsWith("/garmin/connect?email=gert%40i8.example"));
        // The user allows access, and the server's page leads to the callback
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.replace("/garmin/connect", "/auth/garmin/callback"));
        waitFor(link::isFinishing);

        // The web activity's result code is passed back to the chooser as the answer to its
        // request.
        shadowOf(screen).receiveResult(web.intent, shadowOf(link).getResultCode(), null);
        assertPaired(screen, email, "Garmin");
    }

    @Test
    public void unpairingInAccountSettingsLeadsToPairingAnotherTracker() {
        String email = "una@i8.example";
        register(email, "Una");
        DeviceService devices = new DeviceService(app());
        // A MockFitbit pairing is created locally and synced, and the test waits until the server
        // reports it before opening the settings.
        devices.newPairedDevice("MockFitbit", null);
        devices.syncPairedDeviceWithServer();
        waitFor(() -> serverDevice(email) != null);

        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        assertEquals("Tracker paired: MockFitbit", ((TextView) settings.findViewById(R.id.tracker)).getText().toString());
        settings.findViewById(R.id.unpair).performClick();
        // peekNextStartedActivity leaves the intent queued, so lastStarted can still take and
        // check it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ChooseTrackerActivity.class.getName(), lastStarted());
        assertNull(devices.getPairedDevice());

        ChooseTrackerActivity screen = choose();
        // No connection failure is queued in this test, and pairing is expected to follow straight
        // from the click.
        screen.findViewById(R.id.fitIcon).performClick();
        assertPaired(screen, email, GoogleFitApiStepTracker.NAME);
    }

    @Test
    public void theStepCounterLetsGoOfTheSensorWhenDestroyed() {
        backend();
        setPhoneCounts(true);
        ServiceController<StepCounterService> service = Robolectric.buildService(StepCounterService.class).create();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Creating the service registers exactly one sensor listener; destroying it must remove
        // that listener.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
