/*
 * Registers two walkers for the same event, uploads each one's steps to the test server, then
 * reads the server's rankings, group rankings, event stats and the current user's rank through the
 * REST model. walk waits for its upload to finish before returning, so the next registration
 * starts only after the previous user's steps are on the server.
 */
package com.solrodor.model.rest;

import static org.junit.Assert.assertEquals;

import com.solrodor.model.ModelManager;
import com.solrodor.model.Ranking;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The leaderboard's REST answers, computed by the server from the steps its users uploaded.
 */
public class LeaderboardRestTest extends AppTestCase {

    private static void walk(String email, String nickName, int steps) throws Exception {
        register(email, nickName, "TEAMSTEPS");
        StepsBlockService service = new StepsBlockService(app());
        // One block of the given steps, 600 seconds long, starting a minute ago.
        service.persistStepsBlock(new Date(System.currentTimeMillis() - 60000), steps, 600, false, 0);
        RecordingDelegate uploaded = new RecordingDelegate();
        service.setServiceDelegate(uploaded);
        service.syncUnsynchronizedStepsBlocks();
        // The upload runs asynchronously; waitFor blocks until the delegate reports it done.
        waitFor(uploaded::done);
    }

    @Test
    public void rankingsGroupRankingsStatsAndMyRankComeFromUploadedSteps() throws Exception {
        walk("jon@walk.example", "Jon", 4000);
        walk("kim@walk.example", "Kim", 9000);
        RestModel rest = ModelManager.getInstance(app()).getRest();

        // The explicit type argument is needed because the result is chained, so Java cannot infer
        // it from an assignment target; the 9000-step user ranks above the 4000-step one.
        List<Ranking> rankings = AppTestCase.<RestRanking.RankingsList>call(cb -> rest.getRestRanking().queryForEvent("teamsteps", cb)).body.getRankings();
        assertEquals("Kim", rankings.get(0).getNickName());
        assertEquals(9000, rankings.get(0).getStepCount());
        assertEquals(2, rankings.get(1).getRank());

        RestGroupRanking.GroupRankingsList groups = AppTestCase.<RestGroupRanking.GroupRankingsList>call(cb -> rest.getRestGroupRanking().queryForEvent("teamsteps", cb)).body;
        assertEquals("Blue Team", groups.getGroupRankings().get(0).getName());
        // Both users fall in the same group, so its total is 4000 + 9000 = 13000.
        assertEquals(13000, groups.getGroupRankings().get(0).getStepCount());

        RestStat.StatsList stats = AppTestCase.<RestStat.StatsList>call(cb -> rest.getRestStat().get("teamsteps", cb)).body;
        assertEquals(13000, stats.getStat().getTotalSteps());

        AnalyzeQRResponse mine = AppTestCase.<AnalyzeQRResponse>call(cb -> rest.getRestAnalyzeQR().performRequest(new AnalyzeQRRequest("---RANK---"), cb)).body;
        // The rank answer belongs to the user registered last: first place with 9000 steps.
        assertEquals(1, mine.getRank().rank);
        assertEquals(9000, mine.getRank().total);
    }
}
