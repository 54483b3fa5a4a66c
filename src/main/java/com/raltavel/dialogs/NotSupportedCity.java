/*
 * Offers four actions: invite from contacts via InviteFriends2, a Facebook SDK app invite, an
 * email draft to a fixed contact address through the system chooser, or close. The contacts path
 * stores a share mode and message in MyApp static fields before starting the next screen. Every
 * action finishes this screen right after starting its target.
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
import com.raltavel.around.InviteFriends2;
import com.raltavel.around.MyApp;
import com.raltavel.managers.UserManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.thebanterapp.banter.R;

import org.json.JSONObject;

public class NotSupportedCity extends BaseActivity {

    TextView textInviteFB;
    TextView textInviteFromCL;
    TextView textReachOut;
    ImageView imageClose;
    TextView textNoActivity;
    TextView textInviteOrEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.not_supported);

        makeAssociations();
    }


    /**
     * Binds six views and applies the gothic typeface held by MyApp to the five text labels.
     */
    public void makeAssociations(){
        textInviteFB = (TextView) findViewById(R.id.textInviteFB);
        textInviteFromCL = (TextView) findViewById(R.id.textInviteFromCL);
        textReachOut = (TextView) findViewById(R.id.textReachOut);
        imageClose = (ImageView) findViewById(R.id.imageClose);
        textNoActivity = (TextView) findViewById(R.id.textNoActivity);
        textInviteOrEmail = (TextView) findViewById(R.id.textInviteOrEmail);

        textInviteOrEmail.setTypeface(MyApp.typefaceGothic);
        textNoActivity.setTypeface(MyApp.typefaceGothic);
        textInviteFB.setTypeface(MyApp.typefaceGothic);
        textInviteFromCL.setTypeface(MyApp.typefaceGothic);
        textReachOut.setTypeface(MyApp.typefaceGothic);
    }

    public void onContactsClicked(View v){
        // Set before startActivity so the values are already in place when the contacts screen
        // starts.
        MyApp.modeToShare = "shareApp";
        MyApp.messageToShare = "Party Time! You should download Banter! \nhttps://play.google.com/store/apps/details?id=com.thebanterapp.banter";

        Intent intent = new Intent(this, InviteFriends2.class);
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


        // If the invite dialog cannot be shown, nothing appears but the screen still closes.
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
     * Keeps the default back behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void closeClicked(View v){
        finish();
    }

    public void reachOutClicked(View v){
        // ACTION_SEND with the recipient as a one-element EXTRA_EMAIL array, a fixed subject and
        // an empty body; the chooser, with an empty title, lets the user pick the app.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@chatservice.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Cheers from a banter user");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(intent, ""));

        // Finishes right after launching the chooser, so returning from the mail app does not come
        // back here.
        finish();
    }

    /**
     * Puts User and Event, then Id, Message and Step only when their arguments are non-empty, e.g.
     * an empty step leaves Step out. A null argument throws NullPointerException, which the catch
     * logs.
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
