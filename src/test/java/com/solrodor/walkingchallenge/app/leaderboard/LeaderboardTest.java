/*
 * Tests the leaderboard screen against the live backend. Each test registers a user, uploads steps
 * and opens LeaderboardActivity in personal or team mode. It waits until the list adapter fills,
 * then compares rows with the same figures fetched straight from the REST model. The personal list
 * puts the user's own rows at positions 1 to 4, event statistics at 6 to 10, a title at 11 and
 * ranking rows from 12 on. Pull-to-refresh is driven by synthetic touch events plus a reflective
 * call to the refresh listener.
 */
package com.solrodor.walkingchallenge.app.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.helpers.DistanceHelpers;
import com.solrodor.helpers.Formatters;
import com.solrodor.model.GroupRanking;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Ranking;
import com.solrodor.model.Stat;
import com.solrodor.model.rest.AnalyzeQRRequest;
import com.solrodor.model.rest.AnalyzeQRResponse;
import com.solrodor.model.rest.RestGroupRanking;
import com.solrodor.model.rest.RestModel;
import com.solrodor.model.rest.RestRanking;
import com.solrodor.model.rest.RestStat;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.dashboard.DashboardTest;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The leaderboards show what the server computes from the steps its users uploaded; other tests'
 * users share the event, so the rows are checked against the server's answers.
 */
public class LeaderboardTest extends AppTestCase {

    /**
     * Stores one block with the given step count, its start time set that many milliseconds before
     * now (walk(3000) backdates it by 3 s). It then uploads every unsynchronized block and blocks
     * until the delegate reports done, so the server already counts the steps when the screen
     * asks.
     */
    private static void walk(int steps) throws Exception {
        StepsBlockService service = new StepsBlockService(app());
        service.persistStepsBlock(new Date(System.currentTimeMillis() - steps), steps, 600, false, 0);
        RecordingDelegate uploaded = new RecordingDelegate();
        // The delegate is set before the sync starts so its completion callback cannot be missed;
        // otherwise waitFor would run out.
        service.setServiceDelegate(uploaded);
        service.syncUnsynchronizedStepsBlocks();
        waitFor(uploaded::done);
    }

    private static LeaderboardActivity open(boolean group) {
        // The boolean extra switches between the team list (true) and the personal list (false).
        // setup() runs the activity through create, start and resume, so loading has begun when
        // this returns.
        Intent intent = new Intent(app(), LeaderboardActivity.class).putExtra("IsGroupLeaderboard", group);
        return Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
    }

    /** The texts a row shows under these ids. */
    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row on every call, so no recycled
        // view carries text over from another position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RestModel rest() {
        return ModelManager.getInstance(app()).getRest();
    }

    private static AnalyzeQRResponse.Rank myRank() {
        // Asks the server for the user's rank and total through the analyze-QR request; these are
        // the numbers the personal rows must match.
        return AppTestCase.<AnalyzeQRResponse>call(cb -> rest().getRestAnalyzeQR().performRequest(new AnalyzeQRRequest("---RANK---"), cb)).body.getRank();
    }

    /**
     * Pulls the list down far enough to refresh it. Robolectric draws nothing, so the spinner's
     * animation never ends; its listener is called as the end of that animation would.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Four events 20 ms apart (t, t+20, t+40, t+60): down at y 10, a small move to start the
        // drag, a move to 1200 well past the trigger distance, then release at 1200.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 1200, 1200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0));
        }
        assertTrue(swipe.isRefreshing());
        // The listener is private in SwipeRefreshLayout, so reflection is the only way to reach it
        // from here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void myRankingTheEventsStatisticsAndTheTopSteppersAndPullToRefresh() throws Exception {
        register("lea@i7.example", "Lea");
        walk(3000);
        DashboardTest.scanned();

        LeaderboardActivity screen = open(false);
        assertEquals("City Walking Challenge", screen.getTitle().toString());
        ListView list = screen.findViewById(R.id.contentList);
        // More than 12 rows means at least one ranking row exists at position 12. A rank value
        // other than "..." means the rank request has answered. The title at 11 shows the
        // statistics block is fully built.
        waitFor(() -> list.getAdapter().getCount() > 12 && !row(list, 1, R.id.value).equals("...")
                && row(list, 11, R.id.title).equals("Top City Walkers"));

        AnalyzeQRResponse.Rank mine = myRank();
        assertEquals("Ranking", row(list, 1, R.id.name));
        // A server rank of 4, for example, must read "#4".
        assertEquals("#" + mine.rank, row(list, 1, R.id.value));
        assertEquals(Formatters.stepsFormatter().format(mine.total), row(list, 2, R.id.value));
        assertEquals(Formatters.distanceFormatter().format(DistanceHelpers.stepsToMiles(mine.total)) + " Miles", row(list, 3, R.id.value));
        assertEquals("1", row(list, 4, R.id.value));

        // The event statistics for "citywalk", fetched directly so rows 6 to 10 can be compared
        // with them.
        Stat stat = AppTestCase.<RestStat.StatsList>call(cb -> rest().getRestStat().get("citywalk", cb)).body.getStat();
        assertEquals("Total steps", row(list, 6, R.id.name));
        assertEquals(Formatters.stepsFormatter().format(stat.getTotalSteps()), row(list, 6, R.id.value));
        assertEquals(stat.getYdayChamp(), row(list, 8, R.id.value));
        assertEquals(Formatters.dateTimeFormatter().format(stat.getEventStart()), row(list, 9, R.id.value));
        assertEquals(Formatters.dateTimeFormatter().format(stat.getEventEnd()), row(list, 10, R.id.value));

        List<Ranking> rankings = AppTestCase.<RestRanking.RankingsList>call(cb -> rest().getRestRanking().queryForEvent("citywalk", cb)).body.getRankings();
        // Twelve fixed rows come before the rankings, so 5 ranked users give 17 rows.
        assertEquals(12 + rankings.size(), list.getAdapter().getCount());
        // Starting at Long.MAX_VALUE lets the first row pass; each later row must have no more
        // steps than the one above it.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < rankings.size(); i++) {
            assertEquals("#" + (i + 1), row(list, 12 + i, R.id.rank));
            long steps = Formatters.stepsFormatter().parse(row(list, 12 + i, R.id.steps)).longValue();
            assertTrue(steps <= previous);
            previous = steps;
        }
        // Rank 1 sits at position 12, so rank r sits at 11 + r; rank 3, for example, is row 14.
        assertEquals("Lea", row(list, 11 + mine.rank, R.id.nick));
        assertEquals(Formatters.stepsFormatter().format(mine.total), row(list, 11 + mine.rank, R.id.steps));

        // mine was read before these extra 1000 steps, so after the refresh row 2 must show
        // mine.total + 1000.
        walk(1000);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeContainer);
        pull(swipe);
        waitFor(() -> row(list, 2, R.id.value).equals(Formatters.stepsFormatter().format(mine.total + 1000)));
        // The spinner must have stopped once the refreshed data arrived.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void groupsAreRankedByTheirMembersSteps() throws Exception {
        register("gil@i7.example", "Gil");
        walk(2000);

        ListView list = open(true).findViewById(R.id.contentList);
        waitFor(() -> list.getAdapter().getCount() > 0);

        List<GroupRanking> groups = AppTestCase.<RestGroupRanking.GroupRankingsList>call(cb -> rest().getRestGroupRanking().queryForEvent("citywalk", cb)).body.getGroupRankings();
        // One title row, then one row per group in the server's order.
        assertEquals(1 + groups.size(), list.getAdapter().getCount());
        assertEquals("Teams Rankings", row(list, 0, R.id.title));
        for (int i = 0; i < groups.size(); i++) {
            assertEquals("#" + (i + 1), row(list, 1 + i, R.id.rank));
            assertEquals(groups.get(i).getName(), row(list, 1 + i, R.id.name));
            assertEquals(Formatters.stepsFormatter().format(groups.get(i).getStepCount()), row(list, 1 + i, R.id.steps));
        }
        // Groups are ordered by step count, so the first has at least as many steps as the last.
        assertTrue(groups.get(0).getStepCount() >= groups.get(groups.size() - 1).getStepCount());
    }

    /**
     * Waits for the first ranking row at position 12 and returns the visibility of its flag view.
     */
    private static int flag(ListView list) {
        waitFor(() -> list.getAdapter().getCount() > 12);
        return list.getAdapter().getView(12, null, list).findViewById(R.id.flag).getVisibility();
    }

    @Test
    public void rankingRowsShowFlagsUnlessTheThemeHidesTheCountry() throws Exception {
        register("flo@i7.example", "Flo");
        walk(100);
        // The event's theme hides job titles and companies only
        assertEquals(View.VISIBLE, flag(open(false).findViewById(R.id.contentList)));
        // A theme that names no hidden attributes hides the default ones, the country among them
        DashboardTest.installTheme("AUTUMN");
        // The theme must be installed before the screen is opened, since the new screen reads it
        // when it is built.
        assertEquals(View.GONE, flag(open(false).findViewById(R.id.contentList)));
    }

    @Test
    public void withoutAnActiveEventBothLeaderboardsOpenEmpty() {
        // Only backend() is called here, with no registration or steps, and both modes are
        // expected to show zero rows.
        backend();
        for (boolean group : new boolean[]{false, true}) {
            ListView list = open(group).findViewById(R.id.contentList);
            assertEquals(0, list.getAdapter().getCount());
        }
    }
}
