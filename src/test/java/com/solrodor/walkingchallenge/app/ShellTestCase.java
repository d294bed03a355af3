package com.solrodor.walkingchallenge.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.model.ModelManager;
import com.solrodor.testsupport.AppTestCase;

import org.robolectric.Robolectric;

/**
 * Drives the screens as a user does: typing, clicking, following the intents the app starts and
 * reading the dialogs it shows.
 */
public abstract class ShellTestCase extends AppTestCase {

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** Waits for the next screen the app starts and checks which one it is. */
    protected static Intent next(Class<?> expected) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the main looper run for a second, so answers still on their way arrive. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Waits for the dialog with this tag and answers its title and message as shown. */
    protected static String dialog(FragmentActivity screen, String tag) {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        waitFor(() -> shown.getDialog() != null);
        TextView title = shown.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = shown.getDialog().findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }

    protected static User serverUser(String email, String password) {
        User credentials = new User();
        credentials.setEmail(email);
        credentials.setPassword(password);
        LoginResponse answer = AppTestCase.<LoginResponse>call(cb -> ModelManager.getInstance(app()).getRest()
                .getRestSession().login(new LoginRequest(credentials), cb)).body;
        return answer == null ? null : answer.getUser();
    }
}
