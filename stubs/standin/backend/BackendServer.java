// Stand-in for the app's backend server: the REST API, the web pages, the themes' images and the ActionCable-style
// websocket (/websocket) on one port, over the in-memory Store; run it with main(port) or from tests.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Routes each HTTP call by its method and path in route, under the server's lock. A few calls need
 * no session; the rest find the user from the user_id cookie that login and registration set. All
 * data stays in memory in the Store built from seed.json. Websocket clients subscribe to
 * MessagesChannel by event name, and pushMessage or a missing-message request sends stored
 * messages to them.
 */
public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String RANK_QUERY = "---RANK---";

    private final Store store;
    private final Http http;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final FitbitWebApi fitbit = new FitbitWebApi();

    /** A server on 127.0.0.1:port (0 picks a free port) with the data of seed.json. */
    public BackendServer(int port) {
        store = new Store(loadSeed());
        http = new Http(port);
    }

    public BackendServer start() {
        try {
            // No read timeout: websocket clients stay silent between frames.
            http.start(0, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public void stop() {
        http.stop();
    }

    public int getPort() {
        return http.getListeningPort();
    }

    /** The Fitbit web API stand-in that this server also answers (under /1/user/). */
    public FitbitWebApi fitbit() {
        return fitbit;
    }

    /** The password-reset token last "e-mailed" to this address, or null. */
    public synchronized String lastResetToken(String email) {
        return store.lastResetToken(email);
    }

    /** The personal activation code last "e-mailed" to this address, or null. */
    public synchronized String lastActivationCode(String email) {
        return store.lastActivationCode(email);
    }

    /** Stores a message for the event and pushes it to the websockets subscribed to it; returns its id. */
    public synchronized int pushMessage(String eventName, String text, int width, int height) {
        if (store.eventByName(eventName) == null) throw new Store.Fail(404, "Unknown event " + eventName);
        Store.Message m = new Store.Message();
        m.id = store.nextId();
        m.event = eventName;
        m.text = text;
        m.width = width;
        m.height = height;
        store.messages.add(m);
        for (Socket s : sockets) s.push(m);
        return m.id;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private static JsonObject loadSeed() {
        try (InputStream in = seedStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream seedStream() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        return in != null ? in : new FileInputStream("stubs/standin/backend/seed.json");
    }

    private static void mail(String what, String email, String value) {
        // No mail is sent: the token or code is only printed, and tests read it back with
        // lastResetToken or lastActivationCode.
        System.out.println("[backend stand-in] e-mail to " + email + ": " + what + " " + value);
    }

    // ---- HTTP

    private final class Http extends NanoWSD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session) && !"/websocket".equals(session.getUri()))
                return page(Response.Status.NOT_FOUND, "Not found", "<p>No websocket here.</p>");
            return super.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession session) {
            return new Socket(session);
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false;
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            try {
                JsonObject body = readBody(session);
                synchronized (BackendServer.this) {
                    return route(session, session.getMethod().name() + " " + session.getUri(), body, session.getParms());
                }
            } catch (Store.Fail f) {
                return json(f.status, error(f.getMessage()));
            } catch (IOException | RuntimeException e) {
                // A body or parameter this server cannot read.
                e.printStackTrace();
                // An IOException gives 500 and any other exception gives 400, each with the
                // exception's message, or "null" when it has none.
                return json(e instanceof IOException ? 500 : 400, error(String.valueOf(e.getMessage())));
            }
        }
    }

    private static JsonObject readBody(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) return null;
        byte[] bytes = new byte[Integer.parseInt(length.trim())];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return null;
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private NanoHTTPD.Response route(NanoHTTPD.IHTTPSession s, String call, JsonObject body, Map<String, String> q) {
        String[] parts = call.split("/");
        String last = parts[parts.length - 1];
        // Calls that need no session
        switch (call) {
            case "POST /api/session": {
                Store.User u = store.authenticate(Store.obj(body, "user"));
                return withSession(json(wrap("user", Store.userJson(u))), u);
            }
            case "POST /api/users": {
                Store.User u = store.register(Store.obj(body, "user"));
                return withSession(json(wrap("user", Store.userJson(u))), u);
            }
            case "POST /api/password_resets": {
                String email = Store.str(body, "email");
                mail("password reset token", email, store.createResetToken(email));
                return json(new JsonObject());
            }
            case "PUT /api/password_resets":
                store.resetPassword(body);
                return json(new JsonObject());
            case "GET /api/events": {
                JsonArray list = new JsonArray();
                for (JsonObject e : store.events) list.add(Store.eventJson(e));
                return json(wrap("events", list));
            }
            case "GET /leaderboard/rankings":
                return json(wrap("rankings", rankings(eventFor(q.get("name"), s))));
            case "GET /leaderboard/group_rankings":
                return json(wrap("group_rankings", groupRankings(eventFor(q.get("name"), s))));
            case "GET /leaderboard/stats":
                return json(wrap("stat", stats(eventFor(q.get("name"), s))));
            case "GET /garmin/connect": {
                Store.User u = store.findByEmail(q.get("email"));
                if (u == null) return page(NanoHTTPD.Response.Status.NOT_FOUND, "Garmin", "<p>Unknown user.</p>");
                String link = "/auth/garmin/callback?email=" + URLEncoder.encode(u.email, StandardCharsets.UTF_8);
                return page(NanoHTTPD.Response.Status.OK, "Connect Garmin",
                        "<p>Allow the Walking Challenge to read the steps of your Garmin account.</p>"
                                + "<p><a id=\"allow\" href=\"" + link + "\">Allow</a></p>");
            }
            case "GET /auth/garmin/callback": {
                Store.User u = store.findByEmail(q.get("email"));
                if (u == null) return page(NanoHTTPD.Response.Status.NOT_FOUND, "Garmin", "<p>Unknown user.</p>");
                u.garmin = true;
                return page(NanoHTTPD.Response.Status.OK, "Garmin connected", "<p>Your Garmin account is connected.</p>");
            }
            case "POST /admin/messages": {
                if (body == null) throw new Store.Fail(422, "Message missing");
                int id = pushMessage(Store.str(body, "event_name"), Store.str(body, "text"),
                        Store.num(body, "width", 300), Store.num(body, "height", 400));
                JsonObject o = new JsonObject();
                o.addProperty("message_id", id);
                return json(o);
            }
            default:
                break;
        }
        if (call.startsWith("GET /api/themes/")) {
            JsonObject event = store.eventByCode(last);
            if (event == null || Store.obj(event, "theme") == null) throw new Store.Fail(404, "No theme for " + last);
            return json(wrap("theme", Store.obj(event, "theme")));
        }
        if (call.startsWith("GET /images/") && last.endsWith(".png")) return png();
        if (call.startsWith("GET /1/user/")) return json(fitbit.get(s.getUri(), s.getHeaders().get("authorization")));
        String page = PAGES.get(call);
        if (page != null) return page(NanoHTTPD.Response.Status.OK, page, "<p>" + page + " of the Walking Challenge.</p>");
        if (!call.contains(" /api/")) throw new Store.Fail(404, "Not found");

        // Calls that need a session
        Store.User u = store.session(s.getCookies().read("user_id"));
        if (u == null) throw new Store.Fail(401, "Not logged in");
        switch (call) {
            case "POST /api/users/activate":
                store.activate(u, Store.str(Store.obj(body, "user"), "activation_code"));
                return json(wrap("user", Store.userJson(u)));
            case "POST /api/users/activation_code":
                mail("personal activation code", u.email, store.createActivationCode(u));
                return json(new JsonObject());
            case "POST /api/steps_blocks": {
                JsonObject b = Store.obj(body, "steps_block");
                if (b == null || Store.str(b, "start") == null) throw new Store.Fail(422, "Steps block needs a start");
                Store.Block block = store.upsert(u, Store.parseDate(Store.str(b, "start")),
                        Store.num(b, "count", 0), Store.num(b, "duration", 0));
                return json(wrap("steps_block", Store.blockJson(block)));
            }
            case "GET /api/steps_blocks":
                return json(wrap("steps_blocks", blocks(u, q)));
            case "GET /api/steps_consolidations":
                return json(wrap("steps_consolidations", consolidations(u, q)));
            case "POST /api/devices": {
                u.device = new JsonObject();
                u.device.addProperty("id", store.nextId());
                Store.copyDevice(orEmpty(Store.obj(body, "device")), u.device);
                return json(wrap("device", u.device));
            }
            case "POST /api/tickets": {
                JsonObject t = orEmpty(Store.obj(body, "ticket"));
                JsonObject code = u.active == null ? null : store.codeOf(u.active.event, Store.str(t, "value"));
                if (code == null) throw new Store.Fail(404, "Unknown ticket code");
                String grant = Store.str(t, "grant_time");
                JsonElement booster = t.get("booster");
                Store.Ticket ticket = store.addTicket(u, code, grant == null ? System.currentTimeMillis() : Store.parseDate(grant),
                        Store.str(t, "value"), booster == null || booster.isJsonNull() ? null : booster.getAsInt());
                return json(wrap("ticket", Store.ticketJson(ticket)));
            }
            case "POST /api/analyze_qr":
                return json(analyze(u, Store.str(body, "qr_code")));
            case "POST /api/garmin/connected": {
                JsonObject o = new JsonObject();
                o.addProperty("is_connected", u.garmin);
                return json(o);
            }
            case "POST /api/garmin/disconnect":
                u.garmin = false;
                return json(new JsonObject());
            case "POST /api/messages/missing":
                resend(u, Store.num(body, "message_id", 0));
                return json(new JsonObject());
            default:
                break;
        }
        if (call.startsWith("PUT /api/users/")) {
            store.update(u, Store.obj(body, "user"));
            return json(wrap("user", Store.userJson(u)));
        }
        if (call.startsWith("PUT /api/devices/")) {
            // A device the app has not yet synced names device "0": the paired one.
            if (u.device == null || !(last.equals("0") || last.equals(String.valueOf(Store.num(u.device, "id", 0)))))
                throw new Store.Fail(404, "Device not found");
            Store.copyDevice(orEmpty(Store.obj(body, "device")), u.device);
            return json(wrap("device", u.device));
        }
        if (call.startsWith("DELETE /api/devices/")) {
            u.device = null;
            return json(new JsonObject());
        }
        throw new Store.Fail(404, "Not found");
    }

    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("GET /terms", "Terms of use");
        PAGES.put("GET /privacy", "Privacy policy");
        PAGES.put("GET /walkfaq", "Frequently asked questions");
        PAGES.put("GET /walkfeedback", "Feedback");
        // Theme.kt reads a missing faq/feedback URL as these two paths.
        PAGES.put("GET /faq", "Frequently asked questions");
        PAGES.put("GET /feedback", "Feedback");
    }

    // ---- steps

    private JsonArray blocks(Store.User u, Map<String, String> q) {
        long from = Long.MIN_VALUE;
        if (q.get("from") != null) from = Store.parseJavaDate(q.get("from"));
        else if (q.get("days") != null) from = Store.boundary(Integer.parseInt(q.get("days")), Store.zone(q.get("time_zone")));
        JsonArray list = new JsonArray();
        for (Store.Block b : u.blocks.tailMap(from).values()) list.add(Store.blockJson(b));
        return list;
    }

    private JsonArray consolidations(Store.User u, Map<String, String> q) {
        ZoneId zone = Store.zone(q.get("time_zone"));
        String days = q.get("days_ago");
        long before = Store.boundary(days == null ? 1 : Integer.parseInt(days), zone);
        Map<LocalDate, Long> sums = new TreeMap<>();
        for (Store.Block b : u.blocks.headMap(before).values())
            sums.merge(Instant.ofEpochMilli(b.start).atZone(zone).toLocalDate(), (long) b.count, Long::sum);
        JsonArray list = new JsonArray();
        for (Map.Entry<LocalDate, Long> e : sums.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("date", Store.date(e.getKey().atStartOfDay(zone).toInstant().toEpochMilli(), zone));
            o.addProperty("count", e.getValue());
            list.add(o);
        }
        return list;
    }

    // ---- leaderboards

    /** The named event, else the caller's active event, else the first event. */
    private JsonObject eventFor(String name, NanoHTTPD.IHTTPSession s) {
        if (name != null) {
            JsonObject e = store.eventByName(name);
            if (e == null) throw new Store.Fail(404, "Unknown event " + name);
            return e;
        }
        Store.User u = store.session(s.getCookies().read("user_id"));
        if (u != null && u.active != null) return u.active.event;
        if (store.events.isEmpty()) throw new Store.Fail(404, "No event");
        return store.events.get(0);
    }

    private JsonArray rankings(JsonObject event) {
        JsonArray list = new JsonArray();
        String now = Store.date(System.currentTimeMillis());
        int rank = 0;
        for (Store.User u : store.ranked(event)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("nickname", Store.displayName(u));
            o.addProperty("rank", ++rank);
            o.addProperty("stepcount", Store.total(u, event));
            o.addProperty("countrycode2", Store.str(u.profile, "country_code2"));
            o.addProperty("countrycode3", Store.countryCode3(Store.str(u.profile, "country_code2")));
            o.addProperty("updated_at", now);
            list.add(o);
        }
        return list;
    }

    private JsonArray groupRankings(JsonObject event) {
        Map<String, Long> groups = new LinkedHashMap<>();
        for (Store.User u : store.ranked(event)) {
            String group = Store.str(u.profile, "group");
            if (group != null && !group.trim().isEmpty()) groups.merge(group, Store.total(u, event), Long::sum);
        }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(groups.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonArray list = new JsonArray();
        String now = Store.date(System.currentTimeMillis());
        int rank = 0;
        for (Map.Entry<String, Long> e : sorted) {
            JsonObject o = new JsonObject();
            o.addProperty("id", ++rank);
            o.addProperty("name", e.getKey());
            o.addProperty("rank", rank);
            o.addProperty("stepcount", e.getValue());
            o.addProperty("updated_at", now);
            list.add(o);
        }
        return list;
    }

    private JsonObject stats(JsonObject event) {
        JsonObject conf = Store.obj(event, "stat");
        ZoneId zone = Store.zone(Store.str(event, "time_zone"));
        long today = Store.boundary(1, zone), yesterday = Store.boundary(2, zone);
        long from = Math.max(yesterday, Store.start(event)), to = Math.min(today, Store.end(event));
        int threshold = Store.num(conf, "step_threshold", 75000);
        long total = 0, ydayTotal = 0, champSteps = 0;
        int walkers = 0, reached = 0;
        String champ = "-";
        for (Store.User u : store.ranked(event)) {
            long t = Store.total(u, event);
            total += t;
            if (t >= threshold) reached++;
            // Yesterday is the window from the start of yesterday to the start of today in the
            // event's zone, cut to the event's dates. A user with no block in it adds nothing to
            // the average or to the champion.
            if (from >= to || u.blocks.subMap(from, to).isEmpty()) continue;
            long y = Store.sum(u, from, to);
            walkers++;
            ydayTotal += y;
            if (y > champSteps) {
                champSteps = y;
                champ = Store.displayName(u);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.num(event, "id", 0));
        o.addProperty("totalsteps", total);
        o.addProperty("ydayavg", walkers == 0 ? 0 : ydayTotal / walkers);
        o.addProperty("ydaychamp", champ);
        o.addProperty("event_start", Store.str(event, "event_start"));
        o.addProperty("event_end", Store.str(event, "event_end"));
        o.addProperty("updated_at", Store.date(System.currentTimeMillis()));
        o.addProperty("message", Store.str(conf, "message"));
        o.addProperty("fundsraisedtowards50k", reached * Store.num(conf, "funds_per_participant", 0));
        o.addProperty("funds_threshold", Store.num(conf, "funds_threshold", 0));
        o.addProperty("step_threshold", threshold);
        o.addProperty("numparticipants75k", reached);
        return o;
    }

    // ---- QR codes

    /** "---RANK---" asks for rank and total only; another code is an online scan of a ticket code. */
    private JsonObject analyze(Store.User u, String code) {
        if (u.active == null) throw new Store.Fail(404, "No active event");
        JsonObject event = u.active.event;
        int booster = 0, operation = 0;
        if (!RANK_QUERY.equals(code)) {
            JsonObject tc = store.codeOf(event, code);
            if (tc == null) throw new Store.Fail(404, "Unknown ticket code");
            long now = System.currentTimeMillis();
            ZoneId zone = Store.zone(Store.str(event, "time_zone"));
            int codeId = Store.num(tc, "id", 0), grants = 0, today = 0;
            boolean throttled = false;
            for (Store.Ticket t : u.active.tickets) {
                if (t.codeId != codeId) continue;
                grants++;
                if (now - t.grant < Store.num(tc, "throttle_minutes", 0) * 60_000L) throttled = true;
                if (t.grant >= Store.boundary(1, zone)) today++;
            }
            String[] boosters = Store.str(tc, "boosters") == null ? null : Store.str(tc, "boosters").split(",");
            int max = Store.num(tc, "max", 0), dailyMax = Store.num(tc, "daily_max", 0);
            // With boosters "5,10" and two grants already, grants reaches the list's length, so
            // the scan is used up and returns booster 0 and operation 0.
            if (now >= Store.end(event)) booster = -1;
            else if (max > 0 && grants >= max || boosters != null && grants >= boosters.length) booster = 0; // used up
            else if (throttled) operation = 2;
            else if (dailyMax > 0 && today >= dailyMax) operation = 3;
            else {
                Integer boost = boosters == null ? null : Integer.valueOf(boosters[grants].trim());
                store.addTicket(u, tc, now, code, boost);
                if (boost != null && boost > 0) {
                    // Steps the key forward a millisecond at a time until it is past any block
                    // already stored at that instant, so the booster does not take an existing
                    // block's key.
                    long start = now;
                    while (u.blocks.containsKey(start)) start++;
                    store.upsert(u, start, boost, -1);
                    booster = boost;
                }
                operation = 1;
            }
        }
        List<Store.User> ranked = store.ranked(event);
        JsonObject rank = new JsonObject();
        rank.addProperty("rank", ranked.indexOf(u) + 1);
        rank.addProperty("total", Store.total(u, event));
        JsonObject o = new JsonObject();
        o.addProperty("booster", booster);
        o.addProperty("operation", operation);
        o.addProperty("tickets", u.active.tickets.size());
        o.add("rank", rank);
        return o;
    }

    // ---- websocket

    private void resend(Store.User u, int after) {
        if (u.active == null) return;
        String event = Store.str(u.active.event, "name");
        for (Store.Message m : store.messages)
            if (m.id > after && m.event.equals(event))
                for (Socket s : sockets) if (s.user == u) s.push(m);
    }

    private final class Socket extends NanoWSD.WebSocket {
        final Store.User user;
        /** identifier -> event name of each MessagesChannel subscription */
        final Map<String, String> messageChannels = new LinkedHashMap<>();

        Socket(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
            synchronized (BackendServer.this) {
                user = store.session(handshake.getCookies().read("user_id"));
            }
        }

        @Override
        protected void onOpen() {
            if (user == null) {
                try {
                    close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "Not logged in", false);
                } catch (IOException ignored) {
                }
                return;
            }
            sockets.add(this);
            sendText("{\"type\":\"welcome\"}");
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            synchronized (BackendServer.this) {
                subscribe(frame.getTextPayload());
            }
        }

        private void subscribe(String text) {
            JsonObject command;
            try {
                command = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            if (!"subscribe".equals(Store.str(command, "command")) || Store.str(command, "identifier") == null) return;
            String identifier = Store.str(command, "identifier");
            JsonObject channel;
            try {
                channel = JsonParser.parseString(identifier).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            if ("MessagesChannel".equals(Store.str(channel, "channel")))
                messageChannels.put(identifier, Store.str(channel, "event_name"));
            JsonObject confirm = new JsonObject();
            confirm.addProperty("identifier", identifier);
            confirm.addProperty("type", "confirm_subscription");
            sendText(GSON.toJson(confirm));
        }

        /** Sends the message on each MessagesChannel subscription of its event. */
        void push(Store.Message m) {
            for (Map.Entry<String, String> e : messageChannels.entrySet()) {
                if (!m.event.equals(e.getValue())) continue;
                JsonObject body = new JsonObject();
                body.addProperty("text", m.text);
                body.addProperty("message_id", m.id);
                body.addProperty("width", m.width);
                body.addProperty("height", m.height);
                JsonObject frame = new JsonObject();
                frame.addProperty("identifier", e.getKey());
                frame.add("message", body);
                sendText(GSON.toJson(frame));
            }
        }

        private void sendText(String text) {
            try {
                send(text);
            } catch (IOException e) {
                sockets.remove(this);
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            sockets.remove(this);
        }
    }

    // ---- responses

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value == null ? JsonNull.INSTANCE : value);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject orEmpty(JsonObject o) {
        return o == null ? new JsonObject() : o;
    }

    private static NanoHTTPD.Response json(JsonElement body) {
        return json(200, body);
    }

    private static NanoHTTPD.Response json(int status, JsonElement body) {
        return NanoHTTPD.newFixedLengthResponse(status(status), JSON, GSON.toJson(body));
    }

    private NanoHTTPD.Response withSession(NanoHTTPD.Response r, Store.User u) {
        r.addHeader("Set-Cookie", "user_id=" + store.login(u) + "; Path=/");
        return r;
    }

    private static NanoHTTPD.Response page(NanoHTTPD.Response.IStatus status, String title, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** The themes' images: a plain 200 x 40 picture. */
    private static NanoHTTPD.Response png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Every image path gets the same all-black 200 x 40 picture, whatever its name.
            ImageIO.write(new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png",
                new ByteArrayInputStream(out.toByteArray()), out.size());
    }

    private static NanoHTTPD.Response.IStatus status(int code) {
        NanoHTTPD.Response.Status known = NanoHTTPD.Response.Status.lookup(code);
        if (known != null) return known;
        // 422, which NanoHTTPD does not list
        return new NanoHTTPD.Response.IStatus() {
            public String getDescription() {
                return code + " Unprocessable Entity";
            }

            public int getRequestStatus() {
                return code;
            }
        };
    }
}
