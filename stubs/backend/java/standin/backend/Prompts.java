// Part of the backend stand-in (see Backend): the prompts. The mini-poll (seed key "minipoll": a
// question and its answers per language; get_minipoll, send_minipoll_result keeps each answer),
// the app's rating (set_rate keeps each score with where it was given, when known), the
// birthdate the app asks for (save_birthdate stores it on the user, where do_i_have_birthdate
// reads it) and the push registration token of each user's device (register_gcm_token).
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Prompts {
    /** The poll by language: question, answers. */
    static final Map<String, JSONObject> polls = new LinkedHashMap<String, JSONObject>();
    /** Poll answers: username, question, answer, timestamp (GMT). */
    public static final List<JSONObject> pollAnswers = new ArrayList<JSONObject>();
    /** Ratings as the app sent them (score, user, latitude, longitude, rateversion, ...) and a timestamp. */
    public static final List<JSONObject> ratings = new ArrayList<JSONObject>();
    /** Push registration tokens by lower-cased e-mail. */
    public static final Map<String, String> tokens = new LinkedHashMap<String, String>();

    private Prompts() {
    }

    static void register() {
        Backend.register("get_minipoll", Prompts::getMinipoll);
        Backend.register("send_minipoll_result", Prompts::sendMinipollResult);
        Backend.register("set_rate", Prompts::setRate);
        Backend.register("save_birthdate", Prompts::saveBirthdate);
        Backend.register("register_gcm_token", Prompts::registerToken);
        Backend.onReset(Prompts::reset);
    }

    static void reset() {
        polls.clear();
        pollAnswers.clear();
        ratings.clear();
        tokens.clear();
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Backend.dataFile("seed.json").toPath()),
                    StandardCharsets.UTF_8)).optJSONObject("minipoll");
            for (Iterator<String> i = seed == null ? new ArrayList<String>().iterator() : seed.keys(); i.hasNext(); ) {
                String language = i.next();
                polls.put(language, seed.getJSONObject(language));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(String response, String message) throws Exception {
        JSONObject o = new JSONObject().put("response", response);
        return message == null ? o : o.put("message", message);
    }

    /** {language}: the poll in that language, else in English. */
    static Object getMinipoll(Request r) throws Exception {
        JSONObject poll = polls.containsKey(r.param("language")) ? polls.get(r.param("language")) : polls.get("en");
        if (poll == null) {
            return answer("error", "no poll");
        }
        return answer("ok", null).put("question", poll.getString("question")).put("answers", poll.getJSONArray("answers"));
    }

    /** {username, question, answer}: kept when the answer is one of that question's. */
    static Object sendMinipollResult(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return answer("error", "User does not exist");
        }
        for (JSONObject poll : polls.values()) {
            JSONArray answers = poll.getJSONArray("answers");
            for (int i = 0; poll.getString("question").equals(r.param("question")) && i < answers.length(); i++) {
                if (answers.getString(i).equals(r.param("answer"))) {
                    pollAnswers.add(new JSONObject().put("username", u.getString("email")).put("question", r.param("question"))
                            .put("answer", r.param("answer")).put("timestamp", Store.gmt(System.currentTimeMillis())));
                    return answer("OK", null);
                }
            }
        }
        return answer("error", "No such answer");
    }

    /** {score, user, platform, latitude, longitude (both or neither), rateversion, appversion, appname, opersystem}: "OK" when kept. */
    static Object setRate(Request r) throws Exception {
        if (Backend.store().user(r.param("user")) == null) {
            return answer("error", "User does not exist");
        }
        double score;
        try {
            score = Double.parseDouble(r.param("score"));
            if (r.param("latitude") != null || r.param("longitude") != null) {
                Double.parseDouble(r.param("latitude"));
                Double.parseDouble(r.param("longitude"));
            }
        } catch (RuntimeException e) {
            return answer("error", "score, latitude and longitude are numbers");
        }
        if (score < 0 || score > 5) {
            return answer("error", "score is from 0 to 5");
        }
        ratings.add(new JSONObject(r.json().toString()).put("timestamp", Store.gmt(System.currentTimeMillis())));
        return answer("OK", null);
    }

    /** {username, birthdate: yyyy-MM-dd}: the user's birthdate. */
    static Object saveBirthdate(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return answer("error", "User does not exist");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        String birthdate = r.param("birthdate") == null ? "" : r.param("birthdate");
        try {
            if (!birthdate.matches("\\d{4}-\\d{2}-\\d{2}") || !format.parse(birthdate).before(new Date())) {
                return answer("error", "Not a birthdate: " + birthdate);
            }
        } catch (ParseException e) {
            return answer("error", "Not a birthdate: " + birthdate);
        }
        u.put("birthdate", birthdate);
        return answer("ok", null);
    }

    /** {username, token, platform}: the token pushes to the user's device go to. */
    static Object registerToken(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return answer("error", "User does not exist");
        }
        if (r.param("token") == null || r.param("token").isEmpty()) {
            return answer("error", "No token");
        }
        tokens.put(u.getString("email").toLowerCase(Locale.ROOT), r.param("token"));
        System.out.println("push service: " + u.getString("email") + "'s device registered for pushes");
        return answer("ok", null);
    }
}
