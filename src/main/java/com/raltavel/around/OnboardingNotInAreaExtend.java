/*
 * Follow-up screen for a user whose area is not covered. It greets the user by first name, names
 * the area from MyApp.unsupportedArea, and offers skip or invite. Skip posts a "skip" tracking
 * event and opens MapActivity. Invite posts an "add_points" request and an "invite" event, sets
 * MyApp's share mode and message, and opens MapActivity with InviteFriends2 on top. Both paths
 * finish this screen, and the server replies are ignored.
 */
package com.raltavel.around;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.Locale;

import org.json.JSONObject;

public class OnboardingNotInAreaExtend extends BaseActivity implements PostRequester.PostResponder {

    TextView textHeader1, textHeader2;
    TextView textSkip, textInvite;
    TextView textInTheMeanTime, textMoreUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_not_in_area_extend);
        makeAssociations();
    }

    public void makeAssociations() {
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        textHeader2 = (TextView) findViewById(R.id.textHeader2);
        textSkip = (TextView) findViewById(R.id.textSkip);
        textInvite = (TextView) findViewById(R.id.textInvite);
        textInTheMeanTime = (TextView) findViewById(R.id.textInTheMeanTime);
        textMoreUsers = (TextView) findViewById(R.id.textMoreUsers);
        textHeader1.setTypeface(MyApp.typefaceGothic);
        textHeader2.setTypeface(MyApp.typefaceGothic);
        textSkip.setTypeface(MyApp.typefaceGothic);
        textInvite.setTypeface(MyApp.typefaceGothic);
        textInTheMeanTime.setTypeface(MyApp.typefaceGothic);
        textMoreUsers.setTypeface(MyApp.typefaceGothic);
        textHeader1.setText(getResources().getString(R.string.welcomeComa) + " " + UserManager.getInstance().currentUser.first_name);
        // The area is uppercased with Locale.ENGLISH, so "lisbon" shows as "LISBON" between the
        // two strings.
        textHeader2.setText(getResources().getString(R.string.notFullySupported) + " " + MyApp.unsupportedArea.toUpperCase(Locale.ENGLISH) + " " + getResources().getString(R.string.yet));
    }

    public void skipClicked(View v) {
        sendTracker("skip");
        displayMapActivity();
    }

    public void inviteClicked(View v) {
        // Points are requested before the tracker event and the invite screen start; neither
        // request is awaited.
        addPointsForInvite();
        sendTracker("invite");
        inviteFriends();
    }

    private void displayMapActivity() {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        finish();
    }

    public void inviteFriends() {
        MyApp.modeToShare = "shareApp";
        MyApp.messageToShare = getResources().getString(R.string.messageToShare);
        // MapActivity is started first so it sits under InviteFriends2 in the back stack.
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        intent = new Intent(this, InviteFriends2.class);
        startActivity(intent);
        finish();
    }

    /**
     * Consumes every key press, Back included, so the user must choose skip or invite.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    public void sendTracker(String action) {
        JSONObject jsonToSend = new JSONObject();
        try{
            jsonToSend.put("username", UserManager.getInstance().currentUser.email);
            jsonToSend.put("event", "boarding");
            JSONObject jsonData = new JSONObject();
            // Falls back to "unsupported" when no area was entered on the previous screen.
            if(!MyApp.unsupportedArea.equals(""))
                jsonData.put("area", MyApp.unsupportedArea);
            else
                jsonData.put("area", "unsupported");
            jsonData.put("action", action);
            jsonToSend.put("data", jsonData.toString());
            PostRequester pRequest = new PostRequester("event_tracker", jsonToSend, true, this, "event_tracker");
            pRequest.sendAsyncPOSTgetFeed();
            // Shown once the event is queued; this class's response handlers are empty, and the
            // screen finishes right after.
            showProgressDialog2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }

    public void addPointsForInvite() {
        JSONObject jsonToSend = new JSONObject();
        try{
            jsonToSend.put("username", UserManager.getInstance().currentUser.email);
            jsonToSend.put("operation", "invite-a-friend");
            PostRequester pRequest = new PostRequester("add_points", jsonToSend, true, this, "add_points");
            pRequest.sendAsyncPOSTgetFeed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
