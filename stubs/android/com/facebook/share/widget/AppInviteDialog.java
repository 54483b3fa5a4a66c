// Stand-in for the Facebook SDK's AppInviteDialog (a sign-in service that can't be had here):
// show() opens the SDK's screen (FacebookActivity), which puts up a plain AlertDialog saying what
// the invite would share. canShow() is true once FacebookSdk is initialised, unless a test chose
// otherwise with setCanShow.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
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
        activity.startActivity(new Intent(activity, FacebookActivity.class)
                .putExtra("applink_url", content.getApplinkUrl())
                .putExtra("preview_image_url", content.getPreviewImageUrl()));
    }
}
