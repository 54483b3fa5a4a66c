// Part of the backend stand-in (see Backend): the invite service (sms/send_sms, on
// prod.invite-service.example). It records (and prints) each SMS the server would send, one per
// number (the app sends one number, or a comma-joined list for "invite everyone"), and credits
// the sender the points the app advertises per invite (parameter sms_invite_points) in the
// points ledger as "invite-a-friend".
package standin.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Invites {
    /** SMS the server would have sent: username, to (one number), country, timestamp (GMT). */
    public static final List<JSONObject> sms = new ArrayList<JSONObject>();

    private Invites() {
    }

    static void register() {
        Backend.register("sms/send_sms", Invites::sendSms);
        Backend.onReset(sms::clear);
    }

    /** {username, to, country}: one SMS per number in to, each worth an invite's points. */
    static Object sendSms(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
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
        return Backend.answer(sent > 0 ? "ok" : "No number to send to");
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
