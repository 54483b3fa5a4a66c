package com.raltavel.around;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.RsvpCache;
import com.raltavel.managers.UserManager;
import com.raltavel.managers.VolleyManager;
import com.thebanterapp.banter.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The activity is its own PostResponder for every request it sends, the list's scroll listener for
 * paging, and the progress dialog's timeout listener. The inner classes other than
 * RoundedImageView are non-static, so cells and the adapter read activity fields such as
 * listOfRSVPs directly.
 */
public class Discoverer extends BaseActivity implements PostRequester.PostResponder, AbsListView.OnScrollListener, BaseActivity.ProgressDialogTimeoutListener {
    /**
     * Current interval, "today" or "later". It is sent as the interval of each request and chooses
     * the header in initializeScreen; nextMode and prevMode switch only between these two values.
     */
    String mode;
    /**
     * Continuation token from the last reply. Empty means the next request is a fresh first page.
     * Non-empty means the request asks for the following page and the rows already shown are kept.
     */
    String nextToken;
    ListView listDiscoverer;
    /**
     * It is also the list the current adapter holds, so clearing it in cleanList empties the rows
     * on screen.
     */
    ArrayList<DiscovererCell> listOfEventsArray; // Array that holds all the events
    TextView textMode;
    TextView textSubmode;
    TextView textArrowLeft;
    TextView textArrowRight;
    DiscovererArrayAdapter discovererAdapter;
    String urlShare; // Base url used when sharing an event
    /**
     * Event the post-RSVP dialog acts on. It is set just before that dialog is shown, so the
     * dialog's Share button sends the event that was tapped.
     */
    shareInfo globalShare;
    /**
     * Area picked in ListOfAreas; while it is empty, no area key is sent with the request.
     */
    String globalArea = "";
    /**
     * Pull-to-refresh container; both reply branches of handlePostResponse turn its spinner off.
     */
    private SwipeRefreshLayout swipeContainer;
    /**
     * Local record of RSVPs. DiscovererCell.calculateResources reads it when a cell is built and
     * the RSVP button writes it; initializeScreen replaces it with a new instance on every mode
     * change.
     */
    RsvpCache listOfRSVPs;
    /**
     * Status line that shows the loading text during a request and the no-events text after an
     * empty reply.
     */
    TextView textGlobalMessage;
    ImageView imageGlobeRight;
    ImageView imageGlobeLeft;

    // Buttons of the "share with friends" dialog shown after an RSVP
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Neutral is labelled Chat and leaves for the chats screen, positive shares
            // globalShare, and any other button only dismisses the dialog.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    filterBtnClicked(null);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    shareIntent(globalShare);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.discoverer);

        // Callers may pass the interval under "mode"; with no extras at all the screen starts on
        // today.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("mode");
        } else {
            mode = "today";
        }

        // Views must be bound before initializeScreen, which sets their visibility.
        // initializeScreen must run before any load because it sets nextToken to empty, and
        // retrieveEvents calls equals on that field.
        makeAssociations();
        initializeScreen();
        // This runs before the area check, so on a first launch the tutorial and the area picker
        // may both be started.
        firstTimeAddPlaces();

        // Outside a supported area, or with no location fix yet, events are not loaded here. They
        // load in onActivityResult once an area has been picked.
        if (MyLocationManager.getInstance().getMyLocation() == null || !MyApp.inSupportedArea(MyLocationManager.getInstance().getMyLocation())) {
            openCitySelection();
        } else if (UserManager.getInstance().currentUser.email.equals("tester@tester.example")) {
            // One account always goes through the area picker, even when its location is
            // supported.
            openCitySelection();
        } else {
            // The location is known and supported, so events load straight away with no area key,
            // since globalArea is still empty.
            retrieveEvents();
        }
    }

    /**
     *
     * Anything visual .....
     *
     */

    public void makeAssociations() {
        // Binds the header, list and status views and sets up pull-to-refresh.
        textMode = (TextView) findViewById(R.id.textMode);
        textSubmode = (TextView) findViewById(R.id.textSubMode);
        textArrowLeft = (TextView) findViewById(R.id.textArrowLeft);
        textArrowRight = (TextView) findViewById(R.id.textArrowRight);
        listDiscoverer = (ListView) findViewById(R.id.listDiscoverer);
        // A zero cache colour hint stops the list from painting a solid colour behind its rows
        // while scrolling.
        listDiscoverer.setCacheColorHint(0);
        textGlobalMessage = (TextView) findViewById(R.id.textGlobalMessage);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the token makes retrieveEvents start over: it empties the list and asks
                // for the first page of the current mode and area.
                nextToken = "";
                retrieveEvents();
            }
        });
        imageGlobeRight = (ImageView) findViewById(R.id.imageGlobeRight);
        // The right globe starts hidden; the left one is left as the layout sets it.
        imageGlobeRight.setVisibility(View.GONE);
        imageGlobeLeft = (ImageView) findViewById(R.id.imageGlobeLeft);

    }


    /**
     * If this is the first time we use discoverer, show the tutorial image
     */
    public void firstTimeAddPlaces() {
        // The flag lives in a private preferences file. A missing key reads as true, so a new
        // install sees the tutorial once.
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        boolean firstTime = sharedPref.getBoolean("discovererFirstTime", true);

        if (firstTime) {
            open_tut();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("discovererFirstTime", false);
            // commit writes synchronously, so the flag is stored before the tutorial activity
            // takes over.
            editor.commit();
        }
    }

    public void open_tut() {
        // ShowImage picks its picture from the "image" extra.
        Intent intent = new Intent(this, ShowImage.class);
        intent.putExtra("image", "discoverer");
        startActivity(intent);
    }

    /**
     * initialize fields and header for the current mode
     */

    public void initializeScreen() {
        // Each call creates a new RSVP cache and an empty token, so a mode change starts again
        // from the first page.
        listOfRSVPs = new RsvpCache();
        nextToken = "";

        // today hides the left arrow because there is no earlier mode; later hides the right arrow
        // and shows the submode line, which onScroll fills with the day. Any other mode leaves the
        // header as it was.
        if (mode.equals("today")) {
            textArrowLeft.setVisibility(View.GONE);
            textArrowRight.setVisibility(View.VISIBLE);
            textMode.setText(R.string.today);
            textSubmode.setVisibility(View.GONE);

        }

        if (mode.equals("later")) {
            textArrowRight.setVisibility(View.GONE);
            textArrowLeft.setVisibility(View.VISIBLE);
            textMode.setText(R.string.later);
            textSubmode.setVisibility(View.VISIBLE);
        }

        // Share url from the app parameters, with a default when missing
        urlShare = MyApp.getParameterByField("urlShare");
        // An empty parameter falls back to the built-in base, and shareIntent appends the event id
        // to it.
        if (urlShare.equals("")) {
            urlShare = "www.banter.example/events/view/";
        }
    }

    /**
     * Server Stuff
     */

    /**
     * retrieve all events from server
     */

    public void retrieveEvents() {
        // A request that carries a token asks for the next page, which goes after the rows shown.
        if (nextToken.equals("")) {
            cleanList(); // Clear the old events while the new ones are loading
        }

        // Request body: the username, the token only for a next page, the interval taken from
        // mode, and the area only when one was picked.
        JSONObject json = new JSONObject();

        textGlobalMessage.setText(getResources().getString(R.string.loading));

        try {
            json.put("username", UserManager.getInstance().currentUser.email);

            if (nextToken.equals("") == false) {
                json.put("token", nextToken);
            }

            json.put("interval", mode);

            if (globalArea.equals("") == false) {
                json.put("area", globalArea);
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }

        // The dialog times out after 25000 ms and then calls dialogDidTimeOut, which restarts the
        // screen. Only the ok branch of handlePostResponse dismisses it, so any other reply leaves
        // it to time out.
        showProgressDialog("", getResources().getString(R.string.loading), false, 25000, this);

        // The last argument is the tag handed back to handlePostResponse, which routes the reply
        // by it.
        PostRequester pRequest = new PostRequester("get_events_in_area", json, true, this, "get_events_in_area");
        pRequest.AsyncPOSTGetComments();
    }

    /**
     * Replies to the requests sent here arrive as strings in the other overload, so this overload
     * has an empty body.
     */
    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // Event list reply: "response" must equal ok in any letter case, then "listOfEvents" and
        // the optional "next_token" are read. A parse error lands in the catch below and leaves
        // the progress dialog up.
        if (responseTag.equals("get_events_in_area")) {
            swipeContainer.setRefreshing(false);

            try {
                JSONObject jO = new JSONObject(result);

                String response = jO.getString("response");
                if (response.toLowerCase(Locale.ENGLISH).equals("ok")) {
                    JSONArray jA = new JSONArray(jO.getJSONArray("listOfEvents").toString());
                    if (jA != null) {
                        // A fresh list and a fresh adapter are built on every load; a next page
                        // (nextToken still holds the token sent) keeps the events shown before it.
                        // The scroll listener is attached only after the first successful load.
                        ArrayList<DiscovererCell> shownEvents = listOfEventsArray;
                        listOfEventsArray = new ArrayList<DiscovererCell>();
                        // The token test comes first, so on a fresh load the old list is never
                        // read; this also covers the first load, when the old list is still null.
                        // Only regular cells are kept, because addDayOfWeekCells rebuilds the
                        // separators for the merged list.
                        for (int i = 0; nextToken.equals("") == false && i < shownEvents.size(); i++) {
                            if (shownEvents.get(i).typeOfCell.equals("regular")) {
                                listOfEventsArray.add(shownEvents.get(i));
                            }
                        }

                        for (int i = 0 ; i < jA.length() ; i++) {
                            // Each JSON object becomes a cell; keys that are missing keep the
                            // defaults from initBase.
                            DiscovererCell dC = new DiscovererCell(jA.getJSONObject(i));
                            listOfEventsArray.add(dC);
                        } // for

                        addDayOfWeekCells(); // Add cells for day of week separators.

                        // A new adapter is built over the new list. The first visible position is
                        // read before setAdapter, which resets the list to the top.
                        discovererAdapter = new DiscovererArrayAdapter(this, R.layout.cell_discoverer, listOfEventsArray);
                        int firstShown = listDiscoverer.getFirstVisiblePosition();
                        listDiscoverer.setAdapter(discovererAdapter);
                        if (nextToken.equals("") == false) {
                            listDiscoverer.setSelection(firstShown); // Stay where the user scrolled to
                        }
                        // This is set after every successful load, and onScrollStateChanged then
                        // fetches any further pages.
                        listDiscoverer.setOnScrollListener(this);

                    } // if jA
                    // With any rows present, the status line keeps the loading text set in
                    // retrieveEvents.
                    if (listOfEventsArray.size() == 0) {
                        textGlobalMessage.setText(R.string.noEvents);
                    }

                    // The token is replaced only after the merge above, which tests nextToken for
                    // the token just sent. A reply with no next_token clears it, and paging ends.
                    if (jO.has("next_token")) {
                        nextToken = jO.getString("next_token");
                    } else {
                        nextToken = "";
                    }

                    dismissProgressDialog();
                } // IF OK
            } catch (Exception jE) {
                jE.printStackTrace();
            }
        }

        // Attendance replies only show a toast with the outcome; the RSVP button has already
        // toggled the row locally.
        if (responseTag.equals("add_attendee") || responseTag.equals("remove_attendee")) {
            swipeContainer.setRefreshing(false);

            try {
                JSONObject jO = new JSONObject(result);

                String response = jO.getString("response");
                if (response.toLowerCase(Locale.ENGLISH).equals("ok")) {
                    Toast.makeText(MyApp.getContext(), "Attendance successfully updated", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyApp.getContext(), "Something went wrong sending info to the server ", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception jE) {
                jE.printStackTrace();
            } // try
        }
    }

    @Override
    public void dialogDidTimeOut() {
        // Restarts the activity with an intent that has no extras, so the new instance starts on
        // today with no area picked.
        dismissProgressDialog();

        // Restart the screen
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
        finish();

        Intent intent = new Intent(MyApp.getContext(), Discoverer.class);
        startActivity(intent);
    }

    /**
     * Update RSVP in SERVER
     */

    public void updateRSVPInServer(String s, int e_id) {
        // Body for both attendance calls: username and event_id.
        JSONObject json = new JSONObject();

        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            json.put("event_id", e_id);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }

        // Only the exact strings RSVP and UnRSVP send anything. Each one goes to its own endpoint
        // and tags the reply with the same name.
        if (s.equals("RSVP")) {
            PostRequester pRequest = new PostRequester("add_attendee", json, true, this, "add_attendee");
            pRequest.AsyncPOSTGetComments();
        }

        if (s.equals("UnRSVP")) {
            PostRequester pRequest = new PostRequester("remove_attendee", json, true, this, "remove_attendee");
            pRequest.AsyncPOSTGetComments();
        }
    }

    /**
     * open WebView fot "More Info" Button
     */

    public void openWebView(String s) {
        Intent intent = new Intent(MyApp.getContext(), WebViewActivity.class);
        // WebViewActivity reads the address from the websiteToLoad extra.
        intent.putExtra("websiteToLoad", s);

        startActivity(intent);
    }

    /**
     * Send a shared message
     */

    public void shareIntent(shareInfo s) {
        // Example: with urlShare ending in a slash and event_id 42, url is that base followed by
        // 42.
        String url = urlShare + Integer.toString(s.event_id);

        // The message is the share text, the event name, the url and the download line, each on
        // its own line, sent as plain text to whichever app the user picks.
        String message = getResources().getString(R.string.shareText);
        message = message + "\n" + s.event_name;
        message = message + "\n" + url;
        message = message + "\n" + getResources().getString(R.string.downloadBanter) + " www.banter.example";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * See list of attendees
     */

    public void listOfAttendeesClicked(shareInfo s) {
        Intent intent = new Intent(MyApp.getContext(), ListOfAttendees.class);
        // The event id is passed as a string.
        intent.putExtra("event_id", Integer.toString(s.event_id));
        intent.putExtra("event_name", s.event_name);

        startActivity(intent);
    }

    /**
     * Finish
     */

    public void arrowBackClicked(View v) {
        finish();
    }

    /**
     * Auxiliary functions
     */

    // color buy button

    public String decodeStatus(String s) {
        // Returns green when the status is exactly buy or contains reserve, ignoring case, and
        // gray otherwise; for example, "Buy Tickets" gives gray. calculateResources applies the
        // same rule to choose the buy button drawable.
        String retorno = "gray";

        if (s.toLowerCase(Locale.ENGLISH).equals("buy") || s.toLowerCase(Locale.ENGLISH).contains("reserve")) {
            retorno = "green";
        }

        return retorno;
    }

    // True if RSVP, UnRSVP Buttons should be displayed
    public boolean isAttendable(String s) {
        boolean retorno = false;
        // A case-insensitive substring test: "Free Entry" and "Buy Tickets" both pass, while an
        // empty status fails. It matches the test calculateResources uses for the RSVP button.
        String status = s.toLowerCase(Locale.ENGLISH);

        if (status.contains("buy") || status.contains("door") || status.contains("free") || status.contains("info") || status.contains("reserve")) {
            retorno = true;
        }

        return retorno;
    }

	/*
     *
	 * Workflow. Go to other screen from here
	 *
	 */

    // Check In

    public void checkinClicked(View v) {
        // The status is set before leaving for Precheckin, and this screen finishes rather than
        // staying underneath.
        Communicator.getInstance().setStatus("didRefreshTile");

        Intent intent = new Intent(this, Precheckin.class);
        startActivity(intent);

        finish(); // Finish here
    }

    // Go to Feed

    public void feedBtnClicked(View view) {
        Intent intent = new Intent(this, Feed.class);
        startActivityForResult(intent, 2);

        // The push-up animation replaces the default transition, and this screen finishes right
        // after starting Feed.
        overridePendingTransition(R.anim.push_up_in, 0);
        finish();
    }

    // Go to Chats Screen

    public void filterBtnClicked(View v) {
        // Called from the navigation button and from the Chat button of the post-RSVP dialog; in
        // the second case v is null, and it is never read.
        finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.push_down_out);

        Intent intent = new Intent(this, ChatsOpen.class);
        startActivity(intent);

        finish();
    }


    // Go to Profile/Settings Screen

    public void moreScreenBtnClicked(View v) {

        Intent intent = new Intent(this, ProfileSettings.class);
        startActivityForResult(intent, 3);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);

        finish();
    }

    // finish()
    public void listViewBtnClicked(View v) {
        finish();
    }

	/*
     *
	 * Manage Cities
	 *
	 * Open the area selection screen
	 *
	 */

    public void openCitySelection() {
        // Request code 0 marks the area picker; onActivityResult acts only on that code with
        // RESULT_OK.
        Intent intent = new Intent(MyApp.getContext(), ListOfAreas.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker loads nothing. Both paths that open the picker, onCreate and
        // globeClicked, have already cleared nextToken through initializeScreen, so the load below
        // fetches a first page for the new area.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            globalArea = data.getExtras().getString("area");
            retrieveEvents(); // get events and populate tile
        }
    }

	/*
	 * Clean the list
	 */

    public void cleanList() {
        // Make sure we have an Array to work with

        if (listOfEventsArray != null) {
            // The list is cleared in place, so after the notify below the adapter, which holds
            // this same list, shows no rows. Both the list and the adapter are null before the
            // first load.
            listOfEventsArray.clear();
        }

        if (discovererAdapter != null) {
            discovererAdapter.notifyDataSetChanged();
        }
    }

	/*
	 * 
	 * Infinite Scrolling
	 */

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            // The bottom is reached when the last adapter position is visible and the bottom edge
            // of its row lies within the list. With no rows, getChildAt returns null and the
            // exception is caught below.
            if (listDiscoverer.getLastVisiblePosition() == listDiscoverer.getAdapter().getCount() - 1 &&
                    listDiscoverer.getChildAt(listDiscoverer.getChildCount() - 1).getBottom() <= listDiscoverer.getHeight()) {
                //It is scrolled all the way down here

                if (nextToken.equals("") == false && progressDialog == null) {
                    // A page is fetched only if the server returned a continuation token, and
                    // once: a gesture reports several states while the page loads.
                    retrieveEvents();
                }

                Log.d("Scroll", "from statechanged");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Shows the day of the first visible row, whether a separator or an event, in the submode
        // line. firstVisibleItem indexes listOfEventsArray because the adapter holds that list.
        if (listOfEventsArray.size() > 0)
            textSubmode.setText(listOfEventsArray.get(firstVisibleItem).dayOfWeek);
    }

	/*
	 * NextMode
	 */

    public void nextMode(View v) {
        // Only today moves forward to later; from later this arrow does nothing.
        String nextMode = "";

        if (mode.equals("today")) {
            nextMode = "later";
        }

        if (nextMode.equals("") == false) {
            mode = nextMode;

            // The old rows are invalidated before the mode switch so stale events are not drawn
            // while the new ones load. Before the first load there is no adapter.
            if (discovererAdapter != null) {
                discovererAdapter.notifyDataSetInvalidated();
            }

            initializeScreen();
            // initializeScreen clears nextToken first, so this load empties the list and fetches
            // page one of the new mode while keeping the picked area.
            retrieveEvents();
        }
    }

    /*
     * PrevMode
	 */

    public void prevMode(View v) {
        String nextMode = "";

        // Mirror of nextMode: only later moves back to today.
        if (mode.equals("later")) {
            nextMode = "today";
        }

        if (nextMode.equals("") == false) {
            mode = nextMode;

            if (discovererAdapter != null) {
                discovererAdapter.notifyDataSetInvalidated();
            }

            initializeScreen();
            retrieveEvents();
        }
    }

    public void addDayOfWeekCells() {
        // Copies the list into a new one, inserting a dayOfWeek cell between neighbours whose days
        // differ. Example: Fri, Fri, Sat, Sun becomes Fri, Fri, [Sat], Sat, [Sun], Sun. No
        // separator goes before the first row.
        ArrayList<DiscovererCell> listOfEventsArrayAux = new ArrayList<DiscovererCell>();

        for (int i = 0; i < listOfEventsArray.size(); i++) {
            listOfEventsArrayAux.add(listOfEventsArray.get(i));

            if (i < (listOfEventsArray.size() - 1)) { // Make sure we are not over the end of the list
                if (listOfEventsArray.get(i).dayOfWeek.equals(listOfEventsArray.get(i + 1).dayOfWeek) == false) { // If next Day is different add a cell with the new date
                    DiscovererCell dC = new DiscovererCell();
                    dC.typeOfCell = "dayOfWeek";
                    dC.dayOfWeek = listOfEventsArray.get(i + 1).dayOfWeek;

                    listOfEventsArrayAux.add(dC);
                }
            }
        }

        // Replaces the field with the new list, so the adapter must be created after this call to
        // see the separators.
        listOfEventsArray = listOfEventsArrayAux;
    }

    // Globe Area

    public void globeClicked(View v) {
        mode = "today"; // By clicking on globe, we reset to the standard mode
        initializeScreen(); // Apply the mode to the screen

        // Events load in onActivityResult once an area is picked; until then the list keeps the
        // rows it was showing.
        openCitySelection();

        sendMixPanel("DiscGlobeArea", "", "", "");
    }

    public void sendMixPanel(String Event, String event_id, String event_name, String step) {

        try {
            // The properties always carry the user and the event name given; Id, Message and Step
            // are added only when they are non-empty.
            JSONObject props = new JSONObject();
            props.put("User", UserManager.getInstance().currentUser.email);
            props.put("Event", Event);
            if (event_id.equals("") == false)
                props.put("Id", event_id);
            if (event_name.equals("") == false)
                props.put("Message", event_name);
            if (step.equals("") == false)
                props.put("Step", step);

        } catch (Exception e) {
            Log.d("Exception", "Send Mixpanel Discoverer");

            e.printStackTrace();
        }
    }


	/*
     *
	 * Additional Classes
	 *
	 */

    public static class RoundedImageView extends android.widget.ImageView {

        /**
         * The three standard view constructors, so the view can be created in code or inflated
         * from layout XML with or without a style.
         */
        public RoundedImageView(Context context) {
            super(context);
        }

        public RoundedImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn for a missing drawable or for a view not yet measured. The drawable
            // must be a BitmapDrawable, and the superclass draw is not called, so only the circle
            // appears.
            Drawable drawable = getDrawable();

            if (drawable == null) {
                return;
            }

            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            // A mutable ARGB_4444 copy is made on every draw, so the drawable's own bitmap is
            // never altered.
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);

            int w = getWidth();

            Bitmap roundBitmap = bitmap;

            if (bitmap != null) {
                // The view width sets the side of the square, and the circle is drawn at the
                // origin, so a view taller than it is wide shows the circle at its top.
                roundBitmap = getCroppedBitmap(bitmap, w);

            }
            canvas.drawBitmap(roundBitmap, 0, 0, null);

        }

        /**
         * radius is the side of the output square, not a radius. Example: a 200x150 bitmap with
         * 300 is scaled, without filtering, to 300x300; the circle is centred at 150.7, 150.7 with
         * radius 150.1, using integer halves of the side. A null input returns null.
         */
        public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
            Bitmap sbmp;

            if (bmp != null) {
                if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
                    sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
                } else {
                    sbmp = bmp;
                }

                Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                        sbmp.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                // The canvas starts fully transparent, so everything outside the circle stays
                // clear.
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.parseColor("#BAB399"));
                canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f,
                        sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f, paint);
                // SRC_IN keeps bitmap pixels only where the circle was painted. The circle's own
                // colour does not show; it only serves as the mask.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sbmp, rect, rect, paint);

                return output;
            } else {
                return null;
            }

        }
    }

    /**
     * Loads one avatar off the main thread. The ImageView's tag holds a user identifier: a name
     * with an @ and a dot is fetched from the profile picture endpoint, an all-digit id from the
     * public Facebook graph picture address, and anything else is used as a picture address
     * itself.
     */
    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

        ImageView imageView = null;
        String toFind = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            // Only the first view is used. The tag is read once here so that onPostExecute can
            // tell whether the row was reused.
            this.imageView = imageViews[0];
            toFind = (String) imageView.getTag();
            return download_Image(toFind);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A row recycled for another user meanwhile is left to that user's own download
            if (!toFind.equals(imageView.getTag())) {
                return;
            }
            // A failed download shows the default user image rather than an older avatar.
            if (result != null)
                imageView.setImageBitmap(result);
            else
                imageView.setImageResource(R.drawable.userimage);
        }


        private Bitmap download_Image(String localuser) {
            Bitmap retorno = null;

            // Such names go first to the profile picture endpoint as a JSON POST of the username,
            // and the response body is decoded straight into a bitmap.
            if (localuser.contains("@") && localuser.contains(".")) {  // it is a banter user
                try {
                    JSONObject localjson = new JSONObject();
                    localjson.put("username", localuser);
                    HttpClient httpclient = new DefaultHttpClient();
                    String url = "https://prod.banter.example/data_models/get_profile_pic";

                    // The hard-coded address has no trailing slash, so one is added here.
                    if (url.substring(url.length() - 1, url.length()).equals("/") == false) {
                        url = url + "/";
                    }
                    HttpPost httppost = new HttpPost(url);

                    String aux = new String(localjson.toString().getBytes("ISO-8859-1"), "UTF-8");
                    StringEntity se = new StringEntity(aux, "UTF-8");
                    se.setContentType(new BasicHeader("Content-Type", "application/json"));
                    httppost.setEntity(se);
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    String cabessa = response.getAllHeaders().toString();
                    Log.d("Header", cabessa);

                    if (entity != null) {
                        retorno = BitmapFactory.decodeStream(new BufferedHttpEntity(entity).getContent());
                    }
                } catch (Exception e) {
                    Log.e("Exception", "Error:  " + e.toString());
                }

                // A profile picture that decoded is cut to a 300-pixel circle when the view's
                // current tag holds an @, a graph address or an all-digit id, and it is returned
                // at once.
                if (retorno != null) { // After we retrieve the image did we get ?
                    if ((((String) imageView.getTag()).contains("@")) || (((String) imageView.getTag()).contains("graph.facebook")) || (Utils.isNumeric((String) imageView.getTag()))) {
                        retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
                    }
                    return retorno;
                }
            }

            // Reached for any other tag, and for a profile fetch that produced nothing. A name
            // with an @ that reaches this point is not a valid URL, so opening it throws an
            // IOException; that is logged and the result stays null.
            String tempFBProfile;

            //Check if it is a facebook picture

            if (retorno == null) {
                tempFBProfile = localuser;
                String url = localuser;
                boolean encircled = false;

                if (Utils.isNumeric(tempFBProfile)) {
                    url = "https://graph.facebook.com/" + tempFBProfile + "/picture?type=large";
                    encircled = true;
                }

                try {
                    URLConnection conn = new URL(url).openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    retorno = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                } catch (IOException e) {
                    Log.e("Hub", "Error getting the image from server : " + e.getMessage());
                }

                if (encircled) {
                    // getCroppedBitmap returns null for a failed download, so in that case the
                    // result stays null.
                    retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
                }
            }

            return retorno;
        }
    }

    /**
     * One list row: either an event parsed from the server or, when typeOfCell is dayOfWeek, a
     * separator that uses only dayOfWeek. Display values such as visibilities and drawables are
     * worked out once in calculateResources, so getView only copies them.
     */
    public class DiscovererCell {
        // 1 Image

        String picture_url;

        // 2 Big Black Texs
        String textEventName;
        String textSubHeadliners;

        // 3 Name of the Venue

        String textVenue;

        // 4 Price and RSVP Count

        String textStart;
        String textEnd;
        String textPrice;
        String textRsvpCount;

        /**
         * View visibility constant for the count line.
         */
        int visForRSVPCount;

        // 5 RSVP Related

        String textPurchaseUrl;
        String textStatus;
        /**
         * Visibility and drawable ids for the RSVP and buy buttons, plus the RSVP label, "RSVP" or
         * "RSVP'ed"; getView colours the label from this text.
         */
        int visForRSVPButton;
        int resForBuyButton;
        int resForRSVPButton;
        String strForRSVPButton;

        // 6 List Of People who RSVP'ed

        ImageView imageForRSVP1;
        ImageView imageForRSVP2;
        ImageView imageForRSVP3;
        ImageView imageForRSVP4;

        /**
         * Visibility of the four attendee avatars: with n attendees the first n are visible, up to
         * four.
         */
        int visForRSVP1;
        int visForRSVP2;
        int visForRSVP3;
        int visForRSVP4;

        // Undisplayable Fields in Tile

        int event_id;
        int scene_id;
        String type;
        String address;
        String city;
        String state;
        String latitude;
        String longitude;
        String highlighted;
        /**
         * Attendee identifiers from the server. getView reads one per visible avatar, so the list
         * needs at least as many entries as there are visible avatars.
         */
        ArrayList<String> listOfAttendees;
        /**
         * Day label that groups rows; addDayOfWeekCells compares it with the next row's label as
         * plain text.
         */
        String dayOfWeek;
        String typeOfCell; // Select what type of cell is this to build Discoverer Tile

        // Format Dates
        String strFormattedStart;

        /**
         * Separator constructor: the fields get their defaults, and the caller sets typeOfCell and
         * dayOfWeek.
         */
        public DiscovererCell() {
            initBase();
        }

        /**
         * Each known key is read only if present. A value of the wrong type throws a
         * JSONException, which skips all later keys for this cell but still runs
         * calculateResources on what was read.
         */
        public DiscovererCell(JSONObject jO) {
            initBase();

            try {
                if (jO.has("event_name") == true) {
                    textEventName = jO.getString("event_name");
                }

                if (jO.has("scene_name") == true) {
                    textVenue = jO.getString("scene_name");
                }

                if (jO.has("event_id") == true) {
                    event_id = jO.getInt("event_id");
                }

                if (jO.has("scene_id") == true) {
                    scene_id = jO.getInt("scene_id");
                }

                if (jO.has("start") == true) {
                    textStart = jO.getString("start");
                }

                if (jO.has("end") == true) {
                    textEnd = jO.getString("end");
                }

                // type is read before picture_url so that the generic picture can be chosen by it.
                if (jO.has("type") == true) {
                    type = jO.getString("type");
                }

                if (jO.has("address") == true) {
                    address = jO.getString("address");
                }

                if (jO.has("city") == true) {
                    city = jO.getString("city");
                }

                if (jO.has("state") == true) {
                    state = jO.getString("state");
                }

                if (jO.has("latitude") == true) {
                    latitude = jO.getString("latitude");
                }

                if (jO.has("longitude") == true) {
                    longitude = jO.getString("longitude");
                }

                if (jO.has("highlighted") == true) {
                    highlighted = jO.getString("highlighted");
                }

                if (jO.has("listOfAttendees") == true) {
                    JSONArray jA = jO.getJSONArray("listOfAttendees");

                    for (int j = 0; j < jA.length(); j++)
                        listOfAttendees.add(jA.getString(j));
                }

                if (jO.has("tf_ticket_price") == true) {
                    textPrice = jO.getString("tf_ticket_price");
                }

                if (jO.has("tf_ticket_purchase_url") == true) {
                    textPurchaseUrl = jO.getString("tf_ticket_purchase_url");
                }

                if (jO.has("tf_event_status") == true) {
                    textStatus = jO.getString("tf_event_status");
                }

                if (jO.has("picture_url") == true) {
                    picture_url = jO.getString("picture_url");
                    // A picture that is empty or missing is replaced by a generic one for the
                    // event type.
                    if (picture_url.equals("")) {
                        picture_url = gimmeGenericUrl(type);
                    }
                } else {
                    picture_url = gimmeGenericUrl(type);
                }

                if (jO.has("rsvping") == true) {
                    try {
                        // An rsvping value that is not an int reads as 0 rather than failing the
                        // cell.
                        textRsvpCount = Integer.toString(jO.getInt("rsvping"));
                    } catch (Exception e) {
                        textRsvpCount = "0";
                    }
                }

                if (jO.has("dayOfWeek") == true) {
                    dayOfWeek = jO.getString("dayOfWeek");
                }

            } catch (JSONException jE) {
                jE.printStackTrace();
            }

            // This runs outside the try, so its own failures, such as a start shorter than 11
            // characters, leave the constructor and abort the whole reply in handlePostResponse.
            calculateResources(); // Calculate reources that belong to this cell
        }

        /**
         * Builds a generic picture address from the fixed base, the event type and
         * Utils.getRandom(1, 6). comedy_shows, live_bands and live_djs use the short prefixes com,
         * lb and dj; any other type is used as it stands after generic_, so a type of theatre
         * gives /generic_theatre, then the number, then .jpg.
         */
        public String gimmeGenericUrl(String type) {
            String retorno;

            String bucketPath = "https://discoverer-generic.example";

            if (type.equals("comedy_shows") || type.equals("live_bands") || type.equals("live_djs")) {
                retorno = bucketPath;

                if (type.equals("comedy_shows")) {
                    retorno = retorno + ("/generic_com" + Utils.getRandom(1, 6) + ".jpg");
                }
                if (type.equals("live_bands")) {
                    retorno = retorno + ("/generic_lb" + Utils.getRandom(1, 6) + ".jpg");
                }
                if (type.equals("live_djs")) {
                    retorno = retorno + ("/generic_dj" + Utils.getRandom(1, 6) + ".jpg");
                }

            } else {
                retorno = bucketPath + "/generic_" + type + Utils.getRandom(1, 6) + ".jpg";
            }

            return retorno;
        }

        /**
         * Turns the raw strings into the values getView sets. It must run only once per cell: it
         * appends " RSVP'ed" to textRsvpCount, so a second call would find no number to parse and
         * hide every avatar.
         */
        public void calculateResources() {
            int tmpNumberOfAttendees = 0;

			/*..
			 *  Buy and RSVP Buttons Related
			.. */

            try {
                // The attendee count is parsed before the suffix is added below; an empty count
                // throws, is logged and leaves the count at 0.
                tmpNumberOfAttendees = Integer.parseInt(textRsvpCount);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The same rules as decodeStatus and isAttendable.
            if (textStatus.toLowerCase(Locale.ENGLISH).equals("buy") || textStatus.toLowerCase(Locale.ENGLISH).contains("reserve")) {
                resForBuyButton = R.drawable.disc_green_button;
            } else {
                resForBuyButton = R.drawable.disc_gray_button;
            }

            if (textStatus.toLowerCase(Locale.ENGLISH).contains("buy") || textStatus.toLowerCase(Locale.ENGLISH).contains("door") || textStatus.toLowerCase(Locale.ENGLISH).contains("free") || textStatus.toLowerCase(Locale.ENGLISH).contains("info")
                    || textStatus.toLowerCase(Locale.ENGLISH).contains("reserve")) {
                visForRSVPButton = View.VISIBLE;

                // The cache sets the starting label: an event it reports as RSVPed starts as
                // RSVP'ed on the white button.
                if (listOfRSVPs.wasRSVPed(Integer.toString(event_id)) == true) {
                    resForRSVPButton = R.drawable.disc_white_button;
                    strForRSVPButton = "RSVP'ed";
                } else {
                    resForRSVPButton = R.drawable.disc_red_button;
                    strForRSVPButton = "RSVP";
                }
            } else {
                visForRSVPButton = View.INVISIBLE;
            }

			/*..
			*  Rsvp Count Related
		   .. */
            if (textRsvpCount.equals("") == false && textRsvpCount.equals("0") == false) {
                // Example: "3" becomes "3 RSVP'ed" and is shown, while "" and "0" keep the line
                // invisible.
                textRsvpCount = textRsvpCount + " RSVP'ed";
                visForRSVPCount = View.VISIBLE;
            } else {
                visForRSVPCount = View.INVISIBLE;
            }

			/*..  
			 * Pictures of people who RSVP'ed
			.. */
            visForRSVP1 = View.INVISIBLE;
            visForRSVP2 = View.INVISIBLE;
            visForRSVP3 = View.INVISIBLE;
            visForRSVP4 = View.INVISIBLE;

            // Example: 2 attendees show avatars 1 and 2, and 7 attendees show all four.
            if (tmpNumberOfAttendees > 0) {
                visForRSVP1 = View.VISIBLE;
            }
            if (tmpNumberOfAttendees > 1) {
                visForRSVP2 = View.VISIBLE;
            }
            if (tmpNumberOfAttendees > 2) {
                visForRSVP3 = View.VISIBLE;
            }
            if (tmpNumberOfAttendees > 3) {
                visForRSVP4 = View.VISIBLE;
            }

			/*
             *  Start Date
			 */
            strFormattedStart = Utils.from24h2ampm(textStart.substring(11, textStart.length()));
        }

        /**
         * Defaults that make every field non-null, so the string tests in calculateResources and
         * getView never meet null. latitude and longitude default to "0.0", and every cell starts
         * as regular.
         */
        public void initBase() {
            picture_url = "";
            textEventName = "";
            textSubHeadliners = "";
            textVenue = "";
            textStart = "";
            textEnd = "";
            textPrice = "";
            textRsvpCount = "";
            textPurchaseUrl = "";
            textStatus = "";
            event_id = 0;
            scene_id = 0;
            type = "";
            address = "";
            city = "";
            state = "";
            latitude = "0.0";
            longitude = "0.0";
            highlighted = "";
            listOfAttendees = new ArrayList<String>();
            dayOfWeek = "";
            typeOfCell = "regular";
        }
    } // End class Discoverer Cell


    /**
     * Holder for the views of a regular row, kept as the row's tag so that a recycled row skips
     * the findViewById calls.
     */
    public class VisualCell {
// 1 Image

        ImageView picture_url;

        // 2 Black Texs
        TextView textEventName;
        TextView textSubHeadliners;

        // 3 Name of the Venue

        TextView textVenue;

        // 4 Price and RSVP Count

        TextView textStart;
        TextView textPrice;
        TextView textRsvpCount;

        // 5 RSVP Related

        ImageView imageBuyButton;
        TextView textTicket;
        TextView textRsvp;
        ImageView imageRsvpButton;

        // 6 List Of People who RSVP'ed

        ImageView imageRsvp1;
        ImageView imageRsvp2;
        ImageView imageRsvp3;
        ImageView imageRsvp4;

        // 7 List of Attendees
        ImageView imageListOfAttendees;

        // Share Button
        ImageView imageShare;

        // Fields not showed on screen

        TextView event_id;
        TextView dayOfWeek;

    }

    /**
     * Event id and name passed to the share, attendee-list and post-RSVP dialog actions. event_id
     * 0 is the default, and the share button ignores it.
     */
    public class shareInfo {
        int event_id;
        String event_name;

        shareInfo() {
            event_id = 0;
            event_name = "";
        }
    }

    /**
     * Holder for a separator row, which shows only the day.
     */
    public class VisualCellB {
        TextView textDayOfWeek;
    }

    /**
     * State carried on the RSVP button's tag: the event, the row's label, count and first-avatar
     * views, and the bare count as text, which the click handler updates in place.
     */
    public class TempRSVP {
        public int event_id;
        public TextView rsvpStatus;
        public TextView rsvpCount;
        public ImageView imageRsvp1;
        public String sRsvpCount;
        public String event_name;
    }

    /*
     * Discoverer AdapterArrays
     */

    public class DiscovererArrayAdapter extends ArrayAdapter<DiscovererCell> {
        private Context context;
        private int layoutResourceId;
        /**
         * The same list the adapter was built with; getItemViewType reads it directly.
         */
        private ArrayList<DiscovererCell> data = null;

        public DiscovererArrayAdapter(Context context, int layoutResourceId, ArrayList<DiscovererCell> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        /**
         * Rows are recycled per view type, so a convertView already carries the holder of its own
         * type in its tag. getViewTypeCount returning 2 is what keeps that cast valid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DiscovererCell cellItem = getItem(position);
            VisualCell vC = null;
            VisualCellB vCB = null;

            if (convertView == null) {// inflates row view if not inflated before
                // Type 0 is a regular event row using cell_discoverer; type 1 is a separator with
                // its own layout.
                if (getItemViewType(position) == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);

                    vC = new VisualCell();

                    vC.textEventName = (TextView) convertView.findViewById(R.id.textEventName);
                    vC.textSubHeadliners = (TextView) convertView.findViewById(R.id.textSubHeadliner);

                    vC.textVenue = (TextView) convertView.findViewById(R.id.textVenue);

                    vC.textStart = (TextView) convertView.findViewById(R.id.textStart);
                    vC.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
                    vC.textRsvpCount = (TextView) convertView.findViewById(R.id.textRsvpCount);

                    vC.imageBuyButton = (ImageView) convertView.findViewById(R.id.imageBuyButton);
                    vC.textTicket = (TextView) convertView.findViewById(R.id.textTicket);
                    vC.textRsvp = (TextView) convertView.findViewById(R.id.textRsvp);
                    vC.imageRsvpButton = (ImageView) convertView.findViewById(R.id.imageRsvpButton);

                    vC.picture_url = (ImageView) convertView.findViewById(R.id.imagePicture);

                    vC.imageRsvp1 = (ImageView) convertView.findViewById(R.id.imageRsvp1);
                    vC.imageRsvp2 = (ImageView) convertView.findViewById(R.id.imageRsvp2);
                    vC.imageRsvp3 = (ImageView) convertView.findViewById(R.id.imageRsvp3);
                    vC.imageRsvp4 = (ImageView) convertView.findViewById(R.id.imageRsvp4);

                    vC.imageListOfAttendees = (ImageView) convertView.findViewById(R.id.imageListOfAttendees);

                    vC.imageShare = (ImageView) convertView.findViewById(R.id.imageShare);

                    convertView.setTag(vC); // save
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_descoverer_b, parent, false); // false is important !!

                    vCB = new VisualCellB();
                    vCB.textDayOfWeek = (TextView) convertView.findViewById(R.id.textDayOfWeek);

                    convertView.setTag(vCB); // Save
                }
            } else {
                if (getItemViewType(position) == 0) {
                    vC = (VisualCell) convertView.getTag();
                } else {
                    vCB = (VisualCellB) convertView.getTag();
                }
            }

            if (getItemViewType(position) != 0) {
                vCB.textDayOfWeek.setText(cellItem.dayOfWeek);
            } else {

                // Black Texs
                vC.textEventName.setText(cellItem.textEventName);
                vC.textSubHeadliners.setText(cellItem.textSubHeadliners);

                // Venue
                vC.textVenue.setText(cellItem.textVenue);

                // Start
                vC.textStart.setText(cellItem.textStart);

                // Overwrites the raw start set just above with the text from character 11 onward,
                // formatted by Utils.from24h2ampm.
                String formattedStart = Utils.from24h2ampm(cellItem.textStart.substring(11, cellItem.textStart.length()));
                vC.textStart.setText(formattedStart);

                // Price
                vC.textPrice.setText(cellItem.textPrice);

				/*
                 * RSVP Count
				 */

                vC.textRsvpCount.setVisibility(cellItem.visForRSVPCount);
                vC.textRsvpCount.setText(cellItem.textRsvpCount);

                // RSVP and Share Buttons

                vC.textRsvp.setText(cellItem.strForRSVPButton);
                vC.imageRsvpButton.setImageResource(cellItem.resForRSVPButton);
                vC.imageRsvpButton.setVisibility(cellItem.visForRSVPButton);
                vC.textRsvp.setVisibility(cellItem.visForRSVPButton);

                //  Green/Gray Buy Button + Url Assignment to to it

                vC.imageBuyButton.setImageResource(cellItem.resForBuyButton);
                // The purchase address is stored on the buy button's tag, and its click handler
                // reads it back; an empty address makes the tap do nothing.
                vC.imageBuyButton.setTag(cellItem.textPurchaseUrl);

                // Bind Share Info
                final shareInfo s = new shareInfo();
                s.event_id = cellItem.event_id;
                s.event_name = cellItem.textEventName;

                vC.imageShare.setTag(s);

                // Ticket Status
                vC.textTicket.setText(cellItem.textStatus);

				/*
				 * Red Color RSVP
				 */

                if (vC.textRsvp.getText().toString().equals("RSVP")) {
                    // A row not yet RSVPed shows white text and an RSVPed row red, matching the
                    // RSVP click handler.
                    vC.textRsvp.setTextColor(getResources().getColor(R.color.white));
                } else {
                    vC.textRsvp.setTextColor(getResources().getColor(R.color.red));
                }

                TempRSVP tempRSVP = new TempRSVP();
                tempRSVP.event_id = cellItem.event_id;
                tempRSVP.rsvpStatus = vC.textRsvp;
                tempRSVP.rsvpCount = vC.textRsvpCount;
                tempRSVP.imageRsvp1 = vC.imageRsvp1;
                tempRSVP.sRsvpCount = cellItem.textRsvpCount.replace(" RSVP'ed", ""); // The bare count
                tempRSVP.event_name = cellItem.textEventName;

                vC.imageRsvpButton.setTag(tempRSVP);
				
				/*
				 * Picture
				 */

                vC.picture_url.setImageResource(R.drawable.samplepic);

                // The sample picture shows until Volley delivers, and it is set back on error.
                if (cellItem.picture_url.equals("") == false) {
                    final ImageView t = vC.picture_url;

                    ImageLoader imageLoader = VolleyManager.getInstance(MyApp.getContext()).getImageLoader();

                    // Volley's ImageLoader may call onResponse once during this call from its
                    // cache and again later on the main thread once the image has loaded.
                    imageLoader.get(cellItem.picture_url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            t.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            t.setImageResource(R.drawable.samplepic);
                        }
                    });
                } else {
                    vC.picture_url.setImageResource(R.drawable.samplepic);
                }

                // RSVP Pictures

                vC.imageRsvp1.setVisibility(cellItem.visForRSVP1);
                vC.imageRsvp2.setVisibility(cellItem.visForRSVP2);
                vC.imageRsvp3.setVisibility(cellItem.visForRSVP3);
                vC.imageRsvp4.setVisibility(cellItem.visForRSVP4);

                // Each visible avatar is tagged with the matching attendee and downloaded. The tag
                // lets DownloadImagesTask drop results for rows that were reused in the meantime.
                if (cellItem.visForRSVP1 == View.VISIBLE) {
                    vC.imageRsvp1.setTag(cellItem.listOfAttendees.get(0));
                    new DownloadImagesTask().execute(vC.imageRsvp1);
                }
                if (cellItem.visForRSVP2 == View.VISIBLE) {
                    vC.imageRsvp2.setTag(cellItem.listOfAttendees.get(1));
                    new DownloadImagesTask().execute(vC.imageRsvp2);
                }
                if (cellItem.visForRSVP3 == View.VISIBLE) {
                    vC.imageRsvp3.setTag(cellItem.listOfAttendees.get(2));
                    new DownloadImagesTask().execute(vC.imageRsvp3);
                }
                if (cellItem.visForRSVP4 == View.VISIBLE) {
                    vC.imageRsvp4.setVisibility(View.VISIBLE);
                    vC.imageRsvp4.setTag(cellItem.listOfAttendees.get(3));
                    new DownloadImagesTask().execute(vC.imageRsvp4);
                }

                // The attendee list opens only when at least one avatar shows; otherwise the "0"
                // tag marks it as closed.
                if (vC.imageRsvp1.getVisibility() == View.VISIBLE) {
                    vC.imageListOfAttendees.setTag(s);
                } else {
                    vC.imageListOfAttendees.setTag("0"); // Dont open listOfAttendees
                }

                // Listeners are set anew on each bind and read everything from the view's tag, so
                // a recycled row acts on its current event.
                vC.imageBuyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String s = (String) v.getTag();

                        if (s.equals("") == false) {
                            sendMixPanel("DiscMoreButton", "", s, "");

                            openWebView(s);
                        }
                    }

                });

                vC.imageListOfAttendees.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();

                        // A shareInfo tag never equals the string "0", so every real tag passes
                        // this test and is cast.
                        if (tag.equals("0") == false) {
                            shareInfo s = (shareInfo) tag;

                            listOfAttendeesClicked(s);
                            sendMixPanel("SeeAttendees", Integer.toString(s.event_id), "", "");
                        }
                    }

                });

                vC.imageRsvpButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int i = 0;

                        TempRSVP tempRSVP = (TempRSVP) v.getTag();

                        // The toggle follows the button's current label, not the cache. The count
                        // starts from sRsvpCount (kept current across taps), and an exception while
                        // parsing it skips the count and avatar update but not the server call.
                        if (tempRSVP.rsvpStatus.getText().equals("RSVP")) {
                            listOfRSVPs.addRSVP(Integer.toString(tempRSVP.event_id)); // Do this before we toggle the button.

                            ((ImageView) v).setImageResource(R.drawable.disc_white_button);
                            tempRSVP.rsvpStatus.setTextColor(getResources().getColor(R.color.red));
                            tempRSVP.rsvpStatus.setText("RSVP'ed");
                            try {
                                // Example: sRsvpCount "3" shows "4 RSVP'ed" and stores "4", and
                                // the first avatar becomes the current user's picture.
                                i = Integer.parseInt(tempRSVP.sRsvpCount);
                                tempRSVP.rsvpCount.setText(Integer.toString(i + 1) + " RSVP'ed");
                                tempRSVP.sRsvpCount = Integer.toString(i + 1);
                                tempRSVP.rsvpCount.setVisibility(View.VISIBLE);
                                tempRSVP.imageRsvp1.setVisibility(View.VISIBLE);
                                tempRSVP.imageRsvp1.setTag(UserManager.getInstance().currentUser.email);
                                new DownloadImagesTask().execute(tempRSVP.imageRsvp1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateRSVPInServer("RSVP", tempRSVP.event_id); // Call Server to update RSVP

                            // Offer to share the event or go to chats

                            globalShare = new shareInfo();
                            globalShare.event_id = tempRSVP.event_id;
                            globalShare.event_name = tempRSVP.event_name;

                            // The dialog is built on the adapter's context, which is this
                            // activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getResources().getString(R.string.shareWithFriends))
                                    .setPositiveButton(getResources().getString(R.string.Share), dialogClickListener)
                                    .setNeutralButton("Chat", dialogClickListener).show();

                        } else if (tempRSVP.rsvpStatus.getText().equals("RSVP'ed")) {
                            // Recorded in the cache as an UnRSVP rather than as a removal.
                            listOfRSVPs.addUnRSVP(Integer.toString(tempRSVP.event_id));

                            ((ImageView) v).setImageResource(R.drawable.disc_red_button);
                            tempRSVP.rsvpStatus.setText("RSVP");
                            tempRSVP.rsvpStatus.setTextColor(getResources().getColor(R.color.white));

                            try {
                                // Example: "4" goes to "3 RSVP'ed"; "1" goes to "0 RSVP'ed" and
                                // hides the first avatar; "0" stays as it is.
                                i = Integer.parseInt(tempRSVP.sRsvpCount);
                                if (i > 0) {
                                    tempRSVP.rsvpCount.setText(Integer.toString(i - 1) + " RSVP'ed");
                                    tempRSVP.sRsvpCount = Integer.toString(i - 1);
                                }
                                if (i == 1) { // Hide visible dot because it is the only attendee
                                    tempRSVP.imageRsvp1.setVisibility(View.INVISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateRSVPInServer("UnRSVP", tempRSVP.event_id); // Call Server to update RSVP
                        }
                    }

                });

                vC.imageShare.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareInfo s = (shareInfo) v.getTag();

                        // event_id 0 is the shareInfo default, so a share without a real event is
                        // ignored.
                        if (s.event_id != 0) {
                            shareIntent(s);

                            sendMixPanel("DiscShare", Integer.toString(s.event_id), s.event_name, "");

                        }
                    }

                });

            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // dayOfWeek cells are type 1, and every other cell is type 0.
            int retorno = 0;

            if (data.get(position).typeOfCell.equals("dayOfWeek")) {
                retorno = 1;
            } else {
                retorno = 0;
            }

            return retorno;
        }

        @Override
        public int getViewTypeCount() {
            // There are two row layouts, so the ListView keeps a separate recycle pool for each.
            return 2;
        }
    }

}
