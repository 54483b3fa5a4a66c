/*
 * Checks the typed birthdate locally with toServerDate before posting it and disables Save while
 * the request runs. handlePostResponse takes the reply: on ok it stores the session count
 * preference, shows a confirmation and closes. Any other reply re-enables Save and shows the
 * server's message.
 */
package com.raltavel.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user for a birthdate, typed as MM/DD/YYYY, and saves it with the server
 * (save_birthdate, as yyyy-MM-dd). Once saved, pref birthdateSessions is 999, so MapActivity
 * stops asking; closed without saving, it asks again next session.
 */
public class BirthdateDialog extends BaseActivity implements PostRequester.PostResponder {
    private static final String TAG = "BirthdateDialog";

    private EditText editBirthdate;
    private TextView textSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be dropped before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.birthdate_dialog);

        editBirthdate = (EditText) findViewById(R.id.editBirthdate);
        textSave = (TextView) findViewById(R.id.textSave);
    }

    public void saveClicked(View v) {
        String birthdate = toServerDate(editBirthdate.getText().toString().trim());
        if (birthdate == null) {
            Toast.makeText(MyApp.getContext(), R.string.birthdateInvalid, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonToSend = new JSONObject();
            // Needs a logged-in user; the server gets the already converted date.
            jsonToSend.put("username", UserManager.getInstance().currentUser.email);
            jsonToSend.put("birthdate", birthdate);
            // Stays disabled until handlePostResponse, so a second tap can't send the date again
            // while the first request runs.
            textSave.setEnabled(false);
            PostRequester pRequest = new PostRequester("save_birthdate", jsonToSend, true, this, "save_birthdate");
            pRequest.AsyncPOSTGetValidActions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A day in the past typed as MM/DD/YYYY, as the server keeps it (yyyy-MM-dd); else null. */
    public static String toServerDate(String typed) {
        // Admits a one- or two-digit month and day with a four-digit year: "3/7/1990" passes,
        // "3/7/90" and "1990-03-07" do not.
        if (!typed.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Non-lenient parsing rejects dates that don't exist, such as 13/01/2000 or 02/29/2001,
        // instead of rolling them over.
        format.setLenient(false);
        try {
            Date date = format.parse(typed);
            // A future date gives null; today passes, as it parses to midnight. "3/7/1990" becomes
            // "1990-03-07"; the US locale keeps parsing independent of the device's language.
            return date.before(new Date()) ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        if (responseTag.equals("save_birthdate")) {
            textSave.setEnabled(true);
            String response = result == null ? "" : result.optString("response");
            Log.d(TAG, "save_birthdate: " + response);
            // Only ok in any letter case counts as saved; with no result, response is empty and
            // goes to the error branch.
            if (response.toLowerCase(Locale.ENGLISH).equals("ok")) {
                SharedPreferences.Editor editor = MyApp.getContext()
                        .getSharedPreferences("com.raltavel.around", MODE_PRIVATE).edit();
                editor.putInt("birthdateSessions", 999);
                editor.commit();
                Toast.makeText(MyApp.getContext(), R.string.birthdateSaved, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Shows the server's message field, else its response text, or a generic error
                // when no result came.
                Toast.makeText(MyApp.getContext(), result == null ? getString(R.string.somethingWentWrong)
                        : result.optString("message", response), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }
}
