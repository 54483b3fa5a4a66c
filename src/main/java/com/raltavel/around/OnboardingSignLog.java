/*
 * Runs the sign-up or log-in screen, choosing its labels and flow from the "mode" extra. It checks
 * an email and password form. In login mode it posts the credentials to "login"; otherwise it
 * passes them to the profile screen. A Facebook button fragment calls back into
 * didLoginToFacebook, which either forwards the Facebook user to the profile screen or makes it
 * the current user and posts a login through getNickName. Both login paths end in
 * handlePostResponse, which on "ok" saves the user, sets the shared Communicator status to
 * "userIn" and opens the map. onCreate registers the activity as Communicator listener, and
 * communicatorStatusChanged closes it on that status.
 */
package com.raltavel.around;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.fragments.FacebookButtonFragment;
import com.raltavel.managers.UserManager;
import com.raltavel.models.User;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.thebanterapp.banter.R;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingSignLog extends BaseActivity
        implements FacebookButtonFragment.FacebookLoginHandler, PostRequester.PostResponder,
        Communicator.CommunicatorListener {
    /**
     * Holds the bundle passed to onCreate so configureFBStuff can tell a first start (null) from a
     * restore. That decides whether it adds a new button fragment or looks up the one the fragment
     * manager recreated.
     */
    public Bundle outterSavedInstanceState;


    /* Basic Views */
    EditText editEmail;
    EditText editPassword;
    TextView textFacebook;
    TextView textHeader1;
    TextView textTermsAndPolicy;
    TextView textTerms;
    TextView textPolicy;
    TextView textDash;
    TextView textSubmit;


    /**
     * Read from the "mode" extra. makeAssociations treats any value but "signup" as login for the
     * labels, while submitClicked and getNickName test for "login" themselves.
     */
    String mode = "";
    /**
     * Filled by validateForm with the message of the failing check and shown as a toast by
     * submitClicked; it is reset to "" on each validation.
     */
    String errorMessage = "";

    /* Facebook related */
    private FrameLayout facebookButtonLayout;
    private FacebookButtonFragment facebookButtonFragment;
    /**
     * Facebook user kept between didLoginToFacebook and openProfile("facebook"), which copies its
     * fields into the profile intent.
     */
    User tempUser;

    /*** ACTIVITY LIFE CYCLE ***/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_sign_log);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("mode");
        }

        // Must be stored before configureFBStuff runs, because that method reads it to decide
        // between adding and finding the fragment.
        outterSavedInstanceState = savedInstanceState;
        makeAssociations();
        Communicator.getInstance().setListener(this);
        configureFBStuff();
    }

    /*** ASSOCIATIONS ***/

    public void makeAssociations(){
        editEmail = (EditText) findViewById(R.id.editEmail);
        editPassword = (EditText) findViewById(R.id.editPassword);
        textFacebook = (TextView) findViewById(R.id.textFacebook);
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        textTermsAndPolicy = (TextView) findViewById(R.id.textTermsAndPolicy);
        textDash = (TextView) findViewById(R.id.textDash);
        textTerms = (TextView) findViewById(R.id.textTerms);
        textPolicy = (TextView) findViewById(R.id.textPolicy);
        textSubmit = (TextView) findViewById(R.id.textSubmit);

        editEmail.setTypeface(MyApp.typefaceGothic);
        editPassword.setTypeface(MyApp.typefaceGothic);
        textFacebook.setTypeface(MyApp.typefaceGothic);
        textHeader1.setTypeface(MyApp.typefaceGothic);
        textTermsAndPolicy.setTypeface(MyApp.typefaceGothic);
        textTerms.setTypeface(MyApp.typefaceGothic);
        textPolicy.setTypeface(MyApp.typefaceGothic);
        textSubmit.setTypeface(MyApp.typefaceGothic);

        // Sign-up shows the password as visible text. Login replaces the terms line with the
        // onlyIf text and hides the dash, terms and policy links.
        if(mode.equals("signup")){
            textHeader1.setText(R.string.signup);
            textFacebook.setText(R.string.signupWFB);
            editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            textHeader1.setText(R.string.login);
            textFacebook.setText(R.string.loginWFB);
            textTermsAndPolicy.setText(getResources().getString(R.string.onlyIf));
            textDash.setVisibility(View.GONE);
            textTerms.setVisibility(View.GONE);
            textPolicy.setVisibility(View.GONE);
        }
    }

	/*** FACEBOOK ***/

    /* Setup button */
    public void configureFBStuff()
    {
        facebookButtonLayout =(FrameLayout)findViewById(R.id.activity_login_facebook_btn_fragment);
        // Only a fresh start adds a new fragment. After a restore the fragment manager has already
        // recreated it in the container, so it is looked up by id instead of being added twice.
        if (null == outterSavedInstanceState) {
            // Add the fragment on initial activity setup
            facebookButtonFragment = new FacebookButtonFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_login_facebook_btn_fragment, facebookButtonFragment)
                    .commit();
        } else {
            // Or set the fragment from restored state info
            facebookButtonFragment = (FacebookButtonFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.activity_login_facebook_btn_fragment);
        }

        // The login handler is a plain field and is not restored, so it is reattached on both
        // paths. The null check covers a restore where no fragment is found in the container.
        if(null != facebookButtonFragment){
            facebookButtonFragment.loginHandler = this;
        }
    }

    /* Called after the Facebook login with the user info, or null if none was obtained */
    @Override
    public void didLoginToFacebook(JSONObject graphUser, JSONArray friendsList) {
        // With no graph user, the cached Facebook access token is cleared, initializing the SDK
        // first if needed, and the user is told an email is required.
        if(graphUser == null){
            try {
                if(!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(MyApp.getContext());
                }
                AccessToken.setCurrentAccessToken(null);
            } catch (Exception e){
                e.printStackTrace();
            }
            showNoEmailDialog();
        } else {
            User u = new User();

            // Each field is read on its own so a missing key leaves only that field null. A
            // missing email also raises the no-email dialog, but processing continues.
            try { u.birthday = graphUser.getString("birthday"); } catch (JSONException e) { }
            try { u.email = graphUser.getString("email"); } catch (JSONException e) { showNoEmailDialog(); }
            try { u.first_name = graphUser.getString("first_name"); } catch (JSONException e) { }
            try { u.last_name = graphUser.getString("last_name"); } catch (JSONException e) { }
            try { u.gender = graphUser.getString("gender"); } catch (JSONException e) { }
            try { u.name = graphUser.getString("name"); } catch (JSONException e) { }
            try { u.profile_id = graphUser.getString("id"); } catch (JSONException e) { }
            try {
                u.updateFriendsList(friendsList);
                MyApp.globalListOfFriends = u.ListOfFriends;
            } catch (Exception e){ }


                // A sign-up with a numeric Facebook id goes to the profile screen to finish
                // registering. Every other case becomes the current user and is logged in by
                // getNickName. Example: profile_id "12345" in signup mode opens the profile; the
                // same id in login mode posts a login.
                if(mode.equals("signup") && Utils.isNumeric(u.profile_id)){
                    tempUser = u;
                    openProfile("facebook");
                } else {
                    showProgressDialog(null,"Loading your Account Info",false);
                    UserManager.getInstance().currentUser = u;
                    getNickName();
                }

            // Builds event properties from the current user. Any exception here, such as a null
            // current user on the sign-up branch, is only logged.
            try {
                JSONObject props = new JSONObject();
                props.put("FBLogin",UserManager.getInstance().currentUser.profile_id);
                props.put("FBEmail",UserManager.getInstance().currentUser.email);
            } catch (Exception e){
                Log.d("Exception","OnboardingSign.didLoginToFacebook");
                e.printStackTrace();
            }
        }
    }


    /*** POST REQUESTS ***/
    public void getNickName() {

        JSONObject jsonToSend = new JSONObject();
        // Sends the login post unless this is a sign-up with a numeric profile id, the same case
        // didLoginToFacebook routes to the profile screen. The reply arrives in handlePostResponse
        // under the "login" tag.
        if(mode.equals("login") || !Utils.isNumeric(UserManager.getInstance().currentUser.profile_id)) {
            try {
                jsonToSend.put("email", UserManager.getInstance().currentUser.email);
                jsonToSend.put("profile_id", UserManager.getInstance().currentUser.profile_id);
                showProgressDialog2();
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            PostRequester pRequest = new PostRequester("login", jsonToSend, true, this, "login");
            pRequest.sendAsyncPOSTgetFeed();
        }
    }

    /* Post Request Handler */
    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // Both progress dialogs are dismissed before the tag is checked, so any reply, including
        // an unknown tag or an error, clears the spinner.
        dismissProgressDialog();
        dismissProgressDialog2();
        try {
            if(responseTag.equals("login")) {
                try {
                    dismissProgressDialog();
                    dismissProgressDialog2();
                    // The reply must be JSON with a "response" string. It is lowercased with the
                    // English locale so "OK" or "Ok" also succeed whatever the device language.
                    // Any other value is shown to the user as the toast text. A parse error is
                    // only logged and leaves the user on this screen.
                    JSONObject jO = new JSONObject(result);
                    String retorno = jO.getString("response");
                    if (retorno.toLowerCase(Locale.ENGLISH).equals("ok")) {
                        Toast.makeText(MyApp.getContext(), "Successfully logged in", Toast.LENGTH_LONG).show();
                        User user = new User();
                        // Takes whatever is typed in the password field, which can be empty after
                        // a Facebook login.
                        user.password =  editPassword.getText().toString();
                        user.updateFromJSON(jO);
                        UserManager.getInstance().updateLocalUserData(user.toJSON());
                        // "userIn" is the status communicatorStatusChanged checks before finishing
                        // this screen.
                        Communicator.getInstance().setStatus("userIn");
                        displayMapActivity();

                    } else {
                        Toast.makeText(MyApp.getContext(), retorno, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException jE) {
                    jE.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {}

    /*** ON-CLICKS ***/


    public void submitClicked(View v){
        // Login mode posts the typed email and password. Sign-up skips the server and hands both
        // to the profile screen, where registration continues.
        if(validateForm()) {
            JSONObject jsonToSend = new JSONObject();
            if(mode.equals("login")) {
                try {
                    jsonToSend.put("email", editEmail.getText().toString());
                    jsonToSend.put("password", editPassword.getText().toString());
                    showProgressDialog2();
                } catch (JSONException jE) {
                    jE.printStackTrace();
                }
                PostRequester pRequest = new PostRequester("login", jsonToSend, true, this, "login");
                pRequest.sendAsyncPOSTgetFeed();
            } else {
                openProfile("email");
            }
        } else {
            Toast.makeText(getApplicationContext(),errorMessage,Toast.LENGTH_SHORT).show();
        }
    }

    /* Opens an alert dialog informing there is no valid email found */
    public void showNoEmailDialog()
    {
        try{
            // Any exception while building or showing the dialog is logged instead of propagating.
            // The help button opens the support page in the web view; dismiss only closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setMessage(getResources().getString(R.string.emailRequired2));
            builder.setPositiveButton(getResources().getString(R.string.help),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayWebViewActivity("http://www.app.example/support");
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }catch(Exception e) {
            Log.d("Exception","User.showNoEmaildialog");
            e.printStackTrace();
        }

    }

    public void termsClicked(View v){
        displayWebViewActivity("http://www.app.example/termsofservice");
    }

    public void policyClicked(View v){
        displayWebViewActivity("http://www.app.example/privacy");
    }

    /*** OPEN OTHER ACTIVITIES ***/
    private void displayWebViewActivity(String url){
        // The URL travels as the "websiteToLoad" extra, the key WebViewActivity is given here.
        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("websiteToLoad",url);
        startActivity(intent);
    }

    private void displayMapActivity(){
        Intent intent;
        intent = new Intent(this,MapActivity.class);
        startActivity(intent);
        // Finishing removes the sign-in screen so back from the map does not return to it.
        finish();
    }

    private void displayFBFriends(){
        // A null list and an empty list both count as no friends and go straight to the map.
        // Otherwise the friends screen opens with fromSettings cleared.
        boolean noFriends = false;
        if (UserManager.getInstance().currentUser.ListOfFriends == null) {
            noFriends = true;
        }else if( UserManager.getInstance().currentUser.ListOfFriends.size() == 0){
            noFriends = true;
        }

        if(!noFriends) {
            Intent intent;
            MyApp.fromSettings = false;
            intent = new Intent(this,FBFriendsOnly.class);
            startActivity(intent);
        }  else  {
            displayMapActivity();
        }
    }

    private void openProfile(String localMode){
        Intent intent = new Intent(this,OnboardingProfile.class);
        intent.putExtra("mode",localMode);
        // Any mode but "facebook" sends the typed email and password with empty name, id, nickname
        // and phone fields. Facebook mode sends tempUser's fields plus birthday, which the email
        // path does not include.
        if(!localMode.equals("facebook")){
            intent.putExtra("email",editEmail.getText().toString());
            intent.putExtra("password",editPassword.getText().toString());
            intent.putExtra("firstName","");
            intent.putExtra("lastName","");
            intent.putExtra("profile_id","");
            intent.putExtra("nickName","");
            intent.putExtra("phoneNumber","");
        } else {
            intent.putExtra("email",tempUser.email);
            intent.putExtra("firstName",tempUser.first_name);
            intent.putExtra("lastName",tempUser.last_name);
            intent.putExtra("profile_id",tempUser.profile_id);
            intent.putExtra("password",tempUser.password);
            intent.putExtra("nickName",tempUser.nick_name);
            intent.putExtra("phoneNumber","");
            intent.putExtra("birthday",tempUser.birthday);
        }

        startActivity(intent);
    }



    public boolean validateForm(){
        // The checks run in order and each failure overwrites errorMessage, so the last failing
        // check wins. Example: a 35-character email with a short password reports emailTooLong
        // rather than passwordLength.
        errorMessage= "";


        if(!Utils.validPassword(editPassword.getText().toString())){
            errorMessage = getResources().getString(R.string.passwordLength);
        }


        // Rejects an empty field, the literal "EMAIL", and anything Utils.emailFormat refuses.
        if(editEmail.getText().toString().equals("") || editEmail.getText().toString().equals("EMAIL") || !Utils.emailFormat(editEmail.getText().toString())){
            errorMessage = getResources().getString(R.string.invalidEmail);
        }

        if(editEmail.getText().toString().length() > 30){
            errorMessage = getResources().getString(R.string.emailTooLong);
        }
        boolean retorno;
        if(errorMessage.equals("")){
            retorno = true;
        } else {
            retorno = false;
        }

        // Runs after retorno is set, so a diacritic forces false and its message replaces any
        // earlier one.
        if(hasDiacritics(editEmail.getText().toString()) || hasDiacritics(editPassword.getText().toString())){
            errorMessage = getResources().getString(R.string.noDiacritics);
            retorno = false;
        }
        return retorno;
    }


    public boolean hasDiacritics(String s){
        // NFD splits accented letters into a base letter plus a combining mark, for example "é"
        // into "e" and U+0301, which lies in the Combining Diacritical Marks block. The (?s) flag
        // lets .* cross line breaks, so a mark anywhere in the string is found.
        return Normalizer.normalize(s, Normalizer.Form.NFD).
                matches("(?s).*\\p{InCombiningDiacriticalMarks}.*");

    }

    /*** Communicator ***/

    /* Closes this screen once the user is logged in */
    @Override
    public void communicatorStatusChanged(){
        // Only the "userIn" status closes the screen; any other status is ignored.
        if(Communicator.getInstance().getStatus().equals("userIn")){
            finish();
        }
    }

    public void backClicked(View v){
        finish();
    }

    public void emailUsClicked(View v){
        // The message/rfc822 type limits the chooser to mail apps. If none is installed,
        // startActivity throws ActivityNotFoundException, which becomes a toast.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"contact@app.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.oops));
        i.putExtra(Intent.EXTRA_TEXT   , getResources().getString(R.string.reset));
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MyApp.getContext(), "No email clients found", Toast.LENGTH_SHORT).show();
        }
    }


}
