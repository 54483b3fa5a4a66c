/*
 * Tests the news feed on a simulated phone against a local Backend, signed in as Ann, with
 * PostRequester aimed at the backend's data_models base URL. The tests cover the launch path where
 * the first location fix brings up the feed over the map, paging to the last page, a place tap
 * moving the map camera, opening at a pushed item, liking and unliking, the list of likers, adding
 * and receiving comments, a comment the server rejects, and a comment list that fails to load.
 * Helpers read rows through the adapter's getView and look up items in the backend store, so each
 * check covers both what is drawn and what the server holds.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.raltavel.managers.LikesCache;
import com.raltavel.managers.UserManager;
import com.raltavel.models.GoogleMapWrapper;
import com.raltavel.models.NewsFeedCell;
import com.thebanterapp.banter.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.backend.Backend;
import standin.backend.Store;
import standin.phone.HostRunner;
import standin.phone.Phone;

/** The news feed over the map, likes, comments and the likers. */
@RunWith(HostRunner.class)
public class FeedTest {
    Phone phone;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // The same base URL is the one the comment helper posts to, so app and helper reach the
        // same backend.
        PostRequester.setupBaseURL("https://prod.app.example/data_models/", false);
        Session.signIn("ann@banter.example");
        phone = new Phone();
    }

    private ListView list() {
        return (ListView) phone.top().findViewById(R.id.listFeed);
    }

    /**
     * Row items are NewsFeedCell objects whose id is the feed item's feed_id.
     */
    private NewsFeedCell cell(int row) {
        return (NewsFeedCell) list().getItemAtPosition(row);
    }

    /** The text of view id in row n of the top screen's list listId, as drawn. */
    private String text(int listId, int row, int id) {
        ListView list = (ListView) phone.top().findViewById(listId);
        // getView with no view to reuse inflates a fresh row, so the text is the adapter's output
        // even for rows off screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Linear search of the store's feed by feed_id; null when no item has it.
     */
    private static JSONObject item(String feedId) {
        for (JSONObject o : Backend.store().feed) {
            if (o.optString("feed_id").equals(feedId)) return o;
        }
        return null;
    }

    private void pullToRefresh() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) phone.top().findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        phone.settle();
    }

    /** add_comment from another user's phone. */
    private static void comment(String email, String feedId, String text) throws Exception {
        // Posts straight to add_comment as another user would, so the app learns of the comment
        // only on its next fetch.
        HttpURLConnection c = (HttpURLConnection) new URL("https://prod.app.example/data_models/add_comment/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(new JSONObject().put("username", email).put("feed_id", feedId).put("comment", text)
                .toString().getBytes("UTF-8"));
        // The backend must accept the comment before the test relies on it.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void theFeedShowsACheckinFirstPageByPageAndItsPlaceMovesTheMap() throws Exception {
        // A check-in, as the check-in posts one
        Backend.store().feed.add(new JSONObject().put("feed_type", "checkin").put("user", "dan@banter.example")
                .put("firstname", "Dan").put("lastname", "Park").put("scenename", "North Beach Social")
                .put("latitude", "37.8003").put("longitude", "-122.4101").put("message", "Trivia night")
                .put("picture_url", "https://prod.app.example/images/media_taproom_1.png")
                .put("timestamp", Store.gmt(System.currentTimeMillis())));
        // Signed in (stored as after a login) in San Francisco: the map opens the feed over it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Stores the user data a login would leave, then clears the in-memory user so the launch
        // has to rebuild it from storage.
        UserManager.getInstance().updateLocalUserData(new JSONObject().put("email", "ann@banter.example").put("birthday", ""));
        UserManager.getInstance().currentUser = null;
        phone.launch();
        phone.location(37.7651, -122.4216); // the first fix comes while the feed is over the map

        assertEquals(Feed.class, phone.top().getClass());
        // The check-in is listed first with feed id 8.
        assertEquals("8", cell(0).id);
        assertEquals("Dan Park", text(R.id.listFeed, 0, R.id.textUserName));
        assertEquals("at North Beach Social", text(R.id.listFeed, 0, R.id.textPlace));
        assertEquals("Trivia night", text(R.id.listFeed, 0, R.id.textMessage));
        // A timestamp of the current moment is shown as "now".
        assertEquals("now", text(R.id.listFeed, 0, R.id.textDateTime));
        assertTrue(((ImageView) list().getChildAt(0).findViewById(R.id.imagePicture)).getDrawable() instanceof BitmapDrawable);
        // Cara's post: her area, and bob's comment
        assertEquals("in San Francisco", text(R.id.listFeed, 1, R.id.textPlace));
        assertEquals("1 comment", text(R.id.listFeed, 1, R.id.textComments));
        assertEquals("0 likes", text(R.id.listFeed, 1, R.id.textLikes));
        // The first page holds five rows.
        assertEquals(5, list().getCount());

        // The end of the list brings the next page, the last one
        phone.item("listFeed", 4, null);
        assertEquals(8, list().getCount());
        assertEquals("Quiet, live band", text(R.id.listFeed, 5, R.id.textMessage));
        assertEquals("2 likes", text(R.id.listFeed, 6, R.id.textLikes));
        assertEquals("Welcome to the feed\nCheck in to share where you are tonight", text(R.id.listFeed, 7, R.id.textMessage));
        // Reaching the last row again adds nothing, as no page is left.
        phone.item("listFeed", 7, null);
        assertEquals(8, list().getCount());

        // Tapping the place opens MapActivity with the camera on the check-in's coordinates,
        // checked to within 1e-6 degrees, and a toast naming the scene.
        phone.item("listFeed", 0, "textPlace");
        assertEquals(MapActivity.class, phone.top().getClass());
        GoogleMapWrapper map = ReflectionHelpers.getField(phone.top(), "googleMapWrapper");
        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(37.8003, target.latitude, 1e-6);
        assertEquals(-122.4101, target.longitude, 1e-6);
        assertTrue(phone.toasts().contains("North Beach Social"));
    }

    @Test
    public void aPushOpensTheFeedAtItsItem() throws Exception {
        // As the map opens it for a push (type likecomment, feed_id 3)
        phone.start("Feed", "token=3");
        assertEquals(Feed.class, phone.top().getClass());
        // The token extra makes item 3 the first row instead of the newest item.
        assertEquals("3", cell(0).id);
        assertEquals("Cara Diaz", text(R.id.listFeed, 0, R.id.textUserName));

        pullToRefresh();
        // A refresh goes back to the normal feed, which starts at item 7.
        assertEquals("7", cell(0).id);
    }

    @Test
    public void aLikeAndCommentsChangeTheCountsAndTheLikerIsListed() throws Exception {
        phone.start("Feed");
        phone.item("listFeed", 0, "textLike");
        assertEquals("Unlike", text(R.id.listFeed, 0, R.id.textLike));
        // The count turns to the singular "1 like", and both the backend's likes_count and
        // LikesCache agree.
        assertEquals("1 like", text(R.id.listFeed, 0, R.id.textLikes));
        assertEquals("1", item("7").getString("likes_count"));
        assertTrue(new LikesCache().wasLiked("7"));

        phone.item("listFeed", 0, "textLikes");
        assertEquals(ListOfLikers.class, phone.top().getClass());
        assertEquals(1, ((ListView) phone.top().findViewById(R.id.listLikers)).getCount());
        assertEquals("Ann Lee", text(R.id.listLikers, 0, R.id.textAttendeeName));
        phone.back();

        // Count of plain-HTTP requests before the comments screen loads its pictures.
        int plain = Backend.plainRequests();
        phone.item("listFeed", 0, "textComment");
        assertEquals(LikesComments.class, phone.top().getClass());
        assertEquals("the commenters' pictures go over TLS", plain, Backend.plainRequests());
        // "1 person " with its trailing space is the exact label text.
        assertEquals("1 person ", ((TextView) phone.top().findViewById(R.id.textLikesCount)).getText().toString());
        assertEquals("Count me in", text(R.id.listOfComments, 0, R.id.textUserPost));
        phone.type("editComment", "See you there");
        phone.click("imageArrowBottom");
        // Ann's own comment goes to the top, labeled "You".
        assertEquals("You", text(R.id.listOfComments, 0, R.id.textUserName));
        assertEquals("See you there", text(R.id.listOfComments, 0, R.id.textUserPost));
        assertEquals("2", item("7").getString("comments_count"));
        phone.back();
        // Back in the feed the row shows the new count without a refresh.
        assertEquals("2 comments", text(R.id.listFeed, 0, R.id.textComments));

        // Another user's comment: first in the comments, and in the count back in the feed
        comment("bob@banter.example", "7", "Bring snacks");
        phone.item("listFeed", 0, "textComments");
        assertEquals("Bring snacks", text(R.id.listOfComments, 0, R.id.textUserPost));
        // The other user's comment is first, under the name the server gives for that account.
        assertEquals("bobby", text(R.id.listOfComments, 0, R.id.textUserName));
        phone.back();
        assertEquals("3 comments", text(R.id.listFeed, 0, R.id.textComments));
        pullToRefresh();
        // The liked state survives a reload of the feed.
        assertEquals("Unlike", text(R.id.listFeed, 0, R.id.textLike));

        // A second tap unlikes: the row, the backend and LikesCache all drop back to zero.
        phone.item("listFeed", 0, "textLike");
        assertEquals("0 likes", text(R.id.listFeed, 0, R.id.textLikes));
        assertFalse(new LikesCache().wasLiked("7"));
        assertEquals("0", item("7").getString("likes_count"));
    }

    @Test
    public void aCommentTheServerRefusesIsNotShownAndGoesBackInTheBox() throws Exception {
        phone.start("Feed");
        phone.item("listFeed", 0, "textComment");
        Activity comments = phone.top();
        // Removing item 7 from the store makes the server refuse the comment posted next.
        Backend.store().feed.remove(item("7")); // the post is gone meanwhile
        phone.type("editComment", "Too late");
        phone.click("imageArrowBottom");
        // The list keeps its one comment and the box keeps "Too late" so it can be sent again.
        assertEquals(1, ((ListView) comments.findViewById(R.id.listOfComments)).getCount());
        assertEquals("Too late", ((EditText) comments.findViewById(R.id.editComment)).getText().toString());
        phone.back();
        // The feed's count is unchanged by the refused comment.
        assertEquals("1 comment", text(R.id.listFeed, 0, R.id.textComments));

        // Comments that could not be fetched show as none, and one can still be added
        Backend.stop();
        try {
            phone.item("listFeed", 0, "textComment");
        } finally {
            // Restarting in finally brings the backend back even if opening the screen throws, so
            // the comment below and later tests reach it.
            Backend.start();
        }
        phone.type("editComment", "Anyone?");
        phone.click("imageArrowBottom");
        // The comment is added and shown even though the earlier fetch failed.
        assertEquals("Anyone?", text(R.id.listOfComments, 0, R.id.textUserPost));
    }
}
