// Part of the backend stand-in (see Backend): the map's data. The events and venues of the tile
// or sector holding a location (get_scenes_in_tile), each venue's latest occupancy report
// (get_occupancy2), a scene's media (get_media_for_scene) and the media bucket's objects as S3
// serves them (GET and HEAD /KEY on <bucket>.s3.amazonaws.com), the session log
// (session_logger) and whether the user gave a birthdate (do_i_have_birthdate).
package standin.backend;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapData {
    /** Sides of a tile and of a sector (the map zoomed out), in degrees. */
    static final double TILE = 0.05, SECTOR = 0.25;
    /** Session reports: username, data (the app's JSON text), timestamp. */
    static final List<JSONObject> sessions = new ArrayList<JSONObject>();
    /**
     * The JDK's server sends the ETag header as "Etag", which the S3 client's metadata doesn't
     * find, so it skips its MD5 check of each download with a warning and a trace: not shown.
     */
    static final Logger S3_CLIENT_LOG = Logger.getLogger("com.amazonaws.services.s3.internal.ServiceUtils");

    private MapData() {
    }

    static void register() {
        Backend.register("get_scenes_in_tile", MapData::scenesInTile);
        Backend.register("get_occupancy2", MapData::occupancy);
        Backend.register("get_media_for_scene", MapData::media);
        Backend.register("session_logger", MapData::sessionLogger);
        Backend.register("do_i_have_birthdate", MapData::birthdate);
        Backend.onReset(sessions::clear);
        Backend.onReset(MapData::registerMediaObjects);
        S3_CLIENT_LOG.setLevel(Level.SEVERE);
    }

    /**
     * Body {username, latitude, longitude, entity: "tile"|"sector"}: the box of the grid holding
     * the location, and per scene inside it tonight's events (what has not ended and starts before
     * the night ends at day_limit, times "HH:mm" local, kept within the night) then the venue
     * itself, type "occupancy" with the scene's id, open all night. Each carries the scene's latest
     * occupancy report. Outside the supported areas: "off-the-grid" and nothing.
     */
    static Object scenesInTile(Request r) throws Exception {
        Store s = Backend.store();
        double lat = Double.parseDouble(r.param("latitude"));
        double lon = Double.parseDouble(r.param("longitude"));
        String entity = "sector".equals(r.param("entity")) ? "sector" : "tile";
        double size = entity.equals("sector") ? SECTOR : TILE;
        long row = (long) Math.floor(lat / size), col = (long) Math.floor(lon / size);
        double top = round((row + 1) * size), left = round(col * size);
        double bottom = round(row * size), right = round((col + 1) * size);
        long now = System.currentTimeMillis();
        JSONObject tile = new JSONObject().put("id", row * 10000 + col).put("timestamp", Store.gmt(now)).put("entity", entity)
                .put("upper_left_lat", top).put("upper_left_lon", left)
                .put("lower_right_lat", bottom).put("lower_right_lon", right);

        boolean supported = false;
        for (JSONObject a : s.areas) {
            supported |= inBox(a.getDouble("upper_left_lat"), a.getDouble("upper_left_lon"),
                    a.getDouble("lower_right_lat"), a.getDouble("lower_right_lon"), lat, lon);
        }
        long nightEnd = s.nightEnd(now), nightStart = nightEnd - 24 * 3600000L;
        JSONArray list = new JSONArray();
        for (JSONObject scene : supported ? s.scenes.values() : new ArrayList<JSONObject>()) {
            if (!inBox(top, left, bottom, right, scene.getDouble("latitude"), scene.getDouble("longitude"))) {
                continue;
            }
            int sceneId = scene.getInt("scene_id");
            List<JSONObject> report = latestReport(s, sceneId);
            List<Store.Event> tonight = new ArrayList<Store.Event>();
            for (Store.Event e : s.events.values()) {
                if (e.sceneId == sceneId && e.end > now && e.start < nightEnd) {
                    tonight.add(e);
                }
            }
            Collections.sort(tonight, (a, b) -> Long.compare(a.start, b.start));
            for (Store.Event e : tonight) {
                list.put(item(scene, report, e.id, e.data.optString("type"), "", e.data.optString("name"),
                        e.data.optString("description"), e.data.optString("message"), Math.max(e.start, nightStart),
                        Math.min(e.end, nightEnd - 60000)).put("tf_id", String.valueOf(e.id))
                        .put("tf_event_status", e.data.optString("tf_event_status"))
                        .put("tf_ticket_price", e.data.optString("tf_ticket_price"))
                        .put("tf_ticket_purchase_url", e.data.optString("tf_ticket_purchase_url")));
            }
            list.put(item(scene, report, sceneId, "occupancy", level(s, report), scene.optString("name"),
                    scene.optString("description"), scene.optString("description"), nightStart, nightEnd - 60000));
        }
        return new JSONObject().put("response", supported ? "ok" : "off-the-grid").put("tile", tile).put("listOfEvents", list);
    }

    /** GET: each venue's latest occupancy report, one row per characteristic, under the venue's id. */
    static Object occupancy(Request r) throws Exception {
        JSONArray rows = new JSONArray();
        for (int sceneId : Backend.store().scenes.keySet()) {
            for (JSONObject o : latestReport(Backend.store(), sceneId)) {
                rows.put(new JSONObject(o.toString()).put("event_id", sceneId));
            }
        }
        return rows;
    }

    /** Body {scene_id}: the scene's media, newest first (keys begin with their time). */
    static Object media(Request r) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject m : Backend.store().media) {
            if (String.valueOf(m.getInt("scene_id")).equals(r.param("scene_id"))) {
                found.add(new JSONObject().put("message", m.optString("message")).put("picture", m.getString("picture")));
            }
        }
        Collections.sort(found, (a, b) -> b.optString("picture").compareTo(a.optString("picture")));
        return new JSONObject().put("response", "ok").put("list", new JSONArray(found));
    }

    /** Body {username, data}: kept with the time it came. */
    static Object sessionLogger(Request r) throws Exception {
        sessions.add(new JSONObject().put("username", r.param("username")).put("data", r.param("data"))
                .put("timestamp", Store.gmt(System.currentTimeMillis())));
        return new JSONObject().put("response", "ok");
    }

    /** Body {username}: the user's birthdate, or "no" when it is not known. */
    static Object birthdate(Request r) throws Exception {
        JSONObject user = Backend.store().user(r.param("username"));
        if (user == null) {
            return new JSONObject().put("response", "error").put("message", "no such user");
        }
        String birthdate = user.optString("birthdate");
        return new JSONObject().put("response", "ok").put("birthdate", birthdate.isEmpty() ? "no" : birthdate);
    }

    /** Each object of the media bucket at its path, /KEY, as S3 serves it on the bucket's host. */
    static void registerMediaObjects() {
        for (String key : Backend.store().mediaObjects.keySet()) {
            Backend.register("/" + key, MapData::s3Object);
        }
    }

    /**
     * GET or HEAD /KEY on BUCKET.s3.amazonaws.com: the object, with the ETag S3 gives (the MD5 of
     * the bytes, which the client checks). A PUT is an upload (Checkins).
     */
    static Object s3Object(Request r) throws Exception {
        if (r.method().equals("PUT")) {
            return Checkins.putObject(r);
        }
        String key = URLDecoder.decode(r.path(), "UTF-8").substring(1);
        byte[] b = r.host().equals(Store.MEDIA_BUCKET + ".s3.amazonaws.com") ? Backend.store().mediaObjects.get(key) : null;
        if (b == null) {
            return new Response(404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>").getBytes("UTF-8"));
        }
        boolean png = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean head = r.method().equals("HEAD");
        Response res = new Response(200, png ? "image/png" : "image/jpeg", head ? new byte[0] : b);
        StringBuilder md5 = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            md5.append(String.format("%02x", x));
        }
        res.headers.put("ETag", "\"" + md5 + "\"");
        if (head) {
            res.headers.put("Content-Length", String.valueOf(b.length));
        }
        return res;
    }

    private static JSONObject item(JSONObject scene, List<JSONObject> report, int id, String type, String typeExt, String name,
            String description, String message, long start, long end) throws Exception {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        JSONObject o = new JSONObject().put("event_id", id).put("scene_id", scene.getInt("scene_id"))
                .put("start", hhmm.format(new Date(start))).put("end", hhmm.format(new Date(end)))
                .put("description1", name).put("description2", description).put("type", type).put("type_ext", typeExt)
                .put("message", message).put("scene", scene);
        for (String key : new String[] {"city", "zip", "country", "latitude", "longitude", "state", "address"}) {
            o.put(key, scene.optString(key));
        }
        if (!report.isEmpty()) {
            o.put("timestamp", report.get(0).getString("timestamp")).put("user", report.get(0).getString("user"));
            for (int i = 0; i < 5; i++) {
                o.put("char" + (i + 1), i < report.size() ? report.get(i).getString("characteristic") : "");
                o.put("val" + (i + 1), i < report.size() ? report.get(i).getString("value") : "");
            }
        }
        return o;
    }

    /**
     * The newest report at a scene (those sent with it: same user and time), occupancy first. A
     * report counts for a scene when its event_id is the scene's id or one of its events'.
     */
    static List<JSONObject> latestReport(Store s, int sceneId) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONObject newest = null;
        for (JSONObject o : s.occupancy) {
            Store.Event e = s.events.get(o.getInt("event_id"));
            if ((o.getInt("event_id") == sceneId || e != null && e.sceneId == sceneId)
                    && (newest == null || o.getString("timestamp").compareTo(newest.getString("timestamp")) > 0)) {
                newest = o;
            }
        }
        for (JSONObject o : s.occupancy) {
            if (newest != null && o.getString("timestamp").equals(newest.getString("timestamp"))
                    && o.getString("user").equals(newest.getString("user"))) {
                rows.add(o.getString("characteristic").equalsIgnoreCase("occupancy") ? 0 : rows.size(), o);
            }
        }
        return rows;
    }

    /** The report's occupancy level: N where occupancy_legacy_N is its value, "0" when none. */
    private static String level(Store s, List<JSONObject> report) throws Exception {
        String value = report.isEmpty() || !report.get(0).getString("characteristic").equalsIgnoreCase("occupancy") ? null
                : report.get(0).getString("value").toLowerCase(Locale.ROOT);
        for (JSONObject group : s.parameters) {
            for (int n = 1; n <= 5 && value != null; n++) {
                if (value.equals(group.getJSONObject("fields").optString("occupancy_legacy_" + n, null))) {
                    return String.valueOf(n);
                }
            }
        }
        return "0";
    }

    private static boolean inBox(double top, double left, double bottom, double right, double lat, double lon) {
        return lat <= top && lat >= bottom && lon >= left && lon <= right;
    }

    private static double round(double degrees) {
        return Math.round(degrees * 1e6) / 1e6;
    }
}
