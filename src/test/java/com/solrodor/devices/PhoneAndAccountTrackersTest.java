/*
 * Tests trackers that count steps without a band: the phone's step counter through
 * StepCounterService, Google Fit, a mock Fitbit, and Fitbit and Garmin accounts signed in through
 * web pages. Each test builds state with TrackerTestCase helpers such as register, pair, connect
 * and sync, and plays the outside party through Robolectric shadows and API test doubles. It then
 * checks stored step blocks, the last sync time and stored credentials. Several tests null a
 * manager's ourInstance by reflection, so the next lookup rebuilds it from stored preferences as a
 * new process would.
 */
package com.solrodor.devices;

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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.quamevo.android.auth.oauth.OAuthHmacCredential;
import com.quamevo.android.auth.oauth2.store.SharedPreferencesCredentialStore;
import com.solrodor.devices.mock.MockFitbit;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.HekaBackend;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.rest.RestStepsBlock;
import com.solrodor.testsupport.RecordingDelegate;
import com.solrodor.testsupport.TrackerTestCase;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.StepCounterService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

public class PhoneAndAccountTrackersTest extends TrackerTestCase {

    @Test
    public void phoneCountsStepCounterEventsInPeriodsAndRestartsAfterBoot() throws Exception {
        register("pia@walk.example", "Pia");
        pair(PhoneStepTracker.NAME, null, null);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Gives the shadow sensor manager a step counter for the service to listen to.
        shadowOf(sensors).addSensor(counter);
        // The system starts the service the tracker asks for and binds the tracker to it
        ServiceController<StepCounterService> service = Robolectric.buildService(StepCounterService.class).create().startCommand(0, 1);
        // Any bind to StepCounterService now receives this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepCounterService.class), service.get().onBind(null));

        assertEquals(PhoneStepTracker.NAME, connect().getName());
        // Connecting also asks the system to start StepCounterService, which shows up as the next
        // started service.
        assertEquals(StepCounterService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // A period lasts 50 ms here instead of a minute
        set(StepCounterService.class, "MAX_MS_PER_PERIOD", 50L);
        // The finally restores the one-minute period even if an event throws; otherwise the value
        // set on the class would carry into later tests.
        try {
            // Negative entries mean a 100 ms pause, twice the period. The others are cumulative
            // readings: 1010 and 1015 add 15 over the first reading, and 1040, after the second
            // pause, adds 25 that stay unstored.
            for (int count : new int[]{1000, -1, 1010, 1015, -1, 1040}) {
                if (count < 0) {
                    Thread.sleep(100);
                } else {
                    shadowOf(sensors).sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{count}).build());
                }
            }
        } finally {
            set(StepCounterService.class, "MAX_MS_PER_PERIOD", 60000L);
        }
        sync();
        // 1000 is the count since boot; the period with 25 more is still open
        assertEquals(15, storedSteps());

        // The device is made to report a step counter before the boot broadcast, which then leads
        // to StepCounterService being started again.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StepCounterService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void phoneSyncedBeforeItsServiceIsBoundEndsAndAReconnectStartsTheServiceAgain() throws Exception {
        register("pat@t19.example", "Pat");
        pair(PhoneStepTracker.NAME, null, null);
        ServiceController<StepCounterService> service = Robolectric.buildService(StepCounterService.class).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepCounterService.class), service.get().onBind(null));
        PhoneStepTracker phone = PhoneStepTracker.getInstance(activity);
        DeviceManager.Companion.getInstance(activity).setActive(phone);
        // The connect callback is ignored; only the binding and the service start matter here.
        phone.connect(device -> { });
        // The binding completes on the main looper, after this sync has asked
        sync();
        // Clears the record so the check below sees only a start caused by the reconnect.
        shadowOf(app()).clearStartedServices();

        phone.disconnect();
        // Disconnecting and connecting again must start the service anew, even though the first
        // sync ended before the binding.
        phone.connect(device -> { });
        assertEquals(StepCounterService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void googleFitAsksForConsentThenReadsStepsSinceTheLastSync() throws Exception {
        register("gina@walk.example", "Gina");
        long now = System.currentTimeMillis();
        // The last sync three hours ago is the lower bound for what is read.
        pair(GoogleFitApiStepTracker.NAME, null, new Date(now - 3 * HOUR));
        // Clears ranges that other tests left in the shared history double.
        Fitness.HistoryApi.clear();
        Fitness.HistoryApi.addSteps(now - 4 * HOUR, now - 4 * HOUR + 10 * MINUTE, 999);
        Fitness.HistoryApi.addSteps(now - 2 * HOUR, now - 2 * HOUR + 15 * MINUTE, 1200);
        Fitness.HistoryApi.addSteps(now - HOUR, now - HOUR + 10 * MINUTE, 800);
        // The PendingIntent is the resolution the failure carries; FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 on.
        PendingIntent consent = PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // The first connect fails with sign-in required, so the tracker must start that resolution
        // to get the user's consent.
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, consent));

        Connection connection = startConnect();
        // Idling lets the failure reach the tracker, which starts the resolution as an intent
        // sender for a result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(GoogleFitApiStepTracker.REQUEST_CODE, request.requestCode);
        // The user consents, and the choose-tracker screen connects again
        GoogleFitApiStepTracker.getInstance(activity).connect(null);
        // The original connection's device is set only once the retried connect succeeds, so the
        // test waits for it.
        waitFor(() -> connection.device != null);
        // A successful connect also subscribes to step count deltas.
        assertTrue(Fitness.RecordingApi.isSubscribed(DataType.TYPE_STEP_COUNT_DELTA));

        sync();
        List<StepsBlock> blocks = blocks();
        // The 999 steps four hours ago fall before the last sync and are skipped, leaving the 1200
        // and 800 blocks. The first lasts 15 minutes, which getDuration gives as 900 seconds.
        assertEquals(2, blocks.size());
        assertEquals(1200, blocks.get(0).getCount());
        assertEquals(15 * 60, blocks.get(0).getDuration());
        assertEquals(800, blocks.get(1).getCount());
        // The last sync moves to the end of the newest range, 50 minutes ago.
        assertEquals(new Date(now - HOUR + 10 * MINUTE), paired().getLastSync());
    }

    @Test
    public void mockFitbitMakesUpTodaysTotalFromTheTimeWalked() throws Exception {
        register("mo@walk.example", "Mo");
        pair(MockFitbit.NAME, null, null);
        assertEquals(MockFitbit.NAME, connect().getName());

        // The mock's total depends on the clock at sync time, so the test brackets it. At 10:30
        // before and 10:31 after, the total must lie between 630 and 631 times STEPS_PER_MINUTE.
        long before = minutesToday();
        RecordingDelegate synced = sync();
        long after = minutesToday();

        long stored = storedSteps();
        assertTrue(stored + " steps", stored >= before * MockFitbit.STEPS_PER_MINUTE && stored <= after * MockFitbit.STEPS_PER_MINUTE);
        // Progress is reported only at 0 and 100.
        assertEquals(Arrays.asList(0, 100), synced.progress);
    }

    /**
     * Whole minutes since local midnight, rounded down: 10:30:45 gives 630.
     */
    private static long minutesToday() {
        Date now = new Date();
        return (now.getTime() - DateHelpers.startOfDay(now, 0).getTime()) / MINUTE;
    }

    /** Signs in to Fitbit afresh through the OAuth dialog, which hands back the given token. */
    private Fitbit signedInToFitbit(String token) {
        // A one-slot array lets the lambda record the device it is handed.
        ConnectedDevice[] connected = new ConnectedDevice[1];
        Fitbit fitbit = new Fitbit(activity);
        // Forgetting first forces the OAuth dialog even if an earlier sign-in was stored.
        fitbit.forget();
        fitbit.connect(device -> connected[0] = device);
        // Idling shows the dialog fragment, which is then found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("oauth_dialog");
        WebView page = dialog.getView().findViewById(android.R.id.primary);
        // Feeds the page a redirect to the callback with the token in the URL fragment, as the
        // sign-in page would after the user allows access.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://localhost/Callback#access_token=" + token + "&token_type=Bearer&expires_in=2592000");
        // The connect callback receives this same Fitbit once the token is taken.
        waitFor(() -> connected[0] == fitbit);
        return fitbit;
    }

    @Test
    public void fitbitSignInIsStoredAndReconnectsWithoutTheDialogAfterARestart() throws Exception {
        signedInToFitbit("fit-token");

        // A new process knows only what was stored
        set(FitbitManager.class, "ourInstance", null);
        ConnectedDevice[] connected = new ConnectedDevice[1];
        // A freshly built activity plays the restarted app's screen.
        BluetoothActivity restarted = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        Fitbit again = new Fitbit(restarted);
        // The stored credential alone makes it count as connected.
        assertTrue(again.isConnected());
        again.connect(device -> connected[0] = device);
        waitFor(() -> connected[0] == again);
        // No dialog means the connection came from storage.
        assertNull(restarted.getFragmentManager().findFragmentByTag("oauth_dialog"));
        // The stored access token is the one the redirect carried.
        assertEquals("fit-token", FitbitManager.Companion.getInstance(restarted).getCredential().getAccessToken());
    }

    @Test
    public void fitbitSyncEndsWhenFitbitRefusesTheTokenAndForgetSignsOutAfterARestart() throws Exception {
        register("fay@t19.example", "Fay");
        pair("Fitbit", null, null);
        // A token the Fitbit web API does not know
        Fitbit fitbit = signedInToFitbit("fay-revoked");
        DeviceManager.Companion.getInstance(activity).setActive(fitbit);
        sync();
        // The sync still ends, with no steps stored.
        assertEquals(0, storedSteps());

        set(FitbitManager.class, "ourInstance", null);
        Fitbit again = new Fitbit(activity);
        // The credential read back from storage counts as connected until forget removes it.
        assertTrue(again.isConnected());
        again.forget();
        assertFalse(again.isConnected());
    }

    @Test
    public void garminManagerRestoresItsStoredTokenUntilForgotten() throws Exception {
        set(GarminManager.class, "ourInstance", null);
        GarminManager.init(activity);
        GarminManager garmin = GarminManager.getInstance();
        // Writes an OAuth 1 HMAC credential, with token and token secret, straight into the
        // manager's preferences file under its client id.
        new SharedPreferencesCredentialStore(app(), garmin.getCredentialsStorePreferencesFile(), new JacksonFactory())
                .store(garmin.getClientID(), new OAuthHmacCredential(garmin.getClientID(), garmin.getClientSecret())
                        .setAccessToken("gar-token").setTokenSharedSecret("gar-secret"));
        // The manager reads the credential back from storage, secret included.
        assertEquals("gar-secret", ((OAuthHmacCredential) garmin.getCredential()).getTokenSharedSecret());
        garmin.forget();
        // After forget, no credential remains.
        assertNull(garmin.getCredential());
    }

    @Test
    public void garminIsLinkedOnTheServersPageThenItsStepsComeFromTheServer() throws Exception {
        String email = "gary@walk.example";
        register(email, "Gary");
        long now = System.currentTimeMillis();
        // Two 600-second blocks of 2100 and 1400 steps go straight to the server before Garmin is
        // linked.
        upload(now - 3 * HOUR, 2100);
        upload(now - 2 * HOUR, 1400);

        ConnectedDevice[] linked = new ConnectedDevice[1];
        Garmin garmin = new Garmin(activity);
        // Connecting opens the server's Garmin page in WebViewActivity for a result.
        garmin.connect(device -> linked[0] = device);
        // The start happens asynchronously, so the test waits until it is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult web = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ServerConnectedTracker.REQUEST_CODE, web.requestCode);
        // Robolectric does not start the activity, so it is built from the very intent.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        WebView view = page.findViewById(R.id.webView);
        String server = HekaBackend.DEFAULT.restUrl();
        // The page is the server's connect page for the user's email, URL-encoded.
        assertEquals(server + "/garmin/connect?email=" + Uri.encode(email), shadowOf(view).getLastLoadedUrl());
        // The user allows access on the server's page
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server + "/auth/garmin/callback?email=" + Uri.encode(email));
        // The callback URL makes the page finish with RESULT_OK.
        waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The test calls the pending connection handler itself; after that, the connect callback
        // holds the Garmin tracker.
        garmin.callPendingConnectionHandler();
        assertEquals(garmin, linked[0]);

        pair(Garmin.NAME, null, null);
        assertEquals(Garmin.NAME, connect().getName());
        sync();
        // 2100 + 1400 = 3500: the steps come from the server's blocks.
        assertEquals(3500, storedSteps());
        // A third upload an hour ago appears as a third block on the next sync.
        upload(now - HOUR, 600);
        sync();
        List<StepsBlock> blocks = blocks();
        assertEquals(3, blocks.size());
        assertEquals(new Date(now - HOUR), blocks.get(2).getStart());
        // Here the last sync becomes the newest block's start time.
        assertEquals(blocks.get(2).getStart(), paired().getLastSync());
    }

    /**
     * Posts one 600-second block through the app's REST client. The call helper returns the reply
     * as an Answer, and a null body fails the calling test.
     */
    private static void upload(long start, int count) {
        StepsBlock block = new StepsBlock();
        block.setStart(new Date(start));
        block.setCount(count);
        block.setDuration(600);
        Answer<RestStepsBlock.Wrapper> answer = call(cb -> ModelManager.getInstance(app()).getRest()
                .getRestStepsBlock().create(new RestStepsBlock.Wrapper(block), cb));
        assertNotNull(answer.body);
    }
}
