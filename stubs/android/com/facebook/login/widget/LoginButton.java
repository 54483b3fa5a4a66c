// Stand-in for the Facebook SDK's LoginButton (a sign-in service that can't be had here): a plain
// Button. A click signs in at once, granting every permission asked for plus public_profile. Like
// a sign-in screen's answer, the result comes back on the main thread through the set fragment's
// onActivityResult (or straight to the CallbackManager when no fragment is set), which hands it
// to the registered callback's onSuccess with the new current AccessToken.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private static final int REQUEST_CODE = 64206;
    private static final String EXTRA_PERMISSIONS = "permissions";

    private Fragment fragment;
    private List<String> readPermissions = new ArrayList<String>();
    private CallbackManager callbackManager;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = new ArrayList<String>(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    private void signIn() {
        final Intent answer = new Intent();
        ArrayList<String> granted = new ArrayList<String>(readPermissions);
        if (!granted.contains("public_profile")) {
            granted.add("public_profile");
        }
        answer.putStringArrayListExtra(EXTRA_PERMISSIONS, granted);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, answer);
                } else if (callbackManager != null) {
                    callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, answer);
                }
            }
        });
    }
}
