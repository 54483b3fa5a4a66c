/*
 * Lists who liked one feed item: onCreate reads feed_id and posts get_likes_for_post straight
 * away, and handlePostResponse builds a LikersArrayAdapter from the listOfLikers array of an ok
 * reply. Each row shows the liker's name or, failing that, the username, with an avatar set
 * through FeedCellArrayAdapter2.show. A reply that cannot be parsed or is not ok leaves the list
 * empty and shows the generic failure text.
 */
package com.raltavel.around;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.around.array_adapters.FeedCellArrayAdapter2;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people who liked a feed item (extra feed_id), as the server keeps them (get_likes_for_post),
 * each with an avatar.
 */
public class ListOfLikers extends BaseActivity implements PostRequester.PostResponder {
    private static final String TAG = "ListOfLikers";

    String feed_id = "";
    ListView listLikers;
    TextView textGlobalMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_likers);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra leaves feed_id empty, and the request is still sent with it.
            feed_id = extras.getString("feed_id", "");
        }
        textGlobalMessage = (TextView) findViewById(R.id.textGlobalMessage);
        listLikers = (ListView) findViewById(R.id.listLikers);

        JSONObject json = new JSONObject();
        textGlobalMessage.setText(R.string.loading);
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            json.put("feed_id", feed_id);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester("get_likes_for_post", json, true, this, "get_likes_for_post");
        pRequest.AsyncPOSTGetComments();
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        if (responseTag.equals("get_likes_for_post")) {
            try {
                JSONObject jO = new JSONObject(result);
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
                    JSONArray jA = jO.getJSONArray("listOfLikers");
                    ArrayList<JSONObject> likers = new ArrayList<JSONObject>();
                    for (int i = 0; i < jA.length(); i++) {
                        likers.add(jA.getJSONObject(i));
                    }
                    listLikers.setAdapter(new LikersArrayAdapter(this, likers));
                    // No likers is a success shown with the nobodyLiked text, not an error.
                    textGlobalMessage.setText(jA.length() == 0 ? getString(R.string.nobodyLiked) : "");
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "Bad likers list: " + e);
            }
            textGlobalMessage.setText(R.string.somethingWentWrong);
        }
    }

    public void arrowBackClicked(View v) {
        finish();
    }

    public class LikersArrayAdapter extends ArrayAdapter<JSONObject> {
        /**
         * Passed to FeedCellArrayAdapter2.show for every row; it lives as long as this adapter, so
         * the adapter built for a new reply starts with an empty map.
         */
        HashMap<String, Bitmap> avatars = new HashMap<String, Bitmap>();

        public LikersArrayAdapter(Context context, ArrayList<JSONObject> data) {
            super(context, R.layout.cell_attendee, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_attendee, parent, false);
            }
            JSONObject liker = getItem(position);
            String email = liker.optString("username");
            // First and last name are joined and trimmed; when both are empty the result is "" and
            // the username fills the row instead.
            String name = (liker.optString("first_name") + " " + liker.optString("last_name")).trim();
            ((TextView) convertView.findViewById(R.id.textAttendeeName)).setText(name.equals("") ? email : name);

            ImageView imageLiker = (ImageView) convertView.findViewById(R.id.imageAttendee);
            // The username, the default drawable and the adapter's map go to
            // FeedCellArrayAdapter2.show with this row's image view, which may be a recycled one.
            FeedCellArrayAdapter2.show(imageLiker, email, R.drawable.userimage, avatars);
            return convertView;
        }
    }
}
