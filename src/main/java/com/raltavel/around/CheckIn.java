/*
 * Posts a check-in in three chained server steps, each started by the reply to the one before.
 * postClicked sends the chosen occupancy level under set_occupancy. handlePostResponse then names
 * the photo with the scene_id in that reply and starts UploadPhoto, whose success calls savePost
 * (save_comment). The saveComment reply adds points unless the mode extra is "no-points", sets the
 * Communicator status to "occupancyPosted", opens Postcheckin and closes this screen.
 * MyApp.globalNewSceneTemp must be set before onCreate, since place.name is read there; a failed
 * step, or the 30-second progress timeout, goes to failed(), which re-enables the post button for
 * another try.
 */
package com.raltavel.around;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.raltavel.managers.UserManager;
import com.raltavel.models.GooglePlace;
import com.thebanterapp.banter.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the check-in chosen in PreCheckinStep2 (MyApp.globalNewSceneTemp): first the occupancy the
 * user reports there (set_occupancy; a venue new to the backend is added and its scene_id comes
 * back), then the photo (MyApp.treatedPicFile) to the media bucket as
 * <yyyyMMddHHmmss GMT>sc<scene_id>.jpg, then the post that shows it (save_comment), and the points
 * for a post unless the extra mode is "no-points". The map hears "occupancyPosted" and Postcheckin
 * shows the photo.
 */
public class CheckIn extends BaseActivity implements PostRequester.PostResponder, BaseActivity.ProgressDialogTimeoutListener {
    private static final String TAG = "CheckIn";
    /**
     * Index i of this array is occupancy level i + 1, so the order of the five radio ids fixes
     * which level each button sends; postClicked and makeAssociations both rely on that order.
     */
    private static final int[] LEVELS = {R.id.radioOcc1, R.id.radioOcc2, R.id.radioOcc3, R.id.radioOcc4, R.id.radioOcc5};
    TextView textHeader;
    TextView textPost;
    ImageView imagePhoto;
    RadioGroup radioOccupancy;
    EditText editMessage;
    GooglePlace place;
    /**
     * Bucket the photo is uploaded to; savePost writes the same name into the picture reference,
     * so the upload and the post agree on where the file is.
     */
    String bucket;
    TransferManager transferManager;

    /**
     * A place offered at a check-in (MyApp.placesAround); PreCheckinStep2 lists its own kind.
     */
    public static class PlacesItems {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin);
        place = MyApp.globalNewSceneTemp;
        bucket = MyApp.getParameterByField("media-bucket");
        // An empty media-bucket parameter falls back to the built-in bucket name.
        if (bucket.equals("")) {
            bucket = "banter-posts-media";
        }
        transferManager = new TransferManager(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_KEY"));
        makeAssociations();
    }

    public void makeAssociations() {
        textHeader = (TextView) findViewById(R.id.textHeader);
        textPost = (TextView) findViewById(R.id.textPost);
        imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
        radioOccupancy = (RadioGroup) findViewById(R.id.radioOccupancy);
        editMessage = (EditText) findViewById(R.id.editMessage);

        textHeader.setText(getResources().getString(R.string.checkinAt, place.name));
        // The preview is decoded only when the treated photo file exists; otherwise the layout's
        // own image stays.
        if (MyApp.treatedPicFile != null && MyApp.treatedPicFile.exists()) {
            imagePhoto.setImageBitmap(BitmapFactory.decodeFile(MyApp.treatedPicFile.getAbsolutePath()));
        }
        // Level N is named by the parameter occupancy_levelN, else by its value occupancy_legacy_N
        for (int i = 0; i < LEVELS.length; i++) {
            String name = MyApp.getParameterByField("occupancy_level" + (i + 1));
            ((RadioButton) findViewById(LEVELS[i])).setText(name.equals("") ? MyApp.getParameterByField("occupancy_legacy_" + (i + 1)) : name);
        }
    }

    public void postClicked(View v) {
        // Level stays 0 when no button is checked, because the checked id then matches no entry of
        // LEVELS; for example, radioOcc3 checked gives level 3.
        int level = 0;
        for (int i = 0; i < LEVELS.length; i++) {
            if (radioOccupancy.getCheckedRadioButtonId() == LEVELS[i]) {
                level = i + 1;
            }
        }
        if (level == 0) {
            Toast.makeText(this, getResources().getString(R.string.pickOccupancy), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jO = new JSONObject();
        try {
            jO.put("username", UserManager.getInstance().currentUser.email);
            jO.put("scene_id", place.scene_id);
            jO.put("name", place.name);
            jO.put("latitude", place.latitude);
            jO.put("longitude", place.longitude);
            jO.put("vicinity", place.vicinity);
            jO.put("place_id", place.place_id);
            jO.put("types", place.types);
            jO.put("price_level", place.price_level);
            jO.put("rating", place.rating);
            jO.put("origin", place.origin);
            jO.put("characteristic", "occupancy");
            // The value sent is the legacy parameter of the level, not the label shown: level 3
            // sends the value of occupancy_legacy_3 even when occupancy_level3 names the button.
            jO.put("value", MyApp.getParameterByField("occupancy_legacy_" + level));
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        // The button stays disabled until failed() or the end of the chain, so one tap posts only
        // once; the dialog's 30000 ms timeout ends in dialogDidTimeOut.
        textPost.setEnabled(false);
        showProgressDialog("", getResources().getString(R.string.postingCheckin), false, 30000, this);
        PostRequester pRequest = new PostRequester("set_occupancy", jO, true, this, "setOccupancy");
        pRequest.sendAsyncPOSTsetOccupancy();
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        JSONObject jO = null;
        try {
            jO = new JSONObject(result);
        } catch (Exception e) {
            Log.d(TAG, responseTag + " failed: " + errorMsg);
        }
        // A reply that is not JSON, or whose response is not "ok" in any letter case, fails the
        // whole check-in at whichever step it came from.
        if (jO == null || !jO.optString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
            failed();
            return;
        }
        if (responseTag.equals("setOccupancy")) {
            // Photos are named by their time and the venue they were taken at
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The scene_id comes from this reply rather than from place, because a venue new to
            // the backend gets its id here. With scene_id 42 the key is fourteen GMT time digits
            // followed by sc42.jpg.
            String key = format.format(new Date()) + "sc" + jO.optString("scene_id") + ".jpg";
            // The upload blocks its worker thread, so it runs on the thread pool and not on the UI
            // thread; scene_id and key are passed on for savePost.
            new UploadPhoto().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jO.optString("scene_id"), key);
        }
        if (responseTag.equals("saveComment")) {
            dismissProgressDialog();
            // Points are requested only after the post is saved; an ok add_points reply matches
            // neither tag here and does nothing more.
            if (!"no-points".equals(getIntent().getStringExtra("mode"))) {
                addPoints("create-a-post");
            }
            // The status is set before finish() so that the map, which reads Communicator, learns
            // a new occupancy was posted.
            Communicator.getInstance().setStatus("occupancyPosted");
            startActivity(new Intent(this, Postcheckin.class));
            finish();
        }
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        // JSON-object replies are only logged; this screen acts only on the String overload.
        Log.d(TAG, responseTag + ": " + result);
    }

    public void savePost(String sceneId, String key) {
        JSONObject jO = new JSONObject();
        try {
            jO.put("username", UserManager.getInstance().currentUser.email);
            jO.put("scene_id", sceneId);
            jO.put("message", editMessage.getText().toString().trim());
            jO.put("picture", "s3://bucket:" + bucket + "//file:" + key);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester("save_comment", jO, true, this, "saveComment");
        pRequest.sendAsyncPOSTsaveComment();
    }

    public void addPoints(String action) {
        try {
            JSONObject token = new JSONObject();
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("operation", action);
            // Sent with tag add_points, so its reply comes back to handlePostResponse like the
            // other steps.
            PostRequester pRequest = new PostRequester("add_points", token, true, this, "add_points");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void failed() {
        // Shared end for every failure: closes the progress dialog and re-enables the button so
        // the user can post again.
        dismissProgressDialog();
        textPost.setEnabled(true);
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void dialogDidTimeOut() {
        failed();
    }

    /**
     * Uploads the treated photo under its key, off the UI thread; then the post that shows it.
     */
    public class UploadPhoto extends AsyncTask<String, Void, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * UI thread.
         */
        String sceneId;
        String key;

        @Override
        protected Boolean doInBackground(String... sceneAndKey) {
            sceneId = sceneAndKey[0];
            key = sceneAndKey[1];
            try {
                // waitForCompletion blocks until the transfer ends; any exception, including an
                // interrupted wait, yields false.
                transferManager.upload(bucket, key, MyApp.treatedPicFile).waitForCompletion();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            // save_comment is sent only once the photo is stored; a failed upload ends the chain
            // through failed().
            if (uploaded) {
                savePost(sceneId, key);
            } else {
                failed();
            }
        }
    }
}
