/*
 * Hosts an invisible Facebook login button that asks for email, friends and birthday permissions,
 * then fetches the user's profile and friend list and hands both to loginHandler. Login results
 * reach the registered callback through callbackManager, which onActivityResult feeds. If email
 * permission is missing, the handler is called at once with whatever userData and listOfFriends
 * hold. Otherwise getUserData runs a Graph "me" request whose callback stores userData and starts
 * getListOfFriends, and that callback stores the list and calls the handler. Cancel and error are
 * only logged.
 */
package com.raltavel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.raltavel.around.MyApp;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.thebanterapp.banter.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookButtonFragment extends Fragment{

    private static final String TAG = "FacebookButtonFragment";
    /**
     * Created in onCreate and passed to both the login button and onActivityResult, so that login
     * results reach the callback registered in onCreateView.
     */
    CallbackManager callbackManager;
    /**
     * Both fields are filled only by the Graph callbacks and stay null until then, so an early
     * handler call passes nulls.
     */
    JSONObject userData;
    JSONArray listOfFriends;


    /**
     * Set by the host; it must be non-null before any login completes, because both success paths
     * call it directly.
     */
    public FacebookLoginHandler loginHandler;

    public interface FacebookLoginHandler {
        void didLoginToFacebook(JSONObject fbUserData, JSONArray listOfFriends);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised here, before onCreateView builds the LoginButton.
        FacebookSdk.sdkInitialize(MyApp.getContext());
        callbackManager = CallbackManager.Factory.create();

    }


    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState)
    {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_facebook_login, container, false);


        // Defines the FB login button actions
        final LoginButton authButton = (LoginButton) view.findViewById(R.id.facebookLoginBtn);
        // Routing the login through this fragment sends its result to this fragment's
        // onActivityResult.
        authButton.setFragment(this);
        authButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // With alpha 0 and no compound drawables the button is invisible but still takes touches.
        authButton.setAlpha(0.0f);
        // Email is requested but the user can decline it, which onSuccess checks.
        authButton.setReadPermissions("email", "user_friends", "user_birthday");
        authButton.setBackgroundResource(R.drawable.transparentfieldgreen);


        // Callback registration
        authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                final AccessToken accessToken = loginResult.getAccessToken();
                // Check if the email permission was given by the user
                if(!accessToken.getPermissions().contains("email"))
                {
                    Toast.makeText(MyApp.getContext(), "Email is needed. Drop us an email to discuss why", Toast.LENGTH_SHORT).show();
                    // No Graph request runs on this path, so the handler gets the fields as they
                    // stand, null on a first login.
                    loginHandler.didLoginToFacebook(userData, listOfFriends);
                    
                }else
                {
                    getUserData(accessToken);
                }

            }

            @Override
            public void onCancel() {
                Log.d("Error","There was an error");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("Error","There was an error");
            }
        });


        return view;
    }


    public void getUserData(final AccessToken accessToken)
    {
        // The request runs asynchronously, and its callback chains to getListOfFriends, so the
        // handler is called only after both requests finish.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {



                        // The object is stored as given; the response is not inspected here.
                        userData = object;

                        // Retrieve the list of friends
                        getListOfFriends(accessToken);


                    }

                });

        // We set parameters to the GraphRequest using a Bundle.
        Bundle parameters = new Bundle();
        // Only these profile fields are requested from the "me" endpoint.
        parameters.putString("fields", "email,first_name,last_name,birthday,name,link,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void getListOfFriends(AccessToken accessToken)
    {

        // Runs only from getUserData's callback, so userData is already set when this callback
        // calls the handler.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                accessToken,
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(
                            JSONArray object,
                            GraphResponse response) {
                        // Application code for users friends
                        listOfFriends = object;

                        // Send user Data and List of Friends to the Activity
                        loginHandler.didLoginToFacebook(userData, listOfFriends);

                    }
                });

        Bundle parameters = new Bundle();
        // Fields requested for each friend entry.
        parameters.putString("fields", "email,id,name,link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * onStart, onResume, onPause, onDestroy and onSaveInstanceState only call super.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Forwarding to callbackManager is required; without it the login callbacks registered in
     * onCreateView never fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Include the callback to the onActivityResult
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
