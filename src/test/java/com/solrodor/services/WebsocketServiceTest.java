/*
 * Checks that a message pushed over the websocket is both shown in a dialog and saved. The test
 * connects the service, waits for the connection handler to report it, has the backend push a
 * message, waits for a MESSAGE dialog, then finds the dialog's WebView and compares what it loaded
 * with what was pushed.
 */
package com.solrodor.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.Message;
import com.solrodor.testsupport.AppTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebsocketServiceTest extends AppTestCase {

    /**
     * Depth-first search of a view tree for the first WebView; returns null when there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pushedMessageIsShownAndStored() throws Exception {
        register("max@walk.example", "Max");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        WebsocketService service = WebsocketService.getInstance(activity, activity.getSupportFragmentManager());
        // A one-element array lets the lambda change the flag, since lambdas can only capture
        // effectively final locals.
        boolean[] connected = {false};
        service.setConnectionHandler((context, isConnected) -> connected[0] = isConnected);
        service.connect();
        waitFor(() -> connected[0]);

        int id = backend().pushMessage("citywalk", "<p>Keep walking, the <input type=\"x\"> is yours</p>", 300, 200);
        // The dialog is added asynchronously, so the test polls for its fragment tag before
        // disconnecting.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MESSAGE") != null);
        service.disconnect();

        Dialogs.HtmlDialog dialog = (Dialogs.HtmlDialog) activity.getSupportFragmentManager().findFragmentByTag("MESSAGE");
        WebView view = find(dialog.getDialog().getWindow().getDecorView());
        List<Message> stored = service.getModel().getMessageDao().queryForAll();
        assertEquals(1, stored.size());
        // Exactly one message is stored, with the id the backend returned, under the channel name
        // MessagesChannel rather than the event it was pushed to.
        assertEquals(id, stored.get(0).getMessageId());
        assertEquals("MessagesChannel", stored.get(0).getChannel());
        // The HTML reaches the WebView unchanged, input tag included.
        assertEquals("<p>Keep walking, the <input type=\"x\"> is yours</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }
}
