package com.drarevan.lib.network;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Helper class for parsing a JSON response to be used standalone.
 * 
 */
public class ResponseCodeParser {
	private static final String LOG_TAG = "ResponseCodeParser";

	/**
	 * Method for checking for the presence of an error code in the supplied JSON,
	 * and optionally displaying an alert via the given context, if an error code 
	 * is found.
	 * 
	 * @param obj The JSONObject to be parsed.
	 * @param displayAlert A flag to show an alert if there is an error.
	 * @param context The context from which to obtain the error message.
	 * @return True if an error code is present.
	 */
	public static boolean checkJSONHasErrorCode(JSONObject obj, boolean displayAlert, Context context) {
		boolean errorCodeExists = false;
		// Only the presence of the "error_type" key decides the result; its value is never
		// inspected. obj must be non-null.
		if (obj.has("error_type")) {
			errorCodeExists = true;
			ErrorCode newError = new ErrorCode(obj);
			
			// With displayAlert false, only the log line below is written.
			if(displayAlert) newError.showAlertWithError(context);
			
			Log.i(LOG_TAG, "A Server ERROR Occurred: " + newError.toString());
		}
		return errorCodeExists;
	}
	
	/**
	 * Method for checking for the presence of an error code in the supplied JSON,
	 * and showing an alert from the given activity if one is found.
	 * 
	 * @param obj The JSONObject to be parsed.
	 * @param activity The Activity that was the source of the initial request.
	 * @return True if an error code is present.
	 */
	public static boolean checkJSONHasErrorCodeWithManualDisplaying(JSONObject obj, Activity activity) {
		boolean errorCodeExists = false;
		// Same key check as checkJSONHasErrorCode, but it always shows an alert from the activity
		// and writes no log entry.
		if (obj.has("error_type")) {
			errorCodeExists = true;
			ErrorCode newError = new ErrorCode(obj);
			
			newError.showAlertWithErrorFromActivityToDismiss(activity);
		}
		return errorCodeExists;
	}
	
	/**
	 * Method for checking for the presence of a success code in the supplied JSON,
	 * and optionally displaying an alert via the given context, if a success code 
	 * is found.
	 * 
	 * @param obj The JSONObject to be parsed.
	 * @param displayAlert A flag to show an alert if there is a success code.
	 * @param context The context from which to obtain the message.
	 * @return True if a success code is present.
	 */
	public static boolean checkJSONHasSuccessCode(JSONObject obj, boolean displayAlert, Context context) {
		boolean successCodeExists = false;
		
		// This is checked independently of "error_type", so an object carrying both keys returns
		// true from the error and the success checks.
		if (obj.has("success_type")) {
			successCodeExists = true;
			
			SuccessCode newSuccess = new SuccessCode(obj);
			if(displayAlert) newSuccess.showAlertWithMsg(context);
			
			Log.i(LOG_TAG, "A Server SUCCESS CODE Occurred: " + newSuccess.toString());
		}
		return successCodeExists;
	}
	
	

}
