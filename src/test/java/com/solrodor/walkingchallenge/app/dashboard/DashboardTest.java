/*
 * Tests the dashboard: the sync from the paired tracker, the day pages, the history chart and
 * list, the battery display, the menu items, websocket messages, logout and the hotel list. The
 * helpers build state through the app's services and DAOs. until advances the main looper's clock
 * on every poll, so delayed tasks run while a condition is awaited. band pairs a band whose
 * support library reports 64%. synced waits out one sync through the progress bar, and day finds a
 * day page by its date label.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fitpolo.support.MokoSupport;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.FitPolo;
import com.solrodor.devices.mock.MockFitbit;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.helpers.Formatters;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Device;
import com.solrodor.model.Event;
import com.solrodor.model.HekaBackend;
import com.solrodor.model.Message;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Ticket;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestStepsBlock;
import com.solrodor.services.ThemeService;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.services.user.UserService;
import com.solrodor.testsupport.RecordingDelegate;
import com.solrodor.testsupport.TrackerTestCase;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

public class DashboardTest extends TrackerTestCase {

    /** Like waitFor, but the app's clock moves on too, so its delayed steps run. */
    public static void until(BooleanSupplier condition) {
        // Each poll first runs 100 ms of the main looper's simulated time, so a step posted with a
        // delay of 250 ms runs on the third poll.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static DashboardActivity open() {
        // Each call builds a new dashboard with setup, which runs it through to resume.
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** A booster ticket the user scanned while offline. */
    public static void scanned() {
        TicketService tickets = new TicketService(app());
        Ticket ticket = new Ticket();
        ticket.setGrantTime(new Date());
        ticket.setValue("CITY-BOOST");
        // The ticket code is looked up by its code string, so it must exist for the current event.
        ticket.setTicketCode(tickets.findTicketCodeByCode("CITY-BOOST"));
        ticket.setBooster(500);
        ticket.setAttendance(tickets.getAttendance());
        // The ticket is stored on the phone through the ticket service; the start test waits until
        // no unsynchronized ticket is left.
        tickets.createTicket(ticket);
    }

    /** The band the pairing screen found and made active, here at 64% and without steps. */
    private FitPolo band(Date lastBatteryUpdate, int percent) throws Exception {
        // Resets the support library's shared state and sets the battery the band will report, 64,
        // while the stored device keeps the percent passed in.
        MokoSupport.getInstance().reset();
        MokoSupport.getInstance().setBattery(64);
        FitPolo band = new FitPolo("FP 0C-07", activity.getBluetoothAdapter().getRemoteDevice("F0:0F:00:00:07:01"), activity);
        pair(band.getName(), band.getAddress(), new Date());
        Device device = paired();
        device.setBatteryPercent(percent);
        device.setLastBatteryUpdate(lastBatteryUpdate);
        ModelManager.getInstance(app()).getModel().getDeviceDao().update(device);
        // Making the band active in the device manager is what lets the dashboard talk to it.
        DeviceManager.Companion.getInstance(activity).setActive(band);
        return band;
    }

    /** Waits for a sync from the tracker to end: the progress bar fills, then is reset. */
    public static void synced(DashboardActivity dashboard) {
        ProgressBar progress = dashboard.findViewById(R.id.syncProgress);
        // Waiting for 0 alone would pass before a sync even starts, so the bar must first reach
        // 100.
        until(() -> progress.getProgress() == 100);
        until(() -> progress.getProgress() == 0);
    }

    private static List<DailyStepsFragment> days(DashboardActivity dashboard) {
        List<DailyStepsFragment> days = new ArrayList<>();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            // Pages whose view is gone are skipped, so day can always call getView.
            if (fragment instanceof DailyStepsFragment && fragment.getView() != null) days.add((DailyStepsFragment) fragment);
        }
        return days;
    }

    public static DailyStepsFragment day(DashboardActivity dashboard, String label) {
        for (DailyStepsFragment day : days(dashboard)) {
            if (text(day.getView().findViewById(R.id.date)).equals(label)) return day;
        }
        // Null while no page with that label has a view, which until takes as not yet.
        return null;
    }

    @Test
    public void startSyncsTheTrackerShowsTodayAndEarlierDaysAndUploadsBlocksAndTickets() throws Exception {
        register("sia@i7.example", "Sia");
        // The date two days back gives the pager three pages, and it opens on today at index 2.
        pair(MockFitbit.NAME, null, DateHelpers.startOfDay(new Date(), -2));
        scanned();

        DashboardActivity dashboard = open();
        assertEquals("Sia's Dashboard", dashboard.getTitle().toString());
        // Before the progress runs, the sync message names the tracker it is connecting to.
        until(() -> text(dashboard.findViewById(R.id.syncMessage)).equals("Connecting to MockFitbit ..."));
        synced(dashboard);

        ViewPager pager = dashboard.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Today's page and the one before it, each with its day's total
        StepsBlockService steps = new StepsBlockService(app());
        StepSums sums = steps.getStepSumsByDay().normalize();
        // With three days held, index 1 is the middle one, the day before today.
        LocalDate yesterday = sums.getDateAtIndex(1);
        assertTrue(sums.get(yesterday) > 0);
        // Other pages are labelled by their date, while today's page has a fixed title.
        until(() -> day(dashboard, "Today's Steps") != null && day(dashboard, yesterday.toString()) != null);
        assertEquals(Formatters.stepsFormatter().format(sums.get(LocalDate.getToday())),
                text(day(dashboard, "Today's Steps").getView().findViewById(R.id.stepcount)));
        assertEquals(Formatters.stepsFormatter().format(sums.get(yesterday)),
                text(day(dashboard, yesterday.toString()).getView().findViewById(R.id.stepcount)));
        Date synced = paired().getLastSync();
        assertTrue(DateHelpers.isToday(synced));
        // After the sync the message changes to the last sync time, formatted by the app's date
        // and time formatters.
        assertEquals("Last steps synced " + Formatters.dateFormatter().format(synced) + " "
                + Formatters.timeFormatter().format(synced), text(dashboard.findViewById(R.id.syncMessage)));
        TicketService tickets = new TicketService(app());
        // The upload is complete when no ticket is unsynchronized and countSteps gives the same
        // total with true and with false.
        until(() -> tickets.findUnsynchronizedTickets().isEmpty() && steps.countSteps(true).equals(steps.countSteps(false)));
    }

    @Test
    public void withoutAPairedTrackerTheSyncAsksToPairAndOpensTheTrackerChoice() {
        register("noa@i7.example", "Noa");
        DashboardActivity dashboard = open();
        // With no paired device the sync cannot start and asks to pair in a PAIR_DEVICE dialog.
        until(() -> dashboard.getSupportFragmentManager().findFragmentByTag("PAIR_DEVICE") != null);

        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("PAIR_DEVICE");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Pair Tracker ?", text(alert.findViewById(android.R.id.message)));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's handler, after which the tracker choice is recorded as started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChooseTrackerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyTabsChartAndListTheDaysAndPagingMovesTheHighlight() throws Exception {
        User user = register("hal@i7.example", "Hal");
        // One step block and a paired tracker give the logout something to delete.
        StepsBlockService steps = new StepsBlockService(app());
        int[] counts = {4400, 2200, 1100};
        for (int d = 0; d < 3; d++) {
            // Each block lies one hour into its day: d = 0 is two days ago with 4400 steps, d = 1
            // is yesterday with 2200, and d = 2 is today with 1100.
            steps.persistStepsBlock(new Date(DateHelpers.startOfDay(new Date(), d - 2).getTime() + HOUR), counts[d], 600, false, 0);
        }
        DashboardActivity dashboard = open();
        ViewPager pager = dashboard.findViewById(R.id.pager);
        LineChart chart = dashboard.findViewById(R.id.chart);
        // Data set 1 holds the single marked entry, so a size of 1 shows the chart has been
        // filled.
        until(() -> pager.getAdapter() != null && chart.getData().getDataSets().get(1).getYVals().size() == 1);

        ShadowTabHost tabs = Shadow.extract(dashboard.findViewById(R.id.tabHost));
        assertEquals("Trend", ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag("Tab One"))).getIndicatorLabel());
        assertEquals("List", ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag("Tab Two"))).getIndicatorLabel());
        // Fewer than 7 days: the line starts after 4 empty days, and today is marked
        List<Entry> line = chart.getData().getDataSets().get(0).getYVals();
        assertEquals(3, line.size());
        for (int d = 0; d < 3; d++) {
            // With a seven-slot axis ending today, the three days fill slots 7 - 3 = 4 through 6.
            assertEquals(4 + d, line.get(d).getXIndex());
            assertEquals(counts[d], line.get(d).getVal(), 0);
        }
        Entry marked = chart.getData().getDataSets().get(1).getYVals().get(0);
        // Today, in the last slot 6, is marked with its 1100 steps.
        assertEquals(6, marked.getXIndex());
        assertEquals(1100, marked.getVal(), 0);

        // The list: newest first, distances in miles unless the user is metric
        ListView list = dashboard.findViewById(R.id.steplist);
        assertEquals(3, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("1,100 Steps", text(newest.findViewById(R.id.historystepcount)));
        // 1100 steps show as 0.50 miles, which fixes the steps-to-distance ratio used below.
        assertEquals("0.50 Miles", text(newest.findViewById(R.id.historymiles)));
        View oldest = list.getAdapter().getView(2, null, list);
        assertEquals(new java.text.SimpleDateFormat("MMM dd").format(DateHelpers.startOfDay(new Date(), -2)).toUpperCase(),
                text(oldest.findViewById(R.id.historydate)));
        assertEquals("4,400 Steps", text(oldest.findViewById(R.id.historystepcount)));
        user.setMetric(true);
        ModelManager.getInstance(app()).getModel().getUserDao().update(user);
        // 4400 steps are four times that, 2.00 miles, and 2 × 1.609 gives 3.22 kilometers once the
        // user is metric; the row is built again after the stored user is updated.
        assertEquals("3.22 Kilometers", text(list.getAdapter().getView(2, null, list).findViewById(R.id.historymiles)));

        until(() -> day(dashboard, "Today's Steps") != null);
        // Paging left from today moves the pager and the chart's marker one day back, to slot 5
        // with yesterday's 2200.
        day(dashboard, "Today's Steps").getView().findViewById(R.id.leftchevron).performClick();
        until(() -> chart.getData().getDataSets().get(1).getYVals().get(0).getXIndex() == 5);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2200, chart.getData().getDataSets().get(1).getYVals().get(0).getVal(), 0);
    }

    @Test
    public void aBandsBatteryIsShownAsAPercentageOnceRead() throws Exception {
        register("bea@i7.example", "Bea");
        // A stored percent of 0 and no update time, so the dashboard has no earlier reading.
        band(null, 0);
        DashboardActivity dashboard = open();
        TextView label = dashboard.findViewById(R.id.batteryLabel);
        assertEquals(View.VISIBLE, label.getVisibility());
        // Nothing has been read yet, so the label shows ?% until the band's 64 arrives.
        assertEquals("?%", text(label));

        until(() -> paired().getBatteryPercent() == 64);
        // One more simulated minute lets the label update that follows the stored reading run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("64%", text(label));
        assertEquals(64, ((ProgressBar) dashboard.findViewById(R.id.batteryValue)).getProgress());
    }

    @Test
    public void aBatteryReadingIsRefreshedOnlyWhenOlderThanFiveMinutes() throws Exception {
        register("ben@i7.example", "Ben");
        // A reading three minutes old is within five minutes, so after the sync the stored 50
        // stays instead of the band's 64.
        band(new Date(System.currentTimeMillis() - 3 * 60000), 50);
        DashboardActivity dashboard = open();
        synced(dashboard);
        assertEquals("50%", text(dashboard.findViewById(R.id.batteryLabel)));
        assertEquals(50, paired().getBatteryPercent());

        Device device = paired();
        // Six minutes old is past the limit, so the next sync reads the band again.
        device.setLastBatteryUpdate(new Date(System.currentTimeMillis() - 6 * 60000));
        ModelManager.getInstance(app()).getModel().getDeviceDao().update(device);
        // Clicking the top panel starts another sync.
        dashboard.findViewById(R.id.topPanel).performClick();
        synced(dashboard);
        until(() -> paired().getBatteryPercent() == 64);
    }

    @Test
    public void findMyTrackerBuzzesTheBand() throws Exception {
        register("fay@i7.example", "Fay");
        band(new Date(), 80);
        DashboardActivity dashboard = open();
        // Shown for this band, while the MockFitbit of the menu test leaves it hidden.
        assertTrue(menu(dashboard).findItem(R.id.action_find_my_tracker).isVisible());

        shadowOf(dashboard).clickMenuItem(R.id.action_find_my_tracker);
        // The support library counts shake commands, so one buzz ends the wait.
        until(() -> MokoSupport.getInstance().getShakeCount() == 1);
    }

    private static Menu menu(DashboardActivity dashboard) {
        // Idling first lets the toolbar menu be inflated and updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = dashboard.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    private static Intent choose(DashboardActivity dashboard, int item) {
        shadowOf(dashboard).clickMenuItem(item);
        // Null when the item started no activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, String title, String path) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("Title"));
        assertEquals(HekaBackend.DEFAULT.restUrl() + path, intent.getStringExtra("ContentUrl"));
    }

    @Test
    public void menuItemsFollowTheThemeAndOpenTheirScreens() throws Exception {
        register("mia@i7.example", "Mia");
        pair(MockFitbit.NAME, null, new Date());
        DashboardActivity dashboard = open();
        Menu menu = menu(dashboard);
        // The bundled theme gives the custom pages their titles and hides the hotel map.
        assertEquals("Walking FAQ", menu.findItem(R.id.action_ada_content).getTitle().toString());
        assertEquals("Send feedback", menu.findItem(R.id.action_ada_wellness).getTitle().toString());
        assertFalse(menu.findItem(R.id.action_ada_hotelmap).isVisible());
        assertFalse(menu.findItem(R.id.action_find_my_tracker).isVisible());
        assertTrue(menu.findItem(R.id.action_group_leaderboard).isVisible());

        Intent custom = choose(dashboard, R.id.action_ada_content);
        assertPage(custom, "Walking FAQ", "/walkfaq");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, custom).setup().get();
        assertEquals("Walking FAQ", page.getTitle().toString());
        // The page activity loads the URL from its intent into the web view.
        assertEquals(HekaBackend.DEFAULT.restUrl() + "/walkfaq", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertPage(choose(dashboard, R.id.action_ada_wellness), "Send feedback", "/walkfeedback");
        // The fixed feedback and FAQ items open the same paths as the theme's custom items.
        assertPage(choose(dashboard, R.id.action_feedback), "Feedback", "/walkfeedback");
        assertPage(choose(dashboard, R.id.action_faq), "FAQ", "/walkfaq");
        assertEquals(AccountSettingsActivity.class.getName(), choose(dashboard, R.id.action_account_settings).getComponent().getClassName());
        Intent leaderboard = choose(dashboard, R.id.action_leaderboard);
        assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
        assertFalse(leaderboard.getBooleanExtra("IsGroupLeaderboard", false));
        assertTrue(choose(dashboard, R.id.action_group_leaderboard).getBooleanExtra("IsGroupLeaderboard", false));

        // A theme without custom pages, leaderboards or groups hides their items
        installTheme("AUTUMN");
        // A new dashboard is opened so its menu is built from the newly installed theme.
        menu = menu(open());
        for (int item : new int[]{R.id.action_ada_content, R.id.action_ada_wellness, R.id.action_leaderboard, R.id.action_group_leaderboard}) {
            assertFalse(menu.findItem(item).isVisible());
        }
    }

    /** Replaces the app's theme by the one of the event with this activation code. */
    public static void installTheme(String activationCode) {
        Event event = new Event();
        event.setActivationCode(activationCode);
        ThemeService themes = new ThemeService(app());
        RecordingDelegate delegate = new RecordingDelegate();
        themes.setServiceDelegate(delegate);
        themes.downloadTheme(event);
        // The download reports to the delegate asynchronously; waiting for done and then checking
        // for a null failure makes a failed download fail the test here.
        waitFor(delegate::done);
        assertNull(delegate.failure);
    }

    private static Message stored() {
        try {
            List<Message> messages = ModelManager.getInstance(app()).getModel().getMessageDao().queryForAll();
            // Only the first stored message is read, and the tests compare its id with the one
            // just pushed.
            return messages.isEmpty() ? null : messages.get(0);
        } catch (SQLException e) {
            // The checked SQLException becomes an AssertionError, so this can be called inside
            // waitFor's lambda.
            throw new AssertionError(e);
        }
    }

    private static boolean shows(DashboardActivity dashboard, int messageId) {
        Message message = stored();
        // Both the stored message and an open MESSAGE dialog are required, so storing alone does
        // not count as shown.
        return message != null && message.getMessageId() == messageId
                && dashboard.getSupportFragmentManager().findFragmentByTag("MESSAGE") != null;
    }

    @Test
    public void websocketMessagesShowWhileTheDashboardIsOpenAndMissedOnesAfterReturning() throws Exception {
        register("wes@i7.example", "Wes");
        // pushMessage returns the id of the new message, which is compared later with the stored
        // one.
        int before = backend().pushMessage("citywalk", "<p>Welcome, walkers</p>", 300, 200);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        // Messages sent before the user came arrive once the socket is subscribed
        waitFor(() -> shows(dashboard, before));
        Toolbar bar = dashboard.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The connected logo marks a subscribed socket.
        assertEquals(R.drawable.connected, shadowOf(bar.getLogo()).getCreatedFromResId());

        int now = backend().pushMessage("citywalk", "<p>Halfway there</p>", 300, 200);
        waitFor(() -> shows(dashboard, now));

        controller.pause();
        int missed = backend().pushMessage("citywalk", "<p>Missed you</p>", 300, 200);
        // Gives the pushed message 300 ms to arrive; idling then shows the paused dashboard did
        // not take it, because the stored id is still the previous one.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now, stored().getMessageId());
        controller.resume();
        // On resume the missed message is fetched and shown.
        waitFor(() -> shows(dashboard, missed));

        // Without a session the server closes the socket
        controller.pause();
        // Dropping the cookies removes the session, so the server closes the socket opened on
        // resume and the logo turns to disconnected.
        ModelManager.getInstance(app()).getRest().forgetCookies();
        controller.resume();
        waitFor(() -> shadowOf(bar.getLogo()).getCreatedFromResId() == R.drawable.disconnected);
    }

    @Test
    public void logoutDeletesTheLocalDataAndTheSessionAndOpensTheLogin() throws Exception {
        register("lou@i7.example", "Lou");
        pair(MockFitbit.NAME, null, new Date());
        new StepsBlockService(app()).persistStepsBlock(new Date(), 500, 600, false, 0);
        DashboardActivity dashboard = open();

        Intent login = choose(dashboard, R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exactly these two flags, which clear the screens above the login.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertTrue(dashboard.isFinishing());
        assertNull(new UserService(app()).getCurrentUser());
        assertNull(paired());
        assertEquals(0, ModelManager.getInstance(app()).getModel().getStepsBlockDao().countOf());
        // The app's cookie handler is the default CookieManager; an empty store means the session
        // cookie is gone.
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        Answer<RestStepsBlock.StepsBlockList> answer = call(cb -> ModelManager.getInstance(app()).getRest()
                .getRestStepsBlock().get(null, "UTC", cb));
        // A steps request without a session is refused by the server with status 401.
        assertEquals(401, answer.error.getResponse().getStatus());
    }

    @Test
    public void hotelMapListsTheShippedHotelsAndOpensTheirMaps() {
        backend();
        HotelMapActivity hotels = Robolectric.buildActivity(HotelMapActivity.class).setup().get();
        ListView list = hotels.findViewById(R.id.hotelList);
        // The list holds five hotels, the first with its distance in miles and in steps.
        assertEquals(5, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Harbourside Hotel", text(first.findViewById(R.id.hotelName)));
        assertEquals("12 Quay Street", text(first.findViewById(R.id.hotelAddress)));
        assertEquals("0.5 Miles", text(first.findViewById(R.id.milesView)));
        assertEquals("1100 Steps", text(first.findViewById(R.id.stepsView)));

        first.findViewById(R.id.mapButton).performClick();
        Intent map = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent queries the address with spaces encoded as +, as in 12+Quay+Street.
        assertEquals("geo:0,0?q=12+Quay+Street", map.getDataString());
    }

    @Test
    public void theDayPagesAreBuiltAgainAfterARotationAndShowNewSums() throws Exception {
        register("rot@i7.example", "Rot");
        StepsBlockService steps = new StepsBlockService(app());
        steps.persistStepsBlock(new Date(), 1200, 600, false, 0);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The day pages must exist before the rotation, so rebuilding them is what is tested.
        until(() -> day(controller.get(), "Today's Steps") != null);
        // Recreate rebuilds the activity as a rotation does; the new instance must set up its
        // pager again.
        controller.recreate();
        DashboardActivity dashboard = controller.get();
        ViewPager pager = dashboard.findViewById(R.id.pager);
        until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        // A second block today raises the sum from 1200 to 1200 + 300 = 1500, shown as 1,500 once
        // the adapter gets the new sums.
        steps.persistStepsBlock(new Date(), 300, 600, false, 0);
        ((DailyStepsPageAdapter) pager.getAdapter()).setStepSums(steps.getStepSumsByDay().normalize());
        until(() -> text(day(dashboard, "Today's Steps").getView().findViewById(R.id.stepcount)).equals("1,500"));
    }
}
