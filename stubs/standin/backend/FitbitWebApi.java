// Stand-in for the Fitbit web API: the one call FitbitManager.collectSteps sends, the daily step series
// (GET /1/user/-/activities/steps/date/{from}/{to}.json with "Authorization: Bearer <token>"), answered from
// a daily step log kept per access token. The backend stand-in serves it on its port; a test gives the log
// with setStepLog.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FitbitWebApi {

    private static final Pattern STEPS = Pattern.compile("/1/user/-/activities/steps/date/([0-9-]{10})/([0-9-]{10})\\.json");

    private final Map<String, Map<LocalDate, Integer>> logs = new ConcurrentHashMap<>();

    /** The daily totals of the account that the access token belongs to; a day left out has 0 steps. */
    public void setStepLog(String token, Map<LocalDate, Integer> log) {
        logs.put(token, new TreeMap<>(log));
    }

    /** The answer to a GET of the path, one entry for each day of the asked range. */
    public JsonObject get(String path, String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        Map<LocalDate, Integer> log = token == null ? null : logs.get(token);
        if (log == null) throw new Store.Fail(401, "Access token invalid: " + token);
        Matcher m = STEPS.matcher(path);
        if (!m.matches()) throw new Store.Fail(404, "Not found");
        JsonArray days = new JsonArray();
        for (LocalDate day = LocalDate.parse(m.group(1)); !day.isAfter(LocalDate.parse(m.group(2))); day = day.plusDays(1)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("dateTime", day.toString());
            entry.addProperty("value", String.valueOf(log.getOrDefault(day, 0)));
            days.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("activities-steps", days);
        return answer;
    }
}
