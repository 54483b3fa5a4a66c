// Stand-in for the Facebook SDK's AppInviteDialog (a sign-in service that can't be had here):
// show() puts up a plain AlertDialog saying what the invite would share. canShow() is true once
// FacebookSdk is initialised, unless a test chose otherwise with setCanShow.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {

    private static Boolean canShowChoice;

    private AppInviteDialog() {
    }

    /** For tests: true or false fixes canShow(); null returns to the default. */
    public static synchronized void setCanShow(Boolean canShow) {
        canShowChoice = canShow;
    }

    public static synchronized boolean canShow() {
        return canShowChoice != null ? canShowChoice : FacebookSdk.isInitialized();
    }

    public static void show(Activity activity, AppInviteContent content) {
        new AlertDialog.Builder(activity)
                .setTitle("Invite Facebook friends")
                .setMessage("Would share the app link " + content.getApplinkUrl()
                        + " with the preview image " + content.getPreviewImageUrl())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
