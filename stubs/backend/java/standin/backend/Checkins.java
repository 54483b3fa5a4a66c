// Part of the backend stand-in (see Backend): check-ins. The venues near the user
// (get_venues_at_location), Google Places' nearby search answered from the same venues
// (/maps/api/place/nearbysearch/json on maps.googleapis.com), the occupancy a user reports at a
// venue, adding the venue first when it is new (set_occupancy), the photo's upload to the media
// bucket (PUT /KEY on <bucket>.s3.amazonaws.com, through MapData's objects), and the post that
// shows it (save_comment): the scene's media, and a news feed item.
package standin.backend;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Checkins {
    /** Google's page of nearby places. */
    static final int PAGE = 20;
    /** How near a venue must be to be where the user is (metres, a phone's fix in a city). */
    static final int HERE = 150;

    private Checkins() {
    }

    static void register() {
        Backend.register("get_venues_at_location", Checkins::venuesAtLocation);
        Backend.register("/maps/api/place/nearbysearch/json", Checkins::placesNearby);
        Backend.register("set_occupancy", Checkins::setOccupancy);
        Backend.register("save_comment", Checkins::saveComment);
    }

    /** Body {latitude, longitude}: the venues the user may be at (within HERE), nearest first. */
    static Object venuesAtLocation(Request r) throws Exception {
        double lat = Double.parseDouble(r.param("latitude")), lon = Double.parseDouble(r.param("longitude"));
        JSONArray list = new JSONArray();
        for (JSONObject s : near(lat, lon, HERE)) {
            list.put(new JSONObject().put("name", s.getString("name")).put("address", s.optString("address"))
                    .put("city", s.optString("city")).put("scene_id", s.getInt("scene_id"))
                    .put("latitude", s.getString("latitude")).put("longitude", s.getString("longitude")));
        }
        return Backend.answer("ok").put("listOfVenues", list);
    }

    /**
     * GET ?location=LAT,LNG&radius=M[&pagetoken=T]: the venues within radius that Google knows (a
     * google_placeid), nearest first, as Google's results, twenty a page (next_page_token: where
     * the next page starts).
     */
    static Object placesNearby(Request r) throws Exception {
        String[] at = r.query("location") == null ? new String[0] : r.query("location").split(",");
        String radius = r.query("radius") == null ? "" : r.query("radius");
        if (at.length != 2 || !radius.matches("\\d+")) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        List<JSONObject> found = near(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Integer.parseInt(radius));
        found.removeIf(s -> s.optString("google_placeid").isEmpty());
        int from = r.query("pagetoken") == null ? 0 : Integer.parseInt(r.query("pagetoken"));
        JSONArray results = new JSONArray();
        for (JSONObject s : found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size()))) {
            JSONObject location = new JSONObject().put("lat", s.getDouble("latitude")).put("lng", s.getDouble("longitude"));
            JSONObject place = new JSONObject().put("geometry", new JSONObject().put("location", location))
                    .put("name", s.getString("name")).put("place_id", s.optString("google_placeid"))
                    .put("vicinity", s.optString("address") + ", " + s.optString("city"))
                    .put("types", new JSONArray().put(s.optString("type", "bar")).put("establishment"));
            if (s.has("google_rating")) place.put("rating", s.getDouble("google_rating"));
            if (s.has("google_price_level")) place.put("price_level", s.getInt("google_price_level"));
            results.put(place);
        }
        JSONObject page = new JSONObject().put("html_attributions", new JSONArray()).put("results", results)
                .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
        return from + PAGE < found.size() ? page.put("next_page_token", String.valueOf(from + PAGE)) : page;
    }

    /**
     * Body {username, scene_id, characteristic, value} and, for a venue new to the app (scene_id
     * 0), {name, latitude, longitude, vicinity, place_id, types, price_level, rating, origin}: the
     * report kept under the venue's id, the venue added first when no venue has that Google
     * place_id. Answers the venue's scene_id.
     */
    static Object setOccupancy(Request r) throws Exception {
        Store store = Backend.store();
        JSONObject u = store.user(r.param("username"));
        if (u == null) {
            return Backend.answer("User does not exist");
        }
        JSONObject scene = store.scenes.get(Integer.parseInt(r.param("scene_id") == null ? "0" : r.param("scene_id")));
        String placeId = r.param("place_id") == null ? "" : r.param("place_id");
        for (JSONObject s : store.scenes.values()) {
            if (scene == null && !placeId.isEmpty() && placeId.equals(s.optString("google_placeid"))) {
                scene = s;
            }
        }
        String value = r.param("value");
        if (value == null || value.isEmpty()) {
            return Backend.answer("No occupancy to report");
        }
        if (scene == null && (r.param("name") == null || r.param("name").trim().isEmpty())) {
            return Backend.answer("A venue needs a name");
        }
        if (scene == null) {
            scene = newScene(r, u);
        }
        store.occupancy.add(new JSONObject().put("event_id", scene.getInt("scene_id")).put("user", u.getString("email"))
                .put("characteristic", r.param("characteristic") == null ? "occupancy" : r.param("characteristic"))
                .put("value", value).put("timestamp", Store.gmt(System.currentTimeMillis())));
        return Backend.answer("ok").put("scene_id", scene.getInt("scene_id"));
    }

    /** A venue where the user says it is: its Google details when it came from Google. */
    private static JSONObject newScene(Request r, JSONObject u) throws Exception {
        Store store = Backend.store();
        int id = 0;
        for (int k : store.scenes.keySet()) {
            id = Math.max(id, k);
        }
        String vicinity = r.param("vicinity") == null ? "" : r.param("vicinity");
        int comma = vicinity.lastIndexOf(", ");
        JSONArray types = r.param("types") == null || !r.param("types").startsWith("[") ? new JSONArray() : new JSONArray(r.param("types"));
        JSONObject scene = new JSONObject().put("scene_id", id + 1).put("name", r.param("name").trim())
                .put("type", types.optString(0, "")).put("address", comma < 0 ? vicinity : vicinity.substring(0, comma))
                .put("city", comma < 0 ? "" : vicinity.substring(comma + 2))
                .put("latitude", String.valueOf(Double.parseDouble(r.param("latitude"))))
                .put("longitude", String.valueOf(Double.parseDouble(r.param("longitude"))))
                .put("hasmedia", "N").put("google_placeid", r.param("place_id") == null ? "" : r.param("place_id"))
                .put("google_rating", r.param("rating") == null ? "" : r.param("rating"))
                .put("google_price_level", r.param("price_level") == null ? "" : r.param("price_level"))
                .put("origin", r.param("origin")).put("creator", u.getString("email"));
        store.scenes.put(id + 1, scene);
        return scene;
    }

    /** PUT /KEY on the media bucket's host: the object's bytes under its key, with its ETag (their MD5). */
    static Object putObject(Request r) throws Exception {
        if (!r.host().equals(Store.MEDIA_BUCKET + ".s3.amazonaws.com")) {
            return new Response(404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchBucket"
                    + "</Code><Message>The specified bucket does not exist</Message></Error>").getBytes("UTF-8"));
        }
        Backend.store().mediaObjects.put(URLDecoder.decode(r.path(), "UTF-8").substring(1), r.bytes());
        StringBuilder md5 = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(r.bytes())) {
            md5.append(String.format("%02x", x));
        }
        Response res = new Response(200, "application/xml", new byte[0]);
        res.headers.put("ETag", "\"" + md5 + "\"");
        return res;
    }

    /**
     * Body {username, scene_id, message, picture: "s3://bucket:BUCKET//file:KEY"}: the scene's
     * media (its picture uploaded first), and the user's check-in as a news feed item.
     */
    static Object saveComment(Request r) throws Exception {
        Store store = Backend.store();
        JSONObject u = store.user(r.param("username"));
        JSONObject scene = r.param("scene_id") == null || !r.param("scene_id").matches("\\d+") ? null
                : store.scenes.get(Integer.parseInt(r.param("scene_id")));
        String picture = r.param("picture") == null ? "" : r.param("picture");
        String message = r.param("message") == null ? "" : r.param("message");
        if (u == null || scene == null) {
            return Backend.answer(u == null ? "User does not exist" : "No such venue");
        }
        String key = picture.contains("//file:") ? picture.substring(picture.indexOf("//file:") + 7) : "";
        if (!picture.isEmpty() && !store.mediaObjects.containsKey(key)) {
            return Backend.answer("The picture was not uploaded");
        }
        if (!picture.isEmpty()) {
            store.media.add(new JSONObject().put("scene_id", scene.getInt("scene_id")).put("message", message).put("picture", picture));
            scene.put("hasmedia", "Y");
        }
        int feedId = 0;
        for (JSONObject f : store.feed) {
            feedId = Math.max(feedId, f.optInt("feed_id"));
        }
        String occupancy = "";
        for (JSONObject o : MapData.latestReport(store, scene.getInt("scene_id"))) {
            if (o.getString("user").equals(u.getString("email")) && o.getString("characteristic").equalsIgnoreCase("occupancy")) {
                occupancy = o.getString("value");
            }
        }
        JSONObject item = new JSONObject().put("feed_id", String.valueOf(feedId + 1)).put("feed_type", "checkin")
                .put("title", u.optString("first_name") + " checked in at " + scene.getString("name"))
                .put("user", u.getString("email")).put("firstname", u.optString("first_name"))
                .put("lastname", u.optString("last_name")).put("nickname", u.optString("nickname"))
                .put("fb_profile_id", u.optString("profile_id")).put("scene_id", String.valueOf(scene.getInt("scene_id")))
                .put("scenename", scene.getString("name")).put("message", message).put("occupancy_info", occupancy)
                .put("picture_url", key.isEmpty() ? "" : "https://" + picture.substring(picture.indexOf("bucket:") + 7,
                        picture.indexOf("//file:")) + ".s3.amazonaws.com/" + key)
                .put("timestamp", Store.gmt(System.currentTimeMillis()));
        for (String k : new String[] {"address", "city", "state", "country", "latitude", "longitude"}) {
            item.put(k, scene.optString(k));
        }
        store.feed.add(item.put("likes_count", "0").put("comments_count", "0"));
        return Backend.answer("ok").put("feed_id", item.getString("feed_id"));
    }

    /** The scenes within radius metres of a point, nearest first. */
    private static List<JSONObject> near(double lat, double lon, int radius) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject s : Backend.store().scenes.values()) {
            if (metres(lat, lon, s.getDouble("latitude"), s.getDouble("longitude")) <= radius) {
                found.add(s);
            }
        }
        Collections.sort(found, Comparator.comparingDouble(s -> metres(lat, lon, s.optDouble("latitude"), s.optDouble("longitude"))));
        return found;
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
