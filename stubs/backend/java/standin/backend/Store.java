// Part of the backend stand-in (see Backend): the state shared by all endpoints, seeded from
// stubs/backend/seed.json. Areas keep their own state in their classes.
package standin.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    /** Decoder groups: {id, group, fields: {field: value}}. */
    public final List<JSONObject> parameters = new ArrayList<JSONObject>();
    /** Supported areas as the app reads them: entity_id, description and the box corners. */
    public final List<JSONObject> areas = new ArrayList<JSONObject>();
    /** Users by lower-cased e-mail: email, password, first_name, last_name, nickname, ... */
    public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** Scenes (venues) by scene_id, with the keys the app reads for a scene. */
    public final Map<Integer, JSONObject> scenes = new LinkedHashMap<Integer, JSONObject>();
    public final Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();
    /** Occupancy reports: event_id, user, characteristic, value, timestamp (GMT). */
    public final List<JSONObject> occupancy = new ArrayList<JSONObject>();
    /** Points ledger: username, action, points, timestamp (GMT). */
    public final List<JSONObject> points = new ArrayList<JSONObject>();
    /** Actions that earn points, by action key: action, points, once (only once per user). */
    public final Map<String, JSONObject> actions = new LinkedHashMap<String, JSONObject>();
    /** Profile pictures (image bytes) by lower-cased e-mail. */
    public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** Media posted for scenes: scene_id, message, picture ("s3://bucket:BUCKET//file:KEY"). */
    public final List<JSONObject> media = new ArrayList<JSONObject>();
    /** The objects of the media bucket (image bytes) by key. */
    public final Map<String, byte[]> mediaObjects = new HashMap<String, byte[]>();

    /**
     * News feed items, oldest first, in the shape the app's NewsFeedCell reads (feed_id, feed_type,
     * user, firstname, lastname, nickname, scenename, message, picture_url, timestamp (GMT),
     * latitude, longitude, likes_count, comments_count, ...): check-ins and other posts add to it.
     */
    public final List<JSONObject> feed = new ArrayList<JSONObject>();

    /** The S3 bucket of the scenes' media (the app's media-bucket parameter). */
    public static final String MEDIA_BUCKET = "banter-posts-media";

    public static class Event {
        public final int id;
        public final int sceneId;
        /** The seeded keys: type, name, description, message, tf_* ticket keys, picture_url, ... */
        public final JSONObject data;
        /** Start and end in epoch milliseconds. */
        public long start;
        public long end;
        /** E-mails of the users who RSVP'd. */
        public final Set<String> attendees = new LinkedHashSet<String>();

        Event(JSONObject data, long start, long end) throws JSONException {
            this.id = data.getInt("event_id");
            this.sceneId = data.getInt("scene_id");
            this.data = data;
            this.start = start;
            this.end = end;
        }
    }

    public JSONObject user(String email) {
        return email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
    }

    /** Epoch milliseconds as the app's timestamps: GMT "yyyy-MM-dd HH:mm:ss". */
    public static String gmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /**
     * Back to the seed. Event times are hours from the current hour, report and ledger times hours
     * from now, so that today and later always have content.
     */
    void load(File dir) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()),
                StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        long hour = now - now % 3600000L;
        parameters.clear();
        areas.clear();
        users.clear();
        scenes.clear();
        events.clear();
        occupancy.clear();
        points.clear();
        actions.clear();
        pictures.clear();
        media.clear();
        mediaObjects.clear();
        feed.clear();
        parameters.addAll(list(seed, "parameters"));
        areas.addAll(list(seed, "areas"));
        for (JSONObject o : list(seed, "users")) {
            String picture = (String) o.remove("picture");
            if (picture != null) {
                pictures.put(o.getString("email").toLowerCase(Locale.ROOT),
                        Files.readAllBytes(new File(dir, "images/" + picture).toPath()));
            }
            users.put(o.getString("email").toLowerCase(Locale.ROOT), o);
        }
        for (JSONObject o : list(seed, "scenes")) {
            scenes.put(o.getInt("scene_id"), o);
        }
        for (JSONObject o : list(seed, "events")) {
            Event e = new Event(o, hour + hours(o.remove("start_hours")), hour + hours(o.remove("end_hours")));
            JSONArray a = (JSONArray) o.remove("attendees");
            for (int i = 0; a != null && i < a.length(); i++) {
                e.attendees.add(a.getString(i));
            }
            events.put(e.id, e);
        }
        for (JSONObject o : list(seed, "occupancy")) {
            occupancy.add(o.put("timestamp", gmt(now + hours(o.remove("hours")))));
        }
        for (JSONObject o : list(seed, "actions")) {
            actions.put(o.getString("action"), o);
        }
        for (JSONObject o : list(seed, "media")) {
            // Keys as the app names its uploads: <yyyyMMddHHmmss GMT>sc<scene_id>.jpg
            String key = gmt(now + hours(o.remove("hours"))).replaceAll("\\D", "") + "sc" + o.getInt("scene_id") + ".jpg";
            mediaObjects.put(key, Files.readAllBytes(new File(dir, "images/" + o.remove("image")).toPath()));
            media.add(o.put("picture", "s3://bucket:" + MEDIA_BUCKET + "//file:" + key));
        }
        for (JSONObject o : list(seed, "points")) {
            points.add(o.put("timestamp", gmt(now + hours(o.remove("hours")))));
        }
        for (JSONObject o : list(seed, "feed")) {
            feed.add(o.put("timestamp", gmt(now + hours(o.remove("hours")))));
        }
    }

    /** The general parameter day_limit ("0400": a night out ends at 04:00) in milliseconds. */
    long dayLimitMillis() {
        for (JSONObject group : parameters) {
            String limit = group.optJSONObject("fields") == null ? "" : group.optJSONObject("fields").optString("day_limit");
            if (limit.matches("\\d{4}")) {
                return (Integer.parseInt(limit.substring(0, 2)) * 60L + Integer.parseInt(limit.substring(2))) * 60000L;
            }
        }
        return 0;
    }

    /** The first moment after now that is day_limit past a local midnight. */
    long nightEnd(long now) {
        long dayLimit = dayLimitMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now - dayLimit);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() + dayLimit;
    }

    private static long hours(Object h) {
        return (long) (((Number) h).doubleValue() * 3600000L);
    }

    private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }
}
