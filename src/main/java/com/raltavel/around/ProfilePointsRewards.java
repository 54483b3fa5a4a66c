/*
 * Lists the current user's rewards fetched from the server, lets the user open one to redeem it,
 * and offers navigation and point-earning actions. downloadRewards posts the user's email and
 * language under the tag "get_rewards_for_user". handlePostResponse stops the swipe-refresh
 * spinner, parses listOfRewards into RewardsCell objects and installs a fresh RewardsAdapter.
 * Tapping a row's lower zone sends that row's message, shown status and id to Redeemer, and an OK
 * result from there triggers a new download. The invite and survey actions request points through
 * addPoints, whose replies come back through the same response handler.
 */
package com.raltavel.around;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.dialogs.RateDialog;
import com.raltavel.managers.UserManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePointsRewards extends BaseActivity implements PostRequester.PostResponder {

    ListView listOfRewards;
    /**
     * Replaced with a new list on each successful rewards response.
     */
    ArrayList<RewardsCell> rewardsList;
    RewardsAdapter rewardsAdapter;
    ImageView imageArrow;
    private SwipeRefreshLayout swipeContainer;



    /**
     * Views and the refresh listener are set up before the first download, because the response
     * handler uses swipeContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_of_rewards);

        makeAssociations();

        bondSwipeList();

        downloadRewards();


    }

    public void makeAssociations()
    {
        listOfRewards = (ListView) findViewById(R.id.listOfRewards);
        imageArrow = (ImageView) findViewById(R.id.imageArrow);

    }


    public void bondSwipeList()
    {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // A pull to refresh sends a new request; the spinner stops in handlePostResponse.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // setRefreshing(false) is called once the response arrives
                downloadRewards();
            }
        });

    }

    /**
     * The request and the response share the tag "get_rewards_for_user", which handlePostResponse
     * matches. A JSONException while building the body is printed and no request is sent.
     */
    public void downloadRewards()
    {
        try {

            JSONObject token = new JSONObject("{\"username\":\""+ UserManager.getInstance().currentUser.email+"\"}");
            token.put("language",MyApp.getLanguage());
            PostRequester pRequest = new PostRequester("get_rewards_for_user", token, true, this, "get_rewards_for_user");
            pRequest.AsyncPOSTGetValidActions();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the spinner for every response, including add_points ones. The list is only replaced
     * when the tag matches, there is no error message and the lowercased "response" field contains
     * "ok". Otherwise the previous list stays on screen.
     */
    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        swipeContainer.setRefreshing(false);
        if (responseTag.equals("get_rewards_for_user")) {
            if ((errorMsg == null)) {
                try {
                    String response = result.getString("response");
                    if (response.toLowerCase().contains("ok")) {
                        JSONArray jList = result.getJSONArray("listOfRewards");
                        this.rewardsList = new ArrayList<>();
                        for (int i = 0; i < jList.length(); i++) {
                            RewardsCell item = new RewardsCell();
                            JSONObject jItem = jList.getJSONObject(i);
                            item.updateFromJSON(jItem);
                            rewardsList.add(item);
                        }
                        // A new adapter bound to the new list replaces the old one, so every row
                        // is rebuilt.
                        rewardsAdapter = new RewardsAdapter(this, R.layout.cell_rewards, rewardsList);

                        listOfRewards = (ListView) findViewById(R.id.listOfRewards);
                        listOfRewards.setAdapter(rewardsAdapter);
                        listOfRewards.invalidate();

                        rewardsAdapter.notifyDataSetChanged();

                    }

                } catch (JSONException jE) {
                    jE.printStackTrace();
                }

            }
        }
    }

    /**
     * Responses with a plain string result are ignored.
     */
    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {

    }


    /**
     * Plain data for one reward; each field starts as an empty string, so a missing value shows as
     * blank.
     */
    public class RewardsCell {
        String description = "";
        String status = "";
        String message = "";
        String expiration = "";
        String notifyTo = "";
        String timestamp = "";
        String reward_id = "";

        /**
         * Keys are read in order, and a missing key stops the rest: later fields keep their
         * previous values and timestamp stays unset.
         */
        public void updateFromJSON(JSONObject j)
        {
            try {
                this.status = j.getString("status");
                this.message = j.getString("message");
                this.description = j.getString("description");
                this.expiration = j.getString("expiration");
                this.notifyTo = j.getString("notifyTo");
                this.reward_id = j.getString("reward_id");

                // Pending rewards show their expiration, the others their timestamp
                if (status.toLowerCase(Locale.ENGLISH).equals("redeempending"))
                {
                    // A pending reward shows its expiration with the prefix "Exp. ", and the words
                    // "Updated" and "Actualizado" are stripped from the converted time. If the key
                    // is missing, the text is blank.
                    try {
                        timestamp = j.getString("expiration");
                        timestamp = "Exp. "+Utils.getLocalTimeFromGMT(timestamp).replace("Updated", "").replace("Actualizado", "");
                    }
                    catch (JSONException jE)
                    {
                        jE.printStackTrace();
                        timestamp = "";
                    }

                }
                else {
                    // Any other status shows its own converted timestamp, stripped the same way,
                    // or a blank text when the key is missing.
                    try {
                        timestamp = j.getString("timestamp");
                        timestamp = Utils.getLocalTimeFromGMT(timestamp).replace("Updated", "").replace("Actualizado", "");
                    }
                    catch (JSONException jE)
                    {
                        jE.printStackTrace();
                        timestamp = "";
                    }
                }

            }catch (JSONException jE)
            {
                jE.printStackTrace();
            }
        }


    }

    /**
     * View holder stored in the tag of each row and of its lower zone, so the click listener can
     * read the row's message, id and shown status.
     */
    public class RewardsVisualCell {
        TextView textDescription;
        TextView textRedeem;
        ImageView imageRedeem;
        TextView textTime;
        String textMessage;
        String reward_id;

    }


    /**
     * Binds RewardsCell items to rows of the given layout, showing a status badge that depends on
     * each reward's status.
     */
    public class RewardsAdapter extends ArrayAdapter<RewardsCell> {

        private int layoutResourceId;
        private Context context;
        private ArrayList<RewardsCell> data;

        public RewardsAdapter(Context context, int layoutResourceId,
                                     ArrayList<RewardsCell> data) {

            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }
        /**
         * Two view types, the first row and all others, although both use the same layout.
         */
        @Override
        public int getViewTypeCount() {

            return 2;
        }

        /**
         * Position 0 is type 0 and every other position is type 1, so a view recycled from the
         * first row is only reused at position 0.
         */
        @Override
        public int getItemViewType(int position) {

            return position == 0 ? 0 : 1;
        }

        /**
         * Counts the same list that was handed to the superclass.
         */
        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Inflates a row and builds its holder on first use; otherwise it reuses the holder stored
         * in the recycled row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RewardsVisualCell cell;
            RelativeLayout rowPanel;

            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                cell = new RewardsVisualCell();
                cell.textDescription = (TextView)row.findViewById(R.id.textDescription);
                cell.textRedeem = (TextView) row.findViewById(R.id.textRedeem);
                cell.imageRedeem = (ImageView) row.findViewById(R.id.imageRedeem);
                cell.textTime = (TextView) row.findViewById(R.id.textTime);
                cell.textMessage = "";
                cell.reward_id = "";
                rowPanel = (RelativeLayout) row.findViewById(R.id.lowerzone);
                row.setTag(cell);
                rowPanel.setTag(cell);

            }
            else
            {
                cell = (RewardsVisualCell)row.getTag();
                rowPanel = (RelativeLayout) row.findViewById(R.id.lowerzone);
                row.setTag(cell);
                rowPanel.setTag(cell);
            }

            final RewardsCell dataToDisplay = data.get(position);

            if (dataToDisplay != null)
            {
                // Holder fields are rewritten on each bind, so a recycled row's listener sees this
                // position's data.
                cell.textMessage = dataToDisplay.message;
                cell.reward_id = dataToDisplay.reward_id;

                cell.textDescription.setText(dataToDisplay.description);

                // Lowercased with Locale.ENGLISH, so the comparison does not depend on the device
                // locale.
                if (dataToDisplay.status.toLowerCase(Locale.ENGLISH).equals("redeempending"))
                {
                    cell.textRedeem.setText(Utils.translation("Redeem"));
                    cell.imageRedeem.setImageResource(R.drawable.tab_green_floating);
                    cell.imageRedeem.setVisibility(View.VISIBLE);
                    cell.textRedeem.setVisibility(View.VISIBLE);
                } else if (dataToDisplay.status.toLowerCase(Locale.ENGLISH).equals("redeemed"))
                {
                    cell.textRedeem.setText(Utils.translation("Redeemed"));
                    cell.imageRedeem.setImageResource(R.drawable.tab_gray_floating);
                    cell.imageRedeem.setVisibility(View.VISIBLE);
                    cell.textRedeem.setVisibility(View.VISIBLE);
                }
                else // Some other stuff
                {
                    // Other statuses get their translated text, but the text and the badge are
                    // both hidden.
                    cell.textRedeem.setText(Utils.translation(dataToDisplay.status));
                    cell.imageRedeem.setVisibility(View.GONE);
                    cell.textRedeem.setVisibility(View.GONE);
                }


                cell.textTime.setText(dataToDisplay.timestamp);

                // A new listener is attached on every bind; it reads the holder from the tag at
                // click time instead of capturing dataToDisplay.
                rowPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        RewardsVisualCell vC = (RewardsVisualCell) v.getTag();
                        // Passes the label as displayed, which dealWithRewardMessage maps back to
                        // a status.
                        ProfilePointsRewards.this.dealWithRewardMessage(vC.textMessage, vC.textRedeem.getText().toString(), vC.reward_id);
                    }
                });


            }
            return row;
        }

    }

    public void openNewActivity()
    {
    }

    /**
     * Utils.detranslation maps the shown label back, and the result is lowercased in the English
     * locale. Request code 1 is matched in onActivityResult.
     */
    public void dealWithRewardMessage(String message, String status, String reward_id)
    {
        Intent ii = new Intent(this, Redeemer.class);
        ii.putExtra("status", Utils.detranslation(status).toLowerCase(Locale.ENGLISH));
        ii.putExtra("reward_id", reward_id);
        ii.putExtra("message", message);
        startActivityForResult(ii, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redeemer answered OK, so the list is fetched again to show the new status.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            downloadRewards();

        }

    }

    /**
     * An empty string opens the user's own profile and closes this screen. Any other value opens
     * that user's profile and keeps this screen behind it.
     */
    public void openProfile(String userToOpen)
    {
        Intent ii = new Intent(this, Profile.class);
        if (!userToOpen.equals("")) {
            ii.putExtra("mode", "other_user");
            ii.putExtra("email", userToOpen);
        }
        startActivity(ii);
        if (userToOpen.equals("")) {
            finish();
        }
    }

    /**
     * Sets the "didRefreshTile" status on Communicator before opening Precheckin in "no-points"
     * mode, which Precheckin passes on to PreCheckinStep2.
     */
    public void checkinClicked(View v)
    {
        Communicator.getInstance().setStatus("didRefreshTile");

        Intent intent = new Intent(this, Precheckin.class);
        intent.putExtra("mode", "no-points");
        startActivity(intent);
        finish();
    }

    public void feedBtnClicked(View v)
    {
        Intent intent = new Intent(this, Feed.class);
        startActivity(intent);
        finish();
    }

    public void filterBtnClicked(View v)
    {
        overridePendingTransition(R.anim.slide_in_right, R.anim.push_down_out);
        Intent intent = new Intent(this, ChatsOpen.class);
        startActivity(intent);
        finish();
    }

    /**
     * Finishes first, then sets the exit animation and opens Discoverer.
     */
    public void listViewBtnClicked(View v)
    {
        finish();
        overridePendingTransition(0, R.anim.push_down_out);
        Intent intent = new Intent(this, Discoverer.class);
        startActivity(intent);
    }

    /**
     * Opens RateDialog with CLEAR_TOP and then shows the survey dialog over this activity at once.
     * Any exception is only printed.
     */
    public void checkInAppRate()
    {
        try {
            Intent intent = new Intent(this, RateDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            showSurveyDialog();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The title and buttons come from resources and the message from the "rate_survey_text"
     * parameter. The positive button requests "give-us-feedback" points and opens the
     * "rate_survey_url" page in WebViewActivity.
     */
    public void showSurveyDialog()
    {
        if(MyApp.getParameterByField("rate_survey_text").equals(""))
        {
        }
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.youreAwesome)).setMessage(MyApp.getParameterByField("rate_survey_text"))
                .setNegativeButton(getResources().getString(R.string.notNow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String url = MyApp.getParameterByField("rate_survey_url");

                // Falls back to a default page when the parameter is empty.
                if (url.equals("")) {
                    url = ("http://www.app.example");
                }
                addPoints("give-us-feedback");
                Intent intent = new Intent(MyApp.getContext(), WebViewActivity.class);
                intent.putExtra("websiteToLoad", url);
                startActivity(intent);

            }
        }).show();
    }

    /**
     * Initializes the Facebook SDK on demand. The invite dialog only opens when
     * AppInviteDialog.canShow() is true, and "invite-a-friend" points are requested right after it
     * opens, whether or not an invite is sent.
     */
    public void inviteClicked(View v)
    {
        if(!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(MyApp.getContext());
        }
        String appLinkUrl, previewImageUrl;

        appLinkUrl = "https://fb.me/APP_LINK_ID";
        previewImageUrl = "http://www.app.example/images/FacebookInviteImages_AndroidInviteImage.png";

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
            addPoints("invite-a-friend");
        }
    }

    /**
     * Opens the store listing through a market URI; when no app handles it, a toast is shown
     * instead of a crash.
     */
    public void rateUsOnStore()
    {
        Uri uri = Uri.parse("market://details?id=com.thebanterapp.banter");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MyApp.getContext(), "Sorry, couldn't launch the market", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the user's email and the action name under the tag "add_points". The reply reaches
     * handlePostResponse, which for this tag only stops the spinner.
     */
    public void addPoints(String action)
    {
        try {

            JSONObject token = new JSONObject("{\"username\":\"" + UserManager.getInstance().currentUser.email + "\"}");
            token.put("operation", action);
            PostRequester pRequest = new PostRequester("add_points", token, true, this, "add_points");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void arrowBackClicked(View v)
    {
        finish();
    }

}
