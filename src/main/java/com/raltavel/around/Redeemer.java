/*
 * Shows one reward's message and status from the intent extras. For a redeemable status it offers
 * a button that posts redeem_reward for the signed-in user. handlePostResponse re-enables the
 * button and either finishes with RESULT_OK on an "ok" reply or shows the reply's text.
 */
package com.raltavel.around;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems a reward (extras status, reward_id, message): shows the reward's message and, while the
 * reward waits to be redeemed ("redeem", from the rewards list's label), redeems it with the
 * server (redeem_reward). A redeemed reward returns RESULT_OK, so the rewards list reloads.
 */
public class Redeemer extends BaseActivity implements PostRequester.PostResponder {
    private static final String TAG = "Redeemer";

    String status = "";
    String reward_id = "";
    String message = "";
    TextView textRedeem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redeemer);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            status = extras.getString("status", "");
            reward_id = extras.getString("reward_id", "");
            message = extras.getString("message", "");
        }

        ((TextView) findViewById(R.id.textMessage)).setText(message);
        textRedeem = (TextView) findViewById(R.id.textRedeem);
        TextView textStatus = (TextView) findViewById(R.id.textStatus);
        // Both "redeem" and "redeempending" keep the button. "redeemed" or any other status,
        // including "" when extras are missing, hides it.
        if (status.equals("redeem") || status.equals("redeempending")) {
            textStatus.setText(R.string.rewardToRedeem);
        } else {
            textStatus.setText(status.equals("redeemed") ? getString(R.string.rewardRedeemed) : getString(R.string.rewardNotRedeemable));
            textRedeem.setVisibility(View.GONE);
        }
    }

    public void redeemClicked(View v) {
        try {
            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("reward_id", reward_id);
            // The button is disabled so a second tap cannot send another request while one is
            // pending; any reply enables it again.
            textRedeem.setEnabled(false);
            PostRequester pRequest = new PostRequester("redeem_reward", token, true, this, "redeem_reward");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void closeClicked(View v) {
        finish();
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        if (responseTag.equals("redeem_reward")) {
            textRedeem.setEnabled(true);
            // A failure or a null result gives somethingWentWrong. Otherwise this is the server's
            // response text, or "" when the reply has no response key, which does not count as ok.
            String response = errorMsg != null || result == null ? getString(R.string.somethingWentWrong) : result.optString("response");
            Log.d(TAG, "redeem " + reward_id + ": " + response);
            // Lowercasing with Locale.ENGLISH makes "OK" match whatever the device's locale is.
            if (response.toLowerCase(Locale.ENGLISH).equals("ok")) {
                Toast.makeText(MyApp.getContext(), R.string.rewardRedeemedToast, Toast.LENGTH_SHORT).show();
                // The result is set before finish, so the calling rewards list receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(MyApp.getContext(), response, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }
}
