// Part of the backend stand-in (see Backend): points and rewards, from the Store's action catalogue
// and points ledger (add_points, which fills the ledger, is in Accounts). The actions a user can
// still earn with (get_valid_actions_for_user), the standings (get_standings: the ledger's points
// per user over the last seven days or all time, among the users of the asker's area or all), the
// rewards (seed key "rewards": each is won when the user's all-time points reach its points, and
// can be redeemed once until it expires, days after it was won: get_rewards_for_user,
// redeem_reward) and the sentence about them (get_message_for_rewards).
// A user's area is the "area" on the user, else the first area (as Events has it).
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Points {
    static final long DAY = 24 * 3600000L;
    /** Rewards redeemed: username, reward_id, timestamp (GMT). */
    public static final List<JSONObject> redeemed = new ArrayList<JSONObject>();
    /** The seeded rewards: reward_id, description, message, notifyTo, points, days. */
    static final List<JSONObject> rewards = new ArrayList<JSONObject>();

    private Points() {
    }

    static void register() {
        Backend.register("get_valid_actions_for_user", Points::validActions);
        Backend.register("get_standings", Points::standings);
        Backend.register("get_message_for_rewards", Points::messageForRewards);
        Backend.register("get_rewards_for_user", Points::rewardsForUser);
        Backend.register("redeem_reward", Points::redeem);
        Backend.onReset(Points::load);
    }

    private static void load() {
        redeemed.clear();
        rewards.clear();
        try {
            JSONArray a = new JSONObject(new String(Files.readAllBytes(Backend.dataFile("seed.json").toPath()),
                    StandardCharsets.UTF_8)).optJSONArray("rewards");
            for (int i = 0; a != null && i < a.length(); i++) {
                rewards.add(a.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("rewards seed", e);
        }
    }

    /** {username}: each action with its points, "usable" unless it is once-only and done. */
    static Object validActions(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        JSONArray list = new JSONArray();
        for (JSONObject a : Backend.store().actions.values()) {
            boolean done = false;
            for (JSONObject p : Backend.store().points) {
                done |= p.getString("username").equalsIgnoreCase(u.getString("email")) && p.getString("action").equals(a.getString("action"));
            }
            list.put(new JSONObject().put("status", done && a.optBoolean("once") ? "used" : "usable")
                    .put("action", a.getString("action")).put("points", String.valueOf(a.getInt("points"))));
        }
        return Backend.answer("ok").put("list", list);
    }

    /**
     * {username, scope: "local"|"global", time_frame: "week"|"anytime"}: the users of the scope by
     * points, most first (equal points: by name, sharing the position).
     */
    static Object standings(Request r) throws Exception {
        Store s = Backend.store();
        JSONObject me = s.user(r.param("username"));
        if (me == null) {
            return Backend.answer("User does not exist");
        }
        boolean local = !"global".equals(r.param("scope"));
        String since = "week".equals(r.param("time_frame")) ? Store.gmt(System.currentTimeMillis() - 7 * DAY) : "";
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject u : s.users.values()) {
            if (!local || area(u).equals(area(me))) {
                rows.add(new JSONObject().put("first_name", u.optString("first_name")).put("last_name", u.optString("last_name"))
                        .put("username", u.getString("email")).put("points", total(u.getString("email"), since)));
            }
        }
        rows.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("points"))
                .thenComparing(o -> o.optString("first_name") + " " + o.optString("last_name")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject o = rows.get(i);
            boolean tie = i > 0 && rows.get(i - 1).getInt("points") == o.getInt("points");
            o.put("pos", tie ? rows.get(i - 1).getString("pos") : String.valueOf(i + 1));
            list.put(o.put("points", String.valueOf(o.getInt("points"))));
        }
        return Backend.answer("ok").put("list", list);
    }

    static String area(JSONObject u) throws Exception {
        return u.has("area") ? u.getString("area") : Backend.store().areas.get(0).getString("entity_id");
    }

    /** The user's points in the ledger since a GMT time ("" for all time). */
    static int total(String email, String since) throws Exception {
        int n = 0;
        for (JSONObject p : Backend.store().points) {
            if (p.getString("username").equalsIgnoreCase(email) && p.getString("timestamp").compareTo(since) >= 0) {
                n += p.getInt("points");
            }
        }
        return n;
    }

    /** The user's rewards as the app reads them, each with its status: redeempending, redeemed or expired. */
    static List<JSONObject> rewardsOf(String email) throws Exception {
        List<JSONObject> ledger = new ArrayList<JSONObject>();
        for (JSONObject p : Backend.store().points) {
            if (p.getString("username").equalsIgnoreCase(email)) {
                ledger.add(p);
            }
        }
        ledger.sort(Comparator.comparing(p -> p.optString("timestamp")));
        Map<String, String> redeemedAt = new HashMap<String, String>();
        for (JSONObject d : redeemed) {
            if (d.getString("username").equalsIgnoreCase(email)) {
                redeemedAt.put(d.getString("reward_id"), d.getString("timestamp"));
            }
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<JSONObject> won = new ArrayList<JSONObject>();
        for (JSONObject w : rewards) {
            int sum = 0;
            for (JSONObject p : ledger) {
                sum += p.getInt("points");
                if (sum >= w.getInt("points")) {
                    long at = gmt.parse(p.getString("timestamp")).getTime();
                    String expiration = Store.gmt(at + w.getInt("days") * DAY);
                    String when = redeemedAt.get(w.getString("reward_id"));
                    String status = when != null ? "redeemed"
                            : expiration.compareTo(Store.gmt(System.currentTimeMillis())) < 0 ? "expired" : "redeempending";
                    won.add(new JSONObject().put("status", status).put("message", w.getString("message"))
                            .put("description", w.getString("description")).put("expiration", expiration)
                            .put("notifyTo", w.getString("notifyTo")).put("reward_id", w.getString("reward_id"))
                            .put("timestamp", when != null ? when : p.getString("timestamp")));
                    break;
                }
            }
        }
        return won;
    }

    /** {username, language}: the user's rewards. */
    static Object rewardsForUser(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        return Backend.answer("ok").put("listOfRewards", new JSONArray(rewardsOf(u.getString("email"))));
    }

    /**
     * {username, language}: the user's points and prizes in a sentence; clickable (the rewards
     * screen opens) once the user has won a reward.
     */
    static Object messageForRewards(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        boolean es = "es".equals(r.param("language"));
        int points = total(u.getString("email"), "");
        List<JSONObject> won = rewardsOf(u.getString("email"));
        int pending = 0;
        for (JSONObject w : won) {
            pending += w.getString("status").equals("redeempending") ? 1 : 0;
        }
        int next = 0;
        for (JSONObject w : rewards) {
            if (w.getInt("points") > points && (next == 0 || w.getInt("points") < next)) {
                next = w.getInt("points");
            }
        }
        String message = es ? "Tienes " + points + " puntos. " : "You have " + points + " points. ";
        if (pending > 0) {
            message += es ? "Premios por canjear: " + pending : (pending == 1 ? "1 prize" : pending + " prizes") + " to redeem!";
        } else if (next > 0) {
            message += es ? "Tu próximo premio llega con " + next + " puntos" : "Your next prize comes at " + next + " points";
        }
        return Backend.answer("ok").put("message", message).put("clickable", !won.isEmpty());
    }

    /** {username, reward_id}: redeems a won reward once, before it expires; the venue is told. */
    static Object redeem(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        for (JSONObject w : rewardsOf(u.getString("email"))) {
            if (w.getString("reward_id").equals(r.param("reward_id"))) {
                if (!w.getString("status").equals("redeempending")) {
                    return Backend.answer(w.getString("status").equals("redeemed") ? "Already redeemed" : "This reward has expired");
                }
                redeemed.add(new JSONObject().put("username", u.getString("email")).put("reward_id", w.getString("reward_id"))
                        .put("timestamp", Store.gmt(System.currentTimeMillis())));
                System.out.println("rewards: " + w.getString("notifyTo") + " told that " + u.getString("email")
                        + " redeemed " + w.getString("description"));
                return Backend.answer("ok");
            }
        }
        return Backend.answer("No such reward for this user");
    }
}
