/*
 * Shows the current user's points screen: a list of point-earning actions, weekly and all-time
 * standings, and a rewards message, all fetched through PostRequester and delivered back to
 * handlePostResponse by response tag. onCreate binds the views, builds the profile tab strip and
 * fires the first requests; each successful response replaces the matching list and adapter
 * wholesale. Tapping a usable action runs treatAction, which opens the related service or screen
 * and posts add_points; the add_points reply triggers a refetch of actions and standings. The
 * standingsScope field is shared between the local/global toggles and both standings requests, and
 * MyApp.chosenTab carries tab navigation state to openNewActivity.
 */
package com.raltavel.around;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.around.array_adapters.TabsAdapter;
import com.raltavel.dialogs.RateDialog;
import com.raltavel.managers.UserManager;
import com.raltavel.models.ProfileTabItem;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.thebanterapp.banter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePoints extends BaseActivity implements PostRequester.PostResponder {

    /**
     * Rebuilt from scratch on each successful get_valid_actions_for_user reply and handed to a
     * fresh ActionsAdapter.
     */
    ArrayList<ActionsCell> actionsList;
    ActionsAdapter actionsAdapter;
    /**
     * Weekly and all-time standings each get their own adapter and list because both come from the
     * same endpoint but arrive under different response tags.
     */
    StandingsAdapter standingsAdapterWeek;
    StandingsAdapter standingsAdapterAllTime;
    ArrayList<StandingsCell> standingsWeekList;
    ArrayList<StandingsCell> standingsAllTimeList;
    ListView listAvailableActions;
    ListView listWeekly;
    ListView listAllTime;
    ImageView imageBlockLocal;
    ImageView imageBlockGlobal;
    TextView textLocal;
    TextView textGlobal;
    TextView textBanterPrizes;
    /**
     * Holds "local" or "global"; it is read by both standings requests when they are built, so it
     * must be set before downloadStandings runs.
     */
    String standingsScope;
    CallbackManager sCallbackManager;

    /**
     * Loads the layout before makeAssociations so the findViewById lookups resolve, then starts
     * three independent requests whose replies may arrive in any order; the standings start in
     * local scope, matching the toggle handlers, which only act when switching away from the
     * current scope.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_points);


        makeAssociations();
        configureTabs();

        downloadRewardsSentence();
        downloadAvailableTasks();

        standingsScope = "local";
        downloadStandings();

    }

    public void makeAssociations(){

        listAvailableActions = (ListView) findViewById(R.id.listAvailableActions);
        listWeekly = (ListView) findViewById(R.id.listWeekly);
        listAllTime = (ListView) findViewById(R.id.listAllTime);

        imageBlockLocal = (ImageView) findViewById(R.id.imageBlockLocal);
        imageBlockGlobal = (ImageView) findViewById(R.id.imageBlockGlobal);

        textLocal = (TextView) findViewById(R.id.textLocal);
        textGlobal = (TextView) findViewById(R.id.textGlobal);

        textBanterPrizes = (TextView) findViewById(R.id.textBanterPrizes);


        // Marks the points tab as current in shared app state, which openNewActivity later reads.
        MyApp.chosenTab = "points";

    }

    /**
     * Builds the four-item tab grid with "points" as the only tab marked on; positions 0 to 3 map
     * to the same order as the ProfileTabItem list, so reordering one requires reordering the
     * other.
     */
    public void configureTabs(){

        GridView gridTabs = (GridView)findViewById(R.id.gridTabs);

        ArrayList<ProfileTabItem> data = new ArrayList<>();
        ProfileTabItem item0 = new ProfileTabItem("history", "off");
        ProfileTabItem item1 = new ProfileTabItem("points", "on");
        ProfileTabItem item2 = new ProfileTabItem("friends", "off");
        ProfileTabItem item3 = new ProfileTabItem("settings", "off");
        data.add(item0);
        data.add(item1);
        data.add(item2);
        data.add(item3);

        gridTabs.setAdapter(new TabsAdapter(this, 0, data));
        gridTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // Any position outside 0 to 3 leaves chosenTab unchanged, so openNewActivity then
                // repeats whatever tab was last stored.
                switch (position){
                    case 0:
                        MyApp.chosenTab = "history";
                        break;
                    case 1:
                        MyApp.chosenTab = "points";
                        break;
                    case 2:
                        MyApp.chosenTab = "friends";
                        break;
                    case 3:
                        MyApp.chosenTab = "settings";
                        break;
                }
                openNewActivity();
            }
        });

    }

    /**
     * Requests the rewards message in the user's language; the reply sets both the text and
     * whether the rewards link accepts taps.
     */
    public void downloadRewardsSentence(){
        try {
            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("language", MyApp.getLanguage());
            // The last argument is the response tag that handlePostResponse matches on, so it must
            // stay equal to the string checked there.
            PostRequester pRequest = new PostRequester("get_message_for_rewards", token, true, this, "get_message_for_rewards");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for the actions this user can still complete; also called after treatAction and after a
     * successful add_points so completed actions show as done.
     */
    public void downloadAvailableTasks(){

        try {

            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            PostRequester pRequest = new PostRequester("get_valid_actions_for_user", token, true, this, "get_valid_actions_for_user");
            pRequest.AsyncPOSTGetValidActions();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends two separate requests, weekly then all-time, both using the current standingsScope.
     */
    public void downloadStandings(){

        downloadStandingsWeekly();
        downloadStandingsAllTime();

    }

    /**
     * Only acts when switching from global, so repeated taps do not resend requests; the highlight
     * swaps to the local half and both standings lists are refetched, with the old rows staying
     * visible until the new replies replace the adapters.
     */
    public void localClicked(View v){

        if(standingsScope.equals("global")){
            standingsScope = "local";
            imageBlockLocal.setImageResource(R.drawable.block_half);
            imageBlockGlobal.setImageResource(R.drawable.block_half_gray);
            textLocal.setTextColor(Color.WHITE);
            textGlobal.setTextColor(0xFF5C5C5C);

            listWeekly.invalidate();
            listAllTime.invalidate();
            downloadStandings();
        }
    }

    /**
     * Mirror of localClicked: only acts when the scope is local, highlights the global half and
     * refetches both standings in global scope.
     */
    public void globalClicked(View v){

        if(standingsScope.equals("local")){
            standingsScope = "global";
            imageBlockLocal.setImageResource(R.drawable.block_half_gray);
            imageBlockGlobal.setImageResource(R.drawable.block_half);
            textLocal.setTextColor(0xFF5C5C5C);
            textGlobal.setTextColor(Color.WHITE);

            listWeekly.invalidate();
            listAllTime.invalidate();
            downloadStandings();
        }

    }

    public void downloadStandingsWeekly(){

        try {
            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("scope", standingsScope);
            token.put("time_frame", "week");
            // Same endpoint as downloadStandingsAllTime; only the time_frame value and the
            // response tag "get_standings-week" tell the two replies apart.
            PostRequester pRequest = new PostRequester("get_standings", token, true, this, "get_standings-week");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void downloadStandingsAllTime(){

        try {
            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("scope", standingsScope);
            token.put("time_frame", "anytime");
            // The "anytime" frame comes back under the tag "get_standings-anytime", which
            // handlePostResponse routes to the all-time list.
            PostRequester pRequest = new PostRequester("get_standings", token, true, this, "get_standings-anytime");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


//    utility objects

    public class ActionsCell{

        /**
         * True only when the server's "status" is exactly "usable"; any other value, such as
         * "done", makes the action show as completed and ignore taps.
         */
        boolean status = true;
        String action = "";
        String points = "0";

        public ActionsCell(){

        }

        /**
         * Reads status, action and points in that order; if a key is missing the exception stops
         * the remaining reads, so for example a missing "points" leaves the action name set but
         * points at its default "0".
         */
        public void updateFromJSON(JSONObject j){

            try{

                if(j.getString("status").equals("usable")){
                    status = true;
                }else{
                    status = false;
                }

                action = j.getString("action");
                points = j.getString("points");


            }catch (JSONException jE){
                jE.printStackTrace();
            }
        }
    }

    /**
     * Binds ActionsCell items to rows, keeping the views of each row in an ActionsVisualCell
     * holder stored as the row's tag so recycled rows skip the lookups.
     */
    public class ActionsAdapter extends ArrayAdapter<ActionsCell>
    {

        private Context context;
        private int layoutResourceId;
        private ArrayList<ActionsCell> data;

        public ActionsAdapter(Context context, int layoutResourceId, ArrayList<ActionsCell> data) {
            super(context, layoutResourceId, data);

            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }


        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Gives the first row its own view type, so the list never recycles the first row's
            // view for later positions or the reverse.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ActionsVisualCell cell;

            RelativeLayout rowPanel;

            // A fresh row is inflated and its holder built only when the list offers no recycled
            // view; the lowerzone panel is looked up in both branches because it is not kept in
            // the holder.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                cell = new ActionsVisualCell();
                cell.textAction = (TextView) row.findViewById(R.id.textAction);
                cell.textPoints = (TextView) row.findViewById(R.id.textPoints);
                cell.imageCheck = (ImageView) row.findViewById(R.id.imageCheck);
                cell.textStatus = (TextView) row.findViewById(R.id.textStatus);

                rowPanel = (RelativeLayout)row.findViewById(R.id.lowerzone);

                row.setTag(cell);

            } else {

                cell = (ActionsVisualCell) row.getTag();
                rowPanel = (RelativeLayout)row.findViewById(R.id.lowerzone);
            }

            ActionsCell dataToDisplay = data.get(position);

            if (dataToDisplay != null) {

                cell.textAction.setText(Utils.translation(dataToDisplay.action));
                // A usable action is drawn unchecked and a finished one checked; the hidden
                // textStatus text carries the same state, and the click handler below reads it
                // instead of the data item.
                if(dataToDisplay.status){
                    cell.imageCheck.setImageResource(R.drawable.unchecked);
                    cell.textStatus.setText("unchecked");
                }else{
                    cell.imageCheck.setImageResource(R.drawable.checked);
                    cell.textStatus.setText("checked");
                }
                cell.textPoints.setText(dataToDisplay.points);


                // A new listener is set on every bind, replacing the one left on a recycled row,
                // so it always reads the texts of the row currently shown.
                rowPanel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        ActionsVisualCell tag = (ActionsVisualCell)v.getTag();

                        TextView t = (TextView)v.findViewById(R.id.textAction);

                        TextView status = (TextView)v.findViewById(R.id.textStatus);

//                        pending action
                        if(status.getText().toString().equals("unchecked")){
                            // The shown text went through Utils.translation, so it is turned back
                            // with Utils.detranslation before matching; treatAction only acts when
                            // that yields one of its action keys.
                            treatAction(Utils.detranslation(t.getText().toString()));
                        }

                    }
                });

            }

            return row;
        }

        @Override
        public int getCount() {
            return data.size();
        }
    }

    /**
     * View holder for one action row, stored as the row tag by ActionsAdapter.
     */
    public class ActionsVisualCell{
        TextView textAction;
        TextView textPoints;
        ImageView imageCheck;
        TextView textStatus;
    }

    /**
     * One standings entry; every field is kept as a string, including the rank and points, and
     * shown as received.
     */
    public class StandingsCell{

        String position = "0";
        String firstName = "";
        String lastName = "";
        String points = "0";
        String username = "";

        public StandingsCell(){

        }

        /**
         * Reads pos, first_name, last_name, points and username in that order; a missing key stops
         * the remaining reads and leaves those fields at their defaults.
         */
        public void updateFromJSON(JSONObject j){

            try{

                position = j.getString("pos");
                firstName = j.getString("first_name");
                lastName = j.getString("last_name");
                points = j.getString("points");
                username = j.getString("username");

            }catch (JSONException jE){
                jE.printStackTrace();
            }
        }
    }

    /**
     * View holder for one standings row; textEmail holds the username, which the click handler
     * reads to decide whose profile to open.
     */
    public class StandingsVisualCell{
        TextView textUsername;
        TextView textPoints;
        TextView textEmail;
    }

    /**
     * Same holder and two-view-type pattern as ActionsAdapter, applied to standings rows.
     */
    public class StandingsAdapter extends ArrayAdapter<StandingsCell>
    {

        private Context context;
        private int layoutResourceId;
        private ArrayList<StandingsCell> data;

        public StandingsAdapter(Context context, int layoutResourceId, ArrayList<StandingsCell> data) {
            super(context, layoutResourceId, data);

            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }


        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            StandingsVisualCell cell;

            RelativeLayout rowPanel;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                cell = new StandingsVisualCell();
                cell.textUsername = (TextView) row.findViewById(R.id.textUsername);
                cell.textPoints = (TextView) row.findViewById(R.id.textPoints);
                cell.textEmail = (TextView) row.findViewById(R.id.textEmail);


                rowPanel = (RelativeLayout)row.findViewById(R.id.lowerzone);

                row.setTag(cell);

            } else {

                cell = (StandingsVisualCell) row.getTag();
                rowPanel = (RelativeLayout)row.findViewById(R.id.lowerzone);
            }

            StandingsCell dataToDisplay = data.get(position);

            if (dataToDisplay != null) {

                // Shows rank and short name, for example position "3" with names "Ana" and "Lopez"
                // gives "3. Ana L.".
                cell.textUsername.setText(dataToDisplay.position + ". " + extractName(dataToDisplay));
                cell.textPoints.setText(dataToDisplay.points);
                cell.textEmail.setText(dataToDisplay.username);

                // The current user's own row is bolded; the else branch resets the typeface
                // because a recycled row may still be bold from another user.
                if(dataToDisplay.username.equals(UserManager.getInstance().currentUser.email)){
                    cell.textUsername.setTypeface(Typeface.DEFAULT_BOLD);
                    cell.textPoints.setTypeface(Typeface.DEFAULT_BOLD);
                }else{
                    cell.textUsername.setTypeface(Typeface.DEFAULT);
                    cell.textPoints.setTypeface(Typeface.DEFAULT);
                }

                rowPanel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        StandingsVisualCell tag = (StandingsVisualCell)v.getTag();

                        TextView t = (TextView)v.findViewById(R.id.textEmail);
                        // Tapping one's own row opens the user's own profile and closes this
                        // screen; any other row opens that user's profile with this screen kept
                        // underneath.
                        if(t.getText().toString().equals(UserManager.getInstance().currentUser.email)){
                            openProfile("");
                        }else{
                            openProfile(t.getText().toString());
                        }

                    }
                });

            }

            return row;
        }

        @Override
        public int getCount() {
            return data.size();
        }
    }


    // PostResponder Logic

    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

        // Routes each reply by its tag; every branch needs errorMsg to be null and the "response"
        // value to contain "ok" in any letter case, and it assumes result is then non-null; a
        // failed request or a JSON error leaves the current lists untouched.
        if(responseTag.equals("get_valid_actions_for_user") && errorMsg == null){

            try{
                String response = result.getString("response");
                if(response.toLowerCase().contains("ok")){
                    JSONArray list = result.getJSONArray("list");

                    // A new list and adapter replace the previous ones, so an empty "list" array
                    // shows an empty actions list.
                    actionsList = new ArrayList<ActionsCell>();

                    for(int i = 0; i < list.length(); ++i){
                        ActionsCell item = new ActionsCell();

                        JSONObject jItem = list.getJSONObject(i);

                        item.updateFromJSON(jItem);

                        actionsList.add(item);
                    }

                    actionsAdapter = new ActionsAdapter(this, R.layout.cell_scoreables, actionsList);
                    listAvailableActions = (ListView) findViewById(R.id.listAvailableActions);

                    listAvailableActions.setAdapter(actionsAdapter);
                    listAvailableActions.invalidate();
                    actionsAdapter.notifyDataSetChanged();

                }
            }catch (JSONException jE){
                jE.printStackTrace();
            }

        }

        if(responseTag.equals("get_standings-week") && errorMsg == null){

            try{
                String response = result.getString("response");
                if(response.toLowerCase().contains("ok")){
                    JSONArray list = result.getJSONArray("list");

                    // The weekly standings are replaced whole by each reply, which lets a scope
                    // switch show only the new scope's entries.
                    standingsWeekList = new ArrayList<StandingsCell>();

                    for(int i = 0; i < list.length(); ++i){
                        StandingsCell item = new StandingsCell();

                        JSONObject jItem = list.getJSONObject(i);

                        item.updateFromJSON(jItem);

                        standingsWeekList.add(item);
                    }

                    standingsAdapterWeek = new StandingsAdapter(this, R.layout.cell_standings, standingsWeekList);
                    listWeekly = (ListView) findViewById(R.id.listWeekly);

                    listWeekly.setAdapter(standingsAdapterWeek);

                }
            }catch (JSONException jE){
                jE.printStackTrace();
            }

        }

        if(responseTag.equals("get_standings-anytime") && errorMsg == null){

            try{
                String response = result.getString("response");
                if(response.toLowerCase().contains("ok")){
                    JSONArray list = result.getJSONArray("list");

                    // Same rebuild as the weekly branch, fed by the "get_standings-anytime" reply.
                    standingsAllTimeList = new ArrayList<StandingsCell>();

                    for(int i = 0; i < list.length(); ++i){
                        StandingsCell item = new StandingsCell();

                        JSONObject jItem = list.getJSONObject(i);

                        item.updateFromJSON(jItem);

                        standingsAllTimeList.add(item);
                    }

                    standingsAdapterAllTime = new StandingsAdapter(this, R.layout.cell_standings, standingsAllTimeList);
                    listAllTime = (ListView) findViewById(R.id.listAllTime);

                    listAllTime.setAdapter(standingsAdapterAllTime);

                }
            }catch (JSONException jE){
                jE.printStackTrace();
            }

        }

        // treatAction already refetches actions right away, and that reply can come back before
        // the points are stored; this second refetch runs only after the server confirms the
        // award.
        if(responseTag.equals("add_points") && errorMsg == null){

            try{
                String response = result.getString("response");
                if(response.toLowerCase().contains("ok")){

                    // Refetches the actions so the one just rewarded can come back marked as done,
                    // and the standings with the new points.
                    downloadAvailableTasks();
                    downloadStandings();

                }
            }catch (JSONException jE){
                jE.printStackTrace();
            }
        }

        // Sets the rewards text and its clickability together; banterPrizesClicked checks that
        // clickability before opening the rewards screen.
        if(responseTag.equals("get_message_for_rewards") && errorMsg == null){

            try{
                String response = result.getString("response");
                if(response.toLowerCase().contains("ok")){

                    textBanterPrizes.setText(result.getString("message"));
                    if(result.getBoolean("clickable")){
                        textBanterPrizes.setClickable(true);
                    }else{
                        textBanterPrizes.setClickable(false);
                    }

                }
            }catch (JSONException jE){
                jE.printStackTrace();
            }

        }


    }

    /**
     * The string-result form of the responder callback; this screen sends no request whose reply
     * needs it.
     */
    public void handlePostResponse(String responseTag, String result, String errorMsg) {

    }

    //delegates

    public void openNewActivity(){
        // Dispatches on MyApp.chosenTab; "history" and any unknown value fall through to the
        // Profile screen, and every branch finishes this activity so tabs replace each other
        // instead of stacking.
        if(MyApp.chosenTab.equals("friends")){

            displayFBFriends();

        }else if(MyApp.chosenTab.equals("settings")){

            displaySettings();

        }else if(MyApp.chosenTab.equals("points")){

            displayPoints();

        }else{
            Intent i = new Intent(ProfilePoints.this, Profile.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Choosing the points tab again starts a new instance of this screen and finishes the current
     * one, which reloads all its data.
     */
    public void displayPoints(){
        // Friends, settings and points all set fromSettings before leaving; the history path in
        // openNewActivity does not.
        MyApp.fromSettings = true;
        Intent intent = new Intent(this, ProfilePoints.class);
        startActivity(intent);
        finish();
    }

    public void displaySettings(){
        MyApp.fromSettings = true;
        Intent intent = new Intent(this, ProfileSettings.class);
        startActivity(intent);
        finish();
    }

    public void displayFBFriends(){
        MyApp.fromSettings = true;
        Intent intent = new Intent(this, ProfileFriends.class);
        startActivity(intent);
        finish();
    }

    //utility methods

    public String extractName(StandingsCell s){
        // Builds a short display name; when first and last names are equal it treats the value as
        // a full name, so "Ana Lopez" gives "Ana L." from the text up to the first space plus one
        // letter, and "Ana" gives "Ana".
        String retorno = "";
        if(s.firstName.equals(s.lastName)){
            if(s.firstName.contains(" ")){
                int pos = s.firstName.indexOf(" ");
                // Needs at least one character after the first space; for "Ana " the space is at 3
                // and the length 4 is less than 5, so the result stays "".
                if(s.firstName.length() >= pos+2){
                    retorno = s.firstName.substring(0,pos+2) + ".";
                }
            }
            else{
                retorno = s.firstName;
            }
        }
        else{
            // Different names give the first name plus the last name's initial, "Ana" and "Lopez"
            // giving "Ana L."; an empty last name leaves just "Ana".
            retorno = s.firstName;
            if(s.lastName.length() >= 1){
                retorno = retorno + " " + s.lastName.substring(0,1) + ".";
            }
        }
        return retorno;
    }

    /**
     * An empty argument means the user's own profile, opened with no extras and with this screen
     * finished; any other value is passed as the email of the profile to show in "other_user"
     * mode.
     */
    public void openProfile(String userToOpen){
        Intent ii = new Intent(ProfilePoints.this, Profile.class);
        if(!userToOpen.equals("")){
            ii.putExtra("mode","other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);
        if(userToOpen.equals("")){
            finish();
        }
    }

    //social actions treatments

    public void treatAction(String action){

        // Each key is tested in its own if; the keys are distinct, so at most one branch runs and
        // found records whether any did.
        boolean found = false;

        // The Facebook, Twitter and Instagram actions post add_points as soon as the page is
        // opened, without waiting for the user to actually follow or like.
        if(action.equals("like-us-on-facebook")){

            facebookBtnClicked();
            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.LikeUsToComplete), Toast.LENGTH_LONG).show();
            addPoints(action);
            found = true;

        }

        if(action.equals("follow-us-on-twitter")){

            twitterBtnClicked();
            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.TapFollowToComplete), Toast.LENGTH_LONG).show();
            addPoints(action);
            found = true;

        }

        if(action.equals("follow-us-on-instagram")) {

            instagramBtnClicked();
            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.TapFollowToComplete), Toast.LENGTH_LONG).show();
            addPoints(action);
            found = true;

        }

        // Opens the post screen and awards points at once; checkinClicked already finishes this
        // activity.
        if(action.equals("create-first-post")) {
            checkinClicked(null);
            addPoints(action);
            found = true;
            finish();
        }

        // Points for feedback are awarded later, from the survey dialog's positive button, not
        // here.
        if(action.equals("give-us-feedback")) {
            checkInAppRate();
            found = true;
        }

        // Points for an invite are posted inside inviteClicked, and only when the invite dialog
        // can be shown.
        if(action.equals("invite-a-friend")) {
            inviteClicked(null);
            found = true;
        }

        // Unlike create-first-post, this one posts no points from here.
        if(action.equals("create-a-post")) {
            checkinClicked(null);
            found = true;
            finish();
        }

        if(action.equals("rate-us-on-the-store")) {
            addPoints(action);
            rateUsOnStore();
            found = true;
        }

        if(action.equals("become-banter-ambassador")) {
            addPoints(action);
            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.becomeAmbassador), Toast.LENGTH_LONG).show();
            openAmbassador();
            found = true;
        }

        // Refetching right away redraws the actions list; the refetch triggered by the add_points
        // reply later reflects the awarded state.
        if(found){
            downloadAvailableTasks();
        }else{

            Toast.makeText(MyApp.getContext(), "oops! There is no treatment for this action", Toast.LENGTH_SHORT).show();

        }
    }

    public void openAmbassador(){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/examplesocialambassadors/")));
    }

    //invoking actions

    public void facebookBtnClicked(){



        // Tries the Facebook app's own link scheme first; if no app handles it, startActivity
        // throws and the web page opens instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"));
            startActivity(intent);
        } catch(Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleSocial")));
        }

    }

    public void instagramBtnClicked(){

        Uri uri = Uri.parse("http://instagram.com/_u/examplesocial");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        // Restricting the intent to the Instagram app makes startActivity throw when that app is
        // missing, which sends control to the browser fallback.
        likeIng.setPackage("com.instagram.android");

        try {
            startActivity(likeIng);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplesocial")));
        }

    }

    public void twitterBtnClicked(){

        // Same app-first, browser-fallback pattern as the Facebook action, using the Twitter app's
        // link scheme.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplesocial"));
            startActivity(intent);
        } catch(Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/examplesocial")));
        }

    }

    /**
     * Sets the shared Communicator status before opening the post screen in "no-points" mode, then
     * finishes this screen.
     */
    public void checkinClicked(View v){
        Communicator.getInstance().setStatus("didRefreshTile");
        Intent intent = new Intent(this, Precheckin.class);
        intent.putExtra("mode", "no-points");
        startActivity(intent);
        finish();
    }

    public void feedBtnClicked(View v){
        Intent intent = new Intent(this, Feed.class);
        startActivity(intent);
        finish();
    }

    public void filterBtnClicked(View v){
        Intent intent = new Intent(this, ChatsOpen.class);
        startActivity(intent);
        finish();
    }

    public void listViewBtnClicked(View v){
        overridePendingTransition(0, R.anim.push_down_out);
        Intent intent = new Intent(this, Discoverer.class);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the rating dialog activity and then immediately shows the survey dialog on top of
     * this screen; any exception from either is printed and otherwise ignored.
     */
    public void checkInAppRate(){

        try{
            Intent intent = new Intent(this, RateDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            showSurveyDialog();


        }catch (Exception e){
            e.printStackTrace();
        }


    }

    public void showSurveyDialog(){
        if(MyApp.getParameterByField("rate_survey_text").equals("")){

        }

        // The negative button only dismisses; the positive one awards the feedback points and
        // opens the survey page in WebViewActivity, falling back to a fixed page when the
        // configured survey URL is empty.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.youreAwesome))
                .setMessage(MyApp.getParameterByField("rate_survey_text"))
                .setNegativeButton(getResources().getString(R.string.notNow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String url = MyApp.getParameterByField("rate_survey_url");

                        if(url.equals("")){
                            url = "http://www.examplesocial.example";
                        }

                        addPoints("give-us-feedback");

                        Intent intent = new Intent(MyApp.getContext(), WebViewActivity.class);
                        intent.putExtra("websiteToLoad", url);
                        startActivity(intent);

                    }
                })
                .show();

    }

    public void inviteClicked(View v){

        // Makes sure the Facebook SDK is initialized before AppInviteDialog is queried.
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(MyApp.getContext());
        }

        String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        String previewImageUrl = "http://www.examplesocial.example/images/FacebookInviteImages_AndroidInviteImage.png";

        // When the invite dialog can't be shown nothing happens at all, so no points are posted;
        // when it can, points are posted as soon as it is shown, whether or not an invite is sent.
        if (AppInviteDialog.canShow()) {

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();

            AppInviteDialog.show(this, content);

            addPoints("invite-a-friend");
        }

    }

    public void rateUsOnStore(){

        // Opens the app's store page through the market scheme; with no store app installed, the
        // ActivityNotFoundException becomes a short toast.
        Uri uri = Uri.parse("market://details?id=com.examplesocial.app");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MyApp.getContext(), "Sorry, couldn't launch the market", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Sends the action key as "operation"; the server's reply comes back tagged "add_points" and,
     * on success, refreshes actions and standings.
     */
    public void addPoints(String action){
        try {
            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("operation", action);
            PostRequester pRequest = new PostRequester("add_points", token, true, this, "add_points");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void banterPrizesClicked(View v){

        // Only opens the rewards screen when the last rewards reply marked the message as
        // clickable.
        if(textBanterPrizes.isClickable()){
            Intent intent = new Intent(MyApp.getContext(), ProfilePointsRewards.class);
            startActivity(intent);
        }

    }

    public void moreScreenBtnClicked(View v){
        overridePendingTransition(R.anim.slide_in_left, R.anim.push_down_out);
        Intent intent = new Intent(this, ProfileSettings.class);
        startActivity(intent);
        finish();
    }

}
