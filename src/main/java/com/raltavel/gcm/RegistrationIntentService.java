/*
 * onHandleIntent runs on the service's worker thread: it fetches the instance token for the sender
 * id, then posts it with the user's e-mail and platform android. The post answers later through
 * handlePostResponse, while a failure before it is reported at once. Both paths end in
 * registrationComplete, which records the outcome and broadcasts.
 */
package com.raltavel.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers the device for push messages and tells the backend its token (register_gcm_token).
 * Whether the backend took it is stored in the default preferences (sentTokenToServer), then
 * REGISTRATION_COMPLETE is broadcast locally for MapActivity's receiver.
 */
public class RegistrationIntentService extends IntentService implements PostRequester.PostResponder {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // A blocking network call, allowed because IntentService does not run it on the main
            // thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token: " + token);

            JSONObject jsonToSend = new JSONObject();
            jsonToSend.put("username", UserManager.getInstance().currentUser.email);
            jsonToSend.put("token", token);
            jsonToSend.put("platform", "android");
            PostRequester pRequest = new PostRequester("register_gcm_token", jsonToSend, true, this, "register_gcm_token");
            pRequest.AsyncPOSTGetValidActions();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            registrationComplete(false);
        }
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        if (responseTag.equals("register_gcm_token")) {
            // Sent only for a response of ok in any letter case; a null result or any other
            // response stores false.
            registrationComplete(result != null
                    && result.optString("response").toLowerCase(Locale.ENGLISH).equals("ok"));
        }
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }

    /** The reply comes after the service has stopped, so the application's context is used. */
    private void registrationComplete(boolean sent) {
        // apply writes to disk in the background, but readers of the preferences already see the
        // new value when the broadcast goes out.
        PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        LocalBroadcastManager.getInstance(MyApp.getContext())
                .sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
