/*
 * Drives the Twitter step-booster flow end to end under Robolectric: scanning CITY-TWEET must
 * start TwitterActivity with the handle and a 250-step boost, and no ticket is stored yet at that
 * point. Each step builds the activity the previous one started from its recorded intent and feeds
 * results back with receiveResult. The camera app is imitated by writing picture bytes into the
 * file named by the capture intent's output URI. The first test drives sign-in and ends at the
 * grant dialog. The second starts with an active Twitter session and clears the code's hashtag to
 * check the composer text without it.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import static com.solrodor.walkingchallenge.app.scanqr.StepBoosterTest.dialog;
import static com.solrodor.walkingchallenge.app.scanqr.StepBoosterTest.message;
import static com.solrodor.walkingchallenge.app.scanqr.StepBoosterTest.qrPicture;
import static com.solrodor.walkingchallenge.app.scanqr.StepBoosterTest.scan;
import static com.solrodor.walkingchallenge.app.scanqr.StepBoosterTest.started;
import static com.solrodor.walkingchallenge.app.scanqr.StepBoosterTest.stepBooster;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.camerakit.CameraKitView;
import com.solrodor.model.Ticket;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.twitter.NotifyTweetCompleteActivity;
import com.solrodor.walkingchallenge.app.twitter.TwitterActivity;
import com.solrodor.walkingchallenge.app.twitter.TwitterLoginActivity;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A Twitter step-booster code: the scan hands it to TwitterActivity, which signs in when needed,
 * takes a photo and opens the composer; the posted tweet grants the code's ticket and boost.
 */
public class TwitterCodeTest extends AppTestCase {

    @After
    public void noPicture() {
        // The frame is static on CameraKitView, so clearing it after each test keeps a picture
        // from carrying into later tests.
        CameraKitView.setFrame(null);
    }

    /** Scans the Twitter code and returns the intent of the tweet screen it opens. */
    private static Intent scanTwitterCode() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scan(stepBooster(), "CITY-TWEET");
        Intent twitter = started(TwitterActivity.class.getName());
        assertEquals("@citywalkers", twitter.getStringExtra("twitterHandle"));
        assertEquals(250, twitter.getIntExtra("booster", 0));
        // The ticket is granted only after the tweet is posted, so right after the scan the count
        // must still be zero.
        assertEquals(0, new TicketService(app()).getTicketCount());
        return twitter;
    }

    /** The camera takes the photo the tweet screen asks for; Tweet then opens the composer. */
    private static ComposerActivity photoAndTweet(Activity twitter) throws Exception {
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes into the app's external Pictures directory under the last segment of the output
        // URI, as the camera app would before returning RESULT_OK. Any bytes do here, so
        // qrPicture's image is reused as the selfie.
        try (OutputStream photo = new FileOutputStream(
                new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            photo.write(qrPicture("a selfie"));
        }
        shadowOf(twitter).receiveResult(camera, Activity.RESULT_OK, null);
        Button tweet = twitter.findViewById(R.id.tweetButton);
        // The assert shows that the camera result reached the tweet screen and enabled Tweet.
        assertTrue(tweet.isEnabled());
        tweet.performClick();
        Intent composer = started(ComposerActivity.class.getName());
        return Robolectric.buildActivity(ComposerActivity.class, composer).setup().get();
    }

    private static ViewGroup form(ComposerActivity composer) {
        // The composer's form is the first child of the content view. tweetText reads its first
        // child as the text field, and the first test clicks its last child to send.
        return (ViewGroup) ((ViewGroup) composer.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String tweetText(ComposerActivity composer) {
        return ((EditText) form(composer).getChildAt(0)).getText().toString();
    }

    @Test
    public void aPostedTweetGrantsTheTwitterCodesTicketAndBoost() throws Exception {
        register("tweet@i9.example", "Tweeter");
        Intent scanned = scanTwitterCode();
        // With no active session, setting up the tweet screen starts TwitterLoginActivity, which
        // is fetched next.
        Activity twitter = Robolectric.buildActivity(TwitterActivity.class, scanned).setup().get();
        Intent login = started(TwitterLoginActivity.class.getName());
        Activity signIn = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get();
        signIn.findViewById(R.id.login_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(signIn.isFinishing());
        // Returning the login result is what lets the tweet screen go on to ask for a photo.
        shadowOf(twitter).receiveResult(login, Activity.RESULT_OK, null);

        ComposerActivity composer = photoAndTweet(twitter);
        assertEquals("@citywalkers Tweet about the challenge for a boost #CityWalk", tweetText(composer));
        // Clicking the form's last child sends the tweet, which is expected to start
        // NotifyTweetCompleteActivity.
        form(composer).getChildAt(form(composer).getChildCount() - 1).performClick();

        FragmentActivity granted = Robolectric.buildActivity(NotifyTweetCompleteActivity.class,
                started(NotifyTweetCompleteActivity.class.getName())).setup().get();
        AlertDialog dialog = dialog(granted, "TWEET_COMPLETE");
        assertEquals("Congratulations, your step count for today has been boosted by 250 steps", message(dialog));
        // Exactly one unsynchronized ticket must exist, and it must carry the scanned code's
        // value.
        List<Ticket> tickets = new TicketService(app()).findUnsynchronizedTickets();
        assertEquals(1, tickets.size());
        assertEquals("CITY-TWEET", tickets.get(0).getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the dialog button run, so the finish can
        // be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(granted.isFinishing());
        // the composer's result ends the tweet screen
        shadowOf(twitter).receiveResult(composer.getIntent(), Activity.RESULT_OK, null);
        assertTrue(twitter.isFinishing());
    }

    @Test
    public void aSignedInUserTweetsACodeWithAHandleButNoHashtag() throws Exception {
        // With a session already active, the tweet screen is expected to skip sign-in, so this
        // test drives no login activity.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("t", "s")));
        register("handle@i9.example", "Handle");
        // Clears the hashtag on the CITY-TWEET code, so the expected text is the first test's text
        // without " #CityWalk".
        new TicketService(app()).getModel().getTicketCodeDao().updateRaw(
                "UPDATE ticketcode SET twitterHashtag = NULL WHERE code = ?", "CITY-TWEET");
        Intent scanned = scanTwitterCode();
        Activity twitter = Robolectric.buildActivity(TwitterActivity.class, scanned).setup().get();

        assertEquals("@citywalkers Tweet about the challenge for a boost", tweetText(photoAndTweet(twitter)));
    }
}
