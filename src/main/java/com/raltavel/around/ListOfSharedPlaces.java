/*
 * Shows the venues shared with another user as a list that can be refreshed by swiping and
 * narrowed with a text filter. onCreate reads the other user from the intent, wires the swipe
 * listener and calls retrieveVenues, which posts a "shared_places_list" request. The string
 * handlePostResponse then parses the reply into VenueCell objects and installs a fresh
 * VenuesArrayAdapter. listOfVenuesArray holds the rows the next filter pass searches, and
 * listOfVenuesArrayUntouched keeps the last full server list so a filter can start over. The
 * activity finishes itself whenever it pauses unless activityStatus is "keepOpen".
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOfSharedPlaces extends BaseActivity implements
        PostRequester.PostResponder,
        BaseActivity.ProgressDialogTimeoutListener {

    /**
     * Passed to showProgressDialog as the timeout; when it runs out, dialogDidTimeOut is called on
     * this activity.
     */
    public final static int MAX_TIMEOUT = 1000 * 10;

    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textAddress;
        TextView textName;
    }

    public class VenueCell {
        String name;
        String address;
        String city;
        String scene_id;

        /**
         * Copies only the keys that are present. A missing key keeps the empty string from
         * initBase, so name, address and city are never null for the adapter and filter that call
         * string methods on them. scene_id has no default and stays null when absent. A
         * JSONException stops the copying but keeps the fields already read.
         */
        public VenueCell(JSONObject jO) {
            initBase();
            try {
                if (jO.has("name"))
                    name = jO.getString("name");
                if (jO.has("address"))
                    address = jO.getString("address");
                if (jO.has("city"))
                    city = jO.getString("city");
                if (jO.has("scene_id"))
                    scene_id = jO.getString("scene_id");
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
        }

        public VenueCell() { initBase(); }
        public void initBase() { name = ""; address = ""; city = "";}
    }

    public class Change {
        String scene_id;
        String change;
    }

    ListView listOfVenues;
    /**
     * Rows the filter searches next. publishResults replaces this list with each filter result, so
     * it narrows as the query grows.
     */
    ArrayList<VenueCell> listOfVenuesArray;
    /**
     * Same list object as the one given to the adapter, kept as the full server result. The filter
     * restarts from it when a query does not extend the last one.
     */
    ArrayList<VenueCell> listOfVenuesArrayUntouched;
    VenuesArrayAdapter venuesAdapter;
    /**
     * Read by onPause, where only "keepOpen" keeps the activity alive.
     */
    String activityStatus = "";
    /**
     * Length of the previous filter query (lastSequence holds it). A new query that does not
     * start with it means characters were deleted or changed.
     */
    int lastSequenceLength = 0;
    String lastSequence = "";
    SwipeRefreshLayout swipeContainer;
    /**
     * Sent as "other_user" in the request. It stays "" when the intent has no extras, and
     * Bundle.getString gives null if the key is missing.
     */
    String other_user = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_shared_places);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            other_user =  extras.getString("other_user");
        }
        // Views must be found before retrieveVenues, since the response handler uses
        // swipeContainer and listOfVenues.
        makeAssociations();
        initializeScreen();
        retrieveVenues();
    }

    @Override
    public void onPause() {
        super.onPause();
        // arrowBackClicked sets "closeMe", and any value other than "keepOpen" finishes the
        // activity whenever it leaves the foreground.
        if(!activityStatus.equals("keepOpen"))
            closeMe();
    }

    public void makeAssociations() {
        listOfVenues = (ListView) findViewById(R.id.listOfVenues);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Swipe-to-refresh reruns the same request; handlePostResponse stops the spinner.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveVenues();
            }
        });
    }

    public void initializeScreen() {}

    /**
     * Shows a loading dialog with a timeout, then posts the current user's email and other_user.
     * The reply arrives in handlePostResponse under the tag "shared_places_list". If putting a
     * field fails, the request is still sent with whatever was put.
     */
    public void retrieveVenues() {
        JSONObject json = new JSONObject();
        showProgressDialog("", getResources().getString(R.string.loading), true, MAX_TIMEOUT, this);
        String method = "shared_places_list";
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            json.put("other_user", other_user);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        // The method name doubles as the response tag that handlePostResponse checks.
        PostRequester pRequest = new PostRequester(method, json, true, this, method);
        pRequest.AsyncPOSTGetComments();
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {}

    /**
     * Stops the refresh spinner and dismisses the dialog before anything else, so the UI is
     * released for any tag and even when parsing fails below.
     */
    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        JSONObject jO;
        JSONArray jA;
        swipeContainer.setRefreshing(false);
        dismissProgressDialog();
        if(responseTag.equals("shared_places_list")) {
            try {
                jO = new JSONObject(result);
                // "response" is compared case-insensitively, so "OK" and "ok" both pass. Any other
                // value leaves the current list unchanged.
                if(jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
                    jA = new JSONArray(jO.getJSONArray("data").toString());
                    if (jA != null) {
                        // A new list is built for each reply, so rows from an earlier load or
                        // filter are dropped.
                        listOfVenuesArray = new ArrayList<VenueCell>();
                        for (int i = 0; i < jA.length(); i++) {
                            listOfVenuesArray.add(new VenueCell(jA.getJSONObject(i)));
                        }
                        // An empty array still installs an empty adapter, which clears the list,
                        // and also shows a toast.
                        if (jA.length() == 0)
                            Toast.makeText(MyApp.getContext(), "No venues found", Toast.LENGTH_SHORT).show();
                        // lastSequence and lastSequenceLength are activity fields, so their state
                        // carries over to the new adapter's filter.
                        venuesAdapter = new VenuesArrayAdapter(this, R.layout.cell_shared_venue, listOfVenuesArray);
                        listOfVenues.setAdapter(venuesAdapter);
                        // The full result the filter falls back to; it is the same object as the
                        // adapter's data.
                        listOfVenuesArrayUntouched = listOfVenuesArray;
                    } else {
                        Toast.makeText(MyApp.getContext(), "No results", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
        }
    }

    /**
     * Runs when the dialog from retrieveVenues outlives MAX_TIMEOUT. It cancels the dialog and
     * tells the user, without retrying.
     */
    @Override
    public void dialogDidTimeOut() {
        progressDialog.cancel();
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.timeOut), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the venue's scene_id with the current user as creator under the tag "set_hotspot". The
     * toast appears at once, before any reply, and handlePostResponse does nothing for this tag.
     */
    public void setHotspot(String scene_id) {
        JSONObject jO = new JSONObject();
        try {
            jO.put("scene_id", scene_id);
            jO.put("creator", UserManager.getInstance().currentUser.email);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester("set_hotspot", jO, true, this, "set_hotspot");
        pRequest.sendAsyncPOSTgetFeed();
        Toast.makeText(MyApp.getContext(), "Marking as a hotspot right now", Toast.LENGTH_SHORT).show();
    }

    /**
     * With an email, opens that user's profile and keeps this list below it. With "" it opens
     * Profile without extras and finishes this activity.
     */
    public void openProfile(String userToOpen) {
        Intent ii = new Intent(this, Profile.class);
        if(!userToOpen.equals("")) {
            ii.putExtra("mode", "other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);
        if(userToOpen.equals(""))
            finish();
    }

    public void arrowBackClicked(View v) {
        activityStatus = "closeMe";
        finish();
    }

    public void closeMe() {
        finish();
    }

    /**
     * Shows filteredData rather than the ArrayAdapter's own list. getCount, getItem and getView
     * all read filteredData, which the filter swaps out.
     */
    public class VenuesArrayAdapter extends ArrayAdapter<VenueCell> implements Filterable {

        private Context context;
        private int layoutResourceId;
        /**
         * The list the adapter was created with; the filter returns it for an empty query.
         */
        private ArrayList<VenueCell> data = null;
        private ArrayList<VenueCell> filteredData;

        public VenuesArrayAdapter(Context context, int layoutResourceId, ArrayList<VenueCell> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            this.filteredData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final VenueCell venueItem = getItem(position);
            if (convertView == null) {
                // Inflated only when no recycled row is offered; recycled rows bring their
                // ViewHolder in the tag.
                convertView = LayoutInflater.from(getContext()).inflate((layoutResourceId), parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textName = (TextView) convertView.findViewById(R.id.textName);
                viewHolder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Builds "address, city". For example, address "12 Main St" and city "Lyon" give "12
            // Main St, Lyon". An address containing "not available" in any case is dropped, giving
            // just "Lyon". An empty city leaves the address alone.
            String tmp = venueItem.address;
            if(tmp.toLowerCase(Locale.ENGLISH).contains("not available"))
                tmp = "";
            if(!venueItem.city.equals("")) {
                if(!tmp.equals(""))
                    tmp += ", " + venueItem.city;
                else
                    tmp = venueItem.city;
            }
            viewHolder.textAddress.setText(tmp);
            viewHolder.textName.setText(venueItem.name);
            return convertView;
        }

        @Override
        public int getCount() {
            // Returns 0 before any list is set.
            return filteredData != null ? filteredData.size() : 0;
        }

        @Override
        public VenueCell getItem(int position) {
            // Indexes filteredData, so positions refer to the filtered rows.
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // One Filter for the adapter: its one worker runs the passes in the order typed
        Filter filter;
        @Override
        public Filter getFilter() {

            // Matches a case-insensitive substring in name or address. Each new query searches the
            // current listOfVenuesArray, so typing more narrows the last result. A query that does
            // not go on from the last one (shorter, or changed inside) restarts from the full list.
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<VenueCell> filterResultsData = new ArrayList<VenueCell>();
                    boolean refresh = false;
                    // For example, "caf" or "cave" after "cafe" sets refresh.
                    if(charSequence != null && (lastSequenceLength > charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)))
                        refresh = true;

                    // Saved before filtering, so the next query is compared with this one.
                    lastSequenceLength = charSequence != null ? charSequence.toString().length() : 0;
                    lastSequence = charSequence != null ? charSequence.toString() : "";
                    // A null or empty query returns the whole list the adapter was built with.
                    if(charSequence == null || charSequence.length() == 0) {
                        results.values = data;
                        results.count = data.size();
                    } else {
                        // The values set here are replaced below. What matters is resetting
                        // listOfVenuesArray, so the loop scans the full list again.
                        if(refresh) {
                            results.values = data;
                            results.count = data.size();
                            listOfVenuesArray = listOfVenuesArrayUntouched;
                        }
                        // Both sides are uppercased with Locale.ENGLISH, so "CAF" matches "Cafe"
                        // whatever the device locale. Example: if "ca" keeps 5 of 20 rows, "caf"
                        // scans only those 5.
                        for (int i = 0; i < listOfVenuesArray.size(); i++) {
                            if (listOfVenuesArray.get(i).name.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    listOfVenuesArray.get(i).address.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))) {
                                VenueCell p = listOfVenuesArray.get(i);
                                filterResultsData.add(p);
                            }

                        }
                        // set the Filtered result to return
                        results.values = filterResultsData;
                        results.count = filterResultsData.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread after performFiltering. Storing the result in
                    // listOfVenuesArray is what lets the next, longer query search only these
                    // rows.
                    filteredData = (ArrayList<VenueCell>) filterResults.values;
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
