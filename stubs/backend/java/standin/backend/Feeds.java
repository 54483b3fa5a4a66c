// Part of the backend stand-in (see Backend): the news feed. Its items are Store's feed (seeded
// from the "feed" key of seed.json; check-ins add to it), served newest first a page at a time
// (get_feed). Likes (add_like, remove_like, get_likes_for_post) and comments (add_comment,
// get_comments_for_post) are kept here per item, and give each item its likes_count and
// comments_count. A seeded item's "likes" (e-mails) and "comments" ({username, comment, hours})
// move from the item to here on reset.
package standin.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Feeds {
    /** Items a page of get_feed holds. */
    static final int PAGE = 5;
    /** E-mails of the users who like an item, by feed_id. */
    static final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();
    /** Comments by feed_id, oldest first: username, comment, timestamp. */
    static final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();

    private Feeds() {
    }

    static void register() {
        Backend.register("get_feed", Feeds::feed);
        Backend.register("add_like", r -> like(r, true));
        Backend.register("remove_like", r -> like(r, false));
        Backend.register("get_likes_for_post", Feeds::getLikes);
        Backend.register("get_comments_for_post", Feeds::getComments);
        Backend.register("add_comment", Feeds::addComment);
        Backend.onReset(Feeds::reset);
    }

    static void reset() {
        likes.clear();
        comments.clear();
        long now = System.currentTimeMillis();
        try {
            for (JSONObject item : Backend.store().feed) {
                String id = id(item);
                JSONArray a = (JSONArray) item.remove("likes");
                for (int i = 0; a != null && i < a.length(); i++) {
                    likers(id).add(a.getString(i).toLowerCase(Locale.ROOT));
                }
                a = (JSONArray) item.remove("comments");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject c = a.getJSONObject(i);
                    long at = now + (long) (((Number) c.remove("hours")).doubleValue() * 3600000L);
                    comments(id).add(c.put("username", c.getString("username").toLowerCase(Locale.ROOT))
                            .put("timestamp", Store.gmt(at)));
                }
                count(item);
            }
        } catch (Exception e) {
            throw new IllegalStateException("feed seed", e);
        }
    }

    /** The item's feed_id; an item added without one gets the next number. */
    static String id(JSONObject item) throws Exception {
        if (!item.has("feed_id")) {
            int max = 0;
            for (JSONObject o : Backend.store().feed) {
                String id = o.optString("feed_id");
                max = id.matches("\\d+") ? Math.max(max, Integer.parseInt(id)) : max;
            }
            item.put("feed_id", String.valueOf(max + 1));
        }
        return item.optString("feed_id");
    }

    static JSONObject item(String id) throws Exception {
        for (JSONObject o : Backend.store().feed) {
            if (id(o).equals(id)) {
                return o;
            }
        }
        return null;
    }

    static Set<String> likers(String id) {
        Set<String> s = likes.get(id);
        if (s == null) {
            likes.put(id, s = new LinkedHashSet<String>());
        }
        return s;
    }

    static List<JSONObject> comments(String id) {
        List<JSONObject> l = comments.get(id);
        if (l == null) {
            comments.put(id, l = new ArrayList<JSONObject>());
        }
        return l;
    }

    /** Keys of an item, "" when it has no value (a text post has no country: its area stands there). */
    static final String[] KEYS = {"feed_type", "title", "message", "occupancy_info", "picture_url", "user", "firstname",
        "lastname", "nickname", "fb_profile_id", "scenename", "address", "city", "state", "country", "latitude",
        "longitude", "link_type", "link"};

    /** The item as served: every key, and the counts its likes and comments here give it. */
    static JSONObject count(JSONObject item) throws Exception {
        String id = id(item);
        for (String k : KEYS) {
            if (!item.has(k) && !(k.equals("country") && "text_post".equals(item.optString("feed_type")))) {
                item.put(k, "");
            }
        }
        return item.put("likes_count", String.valueOf(likers(id).size()))
                .put("comments_count", String.valueOf(comments(id).size()));
    }

    /**
     * Body {username, token?}: a page of items, newest first, from the item whose feed_id is the
     * token (the newest when there is none or it names no item); nextToken names the first item of
     * the next page ("" after the last).
     */
    static Object feed(Request r) throws Exception {
        List<JSONObject> all = Backend.store().feed;
        int from = all.size() - 1;
        String token = r.param("token");
        for (int i = 0; token != null && i < all.size(); i++) {
            if (id(all.get(i)).equals(token)) {
                from = i;
            }
        }
        JSONArray list = new JSONArray();
        for (int i = from; i >= 0 && i > from - PAGE; i--) {
            list.put(count(all.get(i)));
        }
        return Backend.answer("ok").put("feed", list).put("nextToken", from - PAGE >= 0 ? id(all.get(from - PAGE)) : "");
    }

    /** Body {username, feed_id}: the user likes the item (once) or no longer does. */
    static Object like(Request r, boolean like) throws Exception {
        JSONObject user = Backend.store().user(r.param("username"));
        JSONObject item = r.param("feed_id") == null ? null : item(r.param("feed_id"));
        if (user == null || item == null) {
            return Backend.answer("error").put("message", user == null ? "User does not exist" : "No such post");
        }
        String id = id(item);
        if (like) {
            likers(id).add(user.getString("email").toLowerCase(Locale.ROOT));
        } else {
            likers(id).remove(user.getString("email").toLowerCase(Locale.ROOT));
        }
        count(item);
        return Backend.answer("ok").put("feed_id", id).put("liked", like).put("likes_count", item.getString("likes_count"));
    }

    /** Body {feed_id}: the users who like the item, in the order they liked it. */
    static Object getLikes(Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (String email : likers(String.valueOf(r.param("feed_id")))) {
            list.put(person(email, new JSONObject()));
        }
        return Backend.answer("ok").put("listOfLikers", list);
    }

    private static JSONObject person(String email, JSONObject o) throws Exception {
        JSONObject u = Backend.store().user(email);
        return o.put("username", email).put("first_name", u == null ? "" : u.optString("first_name"))
                .put("last_name", u == null ? "" : u.optString("last_name"))
                .put("nickname", u == null ? email : u.optString("nickname"));
    }

    /** Body {feed_id}: the item's comments, oldest first, as a bare array. */
    static Object getComments(Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : comments(String.valueOf(r.param("feed_id")))) {
            list.put(person(c.getString("username"), new JSONObject().put("comment", c.getString("comment"))
                    .put("timestamp", c.getString("timestamp"))));
        }
        return list;
    }

    /** Body {username, feed_id, comment}: the comment, shown in the next fetch and in the count. */
    static Object addComment(Request r) throws Exception {
        JSONObject user = Backend.store().user(r.param("username"));
        JSONObject item = r.param("feed_id") == null ? null : item(r.param("feed_id"));
        String text = r.param("comment") == null ? "" : r.param("comment").trim();
        if (user == null || item == null || text.isEmpty()) {
            return Backend.answer("error").put("message", user == null ? "User does not exist" : item == null ? "No such post" : "Empty comment");
        }
        comments(id(item)).add(new JSONObject().put("username", user.getString("email").toLowerCase(Locale.ROOT))
                .put("comment", text).put("timestamp", Store.gmt(System.currentTimeMillis())));
        count(item);
        return Backend.answer("ok");
    }
}
