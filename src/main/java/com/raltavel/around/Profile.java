/*
 * Shows one user's profile. This is the signed-in user's own profile unless the intent carries
 * mode other_user together with an email. onCreate starts the picture download and two
 * PostRequester requests, get_profile_for_user and get_history_for_user. handlePostResponse routes
 * each reply by its tag to the name views or to the history list. The static configureTabs,
 * openTab and DownloadAvatarTask also serve other screens: the tab bar writes MyApp.chosenTab, and
 * openTab replaces the current screen with that tab's activity.
 */
package com.raltavel.around;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.around.array_adapters.TabsAdapter;
import com.raltavel.managers.UserManager;
import com.raltavel.models.NewsFeedCell;
import com.raltavel.models.ProfileTabItem;
import com.thebanterapp.banter.R;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile: the own one (no extras; the "history" tab of the profile's tab bar), or
 * another user's with mode=other_user and email. Shows the user's picture, name and nickname and
 * what the user posted; another user's profile links to the places shared with that user.
 */
public class Profile extends BaseActivity implements PostRequester.PostResponder {
    private static final String TAG = "Profile";
    /** The profile's tabs in the order TabsAdapter lights them. */
    static final String[] TABS = {"history", "points", "friends", "settings"};

    /**
     * The email of the user shown. It is sent as other_user in both requests and tags the picture
     * view for DownloadAvatarTask.
     */
    String email = "";
    boolean otherUser = false;
    ImageView imageProfile;
    TextView textName;
    TextView textNickname;
    TextView textGlobalMessage;
    ListView listHistory;
    ArrayList<NewsFeedCell> historyList = new ArrayList<NewsFeedCell>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        Bundle extras = getIntent().getExtras();
        // All three conditions must hold to show another user; e.g. mode other_user without an
        // email falls back to the own profile. The own-profile path needs UserManager's
        // currentUser to be set.
        if (extras != null && "other_user".equals(extras.getString("mode")) && extras.getString("email") != null) {
            otherUser = true;
            email = extras.getString("email");
        } else {
            email = UserManager.getInstance().currentUser.email;
        }

        imageProfile = (ImageView) findViewById(R.id.imageProfile);
        textName = (TextView) findViewById(R.id.textName);
        textNickname = (TextView) findViewById(R.id.textNickname);
        textGlobalMessage = (TextView) findViewById(R.id.textGlobalMessage);
        listHistory = (ListView) findViewById(R.id.listHistory);

        // Another user's profile gets the shared-places link, and the own profile gets the tab bar
        // with history lit.
        if (otherUser) {
            findViewById(R.id.textSharedPlaces).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gridTabs).setVisibility(View.VISIBLE);
            configureTabs(this, "history");
        }

        // The picture download runs on the thread pool so it does not wait behind other AsyncTasks
        // on the default serial executor.
        new DownloadAvatarTask(imageProfile, email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Both requests are in flight at once, and their replies may come back in either order;
        // each is handled on its own by its tag.
        downloadProfile();
        downloadHistory();
    }

    public void downloadProfile() {
        send("get_profile_for_user");
    }

    public void downloadHistory() {
        // The loading text stays until the history reply, or its failure, replaces it.
        textGlobalMessage.setText(R.string.loading);
        send("get_history_for_user");
    }

    /** Asks for the request about this profile's user; the request name is also its tag. */
    private void send(String request) {
        try {
            JSONObject token = new JSONObject();
            // username is always the signed-in user and other_user is the profile's user, so on
            // one's own profile both carry the same email.
            token.put("username", UserManager.getInstance().currentUser.email);
            token.put("other_user", email);
            PostRequester pRequest = new PostRequester(request, token, true, this, request);
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sharedPlacesClicked(View v) {
        Intent intent = new Intent(this, ListOfSharedPlaces.class);
        // The other user's email is passed under the key other_user.
        intent.putExtra("other_user", email);
        startActivity(intent);
    }

    public void arrowBackClicked(View v) {
        finish();
    }

    // PostResponder Logic

    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        // A failed request changes the screen only for the history tag. A failed profile request
        // leaves the name views as the layout set them.
        if (result == null || errorMsg != null) {
            Log.d(TAG, responseTag + " failed: " + errorMsg);
            if (responseTag.equals("get_history_for_user")) {
                textGlobalMessage.setText(R.string.connectionError);
            }
            return;
        }
        try {
            // A response other than "ok", in any letter case, is shown as the message for either
            // tag. A reply without a response key throws, and the exception is only printed.
            if (!result.getString("response").toLowerCase().equals("ok")) {
                textGlobalMessage.setText(result.getString("response"));
                return;
            }
            if (responseTag.equals("get_profile_for_user")) {
                // optString gives "" for absent keys, and trimming drops the stray space, e.g.
                // "Ana" with no last name shows "Ana".
                textName.setText((result.optString("first_name") + " " + result.optString("last_name")).trim());
                textNickname.setText(result.optString("nickname"));
            }
            if (responseTag.equals("get_history_for_user")) {
                JSONArray list = result.getJSONArray("list");
                // A fresh list and a fresh adapter replace the old ones, so a repeated reply
                // replaces the rows rather than appending to them.
                historyList = new ArrayList<NewsFeedCell>();
                for (int i = 0; i < list.length(); ++i) {
                    NewsFeedCell item = new NewsFeedCell();
                    item.fromJSON(list.getJSONObject(i));
                    historyList.add(item);
                }
                // An empty history shows noPostsYet in place of the loading text; otherwise the
                // message is cleared.
                textGlobalMessage.setText(historyList.isEmpty() ? getString(R.string.noPostsYet) : "");
                listHistory.setAdapter(new HistoryAdapter(this, R.layout.cell_history, historyList));
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
    }

    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }

    /** One post: where, what and when. */
    public class HistoryAdapter extends ArrayAdapter<NewsFeedCell> {
        private int layoutResourceId;

        public HistoryAdapter(Context context, int layoutResourceId, ArrayList<NewsFeedCell> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row from the list is reused, and a new one is inflated only when none is
            // given.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            }
            NewsFeedCell cell = getItem(position);
            TextView textPlace = (TextView) row.findViewById(R.id.textPlace);
            // A post with a scene name shows atPlace with it; otherwise the country is shown, and
            // with neither the line is blank. These fields are compared with equals, so they must
            // not be null.
            if (!cell.scenename.equals("")) {
                textPlace.setText(getString(R.string.atPlace, cell.scenename));
            } else {
                // A text post's area (area_description) is kept as its country
                textPlace.setText(cell.country.equals("") ? "" : getString(R.string.inArea, cell.country));
            }
            // Joins the non-empty parts with line breaks. For example, title "Hi", message "" and
            // occupancy "Busy" give "Hi\nBusy", with no blank line for the missing message.
            StringBuilder text = new StringBuilder();
            for (String s : new String[] {cell.title, cell.message, cell.occupancy_info}) {
                if (!s.equals("")) {
                    text.append(text.length() > 0 ? "\n" : "").append(s);
                }
            }
            ((TextView) row.findViewById(R.id.textMessage)).setText(text.toString());
            ((TextView) row.findViewById(R.id.textDateTime)).setText(Utils.getClockMessage(cell.timestamp));
            return row;
        }
    }

    // The profile's tab bar, shared by Profile, ProfileFriends and ProfileSettings (ProfilePoints
    // has its own)

    /** Fills the screen's gridTabs with the four tabs, chosen lit; a tab replaces the screen. */
    static void configureTabs(final Activity activity, String chosen) {
        // Marks this tab as current so the tab bar and openTab agree on where the user is.
        MyApp.chosenTab = chosen;
        // The chosen tab is marked on and the rest off. For example, choosing friends gives
        // history off, points off, friends on and settings off.
        ArrayList<ProfileTabItem> data = new ArrayList<>();
        for (String tab : TABS) {
            data.add(new ProfileTabItem(tab, tab.equals(chosen) ? "on" : "off"));
        }
        GridView gridTabs = (GridView) activity.findViewById(R.id.gridTabs);
        gridTabs.setAdapter(new TabsAdapter(activity, 0, data));
        // A tap sets chosenTab from the tapped position before openTab reads it, so tapping the
        // tab already shown still restarts its screen.
        gridTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MyApp.chosenTab = TABS[position];
                openTab(activity);
            }
        });
    }

    /** Opens the screen of MyApp.chosenTab in place of activity. */
    static void openTab(Activity activity) {
        // Any chosenTab other than points, friends or settings, including history, opens Profile
        // with no extras, which shows the own profile.
        Class<?> screen = Profile.class;
        if (MyApp.chosenTab.equals("points")) {
            screen = ProfilePoints.class;
        } else if (MyApp.chosenTab.equals("friends")) {
            screen = ProfileFriends.class;
        } else if (MyApp.chosenTab.equals("settings")) {
            screen = ProfileSettings.class;
        }
        // fromSettings is set true for every screen reached by a tab. The current screen finishes
        // so tab screens do not pile up in the back stack.
        MyApp.fromSettings = true;
        activity.startActivity(new Intent(activity, screen));
        activity.finish();
    }

    /** Fetches the picture of email (get_profile_pic) and shows it if the view still shows that user. */
    public static class DownloadAvatarTask extends AsyncTask<Void, Void, Bitmap> {
        ImageView imageView;
        String email;

        public DownloadAvatarTask(ImageView imageView, String email) {
            this.imageView = imageView;
            this.email = email;
            // Tagging the view with the email lets onPostExecute drop a picture that arrives after
            // a newer task has retagged the same view.
            imageView.setTag(email);
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            try {
                HttpPost httppost = new HttpPost("https://prod.app.example/data_models/get_profile_pic/");
                // The body is a UTF-8 JSON object whose only key, username, carries the email.
                StringEntity se = new StringEntity(new JSONObject().put("username", email).toString(), "UTF-8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httppost.setEntity(se);
                HttpResponse response = new DefaultHttpClient().execute(httppost);
                // BufferedHttpEntity reads the whole body before decoding. decodeStream returns
                // null for a body that is not an image, and onPostExecute skips a null result.
                return BitmapFactory.decodeStream(new BufferedHttpEntity(response.getEntity()).getContent());
            } catch (Exception e) {
                // Any failure, whether network, HTTP or JSON, yields null, so the view keeps the
                // image it had.
                Log.d(TAG, "No picture for " + email + ": " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // This runs on the main thread, where touching the view is allowed. The picture is set
            // only if the view still carries this task's email.
            if (result != null && email.equals(imageView.getTag())) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
