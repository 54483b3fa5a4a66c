// Part of the backend stand-in (see Backend): the invite service (sms/send_sms, on
// prod.invite-service.example). It records (and prints) each SMS the server would send, one per
// number (the app sends one number, or a comma-joined list for "invite everyone"), and credits
// the sender the points the app advertises per invite (parameter sms_invite_points) in the
// points ledger as "invite-a-friend". Until the Accounts area serves them, it also answers
// event_tracker (kept in trackers) and add_points ("invite-a-friend" only, at the same value).
package standin.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Invites {
    /** SMS the server would have sent: username, to (one number), country, timestamp (GMT). */
    public static final List<JSONObject> sms = new ArrayList<JSONObject>();
    /** event_tracker calls (while this area serves them): username, event, message, data, timestamp. */
    static final List<JSONObject> trackers = new ArrayList<JSONObject>();

    private Invites() {
    }

    static void register() {
        Backend.register("sms/send_sms", Invites::sendSms);
        if (!Backend.hasEndpoint("event_tracker")) {
            Backend.register("event_tracker", Invites::eventTracker);
        }
        if (!Backend.hasEndpoint("add_points")) {
            Backend.register("add_points", Invites::addPoints);
        }
        Backend.onReset(sms::clear);
        Backend.onReset(trackers::clear);
    }

    private static JSONObject answer(String response) throws Exception {
        return new JSONObject().put("response", response);
    }

    /** {username, to, country}: one SMS per number in to, each worth an invite's points. */
    static Object sendSms(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return answer("User does not exist");
        }
        String to = r.param("to") == null ? "" : r.param("to");
        int sent = 0;
        for (String number : to.split(",")) {
            if (number.trim().isEmpty()) {
                continue;
            }
            String now = Store.gmt(System.currentTimeMillis());
            sms.add(new JSONObject().put("username", u.getString("email")).put("to", number.trim())
                    .put("country", r.param("country")).put("timestamp", now));
            credit(u.getString("email"), now);
            System.out.println("invite service: SMS invite to " + number.trim() + " from " + u.getString("email"));
            sent++;
        }
        return answer(sent > 0 ? "ok" : "No number to send to");
    }

    static Object eventTracker(Request r) throws Exception {
        trackers.add(new JSONObject().put("username", r.param("username")).put("event", r.param("event"))
                .put("message", r.param("message")).put("data", r.param("data"))
                .put("timestamp", Store.gmt(System.currentTimeMillis())));
        return answer("ok");
    }

    /** {username, operation}: an invite's points into the ledger. */
    static Object addPoints(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return answer("User does not exist");
        }
        if (!"invite-a-friend".equals(r.param("operation"))) {
            return answer("Unknown action");
        }
        credit(u.getString("email"), Store.gmt(System.currentTimeMillis()));
        return answer("ok");
    }

    private static void credit(String email, String timestamp) throws Exception {
        int points = 0;
        for (JSONObject p : Backend.store().parameters) {
            JSONObject fields = p.optJSONObject("fields");
            if (fields != null && fields.has("sms_invite_points")) {
                points = Integer.parseInt(fields.getString("sms_invite_points"));
            }
        }
        Backend.store().points.add(new JSONObject().put("username", email).put("action", "invite-a-friend")
                .put("points", points).put("timestamp", timestamp));
    }
}
