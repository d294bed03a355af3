/*
 * Drives the app's screens through the open, next, click and dialog helpers to test event
 * selection and themes against the backend server. When there is no current event, the start goes
 * through UnknownEventActivity to the event list, and picking an event restarts MainActivity. An
 * event that has a theme installs it, and later screens show its colours, hints, images and
 * sponsor link. A theme older than its update is installed again on the next start. An event whose
 * activation code the server does not know leads back to the registration screen.
 */
package com.solrodor.walkingchallenge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Event;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Theme;
import com.solrodor.model.rest.RestEvent;
import com.solrodor.model.rest.RestModel;
import com.solrodor.services.EventService;
import com.solrodor.services.ThemeService;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;
import com.solrodor.walkingchallenge.app.eventselection.EventSelectionActivity;
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

import retrofit.RestAdapter;

public class EventAndThemeTest extends ShellTestCase {

    /** The event list as a start without a current event shows it. */
    private static EventSelectionActivity eventList() {
        // Starts the backend, then deletes every local event so there is no current event. The
        // main screen is then expected to go to UnknownEventActivity and from there to the event
        // list.
        backend();
        new EventService(app()).deleteAllEvents();
        open(MainActivity.class);
        open(UnknownEventActivity.class, next(UnknownEventActivity.class));
        return open(EventSelectionActivity.class, next(EventSelectionActivity.class));
    }

    /** Picks the first event of the list, Team Step Challenge, and answers the restart. */
    private static Intent pickTeamSteps() {
        EventSelectionActivity screen = eventList();
        ((ListView) screen.findViewById(R.id.eventList)).performItemClick(null, 0, 0);
        click(screen, R.id.nextButton);
        return next(MainActivity.class);
    }

    private static boolean loaded(ImageView view) {
        // An image counts as loaded only once it holds a bitmap 200 pixels wide. Callers poll this
        // with waitFor because the image arrives later.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 200;
    }

    @Test
    public void withoutACurrentEventThePickedOneBecomesCurrent() {
        EventSelectionActivity screen = eventList();

        ListView list = screen.findViewById(R.id.eventList);
        assertEquals(3, list.getCount());
        assertEquals("Team Step Challenge", list.getItemAtPosition(0).toString());
        assertEquals("Autumn Walk", list.getItemAtPosition(1).toString());
        assertEquals("City Walking Challenge", list.getItemAtPosition(2).toString());
        // Next stays disabled until an item is picked.
        assertFalse(screen.findViewById(R.id.nextButton).isEnabled());
        // Position 1 is Autumn Walk, which is expected to become the current event, named
        // "autumnwalk".
        list.performItemClick(null, 1, 1);
        assertTrue(screen.findViewById(R.id.nextButton).isEnabled());
        click(screen, R.id.nextButton);

        Intent restart = next(MainActivity.class);
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK so that no earlier screen stays in the
        // task under the new MainActivity.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        assertEquals("autumnwalk", new EventService(app()).getCurrentEvent().getName());
    }

    @Test
    public void aFailedEventDownloadShowsItsDialog() throws Exception {
        RestModel rest = ModelManager.getInstance(app()).getRest();
        Field field = RestModel.class.getDeclaredField("restEvent");
        field.setAccessible(true);
        // Points the event REST interface at port 1 on localhost, where nothing is expected to
        // listen, so the event download fails.
        field.set(rest, new RestAdapter.Builder().setEndpoint("http://127.0.0.1:1").build().create(RestEvent.class));

        UnknownEventActivity screen = open(UnknownEventActivity.class);

        // dialog returns the text shown under the given tag, here the title and message joined by
        // a colon.
        assertEquals("Event download failed: Events could not be retrieved from the server", dialog(screen, "EVENT_DOWNLOAD"));
    }

    @Test
    public void anEventWithAThemeInstallsItAndTheScreensTakeIt() {
        Intent restart = pickTeamSteps();
        // The first start after picking installs the theme and asks for another relaunch; theme 2
        // is current from then on.
        open(MainActivity.class, restart);
        Intent relaunch = next(MainActivity.class);
        assertEquals(2, new ThemeService(app()).getCurrentTheme().getId());

        open(MainActivity.class, relaunch);
        AccountSettingsActivity registration = open(AccountSettingsActivity.class, next(AccountSettingsActivity.class));
        // The same colour is expected on the registration screen's status bar and on the login
        // screen's navigation bar.
        int green = Color.parseColor("#2E7D32");
        assertEquals(green, registration.getWindow().getStatusBarColor());
        assertEquals("Floor", ((EditText) registration.findViewById(R.id.custom1)).getHint().toString());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.companyname).getVisibility());
        waitFor(() -> loaded(registration.findViewById(R.id.branding)));

        LoginActivity login = open(LoginActivity.class);
        assertEquals("Team Step Challenge", login.getTitle().toString());
        assertEquals(green, login.getWindow().getNavigationBarColor());
        ImageView footer = login.findViewById(R.id.footerImage);
        waitFor(() -> loaded(footer));
        // Clicking the footer is expected to open a WebViewActivity whose title and URL extras
        // come from the theme.
        footer.performClick();
        Intent sponsor = next(WebViewActivity.class);
        assertEquals("Our sponsor", sponsor.getStringExtra("Title"));
        assertEquals("https://sponsor.example/teamsteps", sponsor.getStringExtra("ContentUrl"));
    }

    @Test
    public void anUpdatedThemeRelaunchesAndAFailedDownloadStartsAsBefore() throws Exception {
        Intent restart = pickTeamSteps();
        open(MainActivity.class, restart);
        next(MainActivity.class);
        ThemeService themes = new ThemeService(app());
        Theme installed = themes.getCurrentTheme();
        // Setting the install time to the epoch makes the installed copy older than its updatedAt.
        // The next start should then reinstall the theme and set the install time equal to
        // updatedAt.
        installed.setInstalledAt(new Date(0));
        ModelManager.getInstance(app()).getModel().getThemeDao().update(installed);

        open(MainActivity.class);
        next(MainActivity.class);
        assertEquals(installed.getUpdatedAt(), themes.getCurrentTheme().getInstalledAt());

        Event current = new EventService(app()).getCurrentEvent();
        // Gives the current event an activation code the server does not know; the start is still
        // expected to reach AccountSettingsActivity.
        current.setActivationCode("NO-SUCH-EVENT");
        ModelManager.getInstance(app()).getModel().getEventDao().update(current);
        open(MainActivity.class);
        next(AccountSettingsActivity.class);
    }
}
