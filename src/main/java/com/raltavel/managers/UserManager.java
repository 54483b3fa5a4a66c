/*
 * A single shared manager that holds the signed-in User in memory and saves it to shared
 * preferences as JSON text under UserData, with the friends list under FriendsData.
 * loadLocalUserData rebuilds currentUser from the stored text. loadLocalFriendsData only fills
 * friends into an existing currentUser, so it must run after the user is loaded. Updates change
 * the in-memory user first and then save it. Logout removes the stored keys, clears the likes
 * cache and clears the Facebook access token.
 */
package com.raltavel.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.raltavel.around.MyApp;
import com.raltavel.around.MyApp2;
import com.raltavel.around.Utils;
import com.raltavel.models.User;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager
{
    private static final String PREF_NAME           = "com.raltavel.around";
    private static final String kUserData           = "UserData";
    private static final String kFriendsData        = "FriendsData";


    // Class variables
    private static UserManager  instance    = null;
    /**
     * A null value means logged out, which is what isLoggedIn checks.
     */
    public User                 currentUser = null;




    private UserManager(){}

    /**
     * Synchronized so that two threads calling this at the same time cannot create two instances.
     */
    public static synchronized UserManager getInstance()
    {
        if (instance == null)
            instance = new UserManager();

        return instance;
    }



    /*************************************
     *
     * User data
     *
     *************************************
     */

    public void loadLocalUserData(){
        SharedPreferences sharedPrefs = null;
        String jsonUserData = null;
        Context context = null;

        context = MyApp.getContext();
        sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            jsonUserData = sharedPrefs.getString(kUserData, null);

            Log.d("BanterUserIssue", "UserManager.loadLocalUserData not null");
        }

        // If the key is missing or the JSON is bad, currentUser is left as it was, not reset to
        // null.
        if(jsonUserData != null) {
            try {
                Log.d("BanterUserIssue", "UserManager.loadLocalUserData not null 2");
                JSONObject jsonObject;
                jsonObject = new JSONObject(jsonUserData);
                currentUser = new User(jsonObject);

            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
                e.printStackTrace();
            }
        }

    }

    public void loadLocalFriendsData(){
        SharedPreferences sharedPrefs = null;
        String jsonFriendsData = null;
        Context context = null;

        context = MyApp2.getContext();
        sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null)
            jsonFriendsData = sharedPrefs.getString(kFriendsData, null);

        if(jsonFriendsData != null) {
            try {
                JSONArray friends = new JSONArray(jsonFriendsData);


                // If no user is loaded, the stored friends are silently ignored.
                if(friends != null && currentUser != null) {
                    currentUser.updateFriendsList(friends);
                }


            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), e.toString());
                e.printStackTrace();
            }
        }

    }


    public void updateLocalUserData(JSONObject userJson){

        // The first call builds the user from the JSON; later calls merge the JSON into the
        // existing object.
        if(currentUser == null)
            currentUser = new User(userJson);
        else
            currentUser.updateData(userJson);

        SharedPreferences sharedPrefs = null;
        Context context = null;

        context = MyApp2.getContext();
        sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if(sharedPrefs != null && currentUser != null){
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            // Reloading depends on this text parsing back through new User(JSONObject) in
            // loadLocalUserData.
            prefsEditor.putString(kUserData, currentUser.toString());
            prefsEditor.commit();
        }

    }

    public void updateLocalFriendsData(){

        if(currentUser == null)
            return;

        SharedPreferences sharedPrefs = null;
        Context context = null;

        context = MyApp2.getContext();
        sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if(sharedPrefs != null && currentUser != null){
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString(kFriendsData, currentUser.friendsToString());
            prefsEditor.commit();

            // The friends timestamp is set only after the commit, and only when a user exists.
            currentUser.lastUpdateFriends = Utils.hora_actual();
        }

    }



    public void logoutUser(){

        SharedPreferences sharedPrefs = null;
        Context context = null;

        context = MyApp2.getContext();
        sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if(sharedPrefs != null){
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.remove(kUserData);
            prefsEditor.remove(kFriendsData);
            prefsEditor.remove("userPhoto");

            (new LikesCache()).clearCache();

            prefsEditor.commit();
        }

        // The in-memory user is cleared even if the preferences could not be opened.
        currentUser = null;

        try {
            // The SDK is initialized first so that clearing the token does not run on an
            // uninitialized SDK. Any failure is logged and otherwise ignored.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(MyApp.getContext());
            }
            AccessToken.setCurrentAccessToken(null);

        } catch (Exception e){
            e.printStackTrace();
        }
    }




    /*************************************
     *
     * Helpers
     *
     *************************************
     */

    public boolean isLoggedIn(){
        return (currentUser != null);
    }
}
