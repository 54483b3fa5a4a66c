/*
 * Collects the first and last name on the last sign-up step and saves the account through
 * LoginClient, whose success and failure commands land in didSaveUser and didFail. onCreate copies
 * the earlier sign-up details from the intent extras into fields that submitClicked sends later.
 * In facebook mode they go out as a JSON user object plus a friends array; otherwise they go as a
 * User placed in UserManager before signup. didSaveUser treats a save flagged "Duplicate" in
 * MyApp.globaError as a failure; otherwise it stores the user, sets the Communicator status to
 * "userIn", opens the next screen and finishes.
 */
package com.raltavel.around;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.clients.LoginClient;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.raltavel.models.SupportedArea;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes the profile when signing up: the user's names, then the account is saved on the
 * server (save_user through LoginClient). An email sign-up goes on to the area question, a
 * Facebook one to the user's Facebook friends.
 */
public class OnboardingProfile extends BaseActivity {
    private static final String TAG = "OnboardingProfile";

    /* Basic Views */
    EditText editFirstName;
    EditText editLastName;
    TextView textHeader1;
    TextView textSubmit;

    /* Extras from OnboardingSignLog */
    String mode = "email";
    /**
     * These fields live for the whole activity, because submitClicked and didSaveUser read them
     * after onCreate has returned; the email also appears in the duplicate log line.
     */
    String email = "";
    String password = "";
    /**
     * Only the facebook path reads profileId (as the graph object's id) and birthday. Only the
     * email path reads password, nickName and phoneNumber.
     */
    String profileId = "";
    String nickName = "";
    String phoneNumber = "";
    String birthday = "";

    /*** ACTIVITY LIFE CYCLE ***/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_profile);
        // The views must be bound before the extras block, because that block writes the prefilled
        // names into editFirstName and editLastName.
        makeAssociations();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each extra falls back to the value its field starts with, so a missing key changes
            // nothing. Only a mode of exactly "facebook" selects the facebook branches; any other
            // value takes the email path.
            mode = extras.getString("mode", "email");
            email = extras.getString("email", "");
            password = extras.getString("password", "");
            profileId = extras.getString("profile_id", "");
            nickName = extras.getString("nickName", "");
            phoneNumber = extras.getString("phoneNumber", "");
            birthday = extras.getString("birthday", "");
            editFirstName.setText(extras.getString("firstName", ""));
            editLastName.setText(extras.getString("lastName", ""));
        }
    }

    /*** ASSOCIATIONS ***/

    public void makeAssociations(){
        editFirstName = (EditText) findViewById(R.id.editFirstName);
        editLastName = (EditText) findViewById(R.id.editLastName);
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        textSubmit = (TextView) findViewById(R.id.textSubmit);

        editFirstName.setTypeface(MyApp.typefaceGothic);
        editLastName.setTypeface(MyApp.typefaceGothic);
        textHeader1.setTypeface(MyApp.typefaceGothic);
        textSubmit.setTypeface(MyApp.typefaceGothic);
    }

    /*** ON-CLICKS ***/

    public void submitClicked(View v){
        // The names are trimmed so a name of only spaces counts as empty. For example, "  "
        // becomes "" and the toast stops the submit before any request or progress dialog.
        String firstName = editFirstName.getText().toString().trim();
        String lastName = editLastName.getText().toString().trim();
        if (firstName.equals("") || lastName.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.namesRequired, Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress dialog shown here is dismissed only in didSaveUser and didFail, so every
        // outcome of the request must reach one of them.
        showProgressDialog2();
        // PostRequester flags an email already taken here; it keeps the value until reset
        MyApp.globaError = null;
        // The first command is the success path and casts its param to User. The second is the
        // failure path and turns its param into text with String.valueOf, so a null param shows as
        // "null".
        LoginClient loginClient = new LoginClient(new BaseClient.Command() {
            @Override
            public void execute(Object param) {
                didSaveUser((User) param);
            }
        }, new BaseClient.Command() {
            @Override
            public void execute(Object param) {
                didFail(String.valueOf(param));
            }
        });

        if (mode.equals("facebook")) {
            JSONObject graphUser = new JSONObject();
            JSONArray friends = new JSONArray();
            // If a put throws, the exception is only printed, and whatever was filled so far is
            // still sent.
            try {
                graphUser.put("id", profileId);
                graphUser.put("email", email);
                graphUser.put("first_name", firstName);
                graphUser.put("last_name", lastName);
                // The full name joins both parts with one space, e.g. "Ana" and "Ruiz" give "Ana
                // Ruiz".
                graphUser.put("name", firstName + " " + lastName);
                graphUser.put("birthday", birthday == null ? "" : birthday);
                // When MyApp.globalListOfFriends is null the friends array is sent empty.
                // Otherwise each friend becomes an object with its profile_id as id plus its name.
                if (MyApp.globalListOfFriends != null) {
                    for (User.Friend f : MyApp.globalListOfFriends) {
                        friends.put(new JSONObject().put("id", f.profile_id).put("name", f.name));
                    }
                }
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            // Fetches the Facebook picture, then posts save_user
            loginClient.loginWithFacebook(graphUser, friends);
        } else {
            User user = new User();
            user.email = email;
            user.password = password;
            user.first_name = firstName;
            user.last_name = lastName;
            user.nick_name = nickName;
            user.phone = phoneNumber;
            // The current user is set before the request. didFail, and didSaveUser on a duplicate,
            // set it back to null.
            UserManager.getInstance().currentUser = user;
            loginClient.signup();
        }
    }

    public void backClicked(View v){
        finish();
    }

    /*** SIGN-UP RESULT ***/

    public void didSaveUser(User user) {
        dismissProgressDialog2();
        // The duplicate flag arrives through the success command, so it is checked first. In that
        // case nothing is stored, the status stays unchanged and the screen stays open for another
        // try.
        if ("Duplicate".equals(MyApp.globaError)) {
            Log.d(TAG, "Email already registered: " + email);
            UserManager.getInstance().currentUser = null;
            Toast.makeText(MyApp.getContext(), R.string.emailTaken, Toast.LENGTH_LONG).show();
            return;
        }
        // The user passed back by the client is stored through toJSON before the status changes to
        // "userIn".
        UserManager.getInstance().updateLocalUserData(user.toJSON());
        Communicator.getInstance().setStatus("userIn");

        if (mode.equals("facebook")) {
            displayFBFriends();
        } else {
            Intent intent = new Intent(this, OnboardingUnsupportedArea.class);
            intent.putExtra("area", guessArea());
            startActivity(intent);
        }
        // Finishing after the next screen starts takes this names step out of the back stack.
        finish();
    }

    public void didFail(String errorMsg) {
        dismissProgressDialog2();
        Log.d(TAG, "Sign-up failed: " + errorMsg);
        UserManager.getInstance().currentUser = null;
        // The failure text is shown exactly as the client passed it.
        Toast.makeText(MyApp.getContext(), errorMsg, Toast.LENGTH_LONG).show();
    }

    /*** OPEN OTHER ACTIVITIES ***/

    /* The Facebook friends, or with none the map with an invite offer over it */
    private void displayFBFriends(){
        // This reads ListOfFriends from the current user after the save. With a null or empty
        // list, MapActivity starts and FBNoFriendsOnly is started above it. MyApp.fromSettings is
        // cleared here, while Profile.openTab sets it true.
        if (UserManager.getInstance().currentUser.ListOfFriends != null
                && UserManager.getInstance().currentUser.ListOfFriends.size() > 0) {
            MyApp.fromSettings = false;
            startActivity(new Intent(this, FBFriendsOnly.class));
        } else {
            startActivity(new Intent(this, MapActivity.class));
            startActivity(new Intent(this, FBNoFriendsOnly.class));
        }
    }

    /* The supported area the device is in, else the first one the server lists */
    private String guessArea() {
        // Returns the description of the first area that contains the device location; while
        // scanning, area keeps the first non-empty description as a fallback. For example, with
        // areas A and B and the device in B, A is kept and then B is returned; with no location, A
        // is returned. A null list gives "".
        String area = "";
        Location l = MyLocationManager.getInstance().getMyLocation();
        if (MyApp.globalListSupportedAreas != null) {
            for (SupportedArea sA : MyApp.globalListSupportedAreas) {
                if (l != null && sA.isLocationInArea(l)) return sA.description;
                if (area.equals("")) area = sA.description;
            }
        }
        return area;
    }
}
