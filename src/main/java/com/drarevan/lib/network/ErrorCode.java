package com.drarevan.lib.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * An error code sent by the server under "error_type", shown to the user in an alert.
 */
public class ErrorCode {

	private String errorType;

	public ErrorCode(JSONObject obj) {
		errorType = obj.optString("error_type");
	}

	public void showAlertWithError(Context context) {
		new AlertDialog.Builder(context).setTitle("Error").setMessage(errorType)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Same alert, and its button closes the activity that sent the request.
	 */
	public void showAlertWithErrorFromActivityToDismiss(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Error").setMessage(errorType)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	@Override
	public String toString() {
		return "ErrorCode [error_type=" + errorType + "]";
	}
}
