/*
 * Shows a scrollable list of venues fetched from the server, either a radar list or a search for
 * the typed term, pages it with a server token, and filters it locally as the user types.
 * retrieveVenues posts the request, and handlePostResponse rebuilds the adapter from the reply,
 * appending when a later page was asked for. Tapping a row's icon flips its in-radar flag and
 * queues an add or remove operation in listOfChanges. The queue is posted in one bulk request when
 * the activity closes through closeMe. The two venue lists, the paging token and the last filter
 * text are shared state between the request, response, scroll and filter code.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.managers.PicturesCache;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own POST response handler, list scroll listener and progress-dialog timeout
 * listener, so all replies and bottom-of-list events come back into this activity.
 */
public class ListOfRadarVenues extends BaseActivity implements PostRequester.PostResponder,AbsListView.OnScrollListener,BaseActivity.ProgressDialogTimeoutListener {

    ListView listOfVenues;
    VenuesArrayAdapter venuesAdapter;
    /**
     * List the adapter currently walks and the filter narrows; after a filter pass it points at
     * the filtered result.
     */
    ArrayList<VenueCell> listOfVenuesArray;
    /**
     * Full list from the last server reply; later pages append to it, and a widening filter
     * restarts from it.
     */
    ArrayList<VenueCell> listOfVenuesArrayUntouched;
    EditText editSearch;
    JSONObject itemToChange;
    /**
     * Pending radar operations, at most one per entity_id, sent by updateInBulk.
     */
    JSONArray listOfChanges;
    ImageView imageMoreResults;
    TextView textMoreResults;
    PicturesCache picturesCache;
    SwipeRefreshLayout swipeContainer;
    /**
     * Paging token from the last list reply; "" means there is no further page to ask for.
     */
    String nextToken;
    /**
     * True while the request in flight asked for a later page, so its reply is appended instead of
     * replacing the list.
     */
    boolean nextPage;
    String activityStatus = "";
    /**
     * Length and text of the previous filter query, used to decide whether the next pass can
     * narrow the last result.
     */
    int lastSequenceLength = 0;
    String lastSequence = "";

    /**
     * Timeout handed to the loading dialog in retrieveVenues; when it expires, dialogDidTimeOut
     * runs.
     */
    public static final int MAX_TIMEOUT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_radar_venues);
        makeAssociations();
        initializeScreen();
        // The first load uses an empty token and, normally, an empty search box, so it asks for
        // the radar list's first page.
        retrieveVenues();
    }

    public void onPause() {
        super.onPause();
        // Any pause other than in the "keepOpen" state ends the screen and flushes queued radar
        // changes through closeMe.
        if (!activityStatus.equals("keepOpen"))
            closeMe();
    }

    public void makeAssociations() {
        listOfVenues = (ListView)findViewById(R.id.listOfVenues);
        editSearch = (EditText) findViewById(R.id.editSearch);
        imageMoreResults = (ImageView) findViewById(R.id.imageMoreResults);
        textMoreResults = (TextView) findViewById(R.id.textMoreResults);
        imageMoreResults.setVisibility(View.GONE);
        textMoreResults.setVisibility(View.GONE);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Starts with no token, so the first request counts as a first page.
        nextToken = "";
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // swipeContainer.setRefreshing(false) is called once the response arrives
                nextToken = "";
                retrieveVenues();
            }
        });

        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable e) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // No adapter before the first list arrives
                if (venuesAdapter != null) {
                    venuesAdapter.getFilter().filter(s);
                }

            }
        });

        // Any touch shows the "more results" controls; returning false lets the EditText still
        // take focus and place the cursor.
        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageMoreResults.setVisibility(View.VISIBLE);
                textMoreResults.setVisibility(View.VISIBLE);

                return false;
            }
        });

        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus change, the controls stay visible only while there is text to search
                // for.
                if (!editSearch.getText().toString().equals("")) {
                    imageMoreResults.setVisibility(View.VISIBLE);
                    textMoreResults.setVisibility(View.VISIBLE);
                } else {
                    imageMoreResults.setVisibility(View.GONE);
                    textMoreResults.setVisibility(View.GONE);
                }
            }
        });
    }

    public void initializeScreen()   {
        picturesCache = new PicturesCache();
        listOfChanges = new JSONArray();
    }

    public void retrieveVenues() {

        JSONObject json = new JSONObject();
        // The dialog is shown before the request and is dismissed in handlePostResponse or
        // cancelled on timeout.
        showProgressDialog("", getResources().getString(R.string.loading),true,MAX_TIMEOUT, this);
        String method = "get_list_of_venues_radar";
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            // Must be computed before the token is cleared below, or a next-page reply would
            // replace the list instead of extending it.
            nextPage = !nextToken.equals("");
            if (!nextToken.equals("")) {
                json.put("token",nextToken);
                // The token is consumed once sent, so a reply without a new token leaves it empty
                // and stops further paging.
                nextToken = "";
            }
            // A non-empty search box switches the call to search_venues with the lowercased term,
            // for example "Café" becomes "café".
            if (!editSearch.getText().toString().equals("")) {
                json.put("term",editSearch.getText().toString().toLowerCase(Locale.ENGLISH));
                method = "search_venues";
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        };
        // The method name is also used as the response tag, which handlePostResponse matches to
        // know how to parse the reply.
        PostRequester pRequest = new PostRequester(method, json, true, this, method);
        pRequest.AsyncPOSTGetComments();
    }

    // PostRequest necessary handle methods
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

    }

    public void handlePostResponse(String responseTag, String result, String errorMsg) {

        // Every reply, including set_hotspot and update_radar_in_bulk, stops the pull spinner and
        // the loading dialog.
        swipeContainer.setRefreshing(false);
        dismissProgressDialog();

        // No result when the server can't be reached
        if ((responseTag.equals("get_list_of_venues_radar")|| responseTag.equals("search_venues")) && result != null) {


            JSONObject jO;
            try {
                jO = new JSONObject(result);
                if (jO.has("nextToken"))
                    nextToken = jO.getString("nextToken");
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
                    JSONArray jA = new JSONArray(jO.getJSONArray("listOfVenues").toString());
                    if (jA != null) {
                        // A later page adds its venues to the list, which keeps its place.
                        listOfVenuesArray = nextPage ? listOfVenuesArrayUntouched : new ArrayList<>();
                        // Position saved before the adapter is replaced, so a next-page load can
                        // scroll back to where the user was.
                        int first = listOfVenues.getFirstVisiblePosition();
                        for (int i = 0; i < jA.length(); i ++) {
                            listOfVenuesArray.add(new VenueCell(jA.getJSONObject(i)));
                        }
                        if (jA.length() == 0)
                            Toast.makeText(MyApp.getContext(), "No venues found", Toast.LENGTH_SHORT).show();
                        // A fresh adapter is built each time, which also drops the old filter and
                        // its filtered view.
                        venuesAdapter = new VenuesArrayAdapter(this, R.layout.cell_radar_venue, listOfVenuesArray);
                        listOfVenues.setAdapter(venuesAdapter);
                        if (nextPage) listOfVenues.setSelection(first);
                        listOfVenues.setOnScrollListener(this);
                        // The list just shown becomes the base that later pages append to and
                        // widening filters restart from.
                        listOfVenuesArrayUntouched = listOfVenuesArray;
                    } else
                      Toast.makeText(MyApp.getContext(),"No results",Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException jE) {
                    jE.printStackTrace();
            }
        }
    }

    public void onScrollStateChanged (AbsListView view, int scrollState) {
        try {
            // The bottom is reached when the last item is visible and its bottom edge fits inside
            // the list; failures, such as no adapter or no rows yet, are caught and only printed.
            if(listOfVenues.getLastVisiblePosition() == listOfVenues.getAdapter().getCount() - 1 &&
                    listOfVenues.getChildAt(listOfVenues.getChildCount() - 1).getBottom() <= listOfVenues.getHeight()) {
                //It is scrolled all the way down here
                if (!nextToken.equals(""))
                      retrieveVenues();
                Log.d("Scroll", "from statechanged");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    @Override
    public void dialogDidTimeOut() {
    // Only the dialog is cancelled; the request itself is not stopped, and a late reply is still
    // handled.
    progressDialog.cancel();
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.timeOut),
                Toast.LENGTH_SHORT).show();
    }

    public void setHotspot(String scene_id) {
        JSONObject jO = new JSONObject();
        try {
            jO.put("scene_id", scene_id);
            // The hotspot request names the venue and the current user as creator.
            jO.put("creator", UserManager.getInstance().currentUser.email);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester("set_hotspot", jO, true, this, "set_hotspot");
        pRequest.sendAsyncPOSTgetFeed();
        // The toast appears at once, without waiting for the server's reply.
        Toast.makeText(MyApp.getContext(),"Marking as a hotspot right now",Toast.LENGTH_SHORT).show();
    }

    public void openProfile(String userToOpen) {
        Intent ii = new Intent(this, Profile.class);
        // An empty user opens the current user's own profile and closes this screen; otherwise the
        // other user's profile opens and this screen stays behind it.
        if (!userToOpen.equals(""))  {
            ii.putExtra("mode", "other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);
        if (userToOpen.equals(""))
            finish();
    }

    public void changeStatus(Change c) {
        // Updates the flag on every cell with this scene_id in the list being walked, which after
        // filtering is the filtered list.
        for (int i = 0; i < listOfVenuesArray.size(); i++) {
            if (listOfVenuesArray.get(i).scene_id.equals(c.scene_id)) {
                if (c.change.equals("remove"))
                    listOfVenuesArray.get(i).inMyRadar = false;
                else
                    listOfVenuesArray.get(i).inMyRadar = true;
            }
        }

        itemToChange = new JSONObject();
        try {
           itemToChange.put("operation",c.change);
           itemToChange.put("entity_id",c.scene_id);
            // clean up list here
            listOfChanges = cleanseList(c);

           listOfChanges.put(itemToChange);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        // Rebinding makes getView build a fresh Change tag from the new flag, so the next tap
        // sends the opposite operation.
        venuesAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a new array holding every queued operation whose entity_id differs from the change's
     * scene_id; the caller replaces listOfChanges with it.
     */
    public JSONArray cleanseList(Change c) {
        JSONArray jA = new JSONArray();
        try {
            for (int i = 0; i < listOfChanges.length(); i++) {
                if (!listOfChanges.getJSONObject(i).getString("entity_id").equals(c.scene_id))
                    jA.put(listOfChanges.getJSONObject(i));
            }
        } catch (JSONException jE){
            jE.printStackTrace();
        }
        return jA;
    }

    public void arrowBackClicked(View v) {
        // Pausing after finish goes through onPause, and because this state is not "keepOpen",
        // closeMe still flushes the queued changes.
        activityStatus = "closeMe";
        picturesCache.clearCache();
        finish();
    }

    public void closeMe() {
        picturesCache.clearCache();
        // The bulk request is sent only when something was queued.
        if (listOfChanges.length() > 0)
            updateInBulk();
        finish();
    }

    public void updateInBulk() {

        JSONObject jO= new JSONObject();
        try {
            // All queued add and remove operations go in one request, tagged with the entity type
            // scene.
            jO.put("list_of_operations", listOfChanges);
            jO.put("username", UserManager.getInstance().currentUser.email);
            jO.put("entity_type", "scene");
            PostRequester pRequest = new PostRequester("update_radar_in_bulk", jO, true, this, "update_radar_in_bulk");
            pRequest.AsyncPOSTGetComments();
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
    }

    public void moreResultsClicked(View v) {
        String s = editSearch.getText().toString();
        JSONObject jO = new JSONObject();
        // This search sends the raw term without lowercasing, and its response replaces the list
        // like any first page of search_venues.
        if (!s.equals("")) {
            try {
                jO.put("term", s);
                jO.put("username", UserManager.getInstance().currentUser.email);
                nextPage = false;
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            PostRequester pRequest = new PostRequester("search_venues", jO, true, this, "search_venues");
            pRequest.AsyncPOSTGetComments();
        }
    }

    /**
     * One venue row parsed from the server; keys missing from the JSON keep the defaults from
     * initBase.
     */
    public class VenueCell {
        String name;
        String address;
        String city;
        String state;
        String country;
        String scene_id;
        boolean inMyRadar;

        public VenueCell() {
            initBase();
        }

        public  VenueCell(JSONObject jO) {
            initBase();
            try {
                if (jO.has("name"))
                    name = jO.getString("name");
                if (jO.has("address"))
                    address = jO.getString("address");
                if (jO.has("city"))
                    city = jO.getString("city");
                if (jO.has("state"))
                    state = jO.getString("state");
                if (jO.has("country"))
                    country = jO.getString("country");
                if (jO.has("inMyRadar"))
                    inMyRadar = jO.getBoolean("inMyRadar");
                if (jO.has("scene_id"))
                    scene_id = jO.getString("scene_id");
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
        }

        /**
         * Gives the text fields empty values so getView can compare and join them without null
         * checks; scene_id is not defaulted here.
         */
        public void initBase() {
            name = "";
            address = "";
            city = "";
            country = "";
            state = "";
            inMyRadar = false;
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textName;
        ImageView imageCheckAdd;
        TextView textAddress;
        ImageView imageHotspot;
    }

    /**
     * Tag for a row's radar icon: the operation ("add" or "remove") that a tap should queue for
     * its scene_id.
     */
    public class Change {
        String change;
        String scene_id;
    }

    /**
     * Reads rows from filteredData, which starts as the same list as data and is swapped by the
     * filter.
     */
    public class VenuesArrayAdapter extends ArrayAdapter<VenueCell> implements Filterable {
        private ArrayList<VenueCell> data;
        private ArrayList<VenueCell> filteredData;
        private Context context;
        private int layoutResourceId;

        public VenuesArrayAdapter(Context context, int layoutResourceId, ArrayList<VenueCell> data) {
            super(context,layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            this.filteredData = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final VenueCell venueItem = getItem(position);
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textName = (TextView)convertView.findViewById(R.id.textName);
                viewHolder.imageCheckAdd = (ImageView)convertView.findViewById(R.id.imageCheckAdd);
                viewHolder.textAddress = (TextView)convertView.findViewById(R.id.textAddress);
                viewHolder.imageHotspot = (ImageView)convertView.findViewById(R.id.imageHotspot);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The hotspot icon is shown only to users whose email Utils.authorized accepts for
            // "hotspot"; otherwise it keeps its space but is hidden.
            if (Utils.authorized(UserManager.getInstance().currentUser.email,"hotspot"))
                viewHolder.imageHotspot.setVisibility(View.VISIBLE);
            else
                viewHolder.imageHotspot.setVisibility(View.INVISIBLE);

            // Builds the address line from address, city, state and country, skipping empty parts
            // and any address containing "not available". For example, "Main St", "Springfield",
            // "IL", "US" gives "Main St, Springfield, US", while an unavailable address with no
            // city gives "IL, US".
            String tmp = venueItem.address;
            if (tmp.toLowerCase(Locale.ENGLISH).contains("not available"))
                tmp = "";
            if (!venueItem.city.equals("")) {
                if (!tmp.equals(""))
                    tmp += ", " +  venueItem.city;
                else
                    tmp = venueItem.city;
            }
            // State is used only when both address and city gave nothing.
            if (tmp.equals("") && !venueItem.state.equals(""))
                tmp = venueItem.state;

            if (!venueItem.country.equals("")) {
                if (tmp.equals(""))
                    tmp = venueItem.country;
                else
                    tmp += ", " + venueItem.country;
            }

            viewHolder.textAddress.setText(tmp);
            viewHolder.textName.setText(venueItem.name);
            if (venueItem.inMyRadar)
                viewHolder.imageCheckAdd.setImageResource(R.drawable.radar_check);
            else
                viewHolder.imageCheckAdd.setImageResource(R.drawable.radar_plus);

            // The operation is chosen from the flag at bind time: a venue already in the radar
            // gets "remove", any other gets "add".
            Change c = new Change();
            if (venueItem.inMyRadar)
                c.change = "remove";
            else
                c.change="add";

            c.scene_id = venueItem.scene_id;
            viewHolder.imageCheckAdd.setTag(c);

            viewHolder.imageHotspot.setTag(venueItem.scene_id);

            viewHolder.imageCheckAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Change c = (Change) v.getTag();
                    if (!c.change.equals("")) {

                        changeStatus(c);

                        // The icon is flipped right away, and the notifyDataSetChanged in
                        // changeStatus then rebinds the row from the updated flag.
                        if (c.change.equals("remove"))
                            ((ImageView) v).setImageResource(R.drawable.radar_plus);
                        else
                            ((ImageView) v).setImageResource(R.drawable.radar_check);
                    }
                }
            });

            viewHolder.imageHotspot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View  v) {
                    String scene_id = (String) v.getTag();
                    // Taps are ignored for venues whose id is "" or "0".
                    if (!scene_id.equals("") && !scene_id.equals("0"))
                        setHotspot(scene_id);
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            // Counts the filtered rows; a filter result of null shows an empty list.
            return filteredData != null ? filteredData.size() : 0;
        }

        public VenueCell getItem(int position) {
            return filteredData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        // One Filter for the adapter: its one worker runs the passes in the order typed
        Filter filter;
        public Filter getFilter() {
            // Filtering runs in performFiltering on the filter's worker, and the result is applied
            // in publishResults on the UI thread.
            if (filter == null) filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<VenueCell> filterResultsData = new ArrayList<VenueCell>();
                    boolean refresh = false;
                    // Deleting or changing characters widens the search, so when the text does not go
                    // on from the last one the match restarts from the full untouched list;
                    // otherwise it narrows the previous result. Example: "ca" keeps 5 venues, "cap"
                    // is matched only against those 5, and going back to "ca" rescans every venue.
                    if (lastSequenceLength > charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence))
                        refresh = true;
                    // The query is recorded before matching, so the next pass compares against
                    // this one.
                    lastSequenceLength = charSequence.toString().length();
                    lastSequence = charSequence.toString();
                    /**
                     *  if constraint is empty return the original names
                     */
                    if(charSequence == null || charSequence.length() == 0) {
                        // An empty query shows the adapter's full list again.
                        results.values = data;
                        results.count = data.size();

                    }else {

                        if (refresh) {
                            results.values = data;
                            results.count = data.size();
                            // Widening restarts the scan from the full untouched list instead of
                            // the previous narrower result.
                            listOfVenuesArray = listOfVenuesArrayUntouched;
                        }
                        // keep venues whose name or address contains the typed text
                        for (int i = 0; i < listOfVenuesArray.size(); i++) {
                            // Matching ignores case in both the name and the address, so "cap"
                            // matches "Capitol".
                            if (listOfVenuesArray.get(i).name.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    listOfVenuesArray.get(i).address.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)))
                            {
                                VenueCell p = listOfVenuesArray.get(i);
                                filterResultsData.add(p);
                            }
                        }
                        results.values = filterResultsData;
                        results.count = filterResultsData.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence,
                                              FilterResults filterResults) {

                    // The filtered list is applied both to the adapter and to listOfVenuesArray,
                    // so the next narrowing pass and changeStatus work on the rows now shown.
                    filteredData  = (ArrayList<VenueCell>) filterResults.values;
                    if (filteredData != null) {
                        listOfVenuesArray = filteredData;
                        listOfVenues.invalidate();
                        notifyDataSetChanged();
                    }
                }
            };
            return filter;
        }
    }
}
