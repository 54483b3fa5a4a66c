/*
 * Lists the attendees of one event: onCreate reads event_id and event_name, then retrieveAttendees
 * posts get_list_of_attendees. The reply fills listOfAttendeesArray, which backs both a new
 * AttendeesArrayAdapter and the row click handler. Each row shows the attendee's full name, or the
 * username when no name is given, and starts an avatar download; tapping a row opens Profile in
 * other_user mode for that username. A reply that is not ok or cannot be parsed shows the generic
 * failure text instead of a list.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people attending an event (extras event_id, event_name), as the server keeps them, each
 * with an avatar. A row opens that user's Profile.
 */
public class ListOfAttendees extends BaseActivity implements PostRequester.PostResponder {
    private static final String TAG = "ListOfAttendees";

    /**
     * Both stay empty when the extras are missing, and the request is still sent with an empty
     * event_id.
     */
    String event_id = "";
    String event_name = "";
    ListView listAttendees;
    TextView textGlobalMessage;
    ArrayList<JSONObject> listOfAttendeesArray = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_attendees);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            event_id = extras.getString("event_id", "");
            event_name = extras.getString("event_name", "");
        }

        ((TextView) findViewById(R.id.textEventName)).setText(event_name);
        textGlobalMessage = (TextView) findViewById(R.id.textGlobalMessage);
        listAttendees = (ListView) findViewById(R.id.listAttendees);
        listAttendees.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index listOfAttendeesArray, the same list the adapter shows, so the
                // tapped row and the profile opened match.
                openProfile(listOfAttendeesArray.get(position).optString("username"));
            }
        });

        retrieveAttendees();
    }

    public void retrieveAttendees() {
        JSONObject json = new JSONObject();
        // The loading text stays until a reply replaces it with the empty-list text, "" or the
        // failure text.
        textGlobalMessage.setText(R.string.loading);
        try {
            json.put("username", UserManager.getInstance().currentUser.email);
            json.put("event_id", event_id);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
        PostRequester pRequest = new PostRequester("get_list_of_attendees", json, true, this, "get_list_of_attendees");
        pRequest.AsyncPOSTGetComments();
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        if (responseTag.equals("get_list_of_attendees")) {
            try {
                JSONObject jO = new JSONObject(result);
                if (jO.getString("response").toLowerCase(Locale.ENGLISH).equals("ok")) {
                    JSONArray jA = jO.getJSONArray("listOfAttendees");
                    // Replaced on each reply and handed to the new adapter, keeping click
                    // positions and shown rows in step.
                    listOfAttendeesArray = new ArrayList<JSONObject>();
                    for (int i = 0; i < jA.length(); i++) {
                        listOfAttendeesArray.add(jA.getJSONObject(i));
                    }
                    listAttendees.setAdapter(new AttendeesArrayAdapter(this, listOfAttendeesArray));
                    // An empty attendee array counts as success and shows the noAttendees text,
                    // not an error.
                    textGlobalMessage.setText(jA.length() == 0 ? getString(R.string.noAttendees) : "");
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "Bad attendee list: " + e);
            }
            textGlobalMessage.setText(R.string.somethingWentWrong);
        }
    }

    public void openProfile(String email) {
        Intent intent = new Intent(this, Profile.class);
        // Profile reads mode other_user and email to show another user's profile rather than the
        // current user's.
        intent.putExtra("mode", "other_user");
        intent.putExtra("email", email);
        startActivity(intent);
    }

    public void arrowBackClicked(View v) {
        finish();
    }

    public class AttendeesArrayAdapter extends ArrayAdapter<JSONObject> {

        public AttendeesArrayAdapter(Context context, ArrayList<JSONObject> data) {
            super(context, R.layout.cell_attendee, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_attendee, parent, false);
            }
            JSONObject attendee = getItem(position);
            String email = attendee.optString("username");
            // Example: first_name "Ana" with an empty last_name gives "Ana"; both empty trim to ""
            // and the username is shown instead.
            String name = (attendee.optString("first_name") + " " + attendee.optString("last_name")).trim();
            ((TextView) convertView.findViewById(R.id.textAttendeeName)).setText(name.equals("") ? email : name);

            ImageView imageAttendee = (ImageView) convertView.findViewById(R.id.imageAttendee);
            // A recycled row first gets the default avatar, so the previous attendee's picture is
            // not shown while this one downloads; each getView call starts a new download.
            imageAttendee.setImageResource(R.drawable.userimage);
            new Profile.DownloadAvatarTask(imageAttendee, email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return convertView;
        }
    }
}
