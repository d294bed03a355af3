// Stand-in for the app's backend server: its in-memory data (users, sessions, events, steps,
// tickets, messages) and the rules the REST calls apply to it.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Store {

    /** An error answered as {"message": ...} with the given HTTP status. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        int id;
        String email, password;
        final JsonObject profile = new JsonObject();
        final Map<Integer, Attendance> attendances = new HashMap<>();
        Attendance active;
        JsonObject device;
        boolean garmin;
        final TreeMap<Long, Block> blocks = new TreeMap<>();
    }

    static final class Attendance {
        int id;
        JsonObject event;
        final List<Ticket> tickets = new ArrayList<>();
    }

    static final class Ticket {
        int id, codeId;
        long grant;
        String value;
        Integer booster;
    }

    static final class Block {
        int id, count, duration;
        long start;
    }

    static final class Message {
        int id, width, height;
        String event, text;
    }

    static final String[] PROFILE = {"first_name", "last_name", "nick_name", "company_name", "job_title",
            "group", "country", "country_code2", "metric", "custom1", "custom2", "custom3", "custom4",
            "custom5", "custom_labels"};
    private static final String[] DEVICE = {"name", "address", "battery_percent", "last_battery_update", "last_sync"};
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final DateTimeFormatter JAVA_DATE =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    private static final SecureRandom RANDOM = new SecureRandom();

    final List<JsonObject> events = new ArrayList<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, String> activationCodes = new HashMap<>();
    private final Map<String, int[]> personalCodes = new HashMap<>();
    private int sequence = 100;

    Store(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("events")) events.add(e.getAsJsonObject());
    }

    // ---- dates

    static String date(long millis, ZoneId zone) {
        return OUT.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    static String date(long millis) {
        return date(millis, ZoneOffset.UTC);
    }

    /** Reads yyyy-MM-dd'T'HH:mm:ss.SSS with Z, +02:00 or +0200, as the app writes and reads dates. */
    static long parseDate(String s) {
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return OffsetDateTime.parse(s, OUT).toInstant().toEpochMilli();
        }
    }

    /** Reads java.util.Date.toString() ("Wed Apr 03 10:15:30 GMT+02:00 2019"); an unknown zone counts as UTC. */
    static long parseJavaDate(String s) {
        try {
            return parseDate(s);
        } catch (DateTimeParseException notIso) {
            try {
                return ZonedDateTime.parse(s, JAVA_DATE).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                String[] p = s.trim().split("\\s+");
                if (p.length != 6) throw new Fail(400, "Bad date: " + s);
                p[4] = "UTC";
                return ZonedDateTime.parse(String.join(" ", p), JAVA_DATE).toInstant().toEpochMilli();
            }
        }
    }

    static ZoneId zone(String id) {
        try {
            return id == null ? ZoneOffset.UTC : ZoneId.of(id);
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    /** Local midnight (zone) of today minus (days - 1) days: the first instant of the last `days` days. */
    static long boundary(int days, ZoneId zone) {
        return LocalDate.now(zone).minusDays(days - 1).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    // ---- small helpers

    int nextId() {
        return ++sequence;
    }

    static String token(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String norm(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    // ---- users and sessions

    User findByEmail(String email) {
        String e = norm(email);
        for (User u : users.values()) if (u.email.equals(e)) return u;
        return null;
    }

    User session(String token) {
        return token == null ? null : sessions.get(token);
    }

    String login(User u) {
        String t = token(32, "0123456789abcdef");
        sessions.put(t, u);
        return t;
    }

    User authenticate(JsonObject req) {
        User u = findByEmail(str(req, "email"));
        String password = str(req, "password");
        if (u == null || password == null || !password.equals(u.password))
            throw new Fail(403, "Invalid email or password");
        return u;
    }

    User register(JsonObject req) {
        if (req == null) throw new Fail(422, "User missing");
        User u = new User();
        u.email = checkedEmail(str(req, "email"), null);
        u.password = checkedPassword(req);
        if (u.password == null) throw new Fail(422, "Password can't be blank");
        u.id = nextId();
        u.profile.addProperty("metric", false);
        copyProfile(req, u);
        users.put(u.id, u);
        return u;
    }

    void update(User u, JsonObject req) {
        if (req == null) throw new Fail(422, "User missing");
        if (str(req, "email") != null) u.email = checkedEmail(str(req, "email"), u);
        String password = checkedPassword(req);
        if (password != null) u.password = password;
        copyProfile(req, u);
    }

    private String checkedEmail(String email, User self) {
        String e = norm(email);
        if (e == null || !e.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(422, "Email is invalid");
        User other = findByEmail(e);
        if (other != null && other != self) throw new Fail(422, "Email has already been taken");
        return e;
    }

    private static String checkedPassword(JsonObject req) {
        String password = str(req, "password"), confirmation = str(req, "password_confirmation");
        if (password == null || password.isEmpty()) return null;
        if (confirmation != null && !confirmation.equals(password))
            throw new Fail(422, "Password confirmation doesn't match Password");
        return password;
    }

    private static void copyProfile(JsonObject req, User u) {
        for (String key : PROFILE) {
            JsonElement e = req.get(key);
            if (e != null && !e.isJsonNull()) u.profile.add(key, e.deepCopy());
        }
    }

    static String displayName(User u) {
        for (String key : new String[]{"nick_name", "first_name"}) {
            String s = str(u.profile, key);
            if (s != null && !s.trim().isEmpty()) return s;
        }
        return "Walker " + u.id;
    }

    // ---- password resets and personal activation codes

    String createResetToken(String email) {
        User u = findByEmail(email);
        if (u == null) throw new Fail(401, "Email not found");
        String t = token(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        resetTokens.put(u.email, t);
        return t;
    }

    void resetPassword(JsonObject req) {
        String email = norm(str(req, "email")), t = str(req, "token");
        User u = findByEmail(email);
        if (u == null || t == null || !t.equals(resetTokens.get(u.email)))
            throw new Fail(422, "Invalid or expired reset token");
        String password = checkedPassword(req);
        if (password == null) throw new Fail(422, "Password can't be blank");
        u.password = password;
        resetTokens.remove(u.email);
    }

    String lastResetToken(String email) {
        return resetTokens.get(norm(email));
    }

    /** A code that activates this user into the event of the current attendance (else the first event). */
    String createActivationCode(User u) {
        JsonObject event = u.active != null ? u.active.event : events.isEmpty() ? null : events.get(0);
        if (event == null) throw new Fail(404, "No event to activate");
        String code = token(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        personalCodes.put(code, new int[]{u.id, num(event, "id", 0)});
        activationCodes.put(u.email, code);
        return code;
    }

    String lastActivationCode(String email) {
        return activationCodes.get(norm(email));
    }

    // ---- events and attendance

    JsonObject event(int id) {
        for (JsonObject e : events) if (num(e, "id", 0) == id) return e;
        return null;
    }

    JsonObject eventByCode(String code) {
        for (JsonObject e : events) if (code != null && code.trim().equalsIgnoreCase(str(e, "activation_code"))) return e;
        return null;
    }

    JsonObject eventByName(String name) {
        for (JsonObject e : events) if (name != null && name.equals(str(e, "name"))) return e;
        return null;
    }

    void activate(User u, String code) {
        JsonObject event = eventByCode(code);
        int[] personal = code == null ? null : personalCodes.get(code.trim());
        if (event == null && personal != null && personal[0] == u.id) event = event(personal[1]);
        if (event == null) throw new Fail(404, "Invalid activation code");
        int eventId = num(event, "id", 0);
        Attendance a = u.attendances.get(eventId);
        if (a == null) {
            a = new Attendance();
            a.id = nextId();
            a.event = event;
            u.attendances.put(eventId, a);
        }
        u.active = a;
    }

    JsonObject codeOf(JsonObject event, String value) {
        for (JsonElement c : event.getAsJsonArray("ticket_codes"))
            if (value != null && value.equals(str(c.getAsJsonObject(), "code"))) return c.getAsJsonObject();
        return null;
    }

    Ticket addTicket(User u, JsonObject code, long grant, String value, Integer booster) {
        Ticket t = new Ticket();
        t.id = nextId();
        t.codeId = num(code, "id", 0);
        t.grant = grant;
        t.value = value;
        t.booster = booster;
        u.active.tickets.add(t);
        return t;
    }

    // ---- steps

    Block upsert(User u, long start, int count, int duration) {
        Block b = u.blocks.get(start);
        if (b == null) {
            b = new Block();
            b.id = nextId();
            b.start = start;
            u.blocks.put(start, b);
        }
        b.count = count;
        b.duration = duration;
        return b;
    }

    static long sum(User u, long from, long to) {
        long total = 0;
        for (Block b : u.blocks.subMap(from, to).values()) total += b.count;
        return total;
    }

    static long start(JsonObject event) {
        return parseDate(str(event, "event_start"));
    }

    static long end(JsonObject event) {
        String s = str(event, "event_end");
        return s == null ? Long.MAX_VALUE : parseDate(s);
    }

    static long total(User u, JsonObject event) {
        return sum(u, start(event), end(event));
    }

    /** The event's attendees, best total first (ties by user id). */
    List<User> ranked(JsonObject event) {
        int eventId = num(event, "id", 0);
        Map<User, Long> totals = new HashMap<>();
        for (User u : users.values()) if (u.attendances.containsKey(eventId)) totals.put(u, total(u, event));
        List<User> list = new ArrayList<>(totals.keySet());
        list.sort(Comparator.comparing((User u) -> -totals.get(u)).thenComparingInt(u -> u.id));
        return list;
    }

    // ---- JSON shapes sent to the app

    static JsonObject eventJson(JsonObject event) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "name", "start_time", "event_start", "activation_code", "priority", "ticket_codes"})
            if (event.has(key)) o.add(key, event.get(key).deepCopy());
        return o;
    }

    static JsonObject ticketJson(Ticket t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("ticket_code_id", t.codeId);
        o.addProperty("grant_time", date(t.grant));
        o.addProperty("value", t.value);
        o.addProperty("booster", t.booster);
        return o;
    }

    static JsonObject blockJson(Block b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("count", b.count);
        o.addProperty("duration", b.duration);
        o.addProperty("start", date(b.start));
        return o;
    }

    static JsonObject userJson(User u) {
        JsonObject o = u.profile.deepCopy();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("step_count", sum(u, Long.MIN_VALUE, Long.MAX_VALUE));
        o.addProperty("paired_device_id", u.device == null ? 0 : num(u.device, "id", 0));
        if (u.device != null) o.add("paired_device", u.device.deepCopy());
        if (u.active != null) {
            JsonObject a = new JsonObject();
            a.addProperty("id", u.active.id);
            a.add("event", eventJson(u.active.event));
            JsonArray tickets = new JsonArray();
            for (Ticket t : u.active.tickets) tickets.add(ticketJson(t));
            a.add("tickets", tickets);
            o.add("active_attendance", a);
        }
        return o;
    }

    /** Copies the device fields the app sends, with dates rewritten in the server's format. */
    static void copyDevice(JsonObject from, JsonObject to) {
        for (String key : DEVICE) {
            JsonElement e = from.get(key);
            if (e == null || e.isJsonNull()) continue;
            if (key.startsWith("last_")) to.addProperty(key, date(parseDate(e.getAsString())));
            else to.add(key, e.deepCopy());
        }
    }

    static String countryCode3(String code2) {
        try {
            return code2 == null || code2.isEmpty() ? null : new Locale("", code2).getISO3Country();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
