/*
 * Invitation prompt with three choices: invite from contacts, send an app invite through the
 * Facebook SDK, or dismiss. The contacts path stores a share mode and message in static fields of
 * MyApp before opening InviteFriendsTwilio; the Facebook path builds AppInviteContent from a fixed
 * app link and preview image. Each choice finishes the screen.
 */
package com.raltavel.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.InviteFriendsTwilio;
import com.raltavel.around.MyApp;
import com.raltavel.managers.UserManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.thebanterapp.banter.R;

import org.json.JSONObject;

public class InviteDialog extends BaseActivity {


    TextView textInvite;
    ImageView imageBackground;
    TextView textInviteFB;
    TextView textNotNow;
    TextView textHighlight1;
    TextView textHighlight2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite_dialog);

        makeAssociations();
    }


    /**
     * Binds the views and gives the five text labels the shared gothic typeface held by MyApp.
     */
    public void makeAssociations(){
        textInvite = (TextView) findViewById(R.id.textInvite);
        textHighlight1 = (TextView) findViewById(R.id.textHighlight1);
        textHighlight2 = (TextView) findViewById(R.id.textHighlight2);
        imageBackground = (ImageView) findViewById(R.id.imageBackground);
        textInviteFB = (TextView) findViewById(R.id.textInviteFB);
        textNotNow = (TextView) findViewById(R.id.textNotNow);


        textInvite.setTypeface(MyApp.typefaceGothic);
        textHighlight1.setTypeface(MyApp.typefaceGothic);
        textHighlight2.setTypeface(MyApp.typefaceGothic);
        textInviteFB.setTypeface(MyApp.typefaceGothic);
        textNotNow.setTypeface(MyApp.typefaceGothic);
    }
    public void onContactsClicked(View v){
        // These statics are set before startActivity so they are in place when the next screen
        // starts.
        MyApp.modeToShare = "shareApp";
        MyApp.messageToShare = "Party Time! You should download Banter! \nhttps://play.google.com/store/apps/details?id=com.thebanterapp.banter";

        Intent intent = new Intent(this, InviteFriendsTwilio.class);
        startActivity(intent);
        finish();
    }
    public void onFBClicked(View v){
        // Create the app invite content for Facebook.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(MyApp.getContext());
        }

        String appLinkUrl = "https://fb.me/APP_LINK_ID";
        String previewImageUrl = "http://www.chatservice.example/images/FacebookInviteImages_AndroidInviteImage.png";


        // When the invite dialog cannot be shown nothing is displayed, yet the screen still
        // finishes below.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }
        finish();
    }
    /**
     * Adds nothing to the default back handling, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void notNowClicked(View v){
        finish();
    }

    /**
     * Builds a properties object with the user's email and the event name, adding Id, Message and
     * Step only for non-empty values, e.g. ("Invite", "", "", "2") gives User, Event and Step. A
     * null argument throws NullPointerException, which the catch logs.
     */
    public void sendMixPanel(String Event, String event_id, String event_name, String step){
        try{
            JSONObject props = new JSONObject();
            props.put("User", UserManager.getInstance().currentUser.email );
            props.put("Event", Event);
            if(!event_id.equals("")){
                props.put("Id", event_id);
            }
            if(!event_name.equals("")){
                props.put("Message", event_name);
            }
            if(!step.equals("")){
                props.put("Step", step);
            }

        }catch(Exception e){
            Log.d("Exception", "Send Mixpanel InviteDialog");
            e.printStackTrace();
        }
    }

}
