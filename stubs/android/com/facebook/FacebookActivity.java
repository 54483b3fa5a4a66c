// Stand-in for the Facebook SDK's FacebookActivity (a sign-in service that can't be had here),
// the SDK's own screen for its dialogs: it shows the app invite that AppInviteDialog.show()
// hands it as a plain AlertDialog, and closes when the dialog does. Being its own activity, the
// invite stays up when the screen that asked for it finishes.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Invite Facebook friends")
                .setMessage("Would share the app link " + getIntent().getStringExtra("applink_url")
                        + " with the preview image " + getIntent().getStringExtra("preview_image_url"))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
