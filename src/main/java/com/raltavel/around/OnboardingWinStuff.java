/*
 * Offers a new user three choices: skip, invite friends, or check in at a bar. Each choice first
 * posts a "boarding" event to "event_tracker" and then opens MapActivity and finishes. Inviting
 * also posts an "add_points" request and places the invite screen above the map. Both post
 * handlers are empty, so replies are ignored. Back goes to the map as well.
 */
package com.raltavel.around;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import org.json.JSONObject;

public class OnboardingWinStuff extends BaseActivity implements Communicator.CommunicatorListener, PostRequester.PostResponder {
    TextView text50Points1;
    TextView text50Points2;
    TextView textAtBar;
    TextView textHeader1;
    TextView textHeader2;
    TextView textInvite;
    TextView textSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getExtras();
        setContentView(R.layout.onboarding_win_stuff);
        makeAssociations();
    }

    /*** ASSOCIATIONS ***/

    public void makeAssociations(){
        textInvite = (TextView) findViewById(R.id.textInvite);
        textAtBar = (TextView) findViewById(R.id.textAtBar);
        textSkip = (TextView) findViewById(R.id.textSkip);
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        textHeader2 = (TextView) findViewById(R.id.textHeader2);
        text50Points1 = (TextView) findViewById(R.id.text50Points1);
        text50Points2 = (TextView) findViewById(R.id.text50Points2);

        textInvite.setTypeface(MyApp.typefaceGothic);
        textAtBar.setTypeface(MyApp.typefaceGothic);
        textSkip.setTypeface(MyApp.typefaceGothic);
        textHeader1.setTypeface(MyApp.typefaceGothic);
        textHeader2.setTypeface(MyApp.typefaceGothic);
        text50Points1.setTypeface(MyApp.typefaceGothic);
        text50Points2.setTypeface(MyApp.typefaceGothic);


    }

    /*** ON-CLICKS ***/

    public void skipClicked(View v){
        sendTracker("skipped");
        displayMapActivity();
    }

    public void inviteClicked(View v){
        sendTracker("invite");
        // Both asynchronous posts are started before inviteFriends finishes the activity; their
        // replies are ignored, so nothing waits on them.
        addPointsForInvite();
        inviteFriends();
        finish();
    }

    public void atBarClicked(View v){
        sendTracker("atBar");
        // MyApp.forInitialCheckin and the "type" extra "AtBar" are set for MapActivity to read
        // when it starts.
        MyApp.forInitialCheckin = true;
        Intent intent = new Intent(this,MapActivity.class);
        intent.putExtra("type","AtBar");
        startActivity(intent);
        finish();
    }

    /*** OPEN OTHER ACTIVITIES ***/

    private void displayMapActivity(){
        Intent intent;
        intent = new Intent(this,MapActivity.class);
        startActivity(intent);
        finish();
    }

    public void inviteFriends(){
        // The map is started first so it sits beneath InviteFriends2 on the back stack. The static
        // share mode and message are set before InviteFriends2 is launched.
        MyApp.modeToShare = "shareApp";
        Intent intent = new Intent(this,MapActivity.class);
        startActivity(intent);
        MyApp.messageToShare = "Party Time! You should download Hubbub! \nhttps://play.google.com/store/apps/details?id=com.example.app";
        Intent intent2 = new Intent(this,InviteFriends2.class);
        startActivity(intent2);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens the map and finishes instead of returning to the previous onboarding screen;
        // other keys keep their default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            displayMapActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*** Communicator ***/

    @Override
    public void communicatorStatusChanged(){
    }

    /* Send trackers */
    public void sendTracker(String action){
        // Posts the current user's email as username, event "boarding", and a data field that is a
        // JSON string rather than a nested object. Example: skip sends data
        // {"area":"supported","action":"skipped"}. Any exception, including a null current user,
        // is only logged.
        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("username",UserManager.getInstance().currentUser.email);
            jsonToSend.put("event","boarding");
            JSONObject jsonData = new JSONObject();
            jsonData.put("area","supported");
            jsonData.put("action",action);
            jsonToSend.put("data",jsonData.toString());
            PostRequester pRequest = new PostRequester("event_tracker",jsonToSend,true,this,"event_tracker");
            pRequest.sendAsyncPOSTgetFeed();
            showProgressDialog2();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /* Add points for invite */
    public void addPointsForInvite(){
        JSONObject jsonToSend = new JSONObject();
        try {
            // Requests the "invite-a-friend" points operation keyed by the user's email. Unlike
            // sendTracker, it shows no progress dialog.
            jsonToSend.put("username",UserManager.getInstance().currentUser.email);
            jsonToSend.put("operation","invite-a-friend");
            PostRequester pRequest = new PostRequester("add_points",jsonToSend,true,this,"add_points");
            pRequest.sendAsyncPOSTgetFeed();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /* Post Request Handler */
    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {}

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {}
}
