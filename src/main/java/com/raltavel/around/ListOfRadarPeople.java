/*
 * Shows a searchable, pageable list of people fetched from a server, lets the user add or remove
 * each person from their radar, and sends all pending radar changes in one bulk request when the
 * screen closes. Data flows from retrievePeople or moreResultsClicked through PostRequester into
 * handlePostResponse, which wraps each JSON user in a PeopleCell and installs a new
 * PeopleArrayAdapter. The adapter's filter narrows the rows as the user types. Tapping a row's
 * radar icon goes through changeStatus, which records one operation per user in listOfChanges, and
 * closeMe sends these via updateInBulk. Photos are fetched by DownloadImagesTask, cached in
 * PicturesCache and cropped to circles by RoundedImageView.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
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
 * The activity is its own request callback, list scroll listener and progress-dialog timeout
 * listener, so every server reply, end-of-list scroll and dialog timeout comes back to the methods
 * below.
 */
public class ListOfRadarPeople extends BaseActivity implements PostRequester.PostResponder, AbsListView.OnScrollListener, BaseActivity.ProgressDialogTimeoutListener{

    ListView listOfPeople;
    EditText editSearch;
    ImageView imageMoreResults;
    TextView textMoreResults;

    /**
     * Holds the rows currently shown; publishResults replaces it with each filter result, so after
     * a search it holds only the matching rows.
     */
    ArrayList<PeopleCell> listOfPeopleArray;
    /**
     * The full list from the last load, which is kept so that a filter can restart from every row
     * and a later page can be appended to it.
     */
    ArrayList<PeopleCell> listOfPeopleArrayUntouched;
    PeopleArrayAdapter peopleAdapter;

    JSONObject itemToChange;
    /**
     * The pending radar operations; cleanseList keeps at most one entry per username, so the last
     * tap on a person wins.
     */
    JSONArray listOfChanges;

    PicturesCache picturesCache;

    /**
     * Set to "keepOpen" only while a row opens another profile, so the pause caused by that
     * navigation does not close this screen; onResume resets it.
     */
    String activityStatus = "";

    /**
     * The previous filter query and its length, used to decide whether a new query can refine the
     * last result or must restart from the full list.
     */
    int lastSequenceLength = 0;
    String lastSequence = "";

    /**
     * nextToken is the paging token from the last reply, where empty means no further page;
     * nextPage records whether the request in flight asks for a follow-on page, and
     * handlePostResponse reads it.
     */
    String nextToken;
    boolean nextPage;

    SwipeRefreshLayout swipeContainer;

    /**
     * Timeout in milliseconds for the loading dialog, after which dialogDidTimeOut runs.
     */
    public static final int MAX_TIMEOUT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_of_radar_people);

        // Views must be bound before retrievePeople, because that method reads editSearch and the
        // reply fills listOfPeople.
        makeAssociations();

        initializeScreen();

        retrievePeople();

    }

    @Override
    public void onPause(){
        super.onPause();

        // Any pause other than opening a profile from a row, including leaving the app or the back
        // arrow, sends the pending changes and finishes this screen.
        if (!activityStatus.equals("keepOpen")){
            closeMe();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // Back from another user's profile: leaving again sends the pending changes
        activityStatus="";
    }

    public void makeAssociations(){
        this.listOfPeople=(ListView) this.findViewById(R.id.listOfPeople);
        this.editSearch=(EditText) this.findViewById(R.id.editSearch);
        this.imageMoreResults=(ImageView) this.findViewById(R.id.imageMoreResults);
        this.textMoreResults=(TextView) this.findViewById(R.id.textMoreResults);
        this.imageMoreResults.setVisibility(View.GONE);
        this.textMoreResults.setVisibility(View.GONE);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // An empty token makes the first request ask for page one.
        nextToken="";

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A pull-to-refresh clears the token, so retrievePeople sets nextPage to false and
                // the reply replaces the rows instead of appending to them.
                nextToken="";
                retrievePeople();
            }

        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // No adapter before the first list arrives
                if (peopleAdapter != null) {
                    peopleAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable e) {
                e.toString();
            }
        });

        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the search field reveals the "more results" control; returning false
                // lets the EditText still handle the touch for focus and cursor placement.
                imageMoreResults.setVisibility(View.VISIBLE);
                textMoreResults.setVisibility(View.VISIBLE);
                return false;
            }
        });

        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus changes, the control stays visible only while the field holds text.
                if (!editSearch.getText().toString().equals("")) {
                    imageMoreResults.setVisibility(View.VISIBLE);
                    textMoreResults.setVisibility(View.VISIBLE);
                }
                else {
                    imageMoreResults.setVisibility(View.GONE);
                    textMoreResults.setVisibility(View.GONE);
                }
            }
        });

    }

    public void initializeScreen(){
        picturesCache=new PicturesCache();
        listOfChanges=new JSONArray();

    }

    /**
     * Builds one request from the current state: the user's email, the paging token if there is
     * one, and the search term if the field is not empty. For example, with nextToken "t1" and an
     * empty field, it sends get_list_of_users_radar with token "t1" and sets nextPage to true.
     */
    public void retrievePeople(){
        String method;
        JSONObject oToSend=new JSONObject();
        showProgressDialog("", getResources().getString(R.string.loading), true, MAX_TIMEOUT, this);

        method = "get_list_of_users_radar";
        try {
            oToSend.put("username", UserManager.getInstance().currentUser.email);
            // nextPage must be computed before the token is cleared two lines below, or every page
            // would look like a fresh load.
            nextPage=!nextToken.equals("");

            if (!nextToken.equals("")){
                oToSend.put("token", nextToken);
                // Clearing the token at send time keeps onScrollStateChanged from requesting the
                // same page again while this one is loading; the reply sets a new token if more
                // pages exist.
                nextToken="";
            }

            if (!editSearch.getText().toString().equals("")){
                // A non-empty term switches the endpoint to search_users and sends the term
                // lowercased with the English locale.
                oToSend.put("term", editSearch.getText().toString().toLowerCase(Locale.ENGLISH));
                method="search_users";
            }
        }catch (JSONException jE){
            jE.printStackTrace();
        }

        PostRequester pRequest;

        // The method name doubles as the response tag, which lets handlePostResponse tell which
        // request a reply answers.
        pRequest=new PostRequester(method, oToSend, true, this, method);
        pRequest.AsyncPOSTGetComments();

    }

    @Override
    public void dialogDidTimeOut(){
        progressDialog.cancel();
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.timeOut), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // Stops the pull spinner and dialog for every reply, whatever its tag, including the bulk
        // update reply.
        swipeContainer.setRefreshing(false);
        dismissProgressDialog();

        // No result when the server can't be reached
        if ((responseTag.equals("get_list_of_users_radar") || responseTag.equals("search_users")) && result != null){

            try{
                JSONObject jO=new JSONObject(result);
                // The token is read before the status check. A reply without a token leaves
                // nextToken as it was, and retrievePeople has already cleared it, so paging then
                // stops.
                if (jO.has("nextToken")){
                    nextToken=jO.getString("nextToken");
                }

                // The reply is only used when its response field equals "ok", compared
                // case-insensitively; other replies end here with the dialogs already dismissed.
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")){
                    JSONArray jA=new JSONArray(jO.getJSONArray("listOfUsers").toString());
                    if (jA!=null){
                        // Each reply builds a new adapter; a later page adds to the rows shown, which
                        // keep their place.
                        listOfPeopleArray=nextPage ? listOfPeopleArrayUntouched : new ArrayList<PeopleCell>();
                        // Taken before the adapter is replaced, so setSelection can put a paged
                        // list back where the user was scrolled.
                        int first=listOfPeople.getFirstVisiblePosition();
                        for (int i=0;i<jA.length();i++){
                            // On a follow-on page the new rows are appended to the full untouched
                            // list. For example, 20 rows and a reply of 20 more give 40 rows, and
                            // the view stays at the saved first position.
                            listOfPeopleArray.add(new PeopleCell(jA.getJSONObject(i)));
                        }

                        // An empty page still falls through to a new adapter; on a follow-on page
                        // this leaves the existing rows unchanged.
                        if (jA.length()==0){
                            Toast.makeText(MyApp.getContext(), "No results", Toast.LENGTH_SHORT).show();
                        }

                        peopleAdapter=new PeopleArrayAdapter(this, R.layout.cell_radar_people, listOfPeopleArray);
                        listOfPeople.setAdapter(peopleAdapter);
                        if (nextPage) listOfPeople.setSelection(first);
                        // The scroll listener is attached after the adapter, so end-of-list checks
                        // count the new rows.
                        listOfPeople.setOnScrollListener(this);
                        // Saving the new list as the untouched list lets the next page append to
                        // it and lets filtering restart from it.
                        listOfPeopleArrayUntouched=listOfPeopleArray;
                    }
                    else {
                        Toast.makeText(MyApp.getContext(), "No results", Toast.LENGTH_SHORT).show();
                    }

                }

            }catch (JSONException jE){
                jE.printStackTrace();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            // Loads the next page when the scroll state changes and the last row is fully on
            // screen. For example, with 20 rows, last visible position 19 and that row's bottom
            // within the list height, a request goes out if a token is pending. The catch covers a
            // list with no adapter or no child views yet.
            if (listOfPeople.getLastVisiblePosition() == listOfPeople.getAdapter().getCount() - 1 &&
                    listOfPeople.getChildAt(listOfPeople.getChildCount() - 1).getBottom() <= listOfPeople.getHeight()) {
                if (!nextToken.equals("")){
                    retrievePeople();
                }
                Log.d("Scroll", "from statechanged");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip the findViewById calls.
     */
    public static class ViewHolder{
        TextView textUserName;
        ImageView imageUserPhoto;
        ImageView imageCheckAdd;
        TextView textNickname;
        ImageView imageAddedMe;
        TextView textAddedMe;
    }

    /**
     * An empty value opens the current user's own profile with no extras and also closes this
     * activity, sending the pending radar changes.
     */
    public void openProfile(String userToOpen){
        Intent ii;
        ii=new Intent(this, Profile.class);
        if (!userToOpen.equals("")){
            ii.putExtra("mode", "other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);

        if (userToOpen.equals("")){
            closeMe();
        }

    }

    public void changeStatus(Change c){
        // Sets the flag on every shown row with this username. Filter results hold the same
        // PeopleCell objects as the full list, so the change is also seen there.
        for (int i=0;i<listOfPeopleArray.size();i++){
            if (listOfPeopleArray.get(i).username.equals(c.username)){
                if (c.change.equals("remove")){
                    listOfPeopleArray.get(i).inMyRadar=false;
                }
                else {
                    listOfPeopleArray.get(i).inMyRadar=true;
                }
            }
        }

        // Records the operation after dropping any earlier one for the same user. For example,
        // tapping "add" and then "remove" on one person leaves only the "remove" entry.
        itemToChange=new JSONObject();
        try {
            itemToChange.put("operation", c.change);
            itemToChange.put("entity_id", c.username);
            listOfChanges=cleanseList(c);
            listOfChanges.put(itemToChange);
        }catch(JSONException jE){
            jE.printStackTrace();
        }

        // Rebinding the rows rebuilds each icon's Change tag from inMyRadar, so the next tap sends
        // the opposite operation.
        peopleAdapter.notifyDataSetChanged();
    }

    // Returns the pending changes without any earlier entry for the same user
    public JSONArray cleanseList(Change c){
        // Copies the kept entries in their original order; if reading an entry fails, the entries
        // copied so far are returned.
        JSONArray jA=new JSONArray();
        try {
            for (int i = 0; i < listOfChanges.length(); i++) {
                if (!listOfChanges.getJSONObject(i).getString("entity_id").equals(c.username)){
                    jA.put(listOfChanges.getJSONObject(i));
                }
            }
        }
        catch (JSONException jE){
            jE.printStackTrace();
        }
        return jA;
    }

    public void arrowBackClicked(View v) {
        // finish pauses the activity, and since "closeMe" is not "keepOpen", onPause then calls
        // closeMe, which sends any pending changes.
        activityStatus="closeMe";
        picturesCache.clearCache();
        finish();
    }

    public void closeMe(){
        picturesCache.clearCache();

        // No request is sent when nothing is pending.
        if (listOfChanges.length()>0) {
            updateInBulk();
        }

        finish();
    }

    /**
     * data is the list given at construction; filteredData is what getCount and getItem read, so
     * filtering changes the visible rows without altering data.
     */
    public class PeopleArrayAdapter extends ArrayAdapter<PeopleCell> implements Filterable {

        private Context context;
        private int layoutResourceId;
        private ArrayList<PeopleCell> data;
        private ArrayList<PeopleCell> filteredData;

        public PeopleArrayAdapter(Context context, int layoutResourceId, ArrayList<PeopleCell> data) {
            super(context, layoutResourceId, data);

            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            // The adapter starts unfiltered, with both fields pointing to the same list.
            filteredData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The position indexes the filtered rows, not the full list.
            PeopleCell personItem = getItem(position);

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.textUserName = (TextView) convertView.findViewById(R.id.textUserName);
                viewHolder.imageUserPhoto = (ImageView) convertView.findViewById(R.id.imageUserPhoto);
                viewHolder.imageCheckAdd = (ImageView) convertView.findViewById(R.id.imageCheckAdd);
                viewHolder.textNickname = (TextView) convertView.findViewById(R.id.textNickname);
                viewHolder.imageAddedMe = (ImageView) convertView.findViewById(R.id.imageAddedMe);
                viewHolder.textAddedMe = (TextView) convertView.findViewById(R.id.textAddedMe);

                convertView.setTag(viewHolder);
            }

            else{
                viewHolder=(ViewHolder) convertView.getTag();
            }

            String tmp=personItem.firstName;
            tmp+= " " + personItem.lastName;
            viewHolder.textUserName.setText(tmp);

            // The photo view is tagged with the username: DownloadImagesTask reads the tag to know
            // whose picture to fetch and checks it again when done.
            viewHolder.imageUserPhoto.setTag(personItem.username);
            if (picturesCache.inStorage(personItem.username)){
                viewHolder.imageUserPhoto.setImageBitmap(picturesCache.readPic(personItem.username));
            }
            else {
                viewHolder.imageUserPhoto.setImageResource(R.drawable.blank_image);
                // Each bind of an uncached photo starts its own background download; the blank
                // image shows until it finishes.
                new DownloadImagesTask().execute(viewHolder.imageUserPhoto);
            }

            viewHolder.textNickname.setText(personItem.nickname);
            viewHolder.textNickname.setTag(personItem.username);

            if (personItem.addedMe){
                viewHolder.imageAddedMe.setVisibility(View.VISIBLE);
                viewHolder.textAddedMe.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.imageAddedMe.setVisibility(View.GONE);
                viewHolder.textAddedMe.setVisibility(View.GONE);
            }

            if (personItem.inMyRadar){
               viewHolder.imageCheckAdd.setImageResource(R.drawable.radar_check);
            }
            else {
                viewHolder.imageCheckAdd.setImageResource(R.drawable.radar_plus);
            }

            // The tag holds the operation a tap should perform, the opposite of the current state:
            // a person in the radar gets "remove", anyone else gets "add".
            Change change;
            change=new Change();
            if (personItem.inMyRadar){
                change.change="remove";
            }
            else{
                change.change="add";
            }
            change.username=personItem.username;
            viewHolder.imageCheckAdd.setTag(change);

            viewHolder.imageCheckAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Change c;
                    c=(Change) v.getTag();
                    // The icon is flipped at once; changeStatus also notifies the adapter, which
                    // rebinds the row from the new flag.
                    if (!c.change.equals("")) {
                        changeStatus(c);
                        if (c.change.equals("remove")) {
                            ((ImageView) v).setImageResource(R.drawable.radar_plus);
                        } else {
                            ((ImageView) v).setImageResource(R.drawable.radar_check);
                        }
                    }
                }
            });

            viewHolder.textNickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before navigating, so the onPause that follows keeps this screen open.
                    activityStatus="keepOpen";
                    String t = (String) v.getTag();
                    // The current user's own row opens their own profile through openProfile(""),
                    // which also closes this screen and sends the changes.
                    if (t.equals(UserManager.getInstance().currentUser.email)){
                        openProfile("");
                    }
                    else{
                        openProfile(t);
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            // A null result list shows no rows.
            return (filteredData != null) ? filteredData.size() : 0;
        }

        @Override
        public PeopleCell getItem(int position) {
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

            // Created once and then reused, so every query runs through the same Filter instance.
            if (filter == null) filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    Filter.FilterResults results = new Filter.FilterResults();

                    ArrayList<PeopleCell> filterResultsData = new ArrayList<PeopleCell>();
                    boolean refresh = false;
                    // A query that does not go on from the previous one, such as backspacing from
                    // "ann" to "an" or typing "aln" over it, restarts from the full unfiltered list.
                    // Queries that go on from it search only the rows kept by the last filter,
                    // because publishResults stores them in listOfPeopleArray.
                    if (lastSequenceLength > charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)) {
                        // For example, after "an", typing "ann" keeps refresh false and searches
                        // only the rows "an" matched, while going back to "a" sets it to true.
                        refresh = true;
                    }
                    // The query is stored before filtering, so the next query is compared with
                    // this one.
                    lastSequenceLength = charSequence.toString().length();
                    lastSequence = charSequence.toString();
                    PeopleCell p;
                    if ((charSequence != null && charSequence.length() != 0)) {
                        if (refresh) {
                            results.values = data;
                            results.count = data.size();
                            // Restarting points the scan at the full untouched list instead of the
                            // last filtered rows.
                            listOfPeopleArray=listOfPeopleArrayUntouched;
                        }
                        for (int i = 0; i < listOfPeopleArray.size(); i++) {
                            // A row matches when the query occurs, ignoring case, in the nickname,
                            // first name, last name or "first last". For example, "n d" matches
                            // "Ann Doe" through "ANN DOE".
                            if (listOfPeopleArray.get(i).nickname.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))
                                    || listOfPeopleArray.get(i).firstName.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))
                                    || listOfPeopleArray.get(i).lastName.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))
                                    || (listOfPeopleArray.get(i).firstName + " " + listOfPeopleArray.get(i).lastName).toUpperCase(Locale.ENGLISH)
                                    .contains(charSequence.toString().toUpperCase(Locale.ENGLISH))) {
                                p = new PeopleCell();
                                p = listOfPeopleArray.get(i);
                                filterResultsData.add(p);
                            }
                        }
                        // Finally set the filtered values and size/count
                        results.values = filterResultsData;
                        results.count = filterResultsData.size();
                    }
                    else {
                        // Set the original values and count
                        results.values = data;
                        results.count = data.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Storing the result in listOfPeopleArray lets the next refining query and
                    // changeStatus work on the rows now shown.
                    filteredData = (ArrayList<PeopleCell>) filterResults.values;
                    if (filteredData != null){
                        listOfPeopleArray = filteredData;
                        listOfPeople.invalidate();
                        notifyDataSetChanged();
                    }
                }
            };
            return filter;
        }

    }

    /**
     * One person's row data. Fields missing from the JSON keep their defaults: empty strings, and
     * addedMe and inMyRadar false.
     */
    public class PeopleCell{

        public PeopleCell(){
            initBase();
        }

        public PeopleCell(JSONObject jO){
            initBase();
            // Keys are read in order, so a value of the wrong type stops reading at that key and
            // the later fields keep their defaults.
            try{
                if (jO.has("nickname")){
                    this.nickname=jO.getString("nickname");
                }
                if (jO.has("first_name")){
                    this.firstName=jO.getString("first_name");
                }
                if (jO.has("last_name")){
                    this.lastName=jO.getString("last_name");
                }
                if (jO.has("username")){
                    this.username=jO.getString("username");
                }
                if (jO.has("addedMe")){
                    this.addedMe=jO.getBoolean("addedMe");
                }
                if (jO.has("inMyRadar")){
                    this.inMyRadar=jO.getBoolean("inMyRadar");
                }
            }catch(JSONException jE){
                jE.printStackTrace();
            }
        }

        public void initBase(){
            this.addedMe=false;
            this.nickname="";
            this.firstName="";
            this.lastName="";
            this.username="";
        }

        String nickname;
        String firstName;
        String lastName;
        boolean addedMe;
        String username;
        boolean inMyRadar;

    }

    /**
     * A pending radar operation: "add" or "remove" plus the username it applies to. It is stored
     * as the icon's tag and passed to changeStatus.
     */
    public class Change{
        String change;
        String username;
    }

    /**
     * Sends all pending operations in one request tagged update_radar_in_bulk. handlePostResponse
     * only stops the spinner and dialog for that tag, because its list handling runs for the two
     * list tags alone.
     */
    public void updateInBulk(){
        JSONObject jO = new JSONObject();
        try
        {
            jO.put("list_of_operations", listOfChanges);
            jO.put("username", UserManager.getInstance().currentUser.email);
            jO.put("entity_type", "username");

            PostRequester pRequest = new PostRequester("update_radar_in_bulk", jO, true, this, "update_radar_in_bulk");
            pRequest.AsyncPOSTGetComments();
        }catch(JSONException jE){
            jE.printStackTrace();
        }
    }

    /**
     * Fetches one row's picture off the UI thread, keyed by the username in the ImageView's tag,
     * and shows it only if the view still belongs to that user.
     */
    public class DownloadImagesTask extends AsyncTask<ImageView,Void,Bitmap> {
        ImageView imageView = null;
        String toFind = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageView = imageViews[0];
            // The tag is read when the task starts and compared again in onPostExecute.
            toFind = (String)imageView.getTag();
            return download_Image(toFind);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A row recycled for another user meanwhile is left to that user's own download
            if (!toFind.equals(imageView.getTag())) {
                return;
            }

            if (result!=null){
                // The picture is cached under the username it was fetched for, so later binds of
                // that user skip the download.
                picturesCache.savePic((String)imageView.getTag(), result);
                imageView.setImageBitmap(result);
            }
            else {
                // A failed download shows the default user image instead of the blank placeholder.
                imageView.setImageResource(R.drawable.userimage);
            }
        }
        /**
         * Tries two sources in turn. A value that looks like an email, containing both "@" and
         * ".", is POSTed as {"username": value} to the profile-picture endpoint and the reply body
         * is decoded as an image. If that gives nothing, or the value is not email-like, the value
         * is loaded as a URL directly.
         */
        private Bitmap download_Image(String localuser) {


            Bitmap retorno = null;


            if (localuser.contains("@") && localuser.contains(".")) {
                try {

                    JSONObject localjson = new JSONObject();
                    localjson.put("username", localuser);

                    HttpClient httpclient = new DefaultHttpClient();
                    String url = "https://prod.service.example/data_models/get_profile_pic";

                    // Appends a trailing slash when the endpoint lacks one.
                    if (!url.substring(url.length() - 1, url.length()).equals("/"))
                        url += "/";

                    HttpPost httppost = new HttpPost(url);


                    String aux;
                    aux = new String(localjson.toString().getBytes("ISO-8859-1"), "UTF-8");
                    StringEntity se = new StringEntity(aux, "UTF-8");
                    se.setContentType(new BasicHeader("Content-Type",
                            "application/json"));

                    httppost.setEntity(se);

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    String cabessa = response.getAllHeaders().toString();
                    Log.d("Header", cabessa);
                    if (entity != null) {
                        InputStream instream = new BufferedHttpEntity(entity).getContent();

                        retorno = BitmapFactory.decodeStream(instream);


                    }

                } catch (Exception e) {
                    Log.e("Exception", "Error:  " + e.toString());
                }

                if (retorno != null) {

                    // The cropping check reads the view's current tag; any tag with "@" qualifies,
                    // so an endpoint picture comes back as a 300 by 300 circle.
                    if (((String)imageView.getTag()).contains("@") || ((String)imageView.getTag()).contains("graph.facebook") || Utils.isNumeric((String)imageView.getTag())) {
                        retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
                    }

                    return retorno;
                }
            }

            if (retorno==null){
                String tempFBProfile=localuser;
                boolean encircled=false;
                String url=localuser;
                // An all-numeric value is turned into a graph large-picture URL and marked for
                // circle cropping. Any other value is opened as a URL as it stands, and a
                // malformed one raises an IOException, which is logged, leaving the result null.
                if (Utils.isNumeric(tempFBProfile)){
                    url="https://graph.facebook.com/" + tempFBProfile + "/picture?type=large";
                    encircled=true;
                }

                InputStream is;
                URL imageUrl;
                URLConnection conn;
                BufferedInputStream bis;

                try {
                    imageUrl = new URL(url);
                    conn = imageUrl.openConnection();
                    conn.connect();
                    is = conn.getInputStream();
                    bis = new BufferedInputStream(is);
                    retorno = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();

                } catch (IOException e) {
                    Log.e("Hub", "Error getting the image from server : " + e.getMessage());
                }

                if(encircled){
                    // getCroppedBitmap passes a null bitmap through as null, so a failed fetch
                    // still reaches onPostExecute as null.
                    retorno=RoundedImageView.getCroppedBitmap(retorno, 300);
                }
            }

            return retorno;
        }
    }

    /**
     * Unlike retrievePeople, this search sends the raw term, with no lowercasing. The reply goes
     * through the same handler.
     */
    public void moreResultsClicked(View v){
        String s = editSearch.getText().toString();

        JSONObject jO = new JSONObject();
        // An empty field sends nothing.
        if (!s.equals("")) {
            try {
                jO.put("term", s);
                jO.put("username", UserManager.getInstance().currentUser.email);
                // Clearing nextPage makes the reply replace the rows rather than append. No
                // loading dialog is shown for this search, although the shared handler dismisses
                // one anyway.
                nextPage=false;
            } catch (JSONException jE) {
                jE.printStackTrace();
            }

            PostRequester pRequest = new PostRequester("search_users", jO, true, this, "search_users");
            pRequest.AsyncPOSTGetComments();
        }

    }

    /**
     * An ImageView that draws its drawable cropped to a circle as wide as the view.
     */
    public static class RoundedImageView extends ImageView {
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
            Drawable drawable = getDrawable();

            if (drawable == null) {
                return;
            }

            // Nothing is drawn before layout gives the view a size.
            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }

            Bitmap b =  ((BitmapDrawable)drawable).getBitmap();

            // Works on a mutable ARGB_4444 copy of the drawable's bitmap, which getCroppedBitmap
            // scales to the view width and draws at the top-left corner.
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);

            int w = getWidth();

            Bitmap roundBitmap;

            roundBitmap = bitmap;
            if (bitmap != null)
                roundBitmap = getCroppedBitmap(bitmap, w);
            canvas.drawBitmap(roundBitmap, 0.0f,0.0f, null);
        }

        /**
         * Scales the bitmap to a square whose side is the radius argument, draws a filled circle,
         * then draws the bitmap with SRC_IN so only pixels inside the circle stay and the corners
         * are transparent. For a radius of 300 the output is 300 by 300, with the circle centred
         * at 150.7 and a radius of 150.1.
         */
        public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
            Bitmap sbmp;
            if (bmp!=null) {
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

                canvas.drawARGB(0, 0, 0, 0);

                paint.setColor(Color.parseColor("#BAB399"));

                canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f,
                        sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f,
                        paint);

                // Only the circle's coverage matters from here: SRC_IN keeps the source bitmap
                // where the circle was drawn, so the paint colour does not show.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                canvas.drawBitmap(sbmp, rect, rect, paint);

                return output;
            }
            else {
                return null; // returns null if bmp is null
            }

        }
    }

}
