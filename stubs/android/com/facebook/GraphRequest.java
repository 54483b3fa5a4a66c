// Stand-in for the Facebook SDK's GraphRequest (a sign-in service that can't be had here): "me"
// and "my friends" are answered from the one account in stubs/facebook/account.json, read on a
// background thread; the callback runs on the main thread. email, birthday and friends are given
// only when the token holds the email, user_birthday and user_friends permissions.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public class GraphRequest {

    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback meCallback,
                         GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** A failed request hands the callback null. */
    public void executeAsync() {
        // executeAsync returns nothing here, unlike the SDK's, which returns a
        // GraphRequestAsyncTask.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Answers come from the local account.json file, not from the Graph API over
                    // the network.
                    JSONObject account = readAccount();
                    return meCallback != null ? me(account) : friends(account);
                } catch (IOException | JSONException | FacebookException e) {
                    Log.d(TAG, "Graph request failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (meCallback != null) {
                    meCallback.onCompleted((JSONObject) result, new GraphResponse());
                } else if (friendsCallback != null) {
                    friendsCallback.onCompleted((JSONArray) result, new GraphResponse());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static JSONObject readAccount() throws IOException, JSONException {
        File file = new File(System.getProperty("standin.data", "stubs/backend"), "../facebook/account.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath().normalize()), StandardCharsets.UTF_8));
    }

    private JSONObject me(JSONObject account) throws JSONException {
        checkToken();
        // With no fields parameter, isAsked lets every key through, so the whole account comes
        // back. The Graph API instead returns only default fields such as id and name.
        String fields = parameters.getString("fields");
        JSONObject result = new JSONObject();
        Iterator<String> keys = account.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("friends") && isAsked(fields, key) && isGranted(key)) {
                result.put(key, account.get(key));
            }
        }
        return result;
    }

    private JSONArray friends(JSONObject account) throws JSONException {
        checkToken();
        String fields = parameters.getString("fields");
        JSONArray result = new JSONArray();
        JSONArray friends = account.optJSONArray("friends");
        if (friends == null || !accessToken.getPermissions().contains("user_friends")) {
            return result;
        }
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            JSONObject shown = new JSONObject();
            Iterator<String> keys = friend.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (isAsked(fields, key)) {
                    shown.put(key, friend.get(key));
                }
            }
            result.put(shown);
        }
        return result;
    }

    private void checkToken() {
        if (accessToken == null) {
            throw new FacebookException("No access token");
        }
    }

    /** id is always returned, as a Graph object always names itself. */
    private static boolean isAsked(String fields, String key) {
        if (fields == null || key.equals("id")) {
            return true;
        }
        for (String field : fields.split(",")) {
            if (field.trim().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGranted(String key) {
        if (key.equals("email")) {
            return accessToken.getPermissions().contains("email");
        }
        if (key.equals("birthday")) {
            return accessToken.getPermissions().contains("user_birthday");
        }
        return true;
    }
}
