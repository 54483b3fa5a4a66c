/*
 * Lets the signed-in user edit name, nickname, phone, password and photo; each change goes to the
 * server through LoginClient.modifyUser and ends in didSaveUser or didFail. Text fields are edited
 * in EditTextDialog, and fieldEditing records which field the shared didClickBtn callback applies
 * to. A password change takes two dialogs, old then new. The photo choice arrives from
 * GalleryCamera as a Communicator status, is kept in picked, and is acted on in onResume. The
 * picture comes back through onActivityResult and is scaled before it is saved.
 */
package com.raltavel.around;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.clients.LoginClient;
import com.raltavel.dialogs.EditTextDialog;
import com.raltavel.dialogs.GalleryCamera;
import com.raltavel.managers.UserManager;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import java.io.File;

/**
 * The profile's settings tab (the nav's "more"): the user's photo (from the camera or the gallery,
 * picked in GalleryCamera), name, nickname, phone and password, each saved with modify_user, and
 * logging out. Opening it clears the pending-notification flag the "more" icon shows.
 */
public class ProfileSettings extends BaseActivity implements Communicator.CommunicatorListener, EditTextDialog.EditTextDialogResponder {
    private static final String TAG = "ProfileSettings";
    /**
     * The two request codes tell the gallery result from the camera result in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1887;
    private static final int CAMERA_REQUEST = 1888;

    ImageView imageProfile;
    TextView textFirstName;
    TextView textLastName;
    TextView textNickname;
    TextView textPhone;
    /** The field the text dialog edits: first_name, last_name, nickname, phone, old_password or new_password. */
    String fieldEditing = "";
    /**
     * Holds the first dialog's answer until the new-password dialog returns.
     */
    String oldPassword = "";
    /** GalleryCamera's pick ("cameraPicked" or "galleryPicked"), opened once this screen is back on top. */
    String picked = "";
    /**
     * The file the camera is told to write into; its path is read back when CAMERA_REQUEST
     * returns.
     */
    File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_settings);

        imageProfile = (ImageView) findViewById(R.id.imageProfile);
        textFirstName = (TextView) findViewById(R.id.textFirstName);
        textLastName = (TextView) findViewById(R.id.textLastName);
        textNickname = (TextView) findViewById(R.id.textNickname);
        textPhone = (TextView) findViewById(R.id.textPhone);
        Profile.configureTabs(this, "settings");
        // Registered so that GalleryCamera's pick reaches communicatorStatusChanged; onDestroy
        // removes it.
        Communicator.getInstance().setListener(this);

        // The user has come to see what is new
        PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).edit().putBoolean("notificationsPending", false).apply();

        // showUser and the avatar task both read UserManager's currentUser, so it must be set when
        // this screen opens.
        showUser();
        new Profile.DownloadAvatarTask(imageProfile, UserManager.getInstance().currentUser.email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (picked.equals("cameraPicked")) {
            launchCamera();
        } else if (picked.equals("galleryPicked")) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
        }
        // picked is reset after use, so a later resume, such as returning from the camera or
        // gallery itself, does not open the picker again.
        picked = "";
    }

    @Override
    protected void onDestroy() {
        Communicator.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void showUser() {
        User user = UserManager.getInstance().currentUser;
        // Each row formats its label string with the stored value.
        textFirstName.setText(getString(R.string.firstNameIs, user.first_name));
        textLastName.setText(getString(R.string.lastNameIs, user.last_name));
        textNickname.setText(getString(R.string.nicknameIs, user.nick_name));
        textPhone.setText(getString(R.string.phoneIs, user.phone));
    }

    /*** ON-CLICKS ***/

    public void fieldClicked(View v) {
        User user = UserManager.getInstance().currentUser;
        // Only the four text rows lead to a dialog; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.textFirstName:
                editField("first_name", R.string.firstName, user.first_name);
                break;
            case R.id.textLastName:
                editField("last_name", R.string.lastName, user.last_name);
                break;
            case R.id.textNickname:
                editField("nickname", R.string.nickname, user.nick_name);
                break;
            case R.id.textPhone:
                editField("phone", R.string.phoneNumber, user.phone);
                break;
        }
    }

    public void passwordClicked(View v) {
        // The two-step password change starts with an empty dialog for the current password.
        editField("old_password", R.string.currentPassword, "");
    }

    public void photoClicked(View v) {
        startActivity(new Intent(this, GalleryCamera.class));
    }

    public void logoutClicked(View v) {
        Log.d(TAG, "Logging out " + UserManager.getInstance().currentUser.email);
        UserManager.getInstance().logoutUser();
        // The map closes on this; the next start finds no user and opens the onboarding
        Communicator.getInstance().setStatus("shutDown");
        finish();
    }

    public void arrowBackClicked(View v) {
        finish();
    }

    private void editField(String field, int titleId, String value) {
        // fieldEditing is set before the dialog shows, because didClickBtn gets only the value and
        // has no other way to know which field it belongs to.
        fieldEditing = field;
        new EditTextDialog(this, getString(titleId), value, getString(R.string.cancel), getString(R.string.save), this).show();
    }

    @Override
    public void didClickBtn(EditTextDialog dialog, View view, boolean isPositiveBtn, String value) {
        if (!isPositiveBtn) {
            return;
        }
        // The value is trimmed first, so "  " counts as empty in the checks below.
        value = value.trim();
        User user = UserManager.getInstance().currentUser;
        if (fieldEditing.equals("old_password")) {
            oldPassword = value;
            // The second dialog reuses this callback. Since fieldEditing is now new_password, its
            // answer goes to the next branch.
            editField("new_password", R.string.newPassword, "");
        } else if (fieldEditing.equals("new_password")) {
            // An empty new password ends the change with no request, and the old password typed
            // earlier is simply held.
            if (!value.equals("")) {
                saveUser(value, oldPassword, false);
            }
        } else if (value.equals("") && (fieldEditing.equals("first_name") || fieldEditing.equals("last_name"))) {
            Toast.makeText(MyApp.getContext(), R.string.namesRequired, Toast.LENGTH_SHORT).show();
        } else {
            // The edit is written into the current user before the request; didFail reloads the
            // stored user to undo it.
            if (fieldEditing.equals("first_name")) user.first_name = value;
            if (fieldEditing.equals("last_name")) user.last_name = value;
            if (fieldEditing.equals("nickname")) user.nick_name = value;
            if (fieldEditing.equals("phone")) user.phone = value;
            // Empty strings mean no password change, and false means no new photo.
            saveUser("", "", false);
        }
    }

    /*** PHOTO ***/

    @Override
    public void communicatorStatusChanged() {
        String status = Communicator.getInstance().getStatus();
        // Any other status, e.g. "userIn", leaves picked as it is.
        if (status.equals("cameraPicked") || status.equals("galleryPicked")) {
            picked = status;
        }
    }

    public void launchCamera() {
        try {
            // createTempFile picks a unique name starting with "profile" and ending ".jpg" in the
            // public Pictures folder. Any failure is only printed and no camera opens.
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            storageDir.mkdirs();
            cameraFile = File.createTempFile("profile", ".jpg", storageDir);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is given a file URI to write the full photo into, so the result intent's
            // data is not read for this request.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(takePictureIntent, CAMERA_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture returns here with no message.
        if (resultCode != RESULT_OK) {
            return;
        }
        String picturePath = null;
        if (requestCode == CAMERA_REQUEST && cameraFile != null) {
            picturePath = cameraFile.getPath();
        }
        if (requestCode == RESULT_LOAD_IMAGE && data != null && data.getData() != null) {
            // Asks the media store for the file path of the picked content. A null or empty cursor
            // leaves picturePath null.
            Cursor cursor = getContentResolver().query(data.getData(), new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    picturePath = cursor.getString(0);
                }
                cursor.close();
            }
        }
        // A null path and an unreadable file both end in the pictureIneligible toast, with no
        // request.
        Bitmap photo = picturePath == null ? null : scaledPhoto(picturePath);
        if (photo == null) {
            Toast.makeText(this, R.string.pictureIneligible, Toast.LENGTH_SHORT).show();
            return;
        }
        // The photo is put on the current user before modifyUser runs with newPhoto true.
        UserManager.getInstance().currentUser.setUserPhoto(photo);
        saveUser("", "", true);
    }

    /** The picture at path, about 400 pixels wide, turned upright; null if it can't be read. */
    private static Bitmap scaledPhoto(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first decode reads only the size. For example, 4000 pixels wide gives inSampleSize
        // 4000 / 400 = 10, which the decoder rounds down to 8, giving 500 pixels wide; any width
        // under 800 gives 1, so the picture keeps full size.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, bounds.outWidth / 400);
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        return photo == null ? null : Utils.rotateIfNeeded(photo, path);
    }

    /*** SAVING (modify_user) ***/

    /** Sends the user as edited; the stored user follows on success and is read back on failure. */
    public void saveUser(final String newPassword, String oldPassword, final boolean newPhoto) {
        showProgressDialog2();
        // The success command ignores its param and passes on this call's password and photo flag.
        // The failure command passes the error as text.
        LoginClient loginClient = new LoginClient(new BaseClient.Command() {
            @Override
            public void execute(Object param) {
                didSaveUser(newPassword, newPhoto);
            }
        }, new BaseClient.Command() {
            @Override
            public void execute(Object param) {
                didFail(String.valueOf(param));
            }
        });
        loginClient.modifyUser(newPassword, oldPassword, newPhoto);
    }

    public void didSaveUser(String newPassword, boolean newPhoto) {
        dismissProgressDialog2();
        User user = UserManager.getInstance().currentUser;
        // The local password changes only when a new one was sent; "" means none was.
        if (!newPassword.equals("")) {
            user.password = newPassword;
        }
        // The stored copy takes every edit already made on the current user.
        UserManager.getInstance().updateLocalUserData(user.toJSON());
        showUser();
        if (newPhoto) {
            // The new photo is shown from the current user only after the server accepted it.
            imageProfile.setImageBitmap(user.getUserPhoto());
        }
        Toast.makeText(MyApp.getContext(), R.string.profileSaved, Toast.LENGTH_SHORT).show();
    }

    public void didFail(String errorMsg) {
        dismissProgressDialog2();
        Log.d(TAG, "modify_user failed: " + errorMsg);
        // Back to the user as stored: the edit was not saved
        UserManager.getInstance().loadLocalUserData();
        // The friends are reloaded together with the user.
        UserManager.getInstance().loadLocalFriendsData();
        // The rows then show the reloaded values, so the screen matches what is stored.
        showUser();
        Toast.makeText(MyApp.getContext(), R.string.profileNotSaved, Toast.LENGTH_LONG).show();
    }
}
