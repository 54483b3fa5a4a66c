// Part of the backend stand-in (see Backend): the event list by area and day (get_events_in_area),
// RSVPs (add_attendee, remove_attendee), an event's attendees (get_list_of_attendees) and the
// generic event pictures of discoverer-generic.example.
package standin.backend;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Events {
    /** Events per page of get_events_in_area; next_token is the offset of the next page. */
    static final int PAGE = 4;

    private Events() {
    }

    static void register() {
        Backend.register("get_events_in_area", Events::eventsInArea);
        Backend.register("add_attendee", r -> attendance(r, true));
        Backend.register("remove_attendee", r -> attendance(r, false));
        Backend.register("get_list_of_attendees", Events::attendees);
        Backend.onReset(Events::registerGenericPictures);
    }

    /**
     * Body {username, interval: "today"|"later", token?, area?}. The area is the one asked for,
     * else the user's ("area" on the user), else the first. Today is what has not ended and starts
     * before the night ends (the next day_limit, 04:00); later is what starts after that.
     */
    static Object eventsInArea(Request r) throws Exception {
        Store s = Backend.store();
        JSONObject user = s.user(r.param("username"));
        String areaId = r.param("area");
        if (areaId == null || areaId.isEmpty()) {
            areaId = user != null && user.has("area") ? user.getString("area") : s.areas.get(0).getString("entity_id");
        }
        JSONObject area = null;
        for (JSONObject a : s.areas) {
            if (a.getString("entity_id").equals(areaId)) {
                area = a;
            }
        }
        long now = System.currentTimeMillis();
        long nightEnd = s.nightEnd(now);
        boolean today = !"later".equals(r.param("interval"));
        List<Store.Event> found = new ArrayList<Store.Event>();
        for (Store.Event e : s.events.values()) {
            JSONObject scene = s.scenes.get(e.sceneId);
            boolean when = today ? e.end > now && e.start < nightEnd : e.start >= nightEnd;
            if (when && area != null && scene != null && inArea(area, scene)) {
                found.add(e);
            }
        }
        Collections.sort(found, (a, b) -> a.start != b.start ? Long.compare(a.start, b.start) : a.id - b.id);
        int from = r.param("token") == null ? 0 : Integer.parseInt(r.param("token"));
        JSONArray list = new JSONArray();
        for (int i = from; i < found.size() && i < from + PAGE; i++) {
            list.put(item(s, found.get(i), s.dayLimitMillis()));
        }
        JSONObject result = new JSONObject().put("response", "ok").put("listOfEvents", list);
        if (from + PAGE < found.size()) {
            result.put("next_token", String.valueOf(from + PAGE));
        }
        return result;
    }

    /** Body {username, event_id}: adds or removes the user among the event's attendees. */
    static Object attendance(Request r, boolean add) throws Exception {
        Store s = Backend.store();
        Store.Event e = event(r);
        JSONObject user = s.user(r.param("username"));
        if (e == null || user == null) {
            return new JSONObject().put("response", "error").put("message", e == null ? "no such event" : "no such user");
        }
        if (add) {
            e.attendees.add(user.getString("email"));
        } else {
            e.attendees.remove(user.getString("email"));
        }
        return new JSONObject().put("response", "ok");
    }

    /** Body {username, event_id}: the event's attendees, newest first, with their names. */
    static Object attendees(Request r) throws Exception {
        Store.Event e = event(r);
        if (e == null) {
            return new JSONObject().put("response", "error").put("message", "no such event");
        }
        JSONArray list = new JSONArray();
        for (String email : newestFirst(e)) {
            JSONObject user = Backend.store().user(email);
            JSONObject a = new JSONObject().put("username", email);
            for (String key : new String[] {"first_name", "last_name", "nickname"}) {
                a.put(key, user == null ? "" : user.optString(key));
            }
            list.put(a);
        }
        return new JSONObject().put("response", "ok").put("event_name", e.data.optString("name")).put("listOfAttendees", list);
    }

    /** /generic_<type><1..6>.jpg (com, lb, dj for comedy, bands, DJs) for each event type there is. */
    static void registerGenericPictures() {
        for (Store.Event e : Backend.store().events.values()) {
            String type = e.data.optString("type");
            String prefix = type.equals("comedy_shows") ? "com" : type.equals("live_bands") ? "lb"
                    : type.equals("live_djs") ? "dj" : type;
            for (int n = 1; n <= 6; n++) {
                Backend.register("/generic_" + prefix + n + ".jpg",
                        r -> Files.readAllBytes(Backend.dataFile("images/generic_event.png").toPath()));
            }
        }
    }

    private static Store.Event event(Request r) {
        String id = r.param("event_id");
        return id == null || !id.matches("-?\\d+") ? null : Backend.store().events.get(Integer.parseInt(id));
    }

    private static List<String> newestFirst(Store.Event e) {
        List<String> l = new ArrayList<String>(e.attendees);
        Collections.reverse(l);
        return l;
    }

    private static JSONObject item(Store s, Store.Event e, long dayLimit) throws Exception {
        JSONObject scene = s.scenes.get(e.sceneId);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONObject o = new JSONObject()
                .put("event_name", e.data.optString("name"))
                .put("scene_name", scene.optString("name"))
                .put("event_id", e.id)
                .put("scene_id", e.sceneId)
                .put("start", local.format(new Date(e.start)))
                .put("end", local.format(new Date(e.end)))
                .put("dayOfWeek", new SimpleDateFormat("EEEE", Locale.US).format(new Date(e.start - dayLimit)))
                .put("listOfAttendees", new JSONArray(newestFirst(e)))
                .put("rsvping", e.attendees.size());
        for (String key : new String[] {"address", "city", "state", "latitude", "longitude"}) {
            o.put(key, scene.optString(key));
        }
        for (String key : new String[] {"type", "highlighted", "tf_ticket_price", "tf_ticket_purchase_url",
                "tf_event_status", "picture_url"}) {
            o.put(key, e.data.optString(key));
        }
        return o;
    }

    private static boolean inArea(JSONObject area, JSONObject scene) throws Exception {
        double lat = Double.parseDouble(scene.getString("latitude"));
        double lon = Double.parseDouble(scene.getString("longitude"));
        return lat <= Double.parseDouble(area.getString("upper_left_lat")) && lat >= Double.parseDouble(area.getString("lower_right_lat"))
                && lon >= Double.parseDouble(area.getString("upper_left_lon")) && lon <= Double.parseDouble(area.getString("lower_right_lon"));
    }
}
