// Part of the backend stand-in (see Backend): profiles. modify_user changes the user's names,
// nickname, phone, password (given the old one) and picture (Store's pictures, which
// get_profile_pic serves); get_profile_for_user gives a user's public data and
// get_history_for_user what the user posted (the user's items of Store's feed, newest first).
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profiles {
    /** The keys of a profile as get_profile_for_user serves it. */
    private static final String[] PUBLIC = {"email", "first_name", "last_name", "nickname"};
    /** The keys modify_user changes when the body has them. */
    private static final String[] EDITABLE = {"first_name", "last_name", "nickname", "phone_number"};

    private Profiles() {
    }

    static void register() {
        Backend.register("modify_user", Profiles::modifyUser);
        Backend.register("get_profile_for_user", Profiles::profile);
        Backend.register("get_history_for_user", Profiles::history);
    }

    /** The server's error page: the app's client (as for a taken e-mail at sign-up) takes it for a failure. */
    private static Response errorPage(int status, String why) {
        return new Response(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>Error " + status
                + "</h1><p>" + why + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Body {username, first_name, last_name, nickname, phone_number, old_password + new_password?,
     * pic? (Base64)}: all or nothing; a new password needs the old one.
     */
    static Object modifyUser(Request r) throws Exception {
        JSONObject b = r.json();
        JSONObject u = Backend.store().user(b.optString("username"));
        if (u == null) {
            return errorPage(404, "User does not exist");
        }
        if (b.has("new_password")) {
            if (!b.optString("old_password").equals(u.optString("password"))) {
                return errorPage(403, "Wrong password");
            }
            u.put("password", b.getString("new_password"));
        }
        for (String k : EDITABLE) {
            if (b.has(k)) {
                u.put(k, b.getString(k));
            }
        }
        if (!b.optString("pic").isEmpty()) {
            Backend.store().pictures.put(u.getString("email").toLowerCase(Locale.ROOT),
                    Base64.getMimeDecoder().decode(b.getString("pic")));
        }
        return new JSONObject().put("response", "ok");
    }

    /** The user the request is about: other_user, else the one asking (username). */
    private static JSONObject whose(Request r) {
        String other = r.param("other_user");
        return Backend.store().user(other != null && !other.isEmpty() ? other : r.param("username"));
    }

    /** Body {username, other_user?}: the user's e-mail, names and nickname. */
    static Object profile(Request r) throws Exception {
        JSONObject u = whose(r);
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        return new JSONObject(u, PUBLIC).put("response", "ok");
    }

    /** Body {username, other_user?}: the user's posts, newest first, as get_feed serves them. */
    static Object history(Request r) throws Exception {
        JSONObject u = whose(r);
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        return new JSONObject().put("response", "ok").put("list", posts(u.getString("email")));
    }

    private static JSONArray posts(String email) throws Exception {
        JSONArray list = new JSONArray();
        List<JSONObject> feed = Backend.store().feed;
        for (int i = feed.size() - 1; i >= 0; i--) {
            if (feed.get(i).optString("user").equalsIgnoreCase(email)) {
                list.put(Feeds.count(feed.get(i)));
            }
        }
        return list;
    }
}
