/*
 * Fetches a merchant user's scene. loadSceneForUser prepares a user_id parameter from the merchant
 * user, and the JSON overload of handlePostResponse turns the server reply into a Scene for the
 * success command or into a text for the failure command.
 */
package com.raltavel.around.clients;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.PostRequester;
import com.drarevan.lib.network.ResponseCodeParser;
import com.raltavel.around.MyApp2;
import com.raltavel.globals.Constants;
import com.raltavel.models.MerchantUser;
import com.raltavel.models.Scene;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetSceneForUserClient extends BaseClient implements PostRequester.PostResponder {

	public GetSceneForUserClient(Command sCommand, Command fCommand) {
		super(sCommand, fCommand);
	}

	/**
	 * Builds the request parameters for the merchant user's scene. No request is sent.
	 * @param merchantUser
	 */
	public void loadSceneForUser(MerchantUser merchantUser) 
	{
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		// user_id is sent as decimal text, for example 42 becomes "42".
		data.add(new BasicNameValuePair("user_id", Integer.toString(merchantUser.user_id)));
	}

	@Override
	public void handlePostResponse(String responseTag, JSONObject result,String errorMsg) 
	{
		if((result != null) && (errorMsg == null))
		{
			// ResponseCodeParser decides from the reply, the debug flag and the current activity
			// whether the server flagged an error; in that case the failure text is the fixed
			// prefix followed by the whole reply.
			if(ResponseCodeParser.checkJSONHasErrorCode(result, Constants.DEBUG, MyApp2.getInstance().getCurrentActivity()))
			{
				failCommand.execute("Error Code on Server" + result.toString());
			}
			else
			{
				Scene scene = new Scene(result);
				
				successCommand.execute(scene);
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
