// Part of the backend stand-in (see Backend): the radar. Each user's radar of people and of
// venues (seeded from the "radar" key of seed.json; update_radar_in_bulk changes it), the people
// and venues lists with what is on the radar (get_list_of_users_radar, search_users,
// get_list_of_venues_radar, search_venues; a page at a time), the venues two users both checked in
// at (shared_places_list: Store's occupancy reports and feed check-ins) and hotspots (set_hotspot,
// by the users of the "users" parameter group).
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Radar {
    /** Rows a page of a list holds. */
    static final int PAGE = 4;
    /** E-mails of the people on each user's radar, by the user's e-mail. */
    static final Map<String, Set<String>> people = new HashMap<String, Set<String>>();
    /** Scene ids of the venues on each user's radar, by the user's e-mail. */
    static final Map<String, Set<Integer>> venues = new HashMap<String, Set<Integer>>();

    private Radar() {
    }

    static void register() {
        Backend.register("get_list_of_users_radar", r -> users(r, false));
        Backend.register("search_users", r -> users(r, true));
        Backend.register("get_list_of_venues_radar", r -> venues(r, false));
        Backend.register("search_venues", r -> venues(r, true));
        Backend.register("update_radar_in_bulk", Radar::updateInBulk);
        Backend.register("set_hotspot", Radar::setHotspot);
        Backend.register("shared_places_list", Radar::sharedPlaces);
        Backend.onReset(Radar::reset);
    }

    static void reset() {
        people.clear();
        venues.clear();
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Backend.dataFile("seed.json").toPath()),
                    StandardCharsets.UTF_8)).optJSONObject("radar");
            for (Iterator<String> it = seed == null ? null : seed.keys(); it != null && it.hasNext(); ) {
                String email = it.next();
                JSONArray a = seed.getJSONObject(email).optJSONArray("people");
                for (int i = 0; a != null && i < a.length(); i++) {
                    people(email).add(key(a.getString(i)));
                }
                a = seed.getJSONObject(email).optJSONArray("venues");
                for (int i = 0; a != null && i < a.length(); i++) {
                    venues(email).add(a.getInt(i));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("radar seed", e);
        }
    }

    private static String key(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    static Set<String> people(String email) {
        return people.computeIfAbsent(key(email), k -> new LinkedHashSet<String>());
    }

    static Set<Integer> venues(String email) {
        return venues.computeIfAbsent(key(email), k -> new LinkedHashSet<Integer>());
    }

    private static boolean matches(String term, String... values) {
        for (String v : values) {
            if (v.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT).trim())) {
                return true;
            }
        }
        return false;
    }

    /** The page of rows that starts at the token, and the token of the next page ("" at the end). */
    private static JSONObject page(Request r, String listKey, List<JSONObject> rows) throws Exception {
        String token = r.param("token");
        int from = token != null && token.matches("\\d+") ? Math.min(Integer.parseInt(token), rows.size()) : 0;
        int to = Math.min(from + PAGE, rows.size());
        return Backend.answer("ok").put(listKey, new JSONArray(rows.subList(from, to)))
                .put("nextToken", to < rows.size() ? String.valueOf(to) : "");
    }

    /**
     * Body {username, token?, term?, called_from?}: the other users (those matching the term when
     * searching), the ones on the user's radar first, then by the places shared with the user.
     */
    static Object users(Request r, boolean search) throws Exception {
        Store s = Backend.store();
        JSONObject me = s.user(r.param("username"));
        String term = r.param("term") == null ? "" : r.param("term");
        if (me == null) {
            return Backend.answer("User does not exist");
        }
        String email = key(me.getString("email"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject u : s.users.values()) {
            String other = key(u.getString("email"));
            String first = u.optString("first_name"), last = u.optString("last_name");
            if (other.equals(email) || search && !matches(term, u.optString("nickname"), first, last, first + " " + last, other)) {
                continue;
            }
            rows.add(new JSONObject().put("username", other).put("nickname", u.optString("nickname"))
                    .put("first_name", first).put("last_name", last)
                    .put("addedMe", people(other).contains(email)).put("inMyRadar", people(email).contains(other))
                    .put("going_out_now", u.optBoolean("going_out_now")).put("metricName", "places")
                    .put("metricValue", String.valueOf(shared(s, email, other).size())));
        }
        rows.sort(Comparator.comparing((JSONObject o) -> !o.optBoolean("inMyRadar"))
                .thenComparing(o -> -Integer.parseInt(o.optString("metricValue"))));
        return page(r, "listOfUsers", rows);
    }

    /** Body {username, token?, term?}: the venues (those matching the term when searching), the ones on the radar first. */
    static Object venues(Request r, boolean search) throws Exception {
        Store s = Backend.store();
        JSONObject me = s.user(r.param("username"));
        String term = r.param("term") == null ? "" : r.param("term");
        if (me == null) {
            return Backend.answer("User does not exist");
        }
        Set<Integer> mine = venues(me.getString("email"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject v : s.scenes.values()) {
            if (!search || matches(term, v.optString("name"), v.optString("address"), v.optString("city"))) {
                rows.add(venue(v).put("state", v.optString("state")).put("country", v.optString("country"))
                        .put("inMyRadar", mine.contains(v.getInt("scene_id"))).put("hotspot", v.optBoolean("hotspot")));
            }
        }
        rows.sort(Comparator.comparing((JSONObject o) -> !o.optBoolean("inMyRadar")));
        return page(r, "listOfVenues", rows);
    }

    private static JSONObject venue(JSONObject scene) throws Exception {
        return new JSONObject().put("scene_id", String.valueOf(scene.getInt("scene_id"))).put("name", scene.optString("name"))
                .put("address", scene.optString("address")).put("city", scene.optString("city"));
    }

    /**
     * Body {username, entity_type: "username"|"scene", list_of_operations: [{operation: "add"|"remove",
     * entity_id}]}: each operation in turn on the user's radar of people or venues.
     */
    static Object updateInBulk(Request r) throws Exception {
        Store s = Backend.store();
        JSONObject me = s.user(r.param("username"));
        String type = r.param("entity_type");
        JSONArray ops = r.json().optJSONArray("list_of_operations");
        if (me == null) {
            return Backend.answer("User does not exist");
        }
        if (ops == null || !"username".equals(type) && !"scene".equals(type)) {
            return Backend.answer("Nothing to update");
        }
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            String id = op.optString("entity_id");
            boolean add = op.optString("operation").equals("add");
            if (type.equals("username") && s.user(id) != null && !key(id).equals(key(me.getString("email")))) {
                Set<String> radar = people(me.getString("email"));
                if (add) radar.add(key(id)); else radar.remove(key(id));
            } else if (type.equals("scene") && id.matches("\\d+") && s.scenes.containsKey(Integer.parseInt(id))) {
                Set<Integer> radar = venues(me.getString("email"));
                if (add) radar.add(Integer.parseInt(id)); else radar.remove(Integer.parseInt(id));
            }
        }
        return Backend.answer("ok");
    }

    /** Body {scene_id, creator}: the venue marked as a hotspot, when the creator is one of the "users" group. */
    static Object setHotspot(Request r) throws Exception {
        Store s = Backend.store();
        String id = r.param("scene_id") == null ? "" : r.param("scene_id");
        JSONObject scene = id.matches("\\d+") ? s.scenes.get(Integer.parseInt(id)) : null;
        boolean allowed = false;
        for (JSONObject group : s.parameters) {
            JSONObject fields = group.getJSONObject("fields");
            for (Iterator<String> it = fields.keys(); group.getString("group").equals("users") && it.hasNext(); ) {
                allowed |= fields.getString(it.next()).equalsIgnoreCase(r.param("creator"));
            }
        }
        if (!allowed || scene == null) {
            return Backend.answer(allowed ? "No such venue" : "Not allowed");
        }
        scene.put("hotspot", true);
        return Backend.answer("ok");
    }

    /** Body {username, other_user}: the venues both checked in at. */
    static Object sharedPlaces(Request r) throws Exception {
        Store s = Backend.store();
        if (s.user(r.param("username")) == null || s.user(r.param("other_user")) == null) {
            return Backend.answer("User does not exist");
        }
        JSONArray data = new JSONArray();
        for (int id : shared(s, r.param("username"), r.param("other_user"))) {
            data.put(venue(s.scenes.get(id)));
        }
        return Backend.answer("ok").put("data", data);
    }

    /** The scenes both users reported the occupancy of or posted a check-in at, in the scenes' order. */
    static Set<Integer> shared(Store s, String one, String two) throws Exception {
        Set<Integer> both = new LinkedHashSet<Integer>(s.scenes.keySet());
        both.retainAll(visited(s, one));
        both.retainAll(visited(s, two));
        return both;
    }

    private static Set<Integer> visited(Store s, String email) throws Exception {
        Set<Integer> at = new LinkedHashSet<Integer>();
        for (JSONObject o : s.occupancy) {
            if (o.getString("user").equalsIgnoreCase(email)) {
                Store.Event e = s.events.get(o.getInt("event_id"));
                at.add(e != null ? e.sceneId : o.getInt("event_id"));
            }
        }
        for (JSONObject f : s.feed) {
            if (f.optString("user").equalsIgnoreCase(email) && f.optString("scene_id").matches("\\d+")) {
                at.add(Integer.parseInt(f.getString("scene_id")));
            }
        }
        return at;
    }
}
