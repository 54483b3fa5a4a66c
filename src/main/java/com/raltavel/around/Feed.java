/*
 * Shows the user's news feed in pages fetched with get_feed, and the responseTag decides what each
 * reply does: "get_feed" replaces the rows, "get_feed_more" appends the next page, and
 * "get_feed_counts" only refreshes like and comment counts. Paging is driven by the nextToken of
 * each reply and by the loading flag, both checked when scrolling stops on the last row. Like and
 * unlike replies update the matching row and LikesCache, which in turn marks rows as liked
 * whenever pages are loaded. Taps on place, comments and likers hand off to the map, LikesComments
 * and ListOfLikers; coming back from the comments refreshes that item's counts.
 */
package com.raltavel.around;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.around.array_adapters.FeedCellArrayAdapter2;
import com.raltavel.managers.LikesCache;
import com.raltavel.managers.UserManager;
import com.raltavel.models.NewsFeedCell;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news feed (get_feed), newest first, a page at a time: pull to refresh, the next page at the
 * end of the list. The extra "token" (a feed_id, from a push) makes that item the first shown. A
 * row's place moves the map there; Like/Unlike (add_like, remove_like, remembered in LikesCache);
 * the comments open LikesComments, the likes count ListOfLikers.
 */
public class Feed extends BaseActivity implements PostRequester.PostResponder, AbsListView.OnScrollListener {
    private static final String TAG = "Feed";
    /**
     * Request code for LikesComments, checked in onActivityResult.
     */
    static final int COMMENTS = 1;

    ListView listFeed;
    SwipeRefreshLayout swipeContainer;
    TextView textGlobalMessage;
    ArrayList<NewsFeedCell> feedCells = new ArrayList<NewsFeedCell>();
    FeedCellArrayAdapter2 adapter;
    /**
     * Remembers like state by feed id across pages and refreshes, since every newly loaded cell
     * takes its liked flag from it.
     */
    LikesCache likesCache;
    /** The first item of the next page; empty after the last page. */
    String nextToken = "";
    /**
     * True while a get_feed request is out; onScrollStateChanged asks for no new page until any
     * get_feed reply clears it.
     */
    boolean loading;
    /** The item whose comments are open. */
    NewsFeedCell commentsCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed);

        String token = "";
        Bundle extras = getIntent().getExtras();
        // Without a token extra the first page is the newest one; with a token the page starts at
        // that feed_id.
        if (extras != null && extras.getString("token") != null) {
            token = extras.getString("token");
        }

        likesCache = new LikesCache();
        textGlobalMessage = (TextView) findViewById(R.id.textGlobalMessage);
        listFeed = (ListView) findViewById(R.id.listFeed);
        adapter = new FeedCellArrayAdapter2(this, R.layout.cell_news_feed, feedCells);
        listFeed.setAdapter(adapter);
        listFeed.setOnScrollListener(this);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull asks for the first page with tag get_feed, so its reply replaces every
                // row instead of adding to them.
                retrieveFeed("", "get_feed");
            }
        });

        retrieveFeed(token, "get_feed");
    }

    /**
     * Asks for the page that starts at token; "get_feed" replaces the rows, "get_feed_more" adds to
     * them, "get_feed_counts" updates the counts of the rows shown.
     */
    public void retrieveFeed(String token, String responseTag) {
        JSONObject json = new JSONObject();
        loading = true;
        // The loading text appears only while the list is empty, so a refresh or a next page keeps
        // the current rows on screen.
        if (feedCells.isEmpty()) {
            textGlobalMessage.setText(R.string.loading);
        }
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            // An empty token is left out of the request, which then asks for the first page.
            if (!token.equals("")) {
                json.put("token", token);
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        // All three tags use the same get_feed service; only the responseTag passed here tells the
        // replies apart.
        PostRequester pRequest = new PostRequester("get_feed", json, true, this, responseTag);
        pRequest.sendAsyncPOSTgetFeed();
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // startsWith matches get_feed, get_feed_more and get_feed_counts, and each such reply
        // stops the refresh spinner and clears loading, whether it succeeds or not.
        if (responseTag.startsWith("get_feed")) {
            swipeContainer.setRefreshing(false);
            loading = false;
            try {
                JSONObject jO = new JSONObject(result);
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")
                        && responseTag.equals("get_feed_counts")) {
                    // A counts reply leaves the rows, their order and nextToken untouched: each
                    // returned item only copies its likes and comments counts onto rows with the
                    // same id.
                    JSONArray jA = jO.getJSONArray("feed");
                    for (int i = 0; i < jA.length(); i++) {
                        NewsFeedCell fresh = new NewsFeedCell();
                        fresh.fromJSON(jA.getJSONObject(i));
                        for (NewsFeedCell cell : feedCells) {
                            if (cell.id.equals(fresh.id)) {
                                cell.likesCount = fresh.likesCount;
                                cell.commentsCount = fresh.commentsCount;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
                    if (responseTag.equals("get_feed")) {
                        // Only a full refresh clears the rows; get_feed_more keeps them and adds
                        // the new page after them.
                        feedCells.clear();
                    }
                    // A missing nextToken becomes "" through optString, which stops further
                    // paging.
                    nextToken = jO.optString("nextToken");
                    JSONArray jA = jO.getJSONArray("feed");
                    for (int i = 0; i < jA.length(); i++) {
                        NewsFeedCell cell = new NewsFeedCell();
                        cell.fromJSON(jA.getJSONObject(i));
                        // Items failing hasValidInfo are dropped, so fewer rows can be added than
                        // the page holds.
                        if (cell.hasValidInfo()) {
                            cell.liked = likesCache.wasLiked(cell.id);
                            feedCells.add(cell);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    textGlobalMessage.setText(feedCells.isEmpty() ? getString(R.string.feedEmpty) : "");
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "Bad feed: " + e);
            }
            // Reached when the reply is not JSON, lacks response or feed, or is not ok.
            textGlobalMessage.setText(R.string.somethingWentWrong);
        }

        if (responseTag.equals("add_like") || responseTag.equals("remove_like")) {
            try {
                JSONObject jO = new JSONObject(result);
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
                    for (NewsFeedCell cell : feedCells) {
                        // The server's reply, not the tap, decides the new state: liked true adds
                        // the like to the row and the cache, false removes it, and likes_count
                        // replaces the shown count.
                        if (cell.id.equals(jO.getString("feed_id"))) {
                            cell.likesCount = jO.getString("likes_count");
                            if (jO.getBoolean("liked")) {
                                cell.addLike();
                                likesCache.addLike(cell.id);
                            } else {
                                cell.addUnlike();
                                likesCache.addUnlike(cell.id);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "Like not sent: " + e);
            }
            showGenericFailMessage();
        }
    }

    public void likeClicked(NewsFeedCell cell) {
        // The row's current liked flag picks the call: a liked row sends remove_like, any other
        // sends add_like; the method name doubles as the reply's tag.
        String method = cell.liked ? "remove_like" : "add_like";
        JSONObject json = new JSONObject();
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            json.put("feed_id", cell.id);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester(method, json, true, this, method);
        pRequest.AsyncPOSTsendLikeComment();
    }

    /** keyboardStatus "low" opens the comments to read them, "high" to write one. */
    public void commentsClicked(NewsFeedCell cell, String keyboardStatus) {
        // Kept so onActivityResult knows which item to refresh when LikesComments returns.
        commentsCell = cell;
        Intent intent = new Intent(this, LikesComments.class);
        intent.putExtra("feed_id", cell.id);
        intent.putExtra("keyboardStatus", keyboardStatus);
        // The count string goes through FeedCellArrayAdapter2.count and back to text before it is
        // passed on.
        intent.putExtra("likesCount", Integer.toString(FeedCellArrayAdapter2.count(cell.likesCount)));
        startActivityForResult(intent, COMMENTS);
    }

    public void likersClicked(NewsFeedCell cell) {
        Intent intent = new Intent(this, ListOfLikers.class);
        intent.putExtra("feed_id", cell.id);
        startActivity(intent);
    }

    /** Moves the map to the item's place (MapActivity reads "sceneToMap") and goes back to it. */
    public void placeClicked(NewsFeedCell cell) {
        try {
            Location location = new Location("feed");
            // Coordinates that fail to parse raise NumberFormatException, which is logged and
            // returned from before the map location or the status is touched.
            location.setLatitude(Double.parseDouble(cell.latitude));
            location.setLongitude(Double.parseDouble(cell.longitude));
            MyApp.currentSceneLocation = location;
        } catch (NumberFormatException e) {
            Log.d(TAG, "No place for " + cell.id);
            return;
        }
        Communicator.getInstance().setMessage(cell.scenename);
        // The map picks up sceneToMap and the scene name from Communicator once this screen
        // finishes.
        Communicator.getInstance().setStatus("sceneToMap");
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the comments: the item's counts as the server has them now (LikesComments's
        // result only tells the comments added here, not the others')
        if (requestCode == COMMENTS && commentsCell != null) {
            // The request starts at the item's own id, so the reply's page begins with it and its
            // counts are copied onto the row.
            retrieveFeed(commentsCell.id, "get_feed_counts");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page once the last row is on the screen
        if (!loading && !nextToken.equals("") && listFeed.getLastVisiblePosition() == adapter.getCount() - 1) {
            // Example: with 20 rows, stopping with index 19 visible while no request is out loads
            // the page at nextToken and appends it.
            retrieveFeed(nextToken, "get_feed_more");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void arrowBackClicked(View v) {
        finish();
    }
}
