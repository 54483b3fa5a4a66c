/*
 * Turns a free-text address into coordinates. geocodeAddress builds the query URL, and the JSON
 * overload of handlePostResponse reads the geocoding reply and reports through the success and
 * failure commands held by BaseClient. A success carries a two-element Double array of latitude
 * then longitude, and a failure carries a short text. The String overload does nothing.
 */
package com.raltavel.around.clients;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.PostRequester;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingClient  extends BaseClient implements PostRequester.PostResponder {

	private static final String REV_GEOCODING_BASE_URL = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=";

	public GeocodingClient(Command sCommand, Command fCommand) {
		super(sCommand, fCommand);
	}

	/**
	 * Builds the geocoding request URL for the given address. No request is sent.
	 */
	public void geocodeAddress(String address) {

		// The address is appended without percent-encoding, and only spaces are rewritten next, so
		// "1 Main St" ends the URL as address=1+Main+St.
		String uri = REV_GEOCODING_BASE_URL + address;
		uri = uri.replace(" ", "+");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	}

	@Override
	public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) 
	{
		
		// A null result or a set errorMsg goes to the final else, which passes errorMsg through
		// unchanged, so the failure text is null when the result is null and no message was given.
		if((result != null) && (errorMsg == null))
		{
			try
			{
				// getString throws JSONException when "status" is absent, and the catch below only
				// prints it, so in that case neither command runs.
				String status = result.getString("status");
				if(status != null && status.equals("OK"))
				{
					JSONArray results = result.getJSONArray("results");
					if(results != null && results.length() > 0)
					{
						// Both stay 0 when the first result lacks geometry or location, so such a
						// reply still succeeds with {0.0, 0.0}.
						double latitude = 0;
						double longitude = 0;
						// Only the first match is used, and any further results are ignored.
						JSONObject jsonObj = results.getJSONObject(0);
						if(jsonObj.has("geometry"))
						{
							JSONObject geometryJSON = jsonObj.getJSONObject("geometry");
							if(geometryJSON.has("location"))
							{
								JSONObject locationJSON = geometryJSON.getJSONObject("location");
								latitude = locationJSON.getDouble("lat");
								longitude = locationJSON.getDouble("lng");
							}
						}
						
						Double[] latLng = new Double[2];
						latLng[0] = latitude;
						latLng[1] = longitude;
						
						successCommand.execute(latLng);
					}
					else //we got no results
					{
						failCommand.execute("No Results");
					}
				}
				else if(status != null && status.equals("ZERO_RESULTS")) //we got no results
				{
					failCommand.execute("No Results");
				}
				else //we got an error
				{
					// Any status other than OK and ZERO_RESULTS ends here with the fixed text
					// "Error", and the server's status value is not passed on.
					failCommand.execute("Error");
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			failCommand.execute(errorMsg);
		}
	}

	// This client's answers come as JSON objects; PostResponder also needs the String form.
	@Override
	public void handlePostResponse(String responseTag, String result, String errorMsg)
	{
	}
}
