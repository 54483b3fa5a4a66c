// Part of the backend stand-in (see Backend): accounts. Sign-up (save_user), login by password or
// by Facebook id, the onboarding trackers (event_tracker), points (add_points, kept in the
// Store's ledger at the values of the Store's action catalogue) and the pictures: get_profile_pic
// on every host, and graph.facebook.com/<id>/picture (the picture of the user with that Facebook
// id, else Facebook's plain silhouette).
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Accounts {
    private static final Pattern GRAPH_PICTURE = Pattern.compile("^/(\\d+)/picture/?$");
    /** The login answer's keys (the stored user less its password). */
    private static final String[] PROFILE = {"email", "first_name", "last_name", "nickname", "gender", "birthdate",
            "phone_number", "banter_id", "profile_id"};

    /** event_tracker calls: username, event, data, message, timestamp (GMT). */
    static final List<JSONObject> trackers = new ArrayList<JSONObject>();

    private Accounts() {
    }

    static void register() {
        Backend.register("login", Accounts::login);
        Backend.register("save_user", Accounts::saveUser);
        Backend.register("event_tracker", Accounts::eventTracker);
        Backend.register("add_points", Accounts::addPoints);
        Backend.register("get_profile_pic", Accounts::profilePic);
        Backend.register("/", Accounts::graphPicture);
        Backend.onReset(trackers::clear);
    }

    /** {email, password} or {email, profile_id}: the user's profile, or why not. */
    static Object login(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("email"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        String profileId = r.param("profile_id");
        if (profileId != null) {
            if (profileId.isEmpty() || !profileId.equals(u.optString("profile_id"))) {
                return Backend.answer("This Facebook account is not linked to " + u.getString("email"));
            }
        } else if (u.optString("password").isEmpty() || !u.optString("password").equals(r.param("password"))) {
            return Backend.answer("Wrong password");
        }
        return new JSONObject(u, PROFILE).put("response", "ok");
    }

    /**
     * Sign-up: a new user (type "banter" with a password, or "facebook" with profile_id and
     * friends) with its picture, and the sign-up points. A Facebook sign-up of an account already
     * linked to that id updates it. An email taken otherwise gets the server's error page.
     */
    static Object saveUser(Request r) throws Exception {
        Store store = Backend.store();
        JSONObject b = r.json();
        String email = b.optString("email").trim();
        if (email.isEmpty()) {
            return Backend.answer("An email is needed");
        }
        boolean facebook = b.optString("type").equals("facebook") && !b.optString("profile_id").isEmpty();
        JSONObject u = store.user(email);
        if (u != null && !(facebook && b.optString("profile_id").equals(u.optString("profile_id")))) {
            return new Response(500, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>IntegrityError</h1>"
                    + "<p>(1062, \"Duplicate entry '" + email + "' for key 'email'\")</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (u == null) {
            int id = 0;
            for (JSONObject o : store.users.values()) {
                id = Math.max(id, o.optInt("banter_id"));
            }
            u = new JSONObject().put("email", email).put("banter_id", id + 1).put("gender", "").put("birthdate", "")
                    .put("phone_number", "").put("going_out_now", false)
                    .put("password", facebook ? "" : b.optString("password"))
                    .put("profile_id", facebook ? b.getString("profile_id") : "")
                    .put("nickname", b.optString("nickname", b.optString("first_name")));
            store.users.put(email.toLowerCase(Locale.ROOT), u);
            award(email, "sign-up");
        }
        u.put("first_name", b.optString("first_name")).put("last_name", b.optString("last_name"));
        if (b.has("friends")) {
            u.put("friends", b.getJSONArray("friends"));
        }
        if (!b.optString("pic").isEmpty()) {
            store.pictures.put(email.toLowerCase(Locale.ROOT), Base64.getMimeDecoder().decode(b.getString("pic")));
        }
        return Backend.answer("ok").put("banter_id", u.getInt("banter_id"));
    }

    static Object eventTracker(Request r) throws Exception {
        trackers.add(new JSONObject().put("username", r.param("username")).put("event", r.param("event"))
                .put("data", r.param("data")).put("message", r.param("message"))
                .put("timestamp", Store.gmt(System.currentTimeMillis())));
        return Backend.answer("ok");
    }

    /** {username, operation}: the action's points into the ledger; a once-only action only once. */
    static Object addPoints(Request r) throws Exception {
        JSONObject u = Backend.store().user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        return Backend.answer(award(u.getString("email"), r.param("operation")));
    }

    private static String award(String email, String action) throws Exception {
        Store store = Backend.store();
        JSONObject a = action == null ? null : store.actions.get(action);
        if (a == null) {
            return "Unknown action";
        }
        for (JSONObject p : store.points) {
            if (a.optBoolean("once") && p.getString("username").equalsIgnoreCase(email) && p.getString("action").equals(action)) {
                return "Already done";
            }
        }
        store.points.add(new JSONObject().put("username", email).put("action", action).put("points", a.getInt("points"))
                .put("timestamp", Store.gmt(System.currentTimeMillis())));
        return "ok";
    }

    /** {username}: the user's picture, or a text the app can't decode (it then shows its default). */
    static Object profilePic(Request r) {
        byte[] picture = r.param("username") == null ? null
                : Backend.store().pictures.get(r.param("username").toLowerCase(Locale.ROOT));
        return picture != null ? picture : "no picture";
    }

    /** graph.facebook.com/<id>/picture; the media bucket's objects (MapData); anything else has no endpoint. */
    static Object graphPicture(Request r) throws Exception {
        if (r.host().endsWith(".s3.amazonaws.com")) {
            return MapData.s3Object(r);
        }
        Matcher m = GRAPH_PICTURE.matcher(r.path());
        if (!r.host().equals("graph.facebook.com") || !m.matches()) {
            System.err.println("backend stand-in: no endpoint for " + r.method() + " " + r.host() + r.path());
            return Response.text(404, "no endpoint");
        }
        for (JSONObject u : Backend.store().users.values()) {
            byte[] picture = Backend.store().pictures.get(u.getString("email").toLowerCase(Locale.ROOT));
            if (m.group(1).equals(u.optString("profile_id")) && picture != null) {
                return picture;
            }
        }
        return Files.readAllBytes(Backend.dataFile("images/fb_silhouette.png").toPath());
    }
}
