/*
 * Runs the second step of a check-in: it fetches venues near a location from the app server, shows
 * them in a list the user can narrow by typing, and can add nearby results from the Google Places
 * nearby search, following page tokens, or take a venue name typed into a dialog. Whatever the
 * user picks is built into globalNewScene, which nextClicked hands to the CheckIn screen through
 * MyApp. The list field placesAround is shared by the response handlers, the adapter's filter,
 * findGPItem and parsePlaces, and each of them may replace or extend it. onCreate must bind the
 * views and resolve tempLocation before initialLoad, because the request, the URL and every
 * distance use that location.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.dialogs.CommentsDialog;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.raltavel.models.GooglePlace;
import com.thebanterapp.banter.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both server and Google responses through handlePostResponse, told apart by the tag
 * given to each PostRequester, and is told by the progress dialog when it times out.
 */
public class PreCheckinStep2 extends BaseActivity implements PostRequester.PostResponder, BaseActivity.ProgressDialogTimeoutListener {
    TextView textBack, textNext, textHeader;
    EditText editTextSearch;
    /**
     * The list the adapter shows; filtering and parsing swap or grow it, so it may hold only the
     * rows that match the current search text.
     */
    ArrayList<PlacesItems> placesAround;
    /**
     * The full venue list that the filter goes back to when the search text is shortened or edited
     * in the middle.
     */
    ArrayList<PlacesItems> placesAroundUntouched;
    PlacesArrayAdapter placesAdapter;
    ListView listViewOfVenues;
    Location tempLocation;
    /**
     * Raw Google Places JSON gathered from the pages of one search; it is cleared before each new
     * search.
     */
    String outputGP;
    /**
     * The venue the user has chosen or typed so far; nextClicked checks its name and latitude.
     */
    GooglePlace globalNewScene;
    String workingMode = "gps";
    int selectedEventId = 0;
    int selectedSceneId = 0;
    boolean isNewScene;
    //Google Places variables
    public static ArrayList<Parameter> ListOfParameters = new ArrayList();
    String finalURL_Google;
    String GBASE_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";
    /**
     * lastSequenceLength and lastSequence hold the previous filter text so the filter can tell a
     * continued query from a changed one.
     */
    int lastSequenceLength = 0;
    String lastSequence = "";
    /**
     * Request code for the venue-name dialog, matched in onActivityResult.
     */
    int ADD_NEW = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pre_checkin_step2);
        // The order matters: initialLoad reads tempLocation from getLocation, and the response
        // handler needs listViewOfVenues from makeAssociations.
        makeAssociations();
        getLocation();
        initialLoad();
        sendMixPanel();
    }

    public void sendMixPanel(){
        try{
            // The properties are put into a local object and the exception handler only logs, so a
            // missing current user cannot stop the screen from opening.
            JSONObject props = new JSONObject();
            props.put("User", UserManager.getInstance().currentUser.email);
            props.put("Event", "Checkin");
            props.put("Step", "2");
        }catch (Exception e){
            Log.d("Exception","Send Mixpanel Precheckin2");
            e.printStackTrace();
        }
    }

    public void makeAssociations() {
        textBack = (TextView) findViewById(R.id.textBack);
        textNext = (TextView) findViewById(R.id.textNext);
        textHeader = (TextView) findViewById(R.id.textHeader);
        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        listViewOfVenues = (ListView) findViewById(R.id.listViewOfVenues);
        // A tap has three outcomes: the search-more row starts a Google search, the add-new row
        // opens the name dialog, and any other row becomes the selection.
        listViewOfVenues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                hideKeyboard();
                PlacesItems tapped = (PlacesItems) parent.getItemAtPosition(position);
                // The special rows are recognised by comparing their text with the string
                // resources used to build them.
                if (tapped.place.equals(getResources().getString(R.string.searchMore))) {
                    outputGP = "";
                    // An empty token asks for the first page of results.
                    getGooglePlacesList("");
                } else if (tapped.place.equals(getResources().getString(R.string.addNew))) {
                    outputGP = "";
                    captureVenueName();
                    isNewScene = true;
                } else {
                    editTextSearch.setText(tapped.place);
                    selectedEventId = tapped.event_id;
                    selectedSceneId = tapped.scene_id;
                    globalNewScene.origin="banter_database";

                    // Rows from Google have both ids at zero, so they count as new scenes and are
                    // rebuilt from the list by name and vicinity; rows from the server keep their
                    // scene id and coordinates.
                    if (selectedEventId == 0 && selectedSceneId == 0) {
                        isNewScene = true;
                        globalNewScene = findGPItem(tapped.place, tapped.vicinity);
                        globalNewScene.origin="google_places";
                    } else {
                        isNewScene = false;
                        // An existing scene keeps its own coordinates.
                        globalNewScene.name = editTextSearch.getText().toString();
                        globalNewScene.scene_id = Integer.toString(selectedSceneId);
                        globalNewScene.latitude = tapped.lat;
                        globalNewScene.longitude = tapped.lon;
                    }
                }

            }
        });

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each change to the text reruns the filter; the cursor is moved to the end so
                // text set by a tap or the dialog can be typed after.
                placesAdapter.getFilter().filter(s);
                editTextSearch.setSelection(editTextSearch.getText().length());
            }
        });
    }

    public void getLocation() {
        // Any mode other than "gps" uses the camera location held in MyApp; the rest of the screen
        // expects a non-null tempLocation.
        if (workingMode.equals("gps")) {
            tempLocation = MyLocationManager.getInstance().getMyLocation();
        } else {
            tempLocation = MyApp.cameraLocation;
        }
    }

    /**
     * Resets the list and both selection objects, then asks the server for venues at tempLocation
     * and shows a progress dialog with a 15000 ms timeout that calls dialogDidTimeOut.
     */
    public void initialLoad() {
        outputGP = "";
        placesAround = new ArrayList<>();
        globalNewScene = new GooglePlace();
        MyApp.globalNewSceneTemp=new GooglePlace();

        JSONObject jO = new JSONObject();
        try {
            jO.put("latitude", Double.toString(tempLocation.getLatitude()));
            jO.put("longitude", Double.toString(tempLocation.getLongitude()));
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester("get_venues_at_location", jO, true, this, "get_venues_at_location");
        pRequest.sendAsyncPOSTgetFeed();
        showProgressDialog("", "loading data...", false, 15000, this);
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        String analizer = "";
        if (result != null) {
            analizer = result;
        }
        if (responseTag.equals("get_venues_at_location")) {
            // The check is a case-insensitive substring test, so any body containing "ok" is
            // parsed; otherwise nothing is built and the dialog stays until its timeout.
            if (analizer.toLowerCase(Locale.ENGLISH).contains("ok")) {
                try {
                    JSONObject jO = new JSONObject(result);
                    JSONArray jA = jO.getJSONArray("listOfVenues");
                    placesAround = new ArrayList<>();
                    for (int i = 0; i < jA.length(); i++) {
                        PlacesItems pI = new PlacesItems();
                        pI.updateFromJSON(jA.getJSONObject(i));
                        placesAround.add(pI);
                    }
                    // Both fields now name the same list object, so the two action rows added next
                    // are in the untouched list too.
                    placesAroundUntouched = placesAround;
                    PlacesItems pI = new PlacesItems();
                    pI.place = getResources().getString(R.string.searchMore);
                    pI.address = "";
                    pI.distance = 0l;
                    pI.event_id = 0;
                    pI.type = "search";
                    // contains matches on type and text, so each action row is added once.
                    if (!contains(placesAround, pI)) {
                        placesAround.add(pI);
                    }
                    PlacesItems pI1 = new PlacesItems();
                    pI1.place = getResources().getString(R.string.addNew);
                    pI1.address = "";
                    pI1.distance = 0l;
                    pI1.event_id = 0;
                    pI1.type = "add";
                    if (!contains(placesAround, pI1)) {
                        placesAround.add(pI1);
                    }
                    dismissProgressDialog();
                } catch (JSONException jE) {
                    jE.printStackTrace();
                }
                // An empty venue list still offers the option to search Google Places
                if (placesAround.size() == 0) {
                    PlacesItems pI = new PlacesItems();
                    pI.place = getResources().getString(R.string.searchMore);
                    pI.address = "";
                    pI.distance = 0l;
                    pI.event_id = 0;
                    pI.type = "search";
                    if (!contains(placesAround, pI)) {
                        placesAround.add(pI);
                    }
                    Log.d("Tracker", "populateItems Branch2");
                }
                // A new adapter is made on each server response, bound to the current
                // placesAround.
                placesAdapter = new PlacesArrayAdapter(this, R.layout.cell_listview_places, placesAround);
                listViewOfVenues.setAdapter(placesAdapter);
            }

        }
        // Google results come in pages: while a page carries next_page_token, its text is added to
        // outputGP and the next page is requested; the last page leads to parsePlaces.
        if (responseTag.equals("googlePlaces")) {
            Log.d("Tracker", "handlePostResponse");
            try {
                JSONObject object = new JSONObject(result);
                String aux = "";
                try {
                    // A page with no token leaves aux empty, which ends the paging.
                    aux = object.getString("next_page_token");
                } catch (JSONException jE1) {
                }
                outputGP = outputGP + result;
                if (!aux.equals("")) {
                    this.getGooglePlacesList(aux);
                } else {
                    parsePlaces();
                }
                placesAroundUntouched=placesAround;
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

    }

    /**
     * Closes this step and reopens Precheckin, passing the same mode extra on.
     */
    public void backClicked(View v) {
        this.finish();
        Intent i = new Intent(MyApp.getContext(), Precheckin.class);
        i.putExtra("mode", getIntent().getStringExtra("mode"));
        startActivity(i);
    }

    public void nextClicked(View v) {

        // A selection is accepted when it has a name and a latitude; it is stored in MyApp before
        // CheckIn starts so the next screen can read it.
        if (!globalNewScene.name.equals("") && !globalNewScene.latitude.equals("")) {
            MyApp.globalNewSceneTemp = globalNewScene;
            Intent i = new Intent(MyApp.getContext(), CheckIn.class);
            i.putExtra("mode", getIntent().getStringExtra("mode"));
            startActivity(i);
            this.finish();
        } else {
            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.noSelection), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void dialogDidTimeOut() {
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
        dismissProgressDialog();
    }

    /**
     * Builds the base search URL and, for later pages, appends the page token, then sends a GET
     * tagged "googlePlaces".
     */
    public void getGooglePlacesList(String token) {
        Log.d("Tracker", "getGooglePlacesList");
        finalURL_Google = "";
        formFinalURL();
        String url2use = finalURL_Google;
        if (!token.equals("")) {
            url2use = finalURL_Google + "&pagetoken=" + token;
        }
        // The full URL carries the API key, so only the base is logged
        Log.d("Debugging", "URL:" + GBASE_URL);
        PostRequester pRequest = new PostRequester(url2use, false, this, "googlePlaces");
        pRequest.AsyncGET();
    }

    /**
     * Clears the shared comment text and opens the dialog, whose text onActivityResult reads back
     * as the new venue name.
     */
    public void captureVenueName() {
        MyApp.dialogHeader = getResources().getString(R.string.venueName);
        MyApp.commentText = "";
        Intent intent = new Intent(this, CommentsDialog.class);
        startActivityForResult(intent, ADD_NEW);
    }


    /**
     * Copies the Google fields of the row whose name and vicinity both match; if several match,
     * the last one wins, and if none do, a fresh empty GooglePlace is returned.
     */
    public GooglePlace findGPItem(String name, String vicinity) {
        GooglePlace retorno = new GooglePlace();
        PlacesItems pI;
        for (int i = 0; i < placesAround.size(); i++) {
            pI = placesAround.get(i);
            if (pI.place.equals(name) && pI.vicinity.equals(vicinity)) {
                retorno.name = pI.place;
                retorno.vicinity = pI.vicinity;
                retorno.latitude = pI.lat;
                retorno.longitude = pI.lon;
                retorno.place_id = pI.place_id;
                retorno.types = pI.types;
                retorno.price_level = pI.price_level;
                retorno.rating = pI.rating;
            }
        }
        return retorno;
    }

    /**
     * Joins the parameters as name=value pairs with '&' after each, then drops the final '&'. For
     * example radius 500, key K, location 1.5,2.5 and types "bar|night_club" give base +
     * "radius=500&key=K&location=1.5,2.5&types=bar%7Cnight_club".
     */
    public String formFinalURL() {
        Log.d("Tracker", "formFinalURL");
        finalURL_Google = GBASE_URL;
        setDefaultParameters();
        for (int i = 0; i < ListOfParameters.size(); i++) {
            if (!ListOfParameters.get(i).nameOnly) {
                finalURL_Google = finalURL_Google + ListOfParameters.get(i).name + "=" + ListOfParameters.get(i).value + "&";
            } else {
                // A name-only parameter is added without '=' or a value.
                finalURL_Google = finalURL_Google + ListOfParameters.get(i).name + "&";
            }
        }
        // Cuts the trailing '&' that the loop leaves after the last parameter.
        if (finalURL_Google.substring(finalURL_Google.length() - 1).equals("&")) {
            finalURL_Google = finalURL_Google.substring(0, finalURL_Google.length() - 1);
        }
        return finalURL_Google;
    }

    /**
     * Rebuilds the shared static parameter list each call, so the URL carries only the values
     * current when it is formed.
     */
    public void setDefaultParameters() {
        Log.d("Tracker", "setDefaultParameters");
        ListOfParameters.clear();
        int radius = 500;
        String param = MyApp.getParameterByField("checkin-range");
        // The stored check-in range is used only when it is numeric; otherwise the radius stays
        // 500.
        if (Utils.isNumeric(param)) {
            radius = Integer.parseInt(MyApp.getParameterByField("checkin-range"));
        }
        Parameter p = new Parameter("radius", Integer.toString(radius));
        ListOfParameters.add(p);
        param = MyApp.getParameterByField("gp_api_key1");
        if (param.equals("")) {
            param = "YOUR_GOOGLE_PLACES_API_KEY";
        }
        Parameter p1 = new Parameter("key", param);
        ListOfParameters.add(p1);
        Log.d("Debugging", "TempLocation:" + tempLocation.toString());
        // In screen mode the location is refreshed from the camera each time a URL is built.
        if (workingMode.equals("screen")) {
            tempLocation = MyApp.cameraLocation;
        }
        Parameter p2 = new Parameter("location", Double.toString(tempLocation.getLatitude()) + "," + Double.toString(tempLocation.getLongitude()));
        ListOfParameters.add(p2);
        param = MyApp.getParameterByField("gp_rankby");
        if (param.equals("")) {
            param = "prominence";
        }
        Parameter p4 = new Parameter("rankby", param);
        param = MyApp.getParameterByField("gp_language");
        if (param.equals("")) {
            param = "en";
        }
        Parameter p3 = new Parameter("language", param);
        param = MyApp.getParameterByField("gp_types");
        if (param.equals("")) {
            param = "bar|night_club";
        }
        // URLEncoder turns '|' into "%7C", so the type list stays one query value; if encoding
        // fails, p3 keeps the language parameter.
        try {
            p3 = new Parameter("types", URLEncoder.encode(param, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ListOfParameters.add(p3);
    }

    /**
     * Parses the gathered Google JSON, adds each result not already in the list, and puts the
     * add-new row back at the end before telling the adapter the data changed.
     */
    public void parsePlaces() {
        Log.d("Tracker", "parsePlaces");
        GooglePlace googlePlace = new GooglePlace();
        try {
            JSONObject jO = new JSONObject(outputGP);
            String status = jO.getString("status");
            if (status.toLowerCase().equals("ok")) {
                JSONArray jA = new JSONArray(jO.getString("results"));
                if (placesAround.size() > 0) {
                    // After a successful initial load the last row is the add-new row; it is
                    // removed here so the Google results go in above it and it is added again
                    // below.
                    placesAround.remove(placesAround.size() - 1);
                }
                for (int i = 0; i < jA.length(); i++) {
                    JSONObject jLoop = jA.getJSONObject(i);
                    // Latitude and longitude are read as strings from geometry.location.
                    googlePlace.latitude = new JSONObject(new JSONObject(jLoop.getString("geometry")).getString("location")).getString("lat");
                    googlePlace.longitude = new JSONObject(new JSONObject(jLoop.getString("geometry")).getString("location")).getString("lng");
                    googlePlace.name = jLoop.getString("name");
                    googlePlace.place_id = jLoop.getString("place_id");
                    googlePlace.vicinity = jLoop.getString("vicinity");
                    // price_level and rating may be absent from a result, so each becomes an empty
                    // string on its own instead of failing the whole result.
                    try {
                        googlePlace.price_level = jLoop.getString("price_level");
                    } catch (JSONException jE) {
                        jE.printStackTrace();
                        googlePlace.price_level = "";
                    }
                    try {
                        googlePlace.rating = jLoop.getString("rating");
                    } catch (JSONException jE) {
                        jE.printStackTrace();
                        googlePlace.rating = "";
                    }
                    googlePlace.types = jLoop.getJSONArray("types").toString();
                    PlacesItems pI = toPlacesItem(googlePlace);
                    // Results whose name matches an existing row of the same type are skipped, so
                    // two places that share a name appear once.
                    if (!contains(placesAround, pI)) {
                        placesAround.add(pI);
                    }
                }
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PlacesItems pI = new PlacesItems();
        pI.place = getResources().getString(R.string.addNew);
        pI.address = "";
        pI.distance = 0l;
        pI.event_id = 0;
        pI.type = "add";
        if(placesAround==null){
            placesAround=new ArrayList<>();
        }
        if (!contains(placesAround, pI)) {
            placesAround.add(pI);
        }
        Log.d("Tracker", "Invalidatin-ini");
        // The adapter shares the list object only if no filter has replaced placesAround, so the
        // refresh shows the new rows only in that case.
        listViewOfVenues.invalidate();
        if(placesAdapter!=null){
            placesAdapter.notifyDataSetChanged();
        }
        Log.d("Tracker", "Invalidatin-end");
    }

    /**
     * Scans the whole list and reports a match when both type and place text are equal.
     */
    public boolean contains(ArrayList<PlacesItems> pList, PlacesItems item) {
        boolean retorno = false;
        for (int i = 0; i < pList.size(); i++) {
            if (pList.get(i).type.equals(item.type) && pList.get(i).place.equals(item.place)) {
                retorno = true;
            }
        }
        return retorno;
    }

    /**
     * Turns a Google result into a list row of type "occupancy" with zero ids; the distance from
     * tempLocation is in metres, truncated to a whole number.
     */
    public PlacesItems toPlacesItem(GooglePlace gP) {
        PlacesItems pI = new PlacesItems();
        pI.place = gP.name;
        pI.event_id = 0;
        pI.type = "occupancy";
        Location l = new Location("nothing");
        l.setLatitude(Double.parseDouble(gP.latitude));
        l.setLongitude(Double.parseDouble(gP.longitude));
        pI.distance = (long) l.distanceTo(tempLocation);
        pI.address = gP.vicinity;
        pI.vicinity = gP.vicinity;
        pI.lat = gP.latitude;
        pI.lon = gP.longitude;
        pI.types = gP.types;
        pI.place_id = gP.place_id;
        pI.price_level = gP.price_level;
        pI.rating = gP.rating;
        return pI;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so closing the dialog still sets a new scene from
        // whatever text MyApp.commentText holds, with tempLocation as its coordinates.
        if (requestCode == ADD_NEW) {
            globalNewScene = new GooglePlace();
            globalNewScene.name = MyApp.commentText;
            editTextSearch.setText(MyApp.commentText);
            globalNewScene.latitude = Double.toString(tempLocation.getLatitude());
            globalNewScene.longitude = Double.toString(tempLocation.getLongitude());
            globalNewScene.origin="user_addition";
            isNewScene = true;
            editTextSearch.setSelection(editTextSearch.getText().length());
            hideKeyboard();
        }
    }

    /**
     * Shows place rows and filters them by name; getCount and getItem read filteredData, not the
     * list given to the superclass.
     */
    public class PlacesArrayAdapter extends ArrayAdapter<PlacesItems> {
        private Context context;
        private int layoutResourceId;
        private ArrayList<PlacesItems> data;
        private ArrayList<PlacesItems> filteredData;

        public PlacesArrayAdapter(Context context, int layoutResourceId, ArrayList<PlacesItems> data_) {
            super(context, layoutResourceId, data_);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data_;
            // Until the first filter pass, data and filteredData are the same list.
            this.filteredData = data_;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PlacesItems placesItem = getItem(position);

            // Reuses a recycled row view when the list gives one, inflating only when none is
            // given.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }

            TextView place = (TextView) convertView.findViewById(R.id.textPlace);
            TextView address = (TextView) convertView.findViewById(R.id.textAddress);
            TextView distance = (TextView) convertView.findViewById(R.id.textDistance);
            ImageView imagePin = (ImageView) convertView.findViewById(R.id.imagePin);
            // The pin is always hidden and the distance line is left blank.
            imagePin.setVisibility(View.INVISIBLE);
            place.setText(placesItem.place);
            address.setText(placesItem.address);

            if (placesItem.distance != 0) {
                distance.setText("");
            } else {
                distance.setText("");
            }

            return convertView;
        }

        // One Filter for the adapter: its one worker runs the passes in the order typed
        Filter filter;
        @Override
        public Filter getFilter() {
            // Built on first use and reused, so the previous query is compared through the
            // activity's lastSequence fields.
            if (filter == null) filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                    ArrayList<PlacesItems> filterResultsData = new ArrayList<PlacesItems>();
                    boolean refresh = false;
                    /********
                     * If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                     * else does the Filtering and returns FilteredArrList
                     ******/
                    // A query that does not go on from the last one (shorter, or changed inside)
                    // restarts filtering from the unfiltered list
                    if (lastSequenceLength > charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)) {
                        // For example "ba" followed by "bar" continues the query and filters the
                        // rows kept last time, while "bar" followed by "ba" or "bx" restarts from
                        // placesAroundUntouched.
                        refresh = true;
                    }
                    lastSequenceLength = charSequence.toString().length();
                    lastSequence = charSequence.toString();
                    // Empty text shows the adapter's original list.
                    if (charSequence == null || charSequence.length() == 0) {
                        // set the Original result to return
                        results.values = data;
                        results.count = data.size();
                    } else {
                        if (refresh) {
                            results.values = data;
                            results.count = data.size();
                            placesAround = placesAroundUntouched;
                        }
                        for (int i = 0; i < placesAround.size(); i++) {
                            PlacesItems c = placesAround.get(i);
                            // The match is case-insensitive on the place name; the search-more and
                            // add-new rows are kept whatever is typed.
                            if (c.place.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) || placesAround.get(i).place.equals(getResources().getString(R.string.searchMore)) || placesAround.get(i).place.equals(getResources().getString(R.string.addNew))) {
                                filterResultsData.add(c);
                            }
                        }
                        results.values = filterResultsData;
                        results.count = filterResultsData.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The filtered list becomes both what the adapter shows and placesAround, so
                    // later taps, findGPItem and parsePlaces work on the filtered rows.
                    filteredData = (ArrayList<PlacesItems>) filterResults.values;
                    if (filteredData != null) {
                        placesAround = filteredData;
                        listViewOfVenues.invalidate();
                        notifyDataSetChanged();
                    }
                }
            };
            return filter;
        }

        @Override
        public int getCount() {
            return filteredData != null ? filteredData.size() : 0;
        }

        @Override
        public PlacesItems getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }
    }

    /**
     * One row of the list: a server venue, a Google result, or an action row whose type is
     * "search" or "add".
     */
    public class PlacesItems extends CheckIn.PlacesItems {
        String place = "";
        String address = "";
        /**
         * Distance from tempLocation; yards for server venues, metres for Google rows.
         */
        Long distance = 0l;
        int event_id = 0;
        String type = "occupancy";
        String vicinity = "";
        String lat;
        String lon;
        int scene_id = 0;
        String types;
        String place_id;
        String price_level;
        String rating;

        /**
         * Each field falls back on its own when the key is missing, so a partial venue still makes
         * a row.
         */
        public void updateFromJSON(JSONObject jO) {
            try {
                place = jO.getString("name");
            } catch (JSONException jE) {
                place = "";
            }
            try {
                address = jO.getString("address");
            } catch (JSONException jE) {
                address = "";
            }
            try {
                if (!address.equals("")) {
                    address = address + ", ";
                }
                // The city is appended after a comma when there is an address; if the city key is
                // missing, the whole address is cleared.
                address = address + jO.getString("city");
            } catch (JSONException jE) {
                address = "";
            }
            try {
                scene_id = jO.getInt("scene_id");
            } catch (JSONException jE) {
                scene_id = 0;
            }
            try {
                lat = jO.getString("latitude");
                lon = jO.getString("longitude");
                Location l = new Location("Nothing");
                l.setLatitude(Double.parseDouble(lat));
                l.setLongitude(Double.parseDouble(lon));
                // Metres times 1.09361 give yards, truncated: a venue 100 m away gets 109.
                distance = (long) (l.distanceTo(tempLocation) * 1.09361);
            } catch (Exception e) {
                // Missing or unparseable coordinates become "0" and a zero distance.
                lat = "0";
                lon = "0";
                distance = 0l;
            }
        }
    }

    /**
     * One query parameter for the Google URL; nameOnly makes formFinalURL write the name alone.
     */
    public class Parameter {
        String name;
        String value;
        boolean nameOnly;

        public Parameter() {
            this.name = "";
            this.value = "";
            this.nameOnly = false;
        }

        public Parameter(String n, String v) {
            this.name = n;
            this.value = v;
            this.nameOnly = false;
        }

        public Parameter(String n, String v, boolean nO) {
            this.name = n;
            this.value = v;
            this.nameOnly = nO;
        }
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            // The soft keyboard is closed from the focused view's window token; with no focused
            // view nothing is done.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
