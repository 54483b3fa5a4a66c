package com.drarevan.lib.network;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

/**
 * A success code sent by the server under "success_type", shown to the user in an alert.
 */
public class SuccessCode {

	private String successType;

	public SuccessCode(JSONObject obj) {
		successType = obj.optString("success_type");
	}

	public void showAlertWithMsg(Context context) {
		new AlertDialog.Builder(context).setMessage(successType)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public String toString() {
		return "SuccessCode [success_type=" + successType + "]";
	}
}
