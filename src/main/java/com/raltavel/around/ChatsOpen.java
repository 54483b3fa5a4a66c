/*
 * Shows the user's chats as a pull-to-refresh list. Each load clears the current rows, sends one
 * request for all chats of the current user, and turns the returned events array into ChatsCell
 * rows that ChatsArrayAdapter binds. Loads run from onCreate, onResume, a swipe and a successful
 * return from the dots dialog, so the list is rebuilt from scratch each time and never merged. For
 * direct chats the adapter tags each photo view with the peer's email and starts a
 * DownloadImagesTask, which reads a saved file or downloads, crops and saves the picture, while
 * SetOfPictures records which names were saved. Row taps and dot taps carry an AuxClicker in the
 * view's tag to openChat or to the dialog.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltavel.dialogs.DialogMoreChats;
import com.raltavel.managers.UserManager;
import com.raltavel.managers.VolleyManager;
import com.thebanterapp.banter.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the progress-dialog timeout callback from BaseActivity; see dialogDidTimeOut.
 */
public class ChatsOpen extends BaseActivity implements
		BaseActivity.ProgressDialogTimeoutListener {

	TextView textOpenChats;
	TextView textEmptyHeader;
	ImageView imageBinocular;
	TextView textEmptyFooter;
	ListView listChats;
	TextView textRedButton;

	ChatsArrayAdapter chatsAdapter;

	String globalChatname;
	String globalEvent_id;

	/**
	 * Rows currently shown. A new list replaces it on each non-empty response and cleanList
	 * empties it in place, so it stays null until the first non-empty load.
	 */
	ArrayList<ChatsCell> listOfChatsArray;

	/**
	 * Names of pictures saved to internal storage during this activity's life. It starts empty in
	 * onCreate, so files saved earlier are downloaded again once before being read from disk.
	 */
	SetOfPictures myPicCache;

	private SwipeRefreshLayout swipeContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats_open);

		// Views must be bound first, because configureScreen and the response listeners use these
		// fields.
		this.makeAssociations();

		// Created before any load so that DownloadImagesTask instances started by the adapter find
		// the set.
		this.myPicCache = new SetOfPictures();

		this.initializeScreen();

		// onResume also calls retrieveEvents, so on a fresh start two requests go out and the list
		// is built twice.
		this.retrieveEvents();

		this.checkTutorial();
	}

	public void makeAssociations() {
		textOpenChats = (TextView) findViewById(R.id.textOpenChats);
		textOpenChats.setTypeface(MyApp.typefaceGothic);
		textOpenChats.setVisibility(ListView.GONE);

		textEmptyHeader = (TextView) findViewById(R.id.textEmptyHeader);
		imageBinocular = (ImageView) findViewById(R.id.imageBinocular);
		textEmptyHeader.setTypeface(MyApp.typefaceGothic);

		textEmptyFooter = (TextView) findViewById(R.id.textEmptyFooter);
		textEmptyFooter.setTypeface(MyApp.typefaceGothic);

		listChats = (ListView) findViewById(R.id.listChats);
		// A zero cache colour hint makes the scrolling cache transparent, so the background shows
		// through while scrolling.
		listChats.setCacheColorHint(0);

		textRedButton = (TextView) findViewById(R.id.textRedButton);
		textRedButton.setTypeface(MyApp.typefaceGothic);

		this.swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

		this.swipeContainer
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull reloads from scratch; the spinner is turned off in either
						// response listener.
						retrieveEvents();
					}
				});
	}

	// %%%%%%%%%%%% Tutorial %%%%%%%%%%%%
	// /////////////////////////////////

	public void open_tut() {
		// Shows the chat tutorial image through ShowImage, keyed by the extra named image.
		Intent ii = new Intent(this, ShowImage.class);
		ii.putExtra("image", "chat_tutorial");
		startActivity(ii);
	}

	// %%%%%%%%%%%%% General UI %%%%%%%%%%%%%%
	// ///////////////////////////////////////

	public void configureScreen(String status) {
		// Any status other than "empty" shows the list. The list goes INVISIBLE rather than GONE,
		// so it keeps its space behind the empty-state views.
		if (status.equals("empty")) {
			this.textEmptyHeader.setVisibility(TextView.VISIBLE);
			this.textEmptyFooter.setVisibility(TextView.VISIBLE);
			this.imageBinocular.setVisibility(ImageView.VISIBLE);
			this.listChats.setVisibility(ListView.INVISIBLE);
		} else {
			this.textEmptyHeader.setVisibility(TextView.GONE);
			this.textEmptyFooter.setVisibility(TextView.GONE);
			this.imageBinocular.setVisibility(ImageView.GONE);
			this.listChats.setVisibility(ListView.VISIBLE);
		}
	}

	// ###### Functions for communication with server
	public void initializeScreen() {
		this.configureScreen("full");
	}

	// Get list of resources
	public void retrieveEvents() {
		// Emptying first makes stale rows disappear at once; if the response is an error or not
		// ok, the list stays empty.
		this.cleanList();

		Map<String, String> params = new HashMap<String, String>();

		// If there is no current user, the first put throws, the trace is printed and the request
		// still goes out with an empty map.
		try {
			params.put("email", UserManager.getInstance().currentUser.email);
			params.put("mode", "all");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://prod.chatservice.example/data_models/chat/all";
		CustomRequest CR = new CustomRequest(Request.Method.GET, url, params,
				createMyReqSuccessListener(), createMyReqErrorListener());

		// Volley runs the request off the main thread and delivers results to the listeners below
		// on the main thread.
		RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
		queue.add(CR);
		String retorno = CR.getUrl();
		Log.d("Network call", "Here " + retorno);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.retrieveEvents();
	}

	private Response.Listener<JSONObject> createMyReqSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The spinner is stopped before parsing so it ends even when the body is
					// malformed and the catch below is taken.
					swipeContainer.setRefreshing(false);
					JSONObject jO = response;
					String miResp = jO.getString("response");
					// "ok" is matched ignoring case; any other value leaves the already cleared
					// list as it is.
					if (miResp.toLowerCase().equals("ok")) {
						JSONArray jA = jO.getJSONArray("events");
						if (jA != null) {
							// An empty events array switches to the empty-state views; a non-empty
							// one rebuilds the rows.
							if (jA.length() > 0) {
								configureScreen("full");

								treatChats(jA);
							} else {
								configureScreen("empty");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Network call", "Here " + error.toString());
				// Errors stop the spinner and show a long message, and leave the cleared list
				// empty.
				swipeContainer.setRefreshing(false);
				Toast.makeText(MyApp.getContext(),
						getResources().getString(R.string.somethingWentWrong),
						Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * Builds a new list and adapter from the events array, then checks for a pushed chat. Cells
	 * whose timeStamp stays empty, meaning they have no last message with a timestamp, are left
	 * out, so they neither show nor can be opened by openPushedChat.
	 */
	public void treatChats(JSONArray jA) {
		try {
			if (jA.length() > 0) {
				listOfChatsArray = new ArrayList<ChatsCell>();
				for (int i = 0; i < jA.length(); i++) {
					ChatsCell cC = new ChatsCell(jA.getJSONObject(i));
					if (!cC.timeStamp.equals(""))
						listOfChatsArray.add(cC);
				}

				chatsAdapter = new ChatsArrayAdapter(this,
						R.layout.cell_chats_open, listOfChatsArray);
				listChats.setAdapter(chatsAdapter);
				openPushedChat();
			}
		} catch (Exception jE) {
			jE.toString();
		}
	}

	// A push's chat (extra chat_id from MapActivity) opens once, when its row is in the list.
	public void openPushedChat() {
		// Read from this activity's launching intent. The id is compared as a decimal string
		// against each cell id; for example, the extra "42" matches id 42.
		String chatId = getIntent().getStringExtra("chat_id");
		for (ChatsCell cC : listOfChatsArray) {
			if (chatId != null && chatId.equals(Integer.toString(cC.id))) {
				// Removed before opening because retrieveEvents runs again from onResume, a swipe
				// or the dialog result, and each new list would otherwise find the id again.
				getIntent().removeExtra("chat_id");
				AuxClicker a = new AuxClicker();
				a.id = cC.id;
				a.type = cC.type;
				a.email = cC.email;
				// Group chats get the formatted start date appended, which is the same name the
				// adapter builds for a tapped row.
				a.chatname = a.type.equals("1on1") ? cC.chatname : cC.chatname + " - " + cC.chatDate;
				openChat(a);
				return;
			}
		}
	}

	// Tutorial

	public void checkTutorial() {
		try {
			SharedPreferences preferences = MyApp.getContext().getSharedPreferences(
					"com.raltavel.around", Context.MODE_PRIVATE);
			// The flag defaults to false, so the tutorial shows on the first visit only. It is set
			// before ShowImage starts and committed right after.
			boolean tutorial = preferences.getBoolean("chatTutorial", false);

			SharedPreferences.Editor editor = MyApp
					.getContext().getSharedPreferences(
							"com.raltavel.around", Context.MODE_PRIVATE).edit();

			if (!tutorial) {
				editor.putBoolean("chatTutorial", true);
				open_tut();
				editor.commit();
			}
		} catch (Exception e) {
			// Any failure while reading or writing the preference shows a message and closes the
			// screen.
			Toast.makeText(this, "Something went wrong reading/writing SD card",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	// ///////////////////////////////////////////////////////////////
	// TIME OUT DELEGATE - PROGRESS DIALOG
	// ///////////////////////////////////////////////////////////////

	@Override
	public void dialogDidTimeOut() {
		// Called when a progress dialog times out: the dialog is dismissed and a short error
		// message is shown.
		this.dismissProgressDialog();
		Toast.makeText(MyApp.getContext(),
				getResources().getString(R.string.somethingWentWrong),
				Toast.LENGTH_SHORT).show();
	}

	// CALL THE DOTS DIALOG
	public void openDotsDialog(AuxClicker a) {
		// The dialog gets the chat id and a type of "1on1", or "event" for any other type. Request
		// code 4 is the one onActivityResult reloads on.
		Intent intent = new Intent(this, DialogMoreChats.class);
		intent.putExtra("gen_id", Integer.toString(a.id));
		if (a.type.equals("1on1"))
			intent.putExtra("type", "1on1");
		else
			intent.putExtra("type", "event");
		startActivityForResult(intent, 4);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void arrowBackClicked(View v) {
		this.finish();
	}

	public void openChat(AuxClicker a) {
		// Direct chats pass their id as directmessage_id plus the peer email; every other type
		// passes it as event_id.
		Intent intent = new Intent(this, Chat.class);
		intent.putExtra("chat_name", a.chatname);
		if (a.type.equals("1on1")) {
			intent.putExtra("directmessage_id", Integer.toString(a.id));
			intent.putExtra("email", a.email);
		} else
			intent.putExtra("event_id", Integer.toString(a.id));

		startActivity(intent);
	}

	// GO TO CHECKIN
	public void checkinClicked(View v) {
		// Records a status string on the shared Communicator before switching screens.
		Communicator.getInstance().setStatus("didRefreshTile");
		Intent intent = new Intent(this, Precheckin.class);
		startActivity(intent);
		// Each navigation button finishes this activity after starting the next, so this screen
		// does not stay on the back stack.
		finish();
	}

	// this is for the feed button
	public void feedBtnClicked(View view) {
		Intent intent = new Intent(this, Feed.class);
		startActivity(intent);
		finish();
	}

	// this is for the filter button
	public void filterBtnClicked(View v) {
		finish();
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.push_down_out);
		Intent intent = new Intent(this, ProfilePoints.class);
		startActivity(intent);
		finish();
	}

	// this is for the more screen button
	public void moreScreenBtnClicked(View v) {
		Intent intent = new Intent(this, ProfileSettings.class);
		startActivityForResult(intent, 3);
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_in_left);
		finish();
	}

	// Change back to list view
	public void listViewBtnClicked(View v) {
		Intent intent = new Intent(this, Discoverer.class);
		startActivity(intent);
		finish();
	}

	public void redbuttonClicked(View v) {
		Intent intent = new Intent(this, ListOfRadarPeople2.class);
		startActivity(intent);
		finish();
	}

	// Clean and reset list
	public void cleanList() {
		// Clears in place so the adapter, which holds the same list object, shows no rows after
		// notifyDataSetChanged. Before the first load both are null and nothing happens.
		if (listOfChatsArray != null)
			listOfChatsArray.clear();

		if (chatsAdapter != null)
			this.chatsAdapter.notifyDataSetChanged();
	}

	public void sendMixPanel(String Event, String event_id, String event_name,
			String step) {
		try {
			JSONObject props = new JSONObject();
			props.put("User",
					UserManager.getInstance().currentUser.email);
			props.put("Event", Event);
			if (!event_id.equals(""))
				props.put("Id", event_id);
			if (!event_name.equals(""))
				props.put("Message", event_name);
			if (!step.equals(""))
				props.put("Step", step);

		} catch (Exception e) {
			Log.d("Exception", "Send Mixpanel Discoverer");
			e.printStackTrace();
		}
	}

	// ***********************************************************************************************************************
	// METHODS FOR SAVING AND LOADING PHOTOS//
	// *************************************************************************************************************************
	private void saveToInternalStorage(Bitmap b, String name) {
		// Files live in the app's private files directory under the name plus ".jpg", the same
		// scheme loadImageFromStorage reads; errors are only logged.
		String s = name + ".jpg";
		FileOutputStream fos;
		try {
			fos = MyApp.getContext().openFileOutput(s,
					Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the dots dialog (request 4) triggers a reload.
		if (resultCode == RESULT_OK
				&& requestCode == 4) {
			try {
				this.retrieveEvents();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the file is missing or cannot be decoded, which DownloadImagesTask turns
	 * into the default picture.
	 */
	private Bitmap loadImageFromStorage(String username) {
		Bitmap b = null;
		String name = username + ".jpg";
		try {
			FileInputStream fis = MyApp.getContext().openFileInput(name);
			b = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	// Classes

	// Store what pictures are locally store
	public class SetOfPictures {
		/**
		 * add keeps this free of duplicates, so the contains-based checks and remove act on at
		 * most one entry.
		 */
		ArrayList<String> dataset = new ArrayList<String>();

		public void add(String s) {
			if (!dataset.contains(s))
				dataset.add(s);
		}

		public void remove(String s) {
			if (dataset.contains(s))
				dataset.remove(s);
		}

		public boolean hasPic(String s) {
			if (dataset.contains(s))
				return true;
			else
				return false;
		}

		public void clearChache() {
			for (int i = 0; i < dataset.size(); i++) {
			}
			// Tries to delete a named folder under the public pictures directory. File.delete
			// removes a directory only when it is empty, so a failure is logged and ignored.
			File storageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"Banter");
			boolean didRemoveDir = storageDir.delete();
			if (!didRemoveDir)
				Log.d("FILES", "Could not remove temp dir");

		}
	}

	// Encircle profile pic
	public static class RoundedImageView extends ImageView {

		public RoundedImageView(Context context) {
			super(context);
		}

		public RoundedImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public RoundedImageView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Replaces normal drawing with a circular crop of the current bitmap, sized to the view
		 * width. Nothing is drawn while there is no drawable or the view has zero size.
		 */
		protected void onDraw(Canvas canvas) {

			Drawable drawable = getDrawable();

			if (drawable == null) {
				return;
			}

			if (getWidth() == 0 || getHeight() == 0) {
				return;
			}

			// Assumes the drawable is a BitmapDrawable. The copy is mutable and in ARGB_4444, so
			// it can be scaled and masked without changing the source bitmap.
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);

			int w = getWidth();

			Bitmap roundBitmap = bitmap;
			if (bitmap != null) {
				roundBitmap = getCroppedBitmap(bitmap, w);
			}
			canvas.drawBitmap(roundBitmap, 0, 0, null);
		}

		/**
		 * Scales bmp to a square whose side is the radius argument and masks it with a circle. For
		 * example, 300 gives a 300x300 bitmap whose circle is centred at 150.7 with radius 150.1.
		 * Returns null for a null bitmap.
		 */
		public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
			Bitmap sbmp;

			if (bmp != null) {
				if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
					sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
				} else {
					sbmp = bmp;
				}

				Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
						sbmp.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(output);

				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				// Starts fully transparent so pixels outside the circle stay clear.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(Color.parseColor("#BAB399"));
				canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f,
						sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f,
						paint);
				// With SRC_IN the bitmap is kept only where the circle was drawn, so the paint
				// colour above only marks coverage and never shows.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(sbmp, rect, rect, paint);
				return output;
			}
			return null;
		}
	}

	// Download and cache the images for the adapter
	public class DownloadImagesTask extends
			AsyncTask<ImageView, Void, Bitmap> {

		/**
		 * The view and the tag it had when the task began; onPostExecute compares them to see
		 * whether the row was reused.
		 */
		ImageView imageView = null;
		String toFind = null;

		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {
			// Only the first view passed to execute is used.
			this.imageView = imageViews[0];

			toFind = (String) imageView.getTag();
			// A name saved earlier in this activity is read from disk; any other name is
			// downloaded.
			if (!myPicCache.hasPic(toFind))
				return download_Image((String) imageView.getTag());
			else
				return loadImageFromStorage(toFind);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A row recycled for another chat meanwhile is left to that chat's own download
			if (!toFind.equals(imageView.getTag())) {
				return;
			}
			// Only a real bitmap is saved and added to the set, so a failed download is tried
			// again the next time the row binds.
			if (result != null) {
				imageView.setImageBitmap(result);
				// Save and add to set
				saveToInternalStorage(result, (String) imageView.getTag());
				myPicCache.add((String) imageView.getTag());
			} else {
				imageView.setImageResource(R.drawable.defaultuser);
			}
		}

		/**
		 * Tries the app server first for names that look like emails. Otherwise it opens the name
		 * itself as a URL, rewritten to a profile-picture URL when it is all digits. Returns null
		 * when every step fails.
		 */
		private Bitmap download_Image(String localuser) {
			boolean encircled = false;
			Bitmap retorno = null;
			if (localuser.contains("@") && localuser.contains(".")) {
				try {

					JSONObject localjson = new JSONObject();
					localjson.put("username", localuser);

					HttpClient httpclient = new DefaultHttpClient();
					String url = "https://prod.chatservice.example/data_models/get_profile_pic";
					// Makes sure the URL ends with a slash before posting.
					if (!url.substring(url.length() - 1, url.length()).equals(
							"/"))
						url += "/";

					HttpPost httppost = new HttpPost(url);

					String aux = new String(localjson.toString().getBytes(
							"ISO-8859-1"), "UTF-8");
					StringEntity se = new StringEntity(aux, "UTF-8");
					se.setContentType(new BasicHeader("Content-Type",
							"application/json"));

					httppost.setEntity(se);
					// The body is posted as JSON holding the username, and the response is decoded
					// directly as a bitmap. A response that is not an image decodes to null and
					// leads to the fallback.
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					String cabessa = response.getAllHeaders().toString();
					Log.d("Header", cabessa);

					if (entity != null) {
						retorno = BitmapFactory
								.decodeStream(new BufferedHttpEntity(entity)
										.getContent());
					}
				} catch (Exception e) {
					// Happens here is it is connected but cant connect to the
					// server
					Log.e("Exception", "Error:  " + e.toString());
				}

				if (retorno != null) {
					// Reads the view's current tag rather than localuser. An email-like, graph or
					// numeric tag is cropped to a 300-pixel circle; other values are returned as
					// downloaded.
					if (((String) imageView.getTag()).contains("@")
							|| ((String) imageView.getTag())
									.contains("graph.facebook")
							|| Utils.isNumeric((String) imageView.getTag())) {
						int radius = 300;
						retorno = RoundedImageView.getCroppedBitmap(retorno,
								radius);
						return retorno;
					} else {
						return retorno;
					}
				}
			}

			// Local profile picture didn't seem to work, lets find a picture
			// from fb for that user
			if (retorno == null) {
				// Reached when the name is not email-like or the server gave no image. A name that
				// is neither numeric nor a URL, such as an email, makes new URL throw a
				// MalformedURLException, which is an IOException, so null is returned.
				String tempFBProfile = localuser;
				retorno = null;
				String url = localuser;
				if (Utils.isNumeric(tempFBProfile)) {
					url = "https://graph.facebook.com/" + tempFBProfile
							+ "/picture?type=large";
					encircled = true;
				}

				try {
					URL ulrn = new URL(url);
					URLConnection conn = ulrn.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					retorno = BitmapFactory.decodeStream(bis);
					bis.close();
					is.close();
				} catch (IOException e) {
					Log.e("Hub", "Error getting the image from server : "
							+ e.getMessage());
				}
				// Only numeric ids are cropped here; getCroppedBitmap passes a null through.
				if (encircled) {
					int radius = 300;
					retorno = RoundedImageView.getCroppedBitmap(retorno, radius);
				}
			}

			return retorno;
		}
	}

	/**
	 * One row parsed from an event object; missing keys keep the initBase values.
	 */
	public class ChatsCell {

		String chatDate;
		int id;
		String chatname;
		String username;
		String dateTime;
		String timeStamp;
		String timeStampGMT;
		String textComment;
		String dayOfWeek;
		String type;
		String email;

		public ChatsCell() {
			this.initBase();
		}

		/**
		 * Keys are read one by one, so a missing key leaves its default. A JSONException from a
		 * key that is present ends the outer try and skips the keys after it. calculateResources
		 * then formats dateTime.
		 */
		public ChatsCell(JSONObject jO) {
			this.initBase();
			try {

				if (jO.has("start")) {
					try {
						// start is converted to local time, reparsed with the yyyy-MM-dd HH:mm:ss
						// pattern, then shown as a short month and day. If the reparse fails,
						// chatDate keeps the converted string.
						this.chatDate = Utils
								.getFormattedLocalTimeFromGMT(jO
										.getString("start"));
						SimpleDateFormat formatXShort2 = new SimpleDateFormat(
								"MMM. dd");
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date tDate = format.parse(this.chatDate);
						Calendar c = Calendar.getInstance();
						c.setTime(tDate);

						this.chatDate = formatXShort2.format(c.getTime());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (jO.has("id")) {
					this.id = jO.getInt("id");
				}
				if (jO.has("name")) {
					this.chatname = jO.getString("name");
				}
				if (jO.has("type")) {
					this.type = jO.getString("type");
				}
				if (jO.has("email")) {
					this.email = jO.getString("email");
				}

				// A malformed last object blanks the comment, the author and both timestamps,
				// which also drops the row in treatChats.
				if (jO.has("last")) {
					try {
						JSONObject jTemp = jO.getJSONObject("last");
						if (jTemp.has("text"))
							this.textComment = jTemp.getString("text");

						if (jTemp.has("nickname"))
							this.username = jTemp.getString("nickname");

						if (jTemp.has("timestamp")) {
							this.dateTime = Utils
									.getFormattedLocalTimeFromGMT(jTemp
											.getString("timestamp"));
							// timeStamp keeps the full local string, while calculateResources
							// reformats dateTime for display.
							this.timeStamp = this.dateTime;
							this.timeStampGMT = jTemp.getString("timestamp");
						}
					} catch (JSONException e) {
						this.textComment = "";
						this.timeStamp = "";
						this.timeStampGMT = "";
						this.username = "";
					}
				}

				// A top-level text replaces the last message's text.
				if (jO.has("text"))
					this.textComment = jO.getString("text");
			} catch (JSONException jE) {
				jE.printStackTrace();
			}

			this.calculateResources();
		}

		/**
		 * Turns the local dateTime into a label. A message from today shows its time in am/pm
		 * form, one from within the last six days shows the weekday name, and older ones show
		 * month and day. On a parse failure the full string is left as is.
		 */
		public void calculateResources() {
			if (!this.dateTime.equals("")) {
				try {
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date tDate = format.parse(this.dateTime);
					Calendar c = Calendar.getInstance();
					c.setTime(tDate);

					Calendar now = Calendar.getInstance(Locale.getDefault());

					SimpleDateFormat formatShort = new SimpleDateFormat(
							"yyyyMMdd");
					SimpleDateFormat formatXShort = new SimpleDateFormat(
							"MMM-dd");

					String hoy = formatShort.format(now.getTime());
					String temp = formatShort.format(c.getTime());

					if (hoy.equals(temp)) {
						// Index 11 is just past the space in yyyy-MM-dd HH:mm:ss, so the substring
						// is HH:mm:ss.
						this.dateTime = Utils.from24h2ampm(this.dateTime
								.substring(11, this.dateTime.length()));
					} else {
						// The cutoff keeps the current time of day. A message six days back shows
						// a weekday only if its time of day is later than now's; otherwise it
						// shows month and day.
						now.add(Calendar.DATE, -6);
						if (now.before(c)) {
							this.dateTime = c.getDisplayName(Calendar.DAY_OF_WEEK,
									Calendar.LONG, Locale.getDefault());
						} else {
							this.dateTime = formatXShort.format(c.getTime());
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Leaves chatDate unset, so it stays null unless start is present.
		 */
		public void initBase() {
			this.id = 0;
			this.chatname = "";
			this.username = "";
			this.dateTime = "";
			this.timeStamp = "";
			this.timeStampGMT = "";
			this.textComment = "";
			this.dayOfWeek = "";
			this.type = "";
			this.email = "";
		}
	}

	/**
	 * View holder stored in each row's tag so recycled rows skip findViewById.
	 */
	public class VisualCell {
		TextView textChatDate;
		TextView textUserName;
		TextView textComment;
		TextView textDateTime;
		TextView textChatName;
		ImageView imageChatPhoto;
		RelativeLayout cell_containterLayout;
		ImageView imageDots;
	}

	/**
	 * Click payload stored in a row's tags; openChat and openDotsDialog read id, type, chatname
	 * and email from it.
	 */
	public class AuxClicker {
		String type;
		int id;
		String chatname;
		String email;

		public AuxClicker() {
			this.id = 0;
			this.chatname = "";
			this.type = "";
			this.email = "";
		}
	}

	public class ChatsArrayAdapter extends ArrayAdapter<ChatsCell> {
		private Context context;
		private int layoutResourceId;
		private ArrayList<ChatsCell> data = null;
		/**
		 * Scratch fields: auxClicker is rebuilt on every bind, and the two views point at the most
		 * recently inflated row.
		 */
		AuxClicker auxClicker;
		RelativeLayout cell_containerLayout;
		ImageView imageDots;

		public ChatsArrayAdapter(Context context, int layoutResourceId,
				ArrayList<ChatsCell> data) {
			super(context, layoutResourceId, data);
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatsCell cellItem = getItem(position);
			VisualCell vC = null;

			// A new row view is inflated and its holder built only when the list has no view to
			// recycle.
			if (convertView == null) {
				switch (getItemViewType(position)) {

				case 0:
					convertView = LayoutInflater.from(getContext()).inflate(
							this.layoutResourceId, parent, false);
					vC = new VisualCell();
					vC.textUserName = (TextView) convertView
							.findViewById(R.id.textUserName);
					vC.textComment = (TextView) convertView
							.findViewById(R.id.textComment);
					vC.textDateTime = (TextView) convertView
							.findViewById(R.id.textDateTime);
					vC.textChatDate = (TextView) convertView
							.findViewById(R.id.textChatDate);
					vC.textChatName = (TextView) convertView
							.findViewById(R.id.textChatName);

					vC.cell_containterLayout = (RelativeLayout) convertView
							.findViewById(R.id.cell_containterLayout);
					this.cell_containerLayout = vC.cell_containterLayout;

					vC.textComment.setTypeface(MyApp.typefaceGothic);
					vC.textDateTime.setTypeface(MyApp.typefaceGothic);
					vC.textUserName.setTypeface(MyApp.typefaceGothic);
					vC.textChatDate.setTypeface(MyApp.typefaceGothic);
					vC.textChatName.setTypeface(MyApp.typefaceGothic);

					vC.imageChatPhoto = (ImageView) convertView
							.findViewById(R.id.imageChatPhoto);

					vC.imageDots = (ImageView) convertView
							.findViewById(R.id.imageDots);
					this.imageDots = vC.imageDots;

					convertView.setTag(vC);
					break;
				}
			} else {
				switch (getItemViewType(position)) {
				case 0:
					vC = (VisualCell) convertView.getTag();
					break;
				}
			}

			switch (getItemViewType(position)) {

			case 0:
				vC.textDateTime.setText(cellItem.dateTime);
				vC.textUserName.setText(cellItem.username);
				vC.textChatDate.setText(cellItem.chatDate);
				vC.textComment.setText(cellItem.textComment);
				vC.textChatName.setText(cellItem.chatname);

				// Each bind makes a new AuxClicker and puts it in both tags, so a tap reads the
				// data of the chat the row shows at that moment.
				this.auxClicker = new AuxClicker();
				this.auxClicker.id = cellItem.id;
				this.auxClicker.type = cellItem.type;
				if (this.auxClicker.type.equals("1on1")) {
					this.auxClicker.chatname = cellItem.chatname;
					this.auxClicker.email = cellItem.email;
					// The default picture is shown first, so a reused row does not keep the
					// previous chat's photo while loading.
					vC.imageChatPhoto.setImageResource(R.drawable.defaultuser);
					// The email tag is both the download key and the stamp DownloadImagesTask
					// checks before setting its result.
					vC.imageChatPhoto.setTag(cellItem.email);
					new DownloadImagesTask().execute(vC.imageChatPhoto);
				} else {
					// No user's picture, also where the row showed a direct chat before
					vC.imageChatPhoto.setImageResource(R.drawable.defaultuser);
					vC.imageChatPhoto.setTag(null);
					this.auxClicker.chatname = cellItem.chatname + " - "
							+ cellItem.chatDate;
				}

				vC.imageDots.setTag(this.auxClicker);

				vC.cell_containterLayout.setTag(this.auxClicker);

				break;
			}

			// The listener reads the AuxClicker from whichever view was clicked. Each inflated row
			// received it while it was the latest one, so recycled rows keep working.
			this.imageDots.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openDotsDialog((AuxClicker) v.getTag());
				}
			});

			this.cell_containerLayout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AuxClicker auxClicker = (AuxClicker) v.getTag();
							openChat(auxClicker);
						}
					});
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// Currently returning a constant value, but we
			// can change type of view by context
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
}
