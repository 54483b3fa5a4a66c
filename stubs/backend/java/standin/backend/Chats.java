// Part of the backend stand-in (see Backend): the chat service. Event rooms (one per event; its
// members are the event's attendees in Store) and direct messages between two users, with their
// messages, mute flags per user and room, and blocks (leaving an event room is Events'
// remove_attendee). Seeded from the "chats" key of seed.json.
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chats {
    /** Messages a page of chat/get holds. */
    static final int PAGE = 20;
    /** Messages by room ("event:ID" or "dm:ID"), oldest first: email, nickname, text, timestamp. */
    static final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
    /** Direct messages by id. */
    static final Map<Integer, Dm> dms = new LinkedHashMap<Integer, Dm>();
    /** "email room" of each user who muted a room. */
    static final Set<String> muted = new HashSet<String>();
    /** Time of each room's last message: a room's timestamps (whole seconds) never repeat. */
    static final Map<String, Long> latest = new HashMap<String, Long>();

    static class Dm {
        int id;
        String a, b;
        long created;
        boolean blocked;

        String other(String email) {
            return a.equals(email) ? b : a;
        }
    }

    private Chats() {
    }

    static void register() {
        Backend.register("chat/all", Chats::all);
        Backend.register("chat/get", Chats::get);
        Backend.register("chat/add", Chats::add);
        Backend.register("chat/status", Chats::status);
        Backend.register("chat/set_status", Chats::setStatus);
        Backend.register("chat/block", Chats::block);
        Backend.register("chat/open_dm", Chats::openDm);
        Backend.onReset(Chats::reset);
    }

    static void reset() {
        messages.clear();
        dms.clear();
        muted.clear();
        latest.clear();
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Backend.dataFile("seed.json").toPath()),
                    StandardCharsets.UTF_8)).optJSONObject("chats");
            long now = System.currentTimeMillis();
            JSONArray a = seed == null ? new JSONArray() : seed.getJSONArray("dms");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Dm dm = dm(o.getJSONArray("users").getString(0), o.getJSONArray("users").getString(1), o.getInt("id"));
                dm.created = now + (long) (o.getDouble("hours") * 3600000L);
            }
            a = seed == null ? new JSONArray() : seed.getJSONArray("messages");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String room = o.has("event_id") ? "event:" + o.get("event_id") : "dm:" + o.get("directmessage_id");
                post(room, o.getString("email"), o.getString("text"), now + (long) (o.getDouble("hours") * 3600000L));
            }
        } catch (Exception e) {
            throw new IllegalStateException("chat seed", e);
        }
    }

    private static String key(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    /** The direct message between two users, made (with the given id, or the next one) if new. */
    static Dm dm(String one, String two, int id) {
        one = key(one);
        two = key(two);
        for (Dm dm : dms.values()) {
            if (dm.a.equals(one) && dm.b.equals(two) || dm.a.equals(two) && dm.b.equals(one)) {
                return dm;
            }
        }
        Dm dm = new Dm();
        dm.id = id > 0 ? id : dms.isEmpty() ? 501 : dms.keySet().stream().max(Integer::compare).get() + 1;
        dm.a = one;
        dm.b = two;
        dm.created = System.currentTimeMillis();
        dms.put(dm.id, dm);
        return dm;
    }

    private static List<JSONObject> room(String room) {
        List<JSONObject> l = messages.get(room);
        if (l == null) {
            messages.put(room, l = new ArrayList<JSONObject>());
        }
        return l;
    }

    private static void post(String room, String email, String text, long when) throws Exception {
        JSONObject user = Backend.store().user(email);
        String nickname = user != null && !user.optString("nickname").isEmpty() ? user.getString("nickname")
                : email.replaceFirst("@.*", "");
        Long previous = latest.get(room);
        if (previous != null && when / 1000 <= previous / 1000) {
            when = (previous / 1000 + 1) * 1000;
        }
        latest.put(room, when);
        room(room).add(new JSONObject().put("email", key(email)).put("nickname", nickname).put("text", text)
                .put("timestamp", Store.gmt(when)));
    }

    /** The room a request names by event_id or directmessage_id; null when there is no such room. */
    private static String roomOf(Request r) {
        String event = r.param("event_id");
        if (event != null) {
            return event.matches("\\d+") && Backend.store().events.containsKey(Integer.parseInt(event)) ? "event:" + event : null;
        }
        String dm = r.param("directmessage_id");
        return dm != null && dm.matches("\\d+") && dms.containsKey(Integer.parseInt(dm)) ? "dm:" + dm : null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("response", "ok");
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("response", "error").put("message", message);
    }

    private static String name(String email) {
        JSONObject u = Backend.store().user(email);
        String name = u == null ? "" : (u.optString("first_name") + " " + u.optString("last_name")).trim();
        return name.isEmpty() ? email : name;
    }

    /** ?email&mode=all: the user's event rooms (events attended) and direct messages, latest first. */
    static Object all(Request r) throws Exception {
        String email = key(r.param("email"));
        List<JSONObject> chats = new ArrayList<JSONObject>();
        for (Store.Event e : Backend.store().events.values()) {
            for (String attendee : e.attendees) {
                if (key(attendee).equals(email)) {
                    chats.add(new JSONObject().put("id", e.id).put("type", "event").put("name", e.data.optString("name"))
                            .put("start", Store.gmt(e.start)).put("last", last("event:" + e.id, e.start)));
                    break;
                }
            }
        }
        for (Dm dm : dms.values()) {
            if (!dm.blocked && (dm.a.equals(email) || dm.b.equals(email))) {
                chats.add(new JSONObject().put("id", dm.id).put("type", "1on1").put("name", name(dm.other(email)))
                        .put("email", dm.other(email)).put("last", last("dm:" + dm.id, dm.created)));
            }
        }
        chats.sort((x, y) -> y.optJSONObject("last").optString("timestamp").compareTo(x.optJSONObject("last").optString("timestamp")));
        return ok().put("events", new JSONArray(chats));
    }

    /** The room's last message; with none, an empty one at the room's start. */
    private static JSONObject last(String room, long since) throws Exception {
        List<JSONObject> l = room(room);
        return l.isEmpty() ? new JSONObject().put("text", "").put("nickname", "").put("timestamp", Store.gmt(since))
                : l.get(l.size() - 1);
    }

    /**
     * ?event_id|directmessage_id: the last page, oldest first, and token, the cursor of the page
     * before it ("" when none). With token: the page before that cursor. With token (a GMT
     * timestamp) and asc=1: every message after it.
     */
    static Object get(Request r) throws Exception {
        String room = roomOf(r);
        if (room == null) {
            return error("no such chat");
        }
        List<JSONObject> l = room(room);
        String token = r.param("token");
        if (token != null && "1".equals(r.param("asc"))) {
            JSONArray newer = new JSONArray();
            for (JSONObject m : l) {
                if (m.getString("timestamp").compareTo(token) > 0) {
                    newer.put(m);
                }
            }
            return ok().put("chats", newer);
        }
        int end = token != null && token.matches("\\d+") ? Math.min(Integer.parseInt(token), l.size()) : l.size();
        int from = Math.max(0, end - PAGE);
        return ok().put("chats", new JSONArray(l.subList(from, end))).put("token", from > 0 ? String.valueOf(from) : "");
    }

    /** ?event_id|directmessage_id&email&text: appends the message; a blocked direct message refuses it. */
    static Object add(Request r) throws Exception {
        String room = roomOf(r);
        String email = key(r.param("email"));
        String text = r.param("text");
        if (room == null || email.isEmpty() || text == null || text.trim().isEmpty()) {
            return error("no such chat or no text");
        }
        if (room.startsWith("dm:")) {
            Dm dm = dms.get(Integer.parseInt(room.substring(3)));
            if (dm.blocked) {
                return new JSONObject().put("error", "blocked");
            }
            if (!dm.a.equals(email) && !dm.b.equals(email)) {
                return error("not in this chat");
            }
        }
        post(room, email, text, System.currentTimeMillis());
        return ok();
    }

    /** ?event_id|directmessage_id&email: "enable" (notified) unless the user muted the room. */
    static Object status(Request r) throws Exception {
        String room = roomOf(r);
        return room == null ? error("no such chat")
                : ok().put("status", muted.contains(key(r.param("email")) + " " + room) ? "disable" : "enable");
    }

    /** ?event_id|directmessage_id&email&status=enable|disable. */
    static Object setStatus(Request r) throws Exception {
        String room = roomOf(r);
        if (room == null) {
            return error("no such chat");
        }
        String k = key(r.param("email")) + " " + room;
        if ("enable".equals(r.param("status"))) {
            muted.remove(k);
        } else {
            muted.add(k);
        }
        return ok();
    }

    /** ?email&directmessage_id: one of the two blocks the other; the chat takes no more messages. */
    static Object block(Request r) throws Exception {
        String id = r.param("directmessage_id");
        Dm dm = id != null && id.matches("\\d+") ? dms.get(Integer.parseInt(id)) : null;
        String email = key(r.param("email"));
        if (dm == null || !dm.a.equals(email) && !dm.b.equals(email)) {
            return error("no such chat");
        }
        dm.blocked = true;
        return ok();
    }

    /** ?email&email_to: the direct message between the two (made on first use), or "blocked". */
    static Object openDm(Request r) throws Exception {
        String email = key(r.param("email"));
        String to = key(r.param("email_to"));
        if (Backend.store().user(to) == null || email.isEmpty() || email.equals(to)) {
            return error("no such user");
        }
        Dm dm = dm(email, to, 0);
        return ok().put("directmessage_id", dm.blocked ? "blocked" : String.valueOf(dm.id)).put("name", name(to));
    }
}
