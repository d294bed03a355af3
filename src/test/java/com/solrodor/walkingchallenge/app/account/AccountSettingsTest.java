/*
 * Tests the account settings screen as a registered participant reaches it from the dashboard
 * menu. settings builds that state, adds two step blocks and opens the started intent. save clicks
 * the edit menu item: the first click makes the read-only fields editable, and the next one saves
 * them. Each test then checks the fields shown, what the phone and the server hold after a save,
 * and the screens that the unpair, attend, terms and privacy buttons start.
 */
package com.solrodor.walkingchallenge.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.HekaBackend;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.Theme;
import com.solrodor.model.User;
import com.solrodor.services.EventService;
import com.solrodor.services.ThemeService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.MainActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ShellTestCase;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountSettingsTest extends ShellTestCase {

    /** Account settings as the dashboard menu opens them, for a new participant with a band. */
    private static AccountSettingsActivity settings(String email) throws Exception {
        register(email, "Sal");
        // The device name given here is what the tracker line shows later.
        new DeviceService(app()).newPairedDevice("FitPolo", "AA:BB:CC:DD:EE:01");
        DashboardActivity dashboard = open(DashboardActivity.class);
        shadowOf(dashboard).clickMenuItem(R.id.action_account_settings);
        // steps of one block are on the server, of the other not yet (the dashboard sends any it finds)
        for (int id : new int[]{0, 7}) {
            StepsBlock block = new StepsBlock();
            block.setId(id);
            block.setCount(id == 0 ? 100 : 300);
            // Block 0 starts now and block 7 starts 7 × 600000 ms, that is 70 minutes, earlier;
            // their counts, 100 and 300, make the 400 that the upload line totals.
            block.setStart(new Date(System.currentTimeMillis() - id * 600000L));
            ModelManager.getInstance(app()).getModel().getStepsBlockDao().create(block);
        }
        // The blocks are stored after the dashboard's menu click but before the settings screen is
        // built from that click's intent, so the screen's counts include both.
        return open(AccountSettingsActivity.class, next(AccountSettingsActivity.class));
    }

    private static String text(AccountSettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void save(AccountSettingsActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_edit);
    }

    @Test
    public void editedProfileIsSavedOnServerAndPhone() throws Exception {
        AccountSettingsActivity screen = settings("sal@i6.example");

        assertEquals("sal@i6.example", text(screen, R.id.email));
        assertEquals("Version 5.3.3 build 2019040301", text(screen, R.id.version));
        assertEquals("Tracker paired: FitPolo", text(screen, R.id.tracker));
        // Of the 100 + 300 = 400 stored steps, 300 are reported as uploaded, and 300 / 400 gives
        // the 75%.
        assertEquals("Steps Uploaded: 75% (300 of 400)", text(screen, R.id.stepsuploaded));
        assertEquals("Scans Uploaded: 0% (0 of 0)", text(screen, R.id.scansuploaded));
        assertEquals("Currently attending City Walking Challenge", text(screen, R.id.attending));
        // Fields start read-only; only the first save call below enables them.
        assertFalse(screen.findViewById(R.id.nickname).isEnabled());

        save(screen);
        assertTrue(screen.findViewById(R.id.nickname).isEnabled());
        type(screen, R.id.firstname, "Sally");
        type(screen, R.id.lastname, "Walker");
        type(screen, R.id.nickname, "Speedy");
        // Toggles the unit choice, checked as isMetric on the phone and on the server.
        screen.findViewById(R.id.kilometers).performClick();
        click(screen, R.id.countryname);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
        ListView countries = (ListView) ((CountryPicker) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER")).getView();
        int norway = 0;
        while (!"Norway".equals(countries.getItemAtPosition(norway))) norway++;
        countries.performItemClick(null, norway, norway);
        assertEquals("Norway", text(screen, R.id.countryname));
        // Picking Norway also swaps the flag image, checked by the drawable's resource id.
        assertEquals(R.drawable.flag_no, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.countryflag)).getDrawable()).getCreatedFromResId());
        save(screen);

        // The save finishes asynchronously; the fields turning read-only again marks its end, so
        // the checks below see the saved user.
        waitFor(() -> !screen.findViewById(R.id.nickname).isEnabled());
        User local = new UserService(app()).getCurrentUser();
        assertEquals("Speedy", local.getNickName());
        assertTrue(local.isMetric());
        // Logs in afresh with the test password to read the user as the server stores it, with the
        // country as the two-letter code NO.
        User remote = serverUser("sal@i6.example", PASSWORD);
        assertEquals("Speedy", remote.getNickName());
        assertEquals("NO", remote.getCountryCode2());
        assertTrue(remote.isMetric());
    }

    @Test
    public void aSaveWithAMissingFieldOrAShortPasswordSendsNothing() throws Exception {
        AccountSettingsActivity screen = settings("tom@i6.example");
        save(screen);
        type(screen, R.id.firstname, "Tom");
        type(screen, R.id.lastname, "Stepper");
        type(screen, R.id.nickname, "");
        // The empty nickname blocks the save: the field gets an error, a SAVE_ERROR dialog appears
        // and editing stays on.
        save(screen);
        assertEquals("Nickname is required", ((EditText) screen.findViewById(R.id.nickname)).getError().toString());
        assertEquals("Save Error: Please complete required fields", dialog(screen, "SAVE_ERROR"));
        assertTrue(screen.findViewById(R.id.nickname).isEnabled());

        type(screen, R.id.nickname, "Tommy");
        // Five characters, one short of the six the message asks for.
        type(screen, R.id.password, "abcde");
        type(screen, R.id.confirmpassword, "abcde");
        save(screen);
        assertEquals("Your password must be at least 6 characters in length",
                ((EditText) screen.findViewById(R.id.password)).getError().toString());
        // The nickname given at registration is still on the server, so neither rejected save sent
        // anything.
        assertEquals("Sal", serverUser("tom@i6.example", PASSWORD).getNickName());
    }

    @Test
    public void unpairClearsTheBandAndOpensTheTrackerChoice() throws Exception {
        AccountSettingsActivity screen = settings("uma@i6.example");
        assertEquals("Unpair Tracker", text(screen, R.id.unpair));

        // Unpairing both deletes the stored device and starts the tracker choice.
        click(screen, R.id.unpair);

        next(ChooseTrackerActivity.class);
        assertNull(new DeviceService(app()).getPairedDevice());
    }

    @Test
    public void anotherEventIsAttendedByListOrByCodeAsTheThemeSays() throws Exception {
        AccountSettingsActivity screen = settings("vic@i6.example");
        click(screen, R.id.attend);
        // With the bundled theme, attending another event restarts MainActivity in a cleared task
        // and drops the current event.
        Intent restart = next(MainActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(new EventService(app()).getCurrentEvent());

        Theme theme = new ThemeService(app()).getCurrentTheme();
        theme.setEventSwitchMode("with_activation_code");
        theme.setAllowEventSwitch(true);
        // Storing the changed theme makes the next click read the activation code mode.
        ModelManager.getInstance(app()).getModel().getThemeDao().update(theme);
        click(screen, R.id.attend);
        // The extra defaults to true here, so false proves the screen was told this is a switch
        // and not a first activation.
        assertFalse(next(ActivationActivity.class).getBooleanExtra("firstActivation", true));
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        AccountSettingsActivity screen = settings("wes@i6.example");
        click(screen, R.id.terms);
        Intent terms = next(WebViewActivity.class);
        assertEquals("Terms Of Use", terms.getStringExtra("Title"));
        // Both page addresses are the default backend's REST URL plus a path.
        assertEquals(HekaBackend.DEFAULT.restUrl() + "/terms", terms.getStringExtra("ContentUrl"));
        click(screen, R.id.policy);
        assertEquals(HekaBackend.DEFAULT.restUrl() + "/privacy", next(WebViewActivity.class).getStringExtra("ContentUrl"));

        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.register);
        AccountSettingsActivity registration = open(AccountSettingsActivity.class, next(AccountSettingsActivity.class));
        TextView agree = registration.findViewById(R.id.accepttermandprivacy);
        ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class);
        // The second clickable span of the agreement text is the privacy link.
        links[1].onClick(agree);
        assertEquals("Privacy Policy", next(WebViewActivity.class).getStringExtra("Title"));
    }

    @Test
    public void unsavedEditsOutliveLeavingAndRotatingTheScreen() throws Exception {
        register("eda@i6.example", "Eda");
        // Built without the dashboard's intent; the first save call puts it into editing before
        // the names are typed.
        ActivityController<AccountSettingsActivity> controller = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        save(controller.get());
        type(controller.get(), R.id.firstname, "Edna");
        type(controller.get(), R.id.lastname, "Walker");
        // Leaving the screen and returning to it keeps both the typed text and edit mode.
        controller.pause().stop().restart().resume();
        assertEquals("Edna", text(controller.get(), R.id.firstname));
        assertTrue(controller.get().findViewById(R.id.firstname).isEnabled());

        // Recreate destroys and rebuilds the activity as a rotation does; the typed name and the
        // edit state must survive it.
        controller.recreate();
        AccountSettingsActivity screen = controller.get();
        assertEquals("Edna", text(screen, R.id.firstname));
        // The toolbar menu is filled after setup, so the item is read only once the menu has
        // entries; Save as its title shows that edit mode came back.
        waitFor(() -> ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().size() > 0);
        assertEquals("Save", ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_edit).getTitle().toString());
        save(screen);
        waitFor(() -> !screen.findViewById(R.id.firstname).isEnabled());
        assertEquals("Edna", new UserService(app()).getCurrentUser().getFirstName());
    }
}
