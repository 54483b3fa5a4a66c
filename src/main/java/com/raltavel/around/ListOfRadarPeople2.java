/*
 * Shows a grid of user tiles loaded page by page from the server, lets the user narrow them by
 * name as they type, and opens a profile, a chat or a shared-places screen from each tile.
 * onCreate wires the views, then retrievePeople posts a list or search request through
 * PostRequester. handlePostResponse turns the reply into PeopleCell items, keeps any next-page
 * token and installs a fresh PeopleArrayAdapter. Reaching the bottom of the grid with a token
 * pending fetches and appends the next page. Tile photos come from PicturesCache or from a
 * DownloadImagesTask that crops them into a circle.
 */
package com.raltavel.around;

import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltavel.managers.PicturesCache;
import com.raltavel.managers.UserManager;
import com.raltavel.managers.VolleyManager;
import com.thebanterapp.banter.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in three roles: PostRequester responder for list and search replies, scroll
 * listener for paging, and timeout listener for the loading dialog.
 */
public class ListOfRadarPeople2 extends BaseActivity implements PostRequester.PostResponder, AbsListView.OnScrollListener, BaseActivity.ProgressDialogTimeoutListener {
    GridView listOfPeople;
    String globalEmail="";
    EditText editSearch;
    PeopleArrayAdapter peopleAdapter;
    /**
     * listOfPeopleArray is the list the name filter narrows, and publishResults replaces it with
     * each result. listOfPeopleArrayUntouched is the full loaded list that paging appends to and
     * that the filter resets to. Right after a load both fields point to the same ArrayList.
     */
    ArrayList<PeopleCell> listOfPeopleArray,listOfPeopleArrayUntouched;
    PicturesCache picturesCache;
    ImageView imageMoreResults;
    TextView textMoreResults;
    String activityStatus="";
    /**
     * Pending radar add or remove operations as {operation, entity_id} objects; changeStatus keeps
     * at most one entry per username.
     */
    JSONArray listOfChanges;
    JSONObject itemToChange;
    SwipeRefreshLayout swipeContainer;
    /**
     * Server paging token, where empty means no further page is known. retrievePeople clears it as
     * it sends, so repeated scroll events ask for nothing more until the reply stores a new token.
     */
    String nextToken;
    public static final int MAX_TIMEOUT = 10000;
    TextView textGreenButton;
    /**
     * Previous filter text and its length; performFiltering compares them with the new text to
     * choose between narrowing the current matches and starting again from the full list.
     */
    int lastSequenceLength=0;
    String lastSequence="";
    /**
     * True while the pending request carries a page token, so handlePostResponse appends to the
     * loaded list instead of replacing it.
     */
    boolean nextPage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_radar_people2);
        // Must run before retrievePeople, which reads editSearch and calls equals on nextToken;
        // both are only set here.
        makeAssociations();
        initializeScreen();
        // Shows the tutorial image once, before the first request goes out.
        firstTimeAddPlaces();
        retrievePeople();
        centerGrid();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    public void firstTimeAddPlaces(){
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(
                "com.raltavel.around", Context.MODE_PRIVATE);
        // A missing key reads as true, so the tutorial opens on the first launch only.
        boolean firstTime=sharedPref.getBoolean("tilesFirstTime", true);
        if (firstTime){
            open_tut();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("tilesFirstTime", false);
            // commit writes synchronously, so the flag is stored before the next launch can read
            // it.
            editor.commit();
        }
    }
    public void open_tut(){
        Intent ii = new Intent(this, ShowImage.class);
        // The "image" extra tells ShowImage which tutorial picture to show.
        ii.putExtra("image", "tiles");
        startActivity(ii);
    }
    public void makeAssociations(){
        listOfPeople=(GridView)findViewById(R.id.listOfPeople);
        editSearch=(EditText)findViewById(R.id.editSearch);
        imageMoreResults=(ImageView)findViewById(R.id.imageMoreResults);
        textMoreResults=(TextView)findViewById(R.id.textMoreResults);
        imageMoreResults.setVisibility(View.GONE);
        textMoreResults.setVisibility(View.GONE);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // nextToken starts empty so the first retrievePeople requests page one without a token.
        nextToken="";
        textGreenButton = (TextView)findViewById(R.id.textGreenButton);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the token makes the refresh reload the first page, and nextPage becomes
                // false, so the grid is replaced rather than extended.
                nextToken = "";
                retrievePeople();
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No adapter before the first list arrives
                if (peopleAdapter != null) {
                    peopleAdapter.getFilter().filter(s);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable e) {
            }
        });
        editSearch.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the search box shows the more-results controls; onFocusChange
                    // below hides them again when focus changes while the box is empty.
                    imageMoreResults.setVisibility(View.VISIBLE);
                    textMoreResults.setVisibility(View.VISIBLE);
                return false;
            }
        });
        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checked on every focus change, gained or lost, so the controls follow whether a
                // search term is present.
                if (!editSearch.getText().toString().equals("")){
                    imageMoreResults.setVisibility(View.VISIBLE);
                    textMoreResults.setVisibility(View.VISIBLE);
                }else{
                    imageMoreResults.setVisibility(View.GONE);
                    textMoreResults.setVisibility(View.GONE);
                }
            }
        });
    }
    //Initialize variables
    public void initializeScreen(){
        // A new cache is made for each activity instance; arrowBackClicked and closeMe empty it
        // before finishing.
        picturesCache=new PicturesCache();
        listOfChanges=new JSONArray();
    }
    public void retrievePeople(){
        JSONObject json = new JSONObject();
        // The dialog comes with MAX_TIMEOUT and this activity as listener, so dialogDidTimeOut
        // runs if no reply dismisses it first.
        showProgressDialog("",getResources().getString(R.string.loading), true, MAX_TIMEOUT, this);
        String method="get_list_of_users_radar";
        try {
            json.put("called_from", "chat");
            json.put("username", UserManager.getInstance().currentUser.email);
            // Decided before the token is cleared below; otherwise every request would look like a
            // first page.
            nextPage=!nextToken.equals("");
            if (!nextToken.equals("")){
                json.put("token",nextToken);
                // The token is used once: a repeat call before the reply arrives sends no token
                // and so asks for page one.
                nextToken="";
            }
            // A non-empty search box switches the request to search_users with a lowercase term.
            // The method name is also the response tag, so handlePostResponse accepts both.
            if (!editSearch.getText().toString().equals("")){
                json.put("term",editSearch.getText().toString().toLowerCase(Locale.ENGLISH));
                method="search_users";
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester(method, json, true, this, method);
        pRequest.AsyncPOSTGetComments();
    }
    @Override
    public void dialogDidTimeOut() {
        // Cancels the loading dialog and tells the user; a reply that arrives later is still
        // handled by handlePostResponse.
        progressDialog.cancel();
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.timeOut), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) { }
    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // Stops the pull-to-refresh spinner and the dialog before parsing, so both close even when
        // the reply is an error.
        swipeContainer.setRefreshing(false);
        dismissProgressDialog();
        // No result when the server can't be reached
        if ((responseTag.equals("get_list_of_users_radar") || responseTag.equals("search_users")) && result != null){
            try {
                JSONObject jO = new JSONObject(result);
                // The token is read before the "ok" check, so it is stored even when the response
                // field is not "ok".
                if (jO.has("nextToken")){
                    nextToken=jO.getString("nextToken");
                }
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")){
                    JSONArray jA = new JSONArray(jO.getJSONArray("listOfUsers").toString());
                    if (jA!=null) {
                        // Example: with 20 tiles loaded and nextPage true, 20 more are added to
                        // the same list for 40 tiles; with nextPage false the list starts empty
                        // and holds only the new users.
                        listOfPeopleArray = nextPage ? listOfPeopleArrayUntouched : new ArrayList<PeopleCell>();
                        // The position is saved before setAdapter, which scrolls the grid back to
                        // the top; after a page is appended, setSelection restores it.
                        int first = listOfPeople.getFirstVisiblePosition();
                        for (int i = 0; i < jA.length(); i++) {
                            listOfPeopleArray.add(new PeopleCell(jA.getJSONObject(i)));
                        }
                        if (jA.length()==0){
                            Toast.makeText(MyApp.getContext(), "No results", Toast.LENGTH_SHORT).show();
                        }
                        peopleAdapter = new PeopleArrayAdapter(this, R.layout.cell_radar_tile, listOfPeopleArray);
                        listOfPeople.setAdapter(peopleAdapter);
                        if (nextPage) listOfPeople.setSelection(first);
                        listOfPeople.setOnScrollListener(this);
                        // The untouched list is reset to the newly built list, so later filtering
                        // and paging start from everything loaded so far.
                        listOfPeopleArrayUntouched=listOfPeopleArray;
                    }else{
                        Toast.makeText(MyApp.getContext(), "No results", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            // Triggers only when the last item is visible and its bottom edge lies inside the
            // grid. Before the first reply there is no adapter, and the catch absorbs the
            // resulting exception.
            if (listOfPeople.getLastVisiblePosition() == listOfPeople.getAdapter().getCount() - 1 && listOfPeople.getChildAt(listOfPeople.getChildCount() - 1).getBottom() <= listOfPeople.getHeight()) {
                // With no token left the bottom has been reached and nothing is requested; only
                // the log line runs.
                if (!nextToken.equals("")) {
                    retrievePeople();
                }
                Log.d("Scroll","from statechanged");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////   Open a chat  ////////////////////////////////////////////
    public void openChat(String email_to){
        Map<String, String> params = new HashMap<String, String>();
        try{
            // The catch covers a missing current user, in which case the request goes out with
            // only the parameters already added.
            params.put("email",UserManager.getInstance().currentUser.email);
            params.put("email_to",email_to);
            // Kept so openChatWindow can pass the other user's email to the chat screen when the
            // reply arrives.
            globalEmail=email_to;
        }catch (Exception e){
            e.printStackTrace();
        }
        String url= "https://api.radarchat.example/data_models/chat/open_dm";
        // The params map goes to CustomRequest; success and error are handled by the listeners
        // built below.
        CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, createMyReqSuccessListener(), createMyReqErrorListener());
        RequestQueue queue= VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
        queue.add(CR);
        Log.d("Network call", "Here " + CR.getUrl());
    }
    private Response.Listener<JSONObject> createMyReqSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    swipeContainer.setRefreshing(false);
                    if (response.getString("response").toLowerCase().equals("ok")) {
                        String directmessage_id = response.getString("directmessage_id");
                        String chat_name=response.getString("name");
                        // A "blocked" id comes back in place of a real chat id when the other user
                        // has blocked this one; in that case only a message is shown.
                        if (directmessage_id.equals("blocked")){
                            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.userBlocked), Toast.LENGTH_SHORT).show();
                        }else{
                            openChatWindow(chat_name, directmessage_id);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or parsing failure of the open-chat call ends with a generic error
                // toast and no navigation.
                Log.d("Network call", "Here " + error.toString());
                Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
            }
        };
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////   Open a chat  F I N  ////////////////////////////////////
    public void openSharedPlaces(String other_user){
        Intent intent=new Intent(this,ListOfSharedPlaces.class);
        intent.putExtra("other_user", other_user);
        startActivity(intent);
    }
    public void openChatWindow(String chatName,String directmessageId){
        Intent intent=new Intent(this,Chat.class);
        intent.putExtra("chat_name", chatName);
        intent.putExtra("directmessage_id", directmessageId);
        intent.putExtra("email", globalEmail);
        startActivity(intent);
    }
    public void openProfile(String userToOpen) {
        Intent ii = new Intent(this, Profile.class);
        // An empty string opens the user's own profile with no extras; the tile click handlers
        // pass "" when the tapped tile is the current user.
        if (!userToOpen.equals("")) {
            ii.putExtra("mode", "other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);
    }
    public class Change{
        String change;
        String username;
    }
    /**
     * Sets inMyRadar on every loaded tile with the given username: false for "remove" and true for
     * any other operation. It then replaces any earlier queued change for that user with the new
     * one and redraws the grid.
     */
    public void changeStatus(Change c){
        // Scans listOfPeopleArray, which holds only the current filter matches while a search term
        // is active.
        for (int i=0;i<listOfPeopleArray.size();i++){
            if (listOfPeopleArray.get(i).username.equals(c.username)){
                if (c.change.equals("remove")) {
                    listOfPeopleArray.get(i).inMyRadar=false;
                }else{
                    listOfPeopleArray.get(i).inMyRadar=true;
                }
            }
        }
        itemToChange=new JSONObject();
        try{
            itemToChange.put("operation",c.change);
            itemToChange.put("entity_id",c.username);
            // Example: queuing add for a user, then remove, leaves only {remove, that user} in
            // listOfChanges, because cleanseList drops the add first.
            listOfChanges=cleanseList(c);
            listOfChanges.put(itemToChange);
        }catch (JSONException jE){
            jE.printStackTrace();
        }
        peopleAdapter.notifyDataSetChanged();
    }
    /**
     * Builds a new array holding every queued change whose entity_id differs from c.username. If a
     * JSONException occurs, the entries copied before it are returned.
     */
    public JSONArray cleanseList(Change c){
        JSONArray jA=new JSONArray();
        try {
            for (int i = 0; i < listOfChanges.length(); i++) {
                if (!listOfChanges.getJSONObject(i).getString("entity_id").equals(c.username)) {
                    jA.put(listOfChanges.getJSONObject(i));
                }
            }
        }catch (JSONException jE){
            jE.printStackTrace();
        }
        return jA;
    }
    public void arrowBackClicked(View v) {
        // Sets the status to "closeMe" and clears the picture cache before closing, so cached
        // photos do not outlive the screen.
        activityStatus = "closeMe";
        picturesCache.clearCache();
        finish();
    }
    public void closeMe() {
        picturesCache.clearCache();
        finish();
    }
    /**
     * Sends a server search for the typed text with no page token. nextPage is false, so the reply
     * replaces the grid; an empty box sends nothing.
     */
    public void moreResultsClicked(View v){
        String s=editSearch.getText().toString();
        JSONObject jO=new JSONObject();
        if (!s.equals("")){
            try{
                jO.put("term",s);
                jO.put("username",UserManager.getInstance().currentUser.email);
                nextPage=false;
            }catch (JSONException jE){
                jE.printStackTrace();
            }
            PostRequester pRequest = new PostRequester("search_users", jO, true, this, "search_users");
            pRequest.AsyncPOSTGetComments();
        }
    }
    public void inviteClicked(View v){
        Intent i=new Intent(this,InviteFriendsTwilio.class);
        startActivity(i);
    }

    /**
     * Holds a tile's child views in the tile's tag, so a recycled tile is rebound without looking
     * its views up again.
     */
    public static class ViewHolder {
        ImageView imageGoingout;
        ImageView imageAddedMe;
        ImageView imageCheckAdd;
        ImageView imageUserPhoto;
        TextView textUserName;
        TextView textShared;
        TextView textNickname;
        TextView textAddedMe;
        TextView textChat;
    }
    /**
     * One tile's data parsed from a user JSON object; missing keys keep the defaults from
     * initBase.
     */
    public class PeopleCell {
        boolean addedMe, inMyRadar,goingout;
        String nickname,firstName,lastName,username,metricName,metricValue;

        public PeopleCell(){
            this.initBase();
        }
        /**
         * Each key is read only if present. A wrongly typed value raises JSONException, which
         * stops the parsing and leaves the remaining fields at their defaults.
         */
        public PeopleCell(JSONObject jO){
            this.initBase();
            try{
                if (jO.has("nickname")){this.nickname=jO.getString("nickname");}
                if (jO.has("first_name")){this.firstName=jO.getString("first_name");}
                if (jO.has("last_name")){this.lastName=jO.getString("last_name");}
                if (jO.has("username")){this.username=jO.getString("username");}
                if (jO.has("addedMe")){this.addedMe=jO.getBoolean("addedMe");}
                if (jO.has("inMyRadar")){this.inMyRadar=jO.getBoolean("inMyRadar");}
                if (jO.has("going_out_now")){this.goingout=jO.getBoolean("going_out_now");}
                if (jO.has("metricName")){this.metricName=jO.getString("metricName");}
                if (jO.has("metricValue")){this.metricValue=jO.getString("metricValue");}
            }catch (JSONException jE) {jE.printStackTrace();}
        }

        /**
         * Empty strings rather than null let the filter and getView call string methods on every
         * field. inMyRadar is not set here and keeps Java's default of false.
         */
        public void initBase(){
            this.addedMe=false;
            this.nickname="";
            this.firstName="";
            this.lastName="";
            this.username="";
            this.goingout=false;
            this.metricName="";
            this.metricValue="";

        }
    }
    /**
     * Adapter over the loaded tiles. getCount, getItem and getView read filteredData, which the
     * name filter replaces, while data keeps the list the adapter was built with.
     */
    public class PeopleArrayAdapter extends ArrayAdapter<PeopleCell> implements Filterable {
        private int layoutResourceId;
        private Context context;
        private ArrayList<PeopleCell> data;
        private ArrayList<PeopleCell> filteredData;

        public PeopleArrayAdapter(Context context, int layoutResourceId, ArrayList<PeopleCell>data){
            super(context, layoutResourceId, data);
            this.context=context;
            this.layoutResourceId=layoutResourceId;
            this.data=data;
            // Until the first filter pass, the filtered and full lists are the same ArrayList.
            this.filteredData=data;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            ViewHolder viewHolder;
            PeopleCell tileItem = getItem(position);
            // A new tile is inflated only when there is no recycled view; otherwise its ViewHolder
            // is taken from the tag.
            if (convertView==null){
                convertView= LayoutInflater.from(getContext()).inflate(layoutResourceId,parent,false);
                viewHolder=new ViewHolder();
                viewHolder.textNickname = (TextView)convertView.findViewById(R.id.textNickname);
                viewHolder.imageUserPhoto=(ImageView)convertView.findViewById(R.id.imageUserPhoto);
                viewHolder.imageGoingout=(ImageView)convertView.findViewById(R.id.imageGoingout);
                viewHolder.textShared=(TextView)convertView.findViewById(R.id.textShared);
                if (tileItem.goingout) {viewHolder.imageGoingout.setVisibility(View.VISIBLE);}else {viewHolder.imageGoingout.setVisibility(View.INVISIBLE);}
                viewHolder.textChat=(TextView)convertView.findViewById(R.id.textChat);
                viewHolder.textShared.setText(tileItem.metricValue+" Shared "+tileItem.metricName);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // The username tag identifies the tile for the click handlers and lets
            // DownloadImagesTask check that the view was not rebound meanwhile.
            viewHolder.imageUserPhoto.setTag(tileItem.username);
            if (picturesCache.inStorage(tileItem.username)) {
                viewHolder.imageUserPhoto.setImageBitmap(picturesCache.readPic(tileItem.username));
            }else {
                viewHolder.imageUserPhoto.setImageResource(R.drawable.blank_image);
                // Shows a blank placeholder now; the task replaces it when the download finishes
                // if the view still shows this user.
                new DownloadImagesTask().execute(viewHolder.imageUserPhoto);
            }

            if (tileItem.goingout) {viewHolder.imageGoingout.setVisibility(View.VISIBLE);}else {viewHolder.imageGoingout.setVisibility(View.INVISIBLE);}

            // Singular wording for one place: metricName "places" with metricValue "1" reads "1
            // Shared place", while "3" reads "3 Shared places".
            String textAux=tileItem.metricName;
            if (textAux.equals("places") && tileItem.metricValue.equals("1")){
                textAux="place";
            }

            viewHolder.textShared.setText(tileItem.metricValue+" Shared "+textAux);

            viewHolder.textNickname.setText(tileItem.nickname);
            // Each clickable view carries the username so its listener can read the user from the
            // tapped view instead of the position.
            viewHolder.textNickname.setTag(tileItem.username);
            viewHolder.textShared.setTag(tileItem.username);
            viewHolder.textChat.setTag(tileItem.username);
            viewHolder.textNickname.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activityStatus="keepOpen";
                    String t = (String)v.getTag();
                    // Tapping your own tile opens your own profile; any other username opens that
                    // user's profile.
                    if (t.equals(UserManager.getInstance().currentUser.email)){
                        openProfile("");
                    }else{
                        openProfile(t);
                    }
                }
            });
            viewHolder.imageUserPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activityStatus="keepOpen";
                    String t = (String)v.getTag();
                    if (t.equals(UserManager.getInstance().currentUser.email)){
                        openProfile("");
                    }else{
                        openProfile(t);
                    }

                }
            });
            viewHolder.imageGoingout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(MyApp.getContext(),"User is hanging out right now",Toast.LENGTH_SHORT).show();
                }
            });
            // Opens the shared-places screen for the tapped tile's user.
            viewHolder.textShared.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String user = (String)v.getTag();
                    openSharedPlaces(user);
                }
            });
            viewHolder.textChat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String user = (String)v.getTag();
                    openChat(user);
                }
            });

            return convertView;
        }
        @Override
        public int getCount() {
            // Zero when no list has been published, so the grid draws nothing rather than failing.
            return filteredData != null ? filteredData.size() : 0;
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
            // Created on first use and reused, so the same Filter object handles every change of
            // the search text.
            if (filter == null) filter = new Filter(){

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results=new FilterResults();

                    ArrayList<PeopleCell> filterResultsData=new ArrayList<PeopleCell>();
                    boolean refresh=false;
                    // Example: going from "a" to "an" keeps the old prefix and grows, so only the
                    // previous matches are searched. Going from "an" to "a", or from "an" to "b",
                    // sets refresh and searches the full untouched list again.
                    if (lastSequenceLength>charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)){
                        refresh=true;
                    }
                    lastSequenceLength=charSequence.toString().length();
                    lastSequence=charSequence.toString();

                    // Empty text restores the adapter's full list.
                    if (charSequence==null || charSequence.length()==0){
                        results.values=data;
                        results.count=data.size();
                    }
                    else {
                        if (refresh){
                            results.values=data;
                            results.count=data.size();
                            listOfPeopleArray=listOfPeopleArrayUntouched;
                        }
                        // A tile matches when its nickname, first name, last name or "first last"
                        // contains the text, compared in upper case with the English locale.
                        // Example: "jo sm" matches first name "John" and last name "Smith" through
                        // the combined form.
                        for (int i=0;i<listOfPeopleArray.size();i++){
                            if (listOfPeopleArray.get(i).nickname.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                listOfPeopleArray.get(i).firstName.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    listOfPeopleArray.get(i).lastName.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    (listOfPeopleArray.get(i).firstName+" "+listOfPeopleArray.get(i).lastName).toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ) {
                                PeopleCell p = listOfPeopleArray.get(i);
                                filterResultsData.add(p);
                            }
                        }
                        results.values=filterResultsData;
                        results.count=filterResultsData.size();
                    }
                    return results;

                }

                @Override
                protected void publishResults(CharSequence charSequence,FilterResults filterResults) {
                    // Runs on the UI thread and replaces the adapter's visible list with the
                    // result.
                    filteredData=(ArrayList<PeopleCell>)filterResults.values;
                    if (filteredData!=null) {
                        // listOfPeopleArray becomes the current matches, so the next, longer
                        // search text only scans these.
                        listOfPeopleArray=filteredData;
                        listOfPeople.invalidate();
                        notifyDataSetChanged();
                    }
                }
            };
            return filter;
        }
    }
    /**
     * Loads one tile photo in the background and shows it only if the ImageView still carries the
     * same username tag.
     */
    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

        ImageView imageView=null;
        /**
         * The username read when the task started, kept for comparison with the view's tag when
         * the result arrives.
         */
        String toFind=null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageView = imageViews[0];
            toFind=(String)imageView.getTag();
            return download_Image(toFind);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A row recycled for another user meanwhile is left to that user's own download
            if (!toFind.equals(imageView.getTag())) {
                return;
            }
            // A downloaded bitmap is cached under the username so rebinding this user reads it
            // from PicturesCache. On failure the default user image is shown and nothing is
            // cached.
            if (result!=null){
                picturesCache.savePic((String)imageView.getTag(),result);
                imageView.setImageBitmap(result);
            }else{
                imageView.setImageResource(R.drawable.userimage);
            }
        }

        /**
         * Returns null without any request unless the username contains both "@" and ".". On any
         * exception it logs the error and returns null.
         */
        private Bitmap download_Image(String localuser) {
            Bitmap retorno=null ;
            if (localuser.contains("@") && localuser.contains(".")) {
                try {
                    JSONObject localjson = new JSONObject();
                    localjson.put("username", localuser);
                    HttpClient httpclient = new DefaultHttpClient();
                    String url = "https://api.radarchat.example/data_models/get_profile_pic";
                    ///////////////////////////////////////////////////
                    if (!url.substring(url.length() - 1, url.length()).equals("/")) {
                        url = url + "/";
                    }
                    HttpPost httppost = new HttpPost(url);
                    String aux = new String(localjson.toString().getBytes("ISO-8859-1"), "UTF-8");
                    StringEntity se = new StringEntity(aux, "UTF-8");
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
                    httppost.setEntity(se);
                    HttpResponse response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    Header[] cab = response.getAllHeaders();
                    String cabessa = cab.toString();
                    Log.d("Header", cabessa);

                    // The entity is buffered before decoding, so BitmapFactory reads it from
                    // memory; a body it cannot decode gives null.
                    if (entity != null) {
                        BufferedHttpEntity bufHttpEntity =new BufferedHttpEntity(entity);
                        InputStream instream = bufHttpEntity.getContent();
                        retorno = BitmapFactory.decodeStream(instream);
                    }
                } catch (Exception e) {
                    Log.e("Exception","Error:  "+e.toString());
                }
                if (null != retorno){
                    // A decoded bitmap is cut into a 300-pixel circle when the view's tag contains
                    // "@" or "graph.facebook" or is numeric.
                    if (((String)imageView.getTag()).contains("@") || ((String)imageView.getTag()).contains("graph.facebook") || Utils.isNumeric((String)imageView.getTag())) {
                        retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
                    }
                }
            }
            return retorno;
        }
    }

    /**
     * ImageView that draws its picture as a circle the width of the view; getCroppedBitmap is also
     * used on its own by the download task.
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

        protected void onDraw(Canvas canvas) {

            Drawable drawable = getDrawable();

            // Nothing is drawn while there is no picture or before the view has been laid out with
            // a size.
            if (drawable == null) {
                return;
            }

            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // The cast means the picture must be a BitmapDrawable; copy gives a mutable ARGB_4444
            // version to crop.
            Bitmap b =  ((BitmapDrawable)drawable).getBitmap();
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);

            int w = getWidth();

            Bitmap roundBitmap = bitmap;
            if (bitmap != null) {
                roundBitmap = getCroppedBitmap(bitmap, w);
            }
            // Drawn at the top-left corner, so the circle fills the view's width starting at its
            // origin.
            canvas.drawBitmap(roundBitmap, 0,0, null);

        }

        /**
         * Scales the input to a square of radius by radius pixels and keeps only a circle inside
         * it. A null input returns null.
         */
        public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
            Bitmap sbmp,output=null;
            if (null != bmp) {
                // The scaled copy is made only when the size differs, so a bitmap already at the
                // target size is used as it is.
                if (bmp.getWidth() != radius || bmp.getHeight() != radius)
                    sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
                else
                    sbmp = bmp;
                output = Bitmap.createBitmap(sbmp.getWidth(),
                        sbmp.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(output);

                final int color = Color.parseColor("#BAB399");
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(color);
                // Example: for radius 300 the circle is centred at (150.7, 150.7) with radius
                // 150.1, so it covers almost the whole square.
                canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f,sbmp.getWidth() / 2 + 0.1f, paint);
                // SRC_IN keeps the photo's pixels only where the circle was painted; everything
                // outside stays transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sbmp, rect, rect, paint);
            }
            return output;
        }
    }
    /**
     * Works out a column count from the screen width, an 80-unit tile and 50-unit spacing, both
     * scaled by density, then sets columns, spacing and padding on the grid.
     */
    public void centerGrid(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int mSpacingPx = (int)Math.floor(50 * metrics.scaledDensity);
        int mSizePx = (int)Math.floor(80 * metrics.scaledDensity);

        listOfPeople = (GridView)findViewById(R.id.listOfPeople);
        Rect p = new Rect();
        listOfPeople.getSelector().getPadding(p);

        int selectorPadding = p.left + p.right;
        // Example: width 1080 px, scaledDensity 2 and no selector padding give a spacing of 100
        // and a size of 160, so floor((1080 + 100) / 260) = floor(4.53) = 4 columns.
        int numColumns = (int)Math.floor( 1.0 * (metrics.widthPixels - selectorPadding + mSpacingPx) / (mSizePx + mSpacingPx) );

        int contentWidth = (numColumns * mSizePx); // No spacing here
        contentWidth += (numColumns - 1) * mSpacingPx;   // Add Spacing
        contentWidth += selectorPadding;

        int remainingSpace = metrics.widthPixels - contentWidth;

        // The grid gets one column fewer than computed; in the example above, 4 becomes 3.
        listOfPeople.setNumColumns(numColumns-1); // setNumColumns() takes int
        // Spacing and padding are passed as raw pixels, not scaled by density as the sizes above
        // are.
        listOfPeople.setVerticalSpacing(15);
        listOfPeople.setPadding(10,10, 10 ,10);
        listOfPeople.setHorizontalSpacing(15);
    }
}
