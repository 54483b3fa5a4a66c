/*
 * Handles account sign-in and profile saving against the server. Each request method reads the
 * user held by UserManager, packs fields into a JSONObject and hands it to a PostRequester with
 * this object as responder. Replies come back to the handlePostResponse overloads, which call the
 * success or failure command from BaseClient. The Facebook flow has two stages:
 * loginWithFacebook(JSONObject, JSONArray) stores the user and starts getFacebookImage, which
 * downloads the avatar off the main thread and then calls loginWithFacebook(User, JSONArray) to
 * send save_user.
 */
package com.raltavel.around.clients;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.drarevan.lib.network.BaseClient;
import com.drarevan.lib.network.ResponseCodeParser;
import com.raltavel.around.MyApp;
import com.raltavel.around.MyApp2;
import com.raltavel.around.PostRequester;
import com.raltavel.around.Utils;
import com.raltavel.globals.Constants;
import com.raltavel.managers.UserManager;
import com.raltavel.models.User;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginClient extends BaseClient implements PostRequester.PostResponder {
	/**
	 * Set only by loginWithFacebook(JSONObject, JSONArray) and signup. The String reply handler
	 * passes it to the success command, so after login or modifyUser it still holds whichever user
	 * was set earlier, or null.
	 */
	User u;

	public LoginClient(Command sCommand, Command fCommand) {
		super(sCommand, fCommand);
	}

	public void loginWithFacebook(JSONObject graphUser, JSONArray friendsList) {
		// The current user and the global friends list are set before the avatar task starts,
		// because the task and its completion read the user back from UserManager rather than from
		// this local.
		User user = new User(graphUser);
		u = user;
		user.updateFriendsList(friendsList);
		UserManager.getInstance().currentUser = u;
		MyApp.globalListOfFriends = user.ListOfFriends;
		UserManager.getInstance().updateLocalFriendsData();

		// execute returns at once; the save_user request is sent later, from the task's
		// onPostExecute.
		new getFacebookImage().execute(user.profile_id);

	}

	public void signup() {
		User user = UserManager.getInstance().currentUser;
		u = user;
		JSONObject params = new JSONObject();

		// Any exception while filling params, for example if getUserPhoto returned null and
		// compress throws, is only logged; the request below is still sent with whatever fields
		// were put before the failure.
		try {
			params.put("first_name", user.first_name);
			params.put("last_name", user.last_name);
			params.put("password", user.password);
			params.put("email", user.email);
			params.put("type", "banter");
			// A banter signup carries an empty profile_id, and the email doubles as the username.
			params.put("profile_id", "");
			params.put("username", user.email);

			MyApp.setContext(MyApp2.getContext());

			Bitmap bm = user.getUserPhoto();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is used here and in modifyUser, while the Facebook save uses 75. The
			// JPEG bytes are Base64-encoded with the platform's DEFAULT flags, which insert line
			// breaks, and are sent in the pic field.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the
																// bitmap object
			byte[] byteArray = baos.toByteArray();
			String imageEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
			params.put("pic", imageEncoded);
			Log.d("LoginClient", "Picture: " + Base64.encodeToString(byteArray, Base64.DEFAULT));
			params.put("profile_url", "https://www.facebook.com/");
			String out = Utils.cal2string2(Calendar.getInstance());
			params.put("date_updated", out);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LoginClient", "Error sending user over json " + user.toString());
		}
		// The reply comes back to this object's handlePostResponse; it is tagged with the class
		// name.
		PostRequester pRequest = new PostRequester("save_user", params, true, this, this.getClass().getSimpleName());
		pRequest.sendAsyncPOSTwithJSON();
	}

	public void modifyUser(String newPassword, String oldPassword, boolean newPhoto) {
		User user = UserManager.getInstance().currentUser;
		JSONObject params = new JSONObject();

		try {
			params.put("first_name", user.first_name);
			params.put("last_name", user.last_name);
			params.put("nickname", user.nick_name);
			params.put("phone_number", user.phone);

			// An empty newPassword leaves both password fields out, so only profile fields change.
			// A null newPassword throws here and is caught below, and the request still goes out
			// with only the names, nickname and phone put so far.
			if (!newPassword.equals("")){
				params.put("old_password", oldPassword);
				params.put("new_password", newPassword);
			}
			params.put("username", user.email);

			// The photo is encoded and sent only when newPhoto is true, so an unchanged profile
			// skips the JPEG work.
			if (newPhoto){
				MyApp.setContext(MyApp2.getContext());
	
				Bitmap bm = user.getUserPhoto();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the
																	// bitmap
																	// object
				byte[] byteArray = baos.toByteArray();
				
				String imageEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
				params.put("pic", imageEncoded);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LoginClient", "Error sending user over json " + user.toString());
		}
		// Unlike the other requests, this one is tagged with the literal modify_user instead of
		// the class name.
		PostRequester pRequest = new PostRequester("modify_user", params, true, this, "modify_user");
		pRequest.sendAsyncPOSTwithJSON();
	}

	public void login() {
		User user = UserManager.getInstance().currentUser;
		JSONObject params = new JSONObject();
		try {
			params.put("email", user.email);
			params.put("password", user.password);
			String out = Utils.cal2string2(Calendar.getInstance());
			params.put("date_updated", out);
			MyApp.setContext(MyApp2.getContext());

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LoginClient", "Error sending user over json " + user.toString());
		}
		PostRequester pRequest = new PostRequester("get_user", params, true, this, this.getClass().getSimpleName());
		// login sends only email, password and date_updated, and uses sendAsyncPOSTgetUser rather
		// than the JSON send used by the other requests.
		pRequest.sendAsyncPOSTgetUser();

	}

	/**
	 * Second stage of the Facebook flow, called from getFacebookImage.onPostExecute after the
	 * avatar download; it builds a save_user request of type facebook with an empty password and
	 * the given friends array.
	 */
	public void loginWithFacebook(User user, JSONArray friendsList) {
		JSONObject params = new JSONObject();
		try {
			params.put("first_name", user.first_name);
			params.put("last_name", user.last_name);
			params.put("password", "");
			params.put("email", user.email);
			params.put("type", "facebook");
			params.put("profile_id", user.profile_id);
			params.put("username", user.email);

			MyApp.setContext(MyApp2.getContext());

			Bitmap bm = user.getUserPhoto();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 75, baos); // bm is the
																// bitmap object
			byte[] byteArray = baos.toByteArray();
			String imageEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
			params.put("pic", imageEncoded);
			params.put("profile_url", "https://www.facebook.com/app_scoped_user_id" + user.profile_id);
			String out = Utils.cal2string2(Calendar.getInstance());
			params.put("date_updated", out);

			params.put("friends", friendsList);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LoginClient", "Error sending user over json " + user.toString());
		}
		PostRequester pRequest = new PostRequester("save_user", params, true, this, this.getClass().getSimpleName());
		pRequest.sendAsyncPOSTwithJSON();
	}

	@Override
	public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
		if ((result != null) && (errorMsg == null)) {
			// A JSON reply is checked for a server error code first; otherwise the whole reply
			// becomes a new User for the success command.
			if (ResponseCodeParser.checkJSONHasErrorCode(result, Constants.DEBUG, MyApp2.getInstance()
					.getCurrentActivity())) {
				failCommand.execute("Error Code on Server" + result.toString());
			} else {
				User user = new User(result);

				successCommand.execute(user);
			}
		} else {
			failCommand.execute(errorMsg);
		}
	}

	@Override
	public void handlePostResponse(String responseTag, String result, String errorMsg) {
		if ((result != null) && (errorMsg == null)) {
			// Both branches hand u to the success command, so a reply containing the
			// duplicate-entry text counts as a success like any other text reply. Only a null
			// result or an error message fails.
			if (result.contains("uplicate entry")){

				successCommand.execute(u);
			}
			else {
				Log.d("handlePostResponse: ", result);
				successCommand.execute(u);
			}
		} else {
			failCommand.execute(errorMsg);
		}
	}

	/**
	 * Runs getImage on a background thread, then on the main thread sends the save_user request
	 * for the current user and that user's friends as a JSON array.
	 */
	public class getFacebookImage extends AsyncTask<String, Void, String> {
		String retorno = "";
		String localUser = "";
		User localUserComplete;

		@Override
		protected String doInBackground(String... userA) {

			localUser = userA[0];
			// localUserComplete must be set before getImage runs, since getImage reads the avatar
			// URL through it and stores the photo on it.
			localUserComplete = UserManager.getInstance().currentUser;

			getImage(UserManager.getInstance().currentUser.profile_id);
			return retorno;
		}

		@Override
		protected void onPostExecute(String result) {
			loginWithFacebook(UserManager.getInstance().currentUser, UserManager.getInstance().currentUser
					.FriendstoJSONArray());
		}

		/**
		 * The download is best effort. Any exception, or a stream that does not decode to a
		 * bitmap, leaves the user's photo and userHasPhoto untouched, and onPostExecute still
		 * sends the save request.
		 */
		private String getImage(String localuser) {
			try {
				URL url = new URL(localUserComplete.getFacebookAvatarURL());
				Bitmap bm = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				if (bm != null) {
					localUserComplete.setUserPhoto(bm);
					localUserComplete.userHasPhoto = true;
				}

			} catch (Exception e) {
				Log.e("Exception", "Error:  " + e.toString());
			}
			return null;
		}

	}

	/**
	 * Uploads a bitmap as a multipart form for the current user's email. onPostExecute does
	 * nothing, so the only visible results are the log and toast inside upload_Image.
	 */
	public class upLoadImageTask extends AsyncTask<Bitmap, Void, String> {
		Bitmap bitmap = null;
		String retorno;

		@Override
		protected String doInBackground(Bitmap... bm) {
			bitmap = bm[0];

			upload_Image(UserManager.getInstance().currentUser.email);
			return retorno;
		}

		@Override
		protected void onPostExecute(String result) {

		}

		private String upload_Image(String localuser) {
			try {
				// The username is pasted into the JSON text as is, so a name containing a double
				// quote makes the constructor throw, and the upload ends in the catch.
				JSONObject jsonUser = new JSONObject("{\"username\":\"" + localuser + "\"}");

				HttpClient httpclient = new DefaultHttpClient();
				String url = "https://api.example/data_models/post_profile_pic";
				// Makes the URL end in a slash; the fixed path ends in a letter, so a slash is
				// appended before the POST is built.
				String lastChar = url.substring(url.length() - 1, url.length());
				if (!lastChar.equals("/")) {
					url = url + "/";
				}

				HttpPost httppost = new HttpPost(url);

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
				byte[] byteData = byteArrayOutputStream.toByteArray();
				ByteArrayBody mediaPart = new ByteArrayBody(byteData, "image");

				// Write the bitmap to a temporary file for the multipart upload
				String dir = Environment.getExternalStorageDirectory().toString();
				// The file is reopened below through a second File for the same path; FileBody
				// reads it when the request is sent, so the file must still exist at execute.
				File file = new File(dir, "temp.JPEG");
				OutputStream fos = new FileOutputStream(file);

				BufferedOutputStream bos = new BufferedOutputStream(fos);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();

				MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
				multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				File mFile = new File(dir, "temp.JPEG");

				FileBody encFile = new FileBody(mFile, "image/jpeg");
				multipartEntity.addPart("uploaded_file", encFile);
				httppost.setEntity(multipartEntity.build());

				// The multipart form's own type, with its boundary
				httppost.addHeader(httppost.getEntity().getContentType());
				// The username travels as a request header, not as a form field.
				httppost.addHeader("username", localuser);

				httppost.addHeader("boundary", "-------------");
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();

				// EntityUtils.toString consumes the body before the null check below, so a null
				// entity throws here and lands in the catch instead of skipping the toast.
				Log.d("Header", EntityUtils.toString(entity));

				if (entity != null) {

					Toast.makeText(MyApp.getContext(), response.toString(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e("Exception", "Error:  " + e.toString());
			}
			return null;
		}

	}
}
