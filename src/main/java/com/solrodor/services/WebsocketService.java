/*
 * Maintains one websocket connection to the backend, shared through a static instance. setupSocket
 * attaches the user_id cookie and connects asynchronously. The Adapter listener then subscribes to
 * a messages channel for the current user's active event and to an attendance channel; once both
 * subscriptions are confirmed, it asks the REST API for messages since the last stored one. Each
 * incoming message is shown as an HTML dialog on the main thread and saved as the latest message.
 * Connect errors and disconnects schedule a reconnect after ten seconds and notify an optional
 * ConnectionHandler on the main thread.
 */
package com.solrodor.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.Event;
import com.solrodor.model.HekaBackend;
import com.solrodor.model.Message;
import com.solrodor.model.rest.RestMessage;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebsocketService extends AbstractService {

    private static final String TAG = WebsocketService.class.getSimpleName() ;
    /**
     * Used to show message dialogs. It is replaced on each getInstance call, so dialogs appear
     * through the latest caller's fragment manager.
     */
    FragmentManager fragmentManager;

    ConnectionHandler connectionHandler;

    /**
     * Replaced by each setupSocket call, so disconnect acts on the socket created last.
     */
    WebSocket ws;

    WebSocketFactory factory = new WebSocketFactory() ;

    /**
     * Bound to the main looper. Socket callbacks arrive off the UI thread, so dialogs, connection
     * callbacks and reconnect attempts are posted here.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the scheduled reconnect task so disconnect can remove it from the handler.
     */
    Runnable runner;

    /**
     * A single listener instance is added to every socket, so disconnect can remove exactly the
     * one that was added.
     */
    Adapter adapter = new Adapter();

    /**
     * Counts subscription confirmations for the current socket. It is reset to zero in
     * setupSocket.
     */
    private int numSubscriptions;

    private static WebsocketService ourInstance;

    /**
     * Creates the instance on the first call. Later calls keep the existing socket and only swap
     * in the new context and fragment manager.
     */
    public static synchronized WebsocketService getInstance(Context context, FragmentManager fragmentManager) {
        if(ourInstance == null) ourInstance = new WebsocketService(context, fragmentManager);
        else {
            ourInstance.setFragmentManager(fragmentManager);
            ourInstance.setContext(context);
        }

        return ourInstance;
    }

    public WebsocketService(Context context, FragmentManager fragmentManager) {
        super(context);
        this.fragmentManager = fragmentManager;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void connect() {

        Log.v(TAG, "Websocket connecting");

        try {
            setupSocket(HekaBackend.DEFAULT.wsUrl());
            Log.v(TAG, "Websocket created");
        } catch (IOException ioException) {
            Log.e(TAG, "Websocket creation failed", ioException);
        }
    }

    public void disconnect() {
        Log.v(TAG, "Websocket disconnecting");

        // The pending reconnect is cancelled and the listener removed first, so this deliberate
        // close does not reach onDisconnected and schedule a new connection.
        handler.removeCallbacks(runner);
        ws.removeListener(adapter);
        ws.disconnect();
    }

    private void setupSocket(String url) throws IOException {

        // The 5000 argument is the connect timeout in milliseconds.
        ws = factory.createSocket(url, 5000);

        try {

            // If the default cookie handler is unset or is not a CookieManager, the exception is
            // caught and logged, and the socket still connects without the cookie.
            CookieManager manager = (CookieManager) CookieHandler.getDefault() ;
            CookieStore cookieStore = manager.getCookieStore();
            for(HttpCookie cookie : cookieStore.getCookies()) {
                Log.v(TAG, "Cookie: " + cookie.getDomain() + ", " + cookie.getName()) ;
                // Only a user_id cookie whose domain is a prefix of the backend domain is sent, as
                // a name=value Cookie header.
                if(HekaBackend.DEFAULT.getDomain().startsWith(cookie.getDomain()) && cookie.getName().equals("user_id")) {
                    Log.v(TAG, "User ID Cookie found") ;
                    ws.addHeader("Cookie", cookie.getName()+"="+cookie.getValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cookie stuff failed", e) ;
        }

        ws.addListener(adapter);
        // The count restarts with each new socket, so the missing-message request fires once per
        // connection.
        this.numSubscriptions = 0;
        ws.connectAsynchronously() ;
    }

    class Adapter extends WebSocketAdapter {
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            Log.v(TAG, "Websocket connected");
            // A new UserService reads the current user's active attendance to pick the event whose
            // message channel is subscribed.
            UserService service = new UserService(getContext());
            Event currentEvent = service.getCurrentUser().getActiveAttendance().getEvent();
            String eventName = currentEvent.getName();

            // The identifier is itself a JSON string, so it is built first and then escaped into
            // the command.
            String messageChannelIdentifier = new JSONObject().put("channel", "MessagesChannel").put("event_name", eventName).toString();
            String messageChannelMessage = new JSONObject().put("command", "subscribe").put("identifier", messageChannelIdentifier).toString();
            // The same double encoding written as a literal, for a channel that needs no event
            // name.
            String attendanceChannelMessage = "{\"command\":\"subscribe\",\"identifier\":\"{\\\"channel\\\":\\\"AttendanceChannel\\\"}\"}";
            websocket.sendText(messageChannelMessage);
            websocket.sendText(attendanceChannelMessage);

            fireConnectionHandler(true);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            Log.e(TAG, "Websocket connect error", exception);
            // Each failed connect schedules another attempt. Retries therefore repeat every ten
            // seconds until a connect succeeds or disconnect cancels the pending attempt.
            reconnect();
            fireConnectionHandler(false);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            Log.v(TAG, "Websocket disconnected");
            // Any close that reaches this listener, including one started by the server, leads to
            // a reconnect attempt ten seconds later.
            reconnect();
            fireConnectionHandler(false);
        }

        @Override
        public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onTextFrame(websocket, frame);

            Log.v(TAG, "Websocket received message " + frame.getPayloadText());

            String rawJson = frame.getPayloadText();

            // Frames with a type key are protocol frames, such as subscription confirmations. All
            // other frames are handled as channel messages.
            if(new JSONObject(rawJson).has("type")) {
                // This is a substring match on the raw text. The second confirmation means both
                // channels are subscribed, so the gap since the last stored message is requested
                // then.
                if(rawJson.contains("confirm_subscription")) {
                    WebsocketService.this.numSubscriptions = WebsocketService.this.numSubscriptions+1;
                    if(WebsocketService.this.numSubscriptions == 2) {
                        requestMissing();
                    }
                }
            } else {
                JSONObject json = new JSONObject(rawJson);
                Log.v(TAG, "Websocket parsed JSON " + json);

                JSONObject messageJson = json.getJSONObject("message");
                // The identifier arrives as a JSON string inside the frame, so it is parsed a
                // second time to read the channel name.
                JSONObject identifierJson = new JSONObject(json.getString("identifier"));
                Log.v(TAG, "Websocket parsed JSON identifier " + identifierJson);

                String text = messageJson.getString("text");
                int messageId = messageJson.getInt("message_id");
                // Sizes arrive in dp and are scaled by screen density; for example, 300 dp at
                // density 2.0 gives 600 px.
                final int width = dpToPx(messageJson.getInt("width"));
                final int height = dpToPx(messageJson.getInt("height"));
                String channel = identifierJson.getString("channel");

                Log.v(TAG, "Websocket setting dialog size to " + width + "'" + height);

                // FragmentManager must be used on the main thread, so the dialog is posted through
                // the main-looper handler.
                handler.post(new Runnable() {
                    public void run() {
                        new Dialogs.HtmlDialog().setHtml(text, width, height).show(fragmentManager, "MESSAGE");
                    }
                });

                try {
                    Message message = new Message();
                    message.setChannel(channel);
                    message.setText(text);
                    message.setMessageId(messageId);
                    message.setReceivedAt(new Date());

                    // All stored messages are deleted before the new one is created. After each
                    // message frame the table holds just that newest message, which requestMissing
                    // later reads.
                    DeleteBuilder<Message, Integer> deleteBuilder =  getModel().getMessageDao().deleteBuilder();
                    getModel().getMessageDao().delete(deleteBuilder.prepare());
                    getModel().getMessageDao().create(message);

                    Log.v(TAG, "Websocket message persisted " + message.getMessageId());
                } catch (SQLException e) {
                    Log.e(TAG, "Websocket message persist error", e);
                }
            }
        }

        private int dpToPx(int dp) {
            // Math.round rounds halves up; for example, 3 dp at density 1.5 is 4.5, which becomes
            // 5 px.
            return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
        }

        // Private methods
        private void reconnect() {
            Log.v(TAG, "Websocket scheduling reconnect attempt");

            try {
                // Stored in the shared field so disconnect can remove it from the handler before
                // it runs.
                runner = new Runnable() {
                    public void run() {
                        Log.v(TAG, "Websocket reconnect attempt");

                        try {
                            // Runs on the main looper and builds a fresh socket, which also resets
                            // the subscription count.
                            setupSocket(HekaBackend.DEFAULT.wsUrl());
                        } catch (IOException ioException) {
                            Log.e(TAG, "Websocket creation failed", ioException);
                        }
                    }
                };
                // A delay of 10 * 1000 ms, that is ten seconds, before the attempt.
                handler.postDelayed(runner, 10 * 1000);
                Log.v(TAG, "Websocket reconnect scheduled");
            } catch(Exception e) {
                Log.e(TAG, "Websocket reconnect schedule failed", e) ;
            }
        }

        private void requestMissing() {
            Log.d(TAG, "Request Missing");
            try {
                // Each stored frame replaces the table's contents, so the first row is taken as
                // the last message received.
                List<Message> messages = WebsocketService.this.getModel().getMessageDao().queryForAll();
                Log.d(TAG, "Number of messages received: " + messages.size());
                RestMessage restMessage = getRest().getRestMessage();
                RestMessage.MessageRequest messageRequest = new RestMessage.MessageRequest();
                if(messages.size() > 0) {
                    Message lastMessage = messages.get(0);
                    messageRequest.messageId = lastMessage.getMessageId();
                    messageRequest.channel = lastMessage.getChannel();
                    messageRequest.receivedAt = lastMessage.getReceivedAt();
                } else {
                    // With no stored message, a zero id, a placeholder channel and the current
                    // time are sent instead.
                    messageRequest.messageId = 0;
                    messageRequest.channel = "nothing";
                    messageRequest.receivedAt = new Date();
                }

                Log.v(TAG, "Websocket requestMissing messageId:" + messageRequest.messageId);

                // The reply is only logged; nothing from it is stored or shown here.
                restMessage.performRequest(messageRequest, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        Log.v(TAG, "Websocket requestMissing success");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e(TAG, "Websocket requestMissing", retrofitError);
                    }
                });
            } catch (SQLException e) {
                Log.e(TAG, "Websocket requestMissing last message query failed");
            }
        }

        private void fireConnectionHandler(final boolean connected) {
            // Skipped when no handler is registered. Otherwise the call is posted so the handler
            // runs on the main thread with the current context.
            if(connectionHandler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        connectionHandler.handler(getContext(), connected);
                    }
                });
            }
        }
    }

    /**
     * Receives true after the subscriptions are sent, and false on each connect error or
     * disconnect.
     */
    public interface ConnectionHandler {
        public void handler(Context context, boolean isConnected) ;
    }
}
