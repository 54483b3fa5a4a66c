/*
 * First onboarding screen. It makes sure location, contacts and storage-write permissions are
 * held, then registers with Communicator, starts location updates and posts a "start" tracking
 * event. On API 23 and up these steps run from go, either right away or after the permission
 * dialog returns with all three granted; a denial shows a toast naming the first missing
 * permission and closes the screen. Below API 23 the steps run directly in onCreate. The screen
 * finishes once Communicator reports the user is in.
 */
package com.raltavel.around;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.managers.MyLocationManager;
import com.thebanterapp.banter.R;

import org.json.JSONObject;

public class OnboardingInitial extends BaseActivity implements Communicator.CommunicatorListener, PostRequester.PostResponder {

    TextView textLogIn, textSignUp;
    TextView textHeader1, textHeader2;

    /**
     * Only INITIAL_REQUEST is passed to requestPermissions; the other codes serve as reasons
     * passed to closeMe.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int CAMERA_REQUEST = 1338;
    private static final int CONTACTS_REQUEST = 1339;
    private static final int LOCATION_REQUEST = 1340;
    private static final int WRITE = 1341;
    /**
     * The three permissions checked by canAccessLocation, canAccessContacts and canAccessWrite;
     * all must be granted for go to proceed.
     */
    private static final String[] INITIAL_PERMS={Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_initial);
        makeAssociations();
        // Newer than LOLLIPOP_MR1 means API 23 or above, where permissions are granted at run
        // time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!canAccessLocation() || !canAccessContacts() || !canAccessWrite()) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            } else go();
        } else {
            // Same steps as go but without the permission check, since hasPermission is true below
            // API 23.
            Communicator.getInstance().setListener(this);
            initializeGPS();
            sendTracker("start");
        }

    }

    public void makeAssociations() {
        textLogIn = (TextView) findViewById(R.id.textLogIn);
        textSignUp = (TextView) findViewById(R.id.textSignUp);
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        textHeader2 = (TextView) findViewById(R.id.textHeader2);
        textLogIn.setTypeface(MyApp.typefaceGothic);
        textSignUp.setTypeface(MyApp.typefaceGothic);
        textHeader1.setTypeface(MyApp.typefaceGothic);
        textHeader2.setTypeface(MyApp.typefaceGothic);
    }

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean canAccessCamera() {
        return(hasPermission(Manifest.permission.CAMERA));
    }

    private boolean canAccessContacts() {
        return(hasPermission(Manifest.permission.READ_CONTACTS));
    }

    private boolean canAccessWrite() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Below API 23 permissions come with the install, so any permission counts as held.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(Build.VERSION.SDK_INT<Build.VERSION_CODES.M ||
                PackageManager.PERMISSION_GRANTED==
                        ContextCompat.checkSelfPermission(MyApp.getContext(), perm));
    }

    public void initializeGPS() {
        MyLocationManager myLocationManager = MyLocationManager.getInstance();
        // Clears the stored location first, so a fix from before onboarding is not reused.
        myLocationManager.clearMyLocation();
        myLocationManager.connectLocationClient(this);
    }

    public void loginClicked(View v) {
        openSignLog("login");
    }

    public void signupClicked(View v) {
        openSignLog("signup");
    }

    private void openSignLog(String mode) {
        Intent intent = new Intent(this, OnboardingSignLog.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    /**
     * Callback from Communicator, registered in go. The screen closes only when the status is
     * "userIn".
     */
    public void communicatorStatusChanged() {
        if(Communicator.getInstance().getStatus().equals("userIn"))
            finish();
    }

    public void sendTracker(String action) {
        JSONObject jsonToSend = new JSONObject();
        try{
            // Fixed placeholder, since no user is signed in at this point.
            jsonToSend.put("username", "not-yet-available");
            jsonToSend.put("event", "boarding");
            JSONObject jsonData = new JSONObject();
            jsonData.put("action", action);
            // The data object is sent as a JSON string inside the outer object, not as a nested
            // object.
            jsonToSend.put("data", jsonData.toString());
            PostRequester pRequest = new PostRequester("event_tracker", jsonToSend, true, this, "event_tracker");
            pRequest.sendAsyncPOSTgetFeed();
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

    /**
     * Ignores grantResults and asks the system again for each permission. The first missing one,
     * in the order contacts, location, write, picks the message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == INITIAL_REQUEST) {
            if (canAccessContacts() && canAccessWrite() && canAccessLocation()) {
                go();
            } else {
                if (!canAccessContacts())
                    closeMe(CONTACTS_REQUEST);
                else if(!canAccessLocation())
                    closeMe(LOCATION_REQUEST);
                else
                    closeMe(WRITE);
            }
        }
    }

    /**
     * Picks the message for the reason code, appends " Please retry" and finishes. An unknown code
     * gives just " Please retry".
     */
    public void closeMe(int reason) {
        String message = "";
        if (reason == WRITE)
            message = "Sorry, but Banter needs to locate temporary files and needs to be granted permission to WRITE to STORAGE.";

        if(reason == LOCATION_REQUEST)
            message = "Sorry, Banter needs to be granted permission to use the GPS.";

        if(reason == CONTACTS_REQUEST)
            message = "Sorry, Banter needs to be granted permission to read your contacts. We will not contact them without letting you know first.";
        message += " Please retry";
        Toast.makeText(MyApp.getContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }

    public void go() {
        // Checked again, so go never starts the flow while any of the three permissions is
        // missing.
        if(canAccessContacts() && canAccessLocation() && canAccessWrite()) {
            Communicator.getInstance().setListener(this);
            initializeGPS();
            sendTracker("start");
        }
    }

}
