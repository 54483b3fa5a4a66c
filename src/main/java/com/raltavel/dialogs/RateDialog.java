/*
 * Shows a five-star rating screen whose button sends a rating only after the user has changed the
 * bar. onCreate wires the views and loads the header and footer text from app parameters. The
 * button handler builds a JSON body with the score, the user's email, an optional location, and
 * version data, then posts it with the tag "setRate". The string response callback shows a toast
 * on an "OK" reply and closes the screen on any string response.
 */
package com.raltavel.dialogs;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import org.json.JSONObject;

public class RateDialog extends BaseActivity implements PostRequester.PostResponder {
	private TextView textHeader;
	private TextView textFooter;
    private TextView textSkipSubmit;
    private RatingBar ratingBar;
	/**
	 * Set by the rating listener on the first change; until then the button handler only asks for
	 * a value.
	 */
	private boolean submitable;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rate_dialog);
		submitable = false;
		makeAssociations();
		setTextsValues();
	}

	public void makeAssociations(){
		textSkipSubmit = (TextView) findViewById(R.id.textSkipSubmit);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		textHeader = (TextView) findViewById(R.id.textHeader);
		textFooter = (TextView) findViewById(R.id.textFooter);

		ratingBar.setNumStars(5);

		// Customize color with rate value press
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		// Layer 2 of a RatingBar's progress drawable is the filled-star layer; SRC_ATOP keeps the
		// star shape and replaces its colour.
		stars.getDrawable(2).setColorFilter(Color.rgb(25, 200, 166), PorterDuff.Mode.SRC_ATOP);

		// Any rating change, from touch or from code, switches the button to the Submit look and
		// unlocks sending; nothing turns it back.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Changes to submit value
				textSkipSubmit.setText("SUBMIT");
				textSkipSubmit.setTextColor(Color.rgb(25, 200, 166));
				textSkipSubmit.setTypeface(null, Typeface.BOLD);

				submitable = true;
			}
		});
	}

	public void setTextsValues(){
		// Both texts are looked up in app parameters by field name rather than taken from
		// resources.
		textHeader.setText(MyApp.getParameterByField("rate_header"));
		textFooter.setText(MyApp.getParameterByField("rate_footer"));
	}

	/**
	 * Until the rating has changed this only shows a toast and nothing is sent.
	 */
	public void skipSubmitClicked(View v){
		// Defines if is a Skip Button or is an Submit Button
		if(!submitable) {
			Toast.makeText(MyApp.getContext(), "Please select a value", Toast.LENGTH_SHORT).show();
		} else {
			// The catch covers the checked exception from getPackageInfo and the JSON puts. Any
			// failure is only logged, no request goes out and the screen stays open.
			try {
                JSONObject inputParameters = new JSONObject();
                // The score goes as text, so a rating of 4 stars becomes "4.0".
                inputParameters.put("score", Float.toString(ratingBar.getRating()));
                inputParameters.put("user", UserManager.getInstance().currentUser.email);
                inputParameters.put("platform", "android");

                // Without a known location the rating goes without one.
                Location userLocation = MyLocationManager.getInstance().getMyLocation();
                if (userLocation != null) {
                    inputParameters.put("latitude", Double.toString(userLocation.getLatitude()));
                    inputParameters.put("longitude", Double.toString(userLocation.getLongitude()));
                }

                String rateVersion = MyApp.getParameterByField("rate_version");
                inputParameters.put("rateversion", rateVersion);

                // versionCode and versionName below come from two separate getPackageInfo lookups
                // of this same package.
                int appVersion = MyApp.getContext().getPackageManager().
                        getPackageInfo(MyApp.getContext().getPackageName(), 0).versionCode;
                inputParameters.put("appversion", Integer.toString(appVersion));

                String app_name = MyApp.getContext().getPackageManager().
                        getPackageInfo(MyApp.getContext().getPackageName(), 0).versionName;
                inputParameters.put("appname", app_name);

                String android_OS = Build.VERSION.RELEASE;
                inputParameters.put("opersystem", android_OS);

                // The tag "setRate" is what handlePostResponse checks before showing the success
                // toast.
                PostRequester pRequest = new PostRequester("set_rate", inputParameters,
                        true, this, "setRate");
                pRequest.sendAsyncPOSTsetRating();
			}  catch (Exception e) {
				Log.d("Exception", "RateDialog.call");
				e.printStackTrace();
			}
		}


	}

	/**
	 * This variant does nothing, so the screen reacts only to the string response.
	 */
	@Override
	public void handlePostResponse(String tag, JSONObject jsonsObject,
								   String message) {
		
	}

	@Override
	public void handlePostResponse(String tag, String jsonString, String message) {

		// The empty default lets a null body reach the "OK" check without a null dereference.
		String analizer = "";

		if (jsonString != null)
			analizer = jsonString;

		// Any body containing "OK" anywhere counts as success; the screen closes either way.
		if (tag.equals("setRate") && analizer.contains("OK"))
			Toast.makeText(this, "Rating successfully Sent. Thanks", Toast.LENGTH_SHORT).show();

		finish();
		Log.d("Debugging", tag);


	}

}
