/*
 * Shows a searchable, paginated list of users and lets the user open a direct-message chat or a
 * profile from a row, while round profile pictures load in the background. retrievePeople posts
 * either a listing or a search request, and handlePostResponse rebuilds PeopleArrayAdapter over
 * the returned users, appending to the previous list when a page token was sent. Typing in the
 * search box runs the adapter's Filter locally over the loaded users, while the more-results
 * button asks the server to search instead. Rows start DownloadImagesTask for pictures not in
 * picturesCache, and the chat icon goes through a Volley request whose success listener starts the
 * Chat screen.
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltavel.managers.PicturesCache;
import com.raltavel.managers.UserManager;
import com.raltavel.managers.VolleyManager;
import com.thebanterapp.banter.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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
 * The activity is itself the POST callback, the list scroll listener and the progress-dialog
 * timeout listener, so each request and dialog passes this.
 */
public class ListOfChatters extends BaseActivity implements PostRequester.PostResponder, AbsListView.OnScrollListener, BaseActivity.ProgressDialogTimeoutListener{

    ListView listOfPeople;
    /**
     * Users behind the current list; the Filter replaces it with each published result, so after
     * typing it may hold only a subset.
     */
    ArrayList<PeopleCell> listOfPeopleArray;
    /**
     * Full list built from the last server response; a follow-up page appends to it, and a filter
     * reset restores listOfPeopleArray from it.
     */
    ArrayList<PeopleCell> listOfPeopleArrayUntouched;
    PeopleArrayAdapter peopleAdapter;
    PicturesCache picturesCache;
    /**
     * Set to keepOpen before opening a profile so onPause doesn't finish the activity; any other
     * value lets onPause close it.
     */
    String activityStatus = "";
    EditText editSearch;
    ImageView imageMoreResults;
    TextView textMoreResults;

    /**
     * Timeout passed to showProgressDialog together with this activity as the listener that gets
     * dialogDidTimeOut.
     */
    public static final int MAX_TIMEOUT = 10000;
    SwipeRefreshLayout swipeContainer;
    /**
     * Page token from the last response; empty means there is no further page. retrievePeople
     * sends and clears it, and handlePostResponse stores a new one only when the response has one.
     */
    String nextToken;
    /**
     * True while the pending request asks for a following page, which makes handlePostResponse
     * append to the list instead of replacing it.
     */
    boolean nextPage;
    /**
     * Length and text of the previous filter query; the Filter compares each new query with them
     * to decide whether to restart from the full list.
     */
    int lastSequenceLength = 0;
    String lastSequence = "";
    /**
     * Email of the user whose chat was last requested; openChatWindow passes it to Chat when the
     * server reply arrives.
     */
    String lastEmailTo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_chatters_people);

        // Views must be bound before retrievePeople reads editSearch and before a response touches
        // swipeContainer and listOfPeople.
        makeAssociations();
        initializeScreen();
        retrievePeople();


    }


    @Override
    public void onPause(){
        super.onPause();
        // Finishes the activity whenever it leaves the foreground, except after a nickname tap set
        // keepOpen; opening a chat doesn't set it, so this list closes once Chat covers it.
        if(!activityStatus.equals("keepOpen")){
            closeMe();
        }
    }


    public void makeAssociations(){
        listOfPeople = (ListView) findViewById(R.id.listOfPeople);
        editSearch = (EditText) findViewById(R.id.editSearch);
        imageMoreResults = (ImageView) findViewById(R.id.imageMoreResults);
        textMoreResults = (TextView) findViewById(R.id.textMoreResults);

        // The more-results controls stay hidden until the search box is touched or holds text.
        imageMoreResults.setVisibility(View.GONE);
        textMoreResults.setVisibility(View.GONE);


        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        nextToken = "";
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the token makes the reload replace the list rather than append to it;
                // text in the search box still turns it into a server search.
                nextToken = "";
                retrievePeople();
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No adapter before the first list arrives
                if (peopleAdapter != null) {
                    // Each keystroke refilters the users already loaded; no request is sent.
                    peopleAdapter.getFilter().filter(s);
                }
            }
        });

        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageMoreResults.setVisibility(View.VISIBLE);
                textMoreResults.setVisibility(View.VISIBLE);
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor.
                return false;
            }
        });

        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Visibility follows the box's content on every focus change, so leaving an empty
                // box hides the controls again.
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


    public void initializeScreen(){
        // A new cache per activity instance; closeMe and arrowBackClicked clear it.
        picturesCache = new PicturesCache();
    }

    /**
     * Builds the request body and posts it; the reply arrives in the String variant of
     * handlePostResponse. With text in the search box the method switches to search_users, so a
     * refresh or a next page during a search stays a search.
     */
    public void retrievePeople() {
        JSONObject json = new JSONObject();
        showProgressDialog("", getResources().getString(R.string.loading), true, MAX_TIMEOUT, this);
        String method = "get_list_of_users_radar";
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            json.put("called_from", "chat");
            // nextPage is worked out before the token is cleared so the response handler still
            // knows the request was a follow-up. Example: with token t, nextPage becomes true, the
            // body carries t, and nextToken stays empty until the response supplies another.
            nextPage = !nextToken.equals("");
            if (!nextToken.equals("")) {
                json.put("token", nextToken);
                nextToken = "";
            }

            if (!editSearch.getText().toString().equals("")) {
                // Lowercased with the English locale so the term doesn't depend on the device
                // language.
                json.put("term", editSearch.getText().toString().toLowerCase(Locale.ENGLISH));
                method = "search_users";
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        // The method name is also the tag that handlePostResponse matches to accept the reply.
        PostRequester pRequest = new PostRequester(method, json, true, this, method);
        pRequest.AsyncPOSTGetComments();
    }
    @Override
    public void dialogDidTimeOut() {
        // Only the dialog is closed and a toast shown; the request itself isn't cancelled here.
        progressDialog.cancel();
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.timeOut), Toast.LENGTH_SHORT).show();
    }

    /**
     * The JSON-object callback is left empty; this screen handles only the String variant.
     */
    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // Both spinners stop on every callback, including failures and tags this screen ignores.
        swipeContainer.setRefreshing(false);
        dismissProgressDialog();

        // No result when the server can't be reached
        if (((responseTag.equals("get_list_of_users_radar")) || (responseTag.equals("search_users"))) && result != null){
            try {
                JSONObject jO = new JSONObject(result);

                // A new token is taken even when the response isn't ok; without the key, nextToken
                // keeps whatever value it had.
                if (jO.has("nextToken")){
                    nextToken = jO.getString("nextToken");
                }

                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")){
                    // A missing response or listOfUsers key throws JSONException, caught below, so
                    // the list on screen stays as it was.
                    JSONArray jA = new JSONArray(jO.getJSONArray("listOfUsers").toString());
                    if (jA != null){
                        // A follow-up page appends to the full list from the previous response,
                        // not to a filtered subset; otherwise a new list starts. Example: 20 users
                        // loaded and a next page of 20 gives 40 rows.
                        listOfPeopleArray = nextPage ? listOfPeopleArrayUntouched : new ArrayList<>();
                        // Taken before the adapter is replaced, because setAdapter scrolls the
                        // list back to the top; restored below only for a follow-up page.
                        int first = listOfPeople.getFirstVisiblePosition();
                        for (int i=0; i< jA.length(); i++){
                            listOfPeopleArray.add(new PeopleCell(jA.getJSONObject(i)));
                        }
                        if (jA.length() == 0){
                            Toast.makeText(MyApp.getContext(), "No results", Toast.LENGTH_SHORT).show();
                        }

                        // A new adapter on each response, so its Filter is new too, while
                        // lastSequence and lastSequenceLength carry over from earlier typing.
                        peopleAdapter = new PeopleArrayAdapter(this, R.layout.cell_chat_people, listOfPeopleArray);
                        listOfPeople.setAdapter(peopleAdapter);
                        if (nextPage) listOfPeople.setSelection(first);
                        listOfPeople.setOnScrollListener(this);
                        // Records the full list that later paging and filter resets start from.
                        listOfPeopleArrayUntouched =listOfPeopleArray;
                    } else {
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
            // Example: with 20 rows, last visible position 19 and that row's bottom at or above
            // the list's height, the end has been reached.
            if (listOfPeople.getLastVisiblePosition() == listOfPeople.getAdapter().getCount() - 1
                    && listOfPeople.getChildAt(listOfPeople.getChildCount() - 1).getBottom() <= listOfPeople.getHeight()) {
                // The last item is fully visible: load the next page if there is one
                if (!nextToken.equals("")) {
                    // Only requests a page when the last response supplied a token; retrievePeople
                    // clears it at once, so further scroll events before the reply don't ask for
                    // the same page again.
                    retrievePeople();
                }
                Log.d("Scroll", "from statechanged");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }





    /**
     * Asks the server for the direct-message conversation with email_to through Volley; the
     * listeners built below handle the reply. lastEmailTo is stored first so openChatWindow can
     * pass it on when the success listener runs.
     */
    public void openChat(String email_to){

        Map<String, String> params = new HashMap<>();
        try{
            params.put("email", UserManager.getInstance().currentUser.email);
            params.put("email_to", email_to);
            lastEmailTo = email_to;
        } catch (Exception e){
            e.printStackTrace();
        }

        String url = "https://api.service.example/data_models/chat/open_dm";

        // GET request carrying the two params, with its reply delivered to the success listener as
        // a JSONObject.
        CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, createMyReqSuccessListener(), createMyReqErrorListener());
        RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();

        // Queued on the shared queue from VolleyManager; the call returns at once and the
        // listeners run later on the main thread.
        queue.add(CR);
        String retorno = CR.getUrl();
        Log.d("Network call", "Here " + retorno);
    }
    private Response.Listener<JSONObject> createMyReqSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    swipeContainer.setRefreshing(false);
                    JSONObject jO = response;
                    // Only an ok reply that carries both directmessage_id and name opens anything;
                    // a missing key throws and is caught, so nothing happens.
                    if (jO.getString("response").toLowerCase().equals("ok")){
                        String directmessage_id = jO.getString("directmessage_id");
                        String chat_name = jO.getString("name");
                        // A directmessage_id of blocked means no chat can be opened, and a toast
                        // is shown instead.
                        if (directmessage_id.equals("blocked")){
                            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.userBlocked), Toast.LENGTH_SHORT).show();
                        } else {
                            openChatWindow(chat_name, directmessage_id);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Network call", "Here " + error.toString());
                // Any Volley error, network or HTTP, ends in the same generic toast.
                Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Starts Chat with the name and id from the server reply and the email saved by openChat.
     */
    public void openChatWindow(String chatName, String directmessageId){
        Intent ii = new Intent(this, Chat.class);
        ii.putExtra("chat_name", chatName);
        ii.putExtra("directmessage_id", directmessageId);
        ii.putExtra("email", lastEmailTo);
        startActivity(ii);
    }

    /**
     * An empty argument opens the current user's own profile with no mode or email extras and
     * finishes this list. Any other email opens that user's profile in other_user mode, and the
     * list stays open because the caller set keepOpen.
     */
    public void openProfile(String userToOpen){
        Intent ii = new Intent(this, Profile.class);
        if (!userToOpen.equals("")){
            ii.putExtra("mode", "other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);
        if (userToOpen.equals("")){
            this.finish();
        }
    }








    //SWITCHES
    public void arrowBackClicked(View v){
        // Any value other than keepOpen means the onPause that comes with finishing also runs
        // closeMe.
        activityStatus = "closeMe";
        picturesCache.clearCache();
        this.finish();
    }

    /**
     * Common exit for onPause and the back arrow: clears the picture cache and finishes.
     */
    public void closeMe(){
        picturesCache.clearCache();
        this.finish();
    }

    /**
     * Sends the search box text to the server as a search that replaces the list, since nextPage
     * is false, instead of filtering locally. Unlike retrievePeople, the term is sent as typed
     * without lowercasing and no progress dialog is shown; an empty box sends nothing.
     */
    public void moreResultsClicked(View v){
        String s = editSearch.getText().toString();
        JSONObject jO = new JSONObject();
        if (!s.equals("")) {
            try {
                jO.put("term", s);
                jO.put("username", UserManager.getInstance().currentUser.email);
                nextPage = false;
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            PostRequester pRequest = new PostRequester("search_users", jO, true, this, "search_users");
            pRequest.AsyncPOSTGetComments();
        }
    }






    /**
     * One user row parsed from a listOfUsers entry; missing keys keep the initBase defaults, so
     * the text fields are never null and filtering can call toUpperCase on them.
     */
    public class PeopleCell{
        boolean addedMe;
        String nickname;
        String firstName;
        String lastName;
        String username;
        boolean inMyRadar;

        public PeopleCell(){
            initBase();
        }
        /**
         * Each key is read only if present; a value of the wrong type throws JSONException, which
         * stops reading the remaining keys but keeps those already set, in the order shown.
         */
        public PeopleCell(JSONObject jO){
            initBase();
            try {
                if (jO.has("nickname")) {
                    nickname = jO.getString("nickname");
                }
                if (jO.has("first_name")) {
                    firstName = jO.getString("first_name");
                }
                if (jO.has("last_name")) {
                    lastName = jO.getString("last_name");
                }
                if (jO.has("username")) {
                    username = jO.getString("username");
                }
                if (jO.has("addedMe")) {
                    addedMe = jO.getBoolean("addedMe");
                }
                if (jO.has("inMyRadar")) {
                    inMyRadar = jO.getBoolean("inMyRadar");
                }
            } catch (JSONException jE){
                jE.printStackTrace();
            }
        }

        public void initBase(){
            addedMe = false;
            nickname = "";
            firstName = "";
            lastName = "";
            username = "";
        }
    }

    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textNickname;
        TextView textUserName;
        ImageView imageUserPhoto;
        ImageView imageChatWith;

    }

    /**
     * getCount and getItem read filteredData instead of ArrayAdapter's own list, so the Filter
     * below decides which rows are shown.
     */
    public class PeopleArrayAdapter extends ArrayAdapter<PeopleCell> implements Filterable {

        private Context context;
        private int layoutResourceId;
        private ArrayList<PeopleCell> data;
        /**
         * Rows currently shown; starts as the full data list and is replaced by each published
         * filter result.
         */
        private ArrayList<PeopleCell> filteredData;

        public PeopleArrayAdapter(Context context, int layoutResourceId, ArrayList<PeopleCell> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            filteredData = data;
        }

        // Returns a view that displays the data at the specified position in the data set.
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Get the data item for this position
            PeopleCell commentItem = getItem(position);
            ViewHolder viewHolder;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textUserName = (TextView)convertView.findViewById(R.id.textUserName);
                viewHolder.imageUserPhoto = (ImageView)convertView.findViewById(R.id.imageUserPhoto);
                viewHolder.textNickname = (TextView)convertView.findViewById(R.id.textNickname);
                viewHolder.imageChatWith = (ImageView)convertView.findViewById(R.id.imageChatWith);

                convertView.setTag(viewHolder);
            } else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // The shown name is first and last name joined by a space; with both empty the row
            // shows a single space.
            String tmp = commentItem.firstName;
            tmp += " " + commentItem.lastName;
            viewHolder.textUserName.setText(tmp);

            // The username tag ties the image view to its user; DownloadImagesTask reads it as the
            // download key and checks it again before setting the result, since the view may be
            // recycled meanwhile.
            viewHolder.imageUserPhoto.setTag(commentItem.username);
            if (picturesCache.inStorage(commentItem.username )){
                viewHolder.imageUserPhoto.setImageBitmap(picturesCache.readPic(commentItem.username));
            } else {
                // Placeholder until the download finishes; a download starts on every bind of a
                // user not in the cache, including rebinds while scrolling.
                viewHolder.imageUserPhoto.setImageResource(R.drawable.blank_image);
                new DownloadImagesTask().execute(viewHolder.imageUserPhoto);
            }

            viewHolder.textNickname.setText(commentItem.nickname);
            viewHolder.textNickname.setTag(commentItem.username);


            Change change = new Change();
            if (commentItem.inMyRadar){
                change.change = "remove";
            } else {
                change.change = "add";
            }
            change.username = commentItem.username;

            // Tags carry the username so the click handlers read the row's current user, not the
            // user the recycled view was first bound to.
            viewHolder.imageChatWith.setTag(commentItem.username);

            viewHolder.textNickname.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // keepOpen stops onPause from finishing this list when Profile starts.
                    activityStatus = "keepOpen";
                    String t = (String)v.getTag();
                    // Tapping one's own nickname passes an empty string, which opens one's own
                    // profile and finishes this list.
                    if (t.equals(UserManager.getInstance().currentUser.email)){

                        openProfile("");
                    } else {
                        openProfile(t);
                    }

                }
            });

            viewHolder.imageChatWith.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String t = (String)v.getTag();
                    // No chat is opened with oneself.
                    if (!t.equals(UserManager.getInstance().currentUser.email)) {
                        openChat(t);
                    }
                }
            });

            return convertView;
        }
        @Override
        public int getCount() {
            // A null filteredData counts as an empty list.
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
            // Created once per adapter and then reused; performFiltering runs on the Filter's
            // worker thread and publishResults on the main thread.
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<PeopleCell> filterResultsData = new ArrayList<>();

                    boolean refresh = false;
                    // A shorter query, or one that doesn't extend the previous one, restarts from
                    // the full list; otherwise it narrows the previous result. Example: from a to
                    // an narrows, from an to a or to b restarts.
                    if (lastSequenceLength > charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)){
                        refresh = true;
                    }
                    // Stored before the empty check; clearing the box publishes data, so the next
                    // letter narrows the full list again.
                    lastSequenceLength = charSequence.toString().length();
                    lastSequence = charSequence.toString();

                    if (charSequence != null && charSequence.length() != 0) {

                        if (refresh){
                            results.values = data;
                            results.count = data.size();
                            // Resetting the source to the last full list is what lets a broader
                            // query find users that earlier passes dropped.
                            listOfPeopleArray = listOfPeopleArrayUntouched;
                        }

                        // A user matches when the query occurs case-insensitively in nickname,
                        // first name, last name or first and last joined, tried in that order, so
                        // each user is added at most once. Example: query ann s matches first name
                        // Ann, last name Smith only through the joined name.
                        for (int i=0; i < listOfPeopleArray.size(); i++){
                            if (listOfPeopleArray.get(i).nickname.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))) {
                                PeopleCell p = listOfPeopleArray.get(i);
                                filterResultsData.add(p);
                            } else if (listOfPeopleArray.get(i).firstName.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))){
                                PeopleCell p = listOfPeopleArray.get(i);
                                filterResultsData.add(p);
                            } else if (listOfPeopleArray.get(i).lastName.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))){
                                PeopleCell p = listOfPeopleArray.get(i);
                                filterResultsData.add(p);
                            } else {
                                String c = listOfPeopleArray.get(i).firstName + " " + listOfPeopleArray.get(i).lastName;
                                if (c.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))){
                                    PeopleCell p = listOfPeopleArray.get(i);
                                    filterResultsData.add(p);
                                }
                            }
                        }









                        results.values = filterResultsData;
                        results.count = filterResultsData.size();
                    } else {
                        // An empty query shows the adapter's full data list.
                        results.values = data;
                        results.count = data.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The result also becomes listOfPeopleArray, which is what the next narrowing
                    // pass searches.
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
     * Downloads one user's picture off the main thread for the ImageView passed to execute, keyed
     * by that view's tag when the task starts.
     */
    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
        ImageView imageView = null;
        String toFind = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageView = imageViews[0];
            // Read when the task starts, so toFind names the user the row showed at that moment.
            toFind = (String)imageView.getTag();
            return download_Image(toFind);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A row recycled for another user meanwhile is left to that user's own download
            if (!toFind.equals(imageView.getTag())) {
                return;
            }
            // Only successful downloads are cached under the username; a failure shows the default
            // user image, and the next bind tries again.
            if (result != null){
                picturesCache.savePic((String)imageView.getTag(), result);
                imageView.setImageBitmap(result);
            } else {

                imageView.setImageResource(R.drawable.userimage);
            }
        }
        /**
         * For values containing both @ and a dot it first POSTs to the picture endpoint; if that
         * yields no bitmap it opens localuser as a URL, after turning an all-numeric value into a
         * profile-picture URL.
         */
        private Bitmap download_Image(String localuser) {
            Bitmap retorno = null;
            if ((localuser.contains("@")) && (localuser.contains("."))) {

                try {

                    JSONObject localjson = new JSONObject();
                    localjson.put("username", localuser);
                    HttpClient httpclient = new DefaultHttpClient();
                    String url = "https://api.service.example/data_models/get_profile_pic";

                    // Adds a trailing slash when missing; the constant above has none, so the POST
                    // goes to the path ending in a slash.
                    if (!url.substring(url.length() - 1, url.length()).equals("/")) {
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
                        // The whole body is buffered before decoding; a body that isn't an image
                        // decodes to null and falls through to the URL path below.
                        InputStream instream = new BufferedHttpEntity(entity).getContent();
                        retorno = BitmapFactory.decodeStream(instream);

                    }
                } catch (Exception e) {
                    Log.e("Exception", "Error:  " + e.toString());
                }

                if (retorno != null) {
                    // Crops to a 300-pixel circle when the view's current tag contains @ or the
                    // graph host, or passes Utils.isNumeric; the check reads the tag, not
                    // localuser.
                    if ((((String) imageView.getTag()).contains("@")) || (((String) imageView.getTag()).contains("graph.facebook")) || Utils.isNumeric((String) imageView.getTag())) {
                        retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
                    }
                    return retorno;
                }
            }
            // Reached for values without @ and a dot, or when the POST gave no bitmap; an email
            // address has no protocol, so new URL throws MalformedURLException, an IOException,
            // and the result stays null.
            if (retorno == null) {
                String tempFBProfile = localuser;
                retorno = null;
                boolean encircled = false;
                if (Utils.isNumeric(tempFBProfile)) {
                    // Example: a tag made only of digits becomes that id's large-picture URL and
                    // is marked for circular cropping.
                    localuser = "https://graph.facebook.com/" + tempFBProfile + "/picture?type=large";
                    encircled = true;
                }
                try {
                    URL url = new URL(localuser);
                    URLConnection conn = url.openConnection();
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
                    // getCroppedBitmap returns null for null input, so a failed numeric download
                    // still yields null here.
                    retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
                }
            }
            return retorno;
        }
    }


    /**
     * ImageView that draws its bitmap as a circle as wide as the view; the download task also uses
     * getCroppedBitmap on its own.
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

            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // Requires a BitmapDrawable; any other drawable makes this cast throw
            // ClassCastException.
            Bitmap b = ((BitmapDrawable)drawable).getBitmap();
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);

            int w = getWidth();

            Bitmap roundBitmap =  bitmap;
            if (bitmap != null){
                // The width serves as both sides, so in a view that isn't square the circle is as
                // wide as the view and drawn from the top-left corner.
                roundBitmap = getCroppedBitmap(bitmap, w);
            }
            canvas.drawBitmap(roundBitmap, 0, 0, null);

        }
        /**
         * Treats radius as the side length in pixels: scales bmp to radius by radius, fills a
         * circle, then draws the bitmap with SRC_IN so only pixels inside the circle remain.
         * Returns null for null input. Example: a 500 by 400 source with 300 is scaled to 300 by
         * 300, and the circle sits at about 150.7, 150.7 with a radius of about 150.1.
         */
        public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
            Bitmap sbmp;
            Bitmap output = null;
            if (bmp != null) {
                if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
                    // Passing false scales without bilinear filtering.
                    sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);

                } else
                    sbmp = bmp;
                output = Bitmap.createBitmap(sbmp.getWidth(),
                        sbmp.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, sbmp.getWidth(),
                        sbmp.getHeight());

                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.drawARGB(0, 0, 0, 0);
                // The circle colour only forms the mask; SRC_IN replaces it with the bitmap's
                // pixels and keeps the circle's alpha.
                paint.setColor(Color.parseColor("#BAB399"));
                canvas.drawCircle(sbmp.getWidth() / 2+0.7f,
                        sbmp.getHeight() / 2+0.7f, sbmp.getWidth() / 2+0.1f, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                canvas.drawBitmap(sbmp, rect, rect, paint);

            }

            return output;
        }
    }

    /**
     * Pairs a username with an add or remove action, which getView chooses from inMyRadar.
     */
    public class Change {
        String username;
        String change;
    }



}
