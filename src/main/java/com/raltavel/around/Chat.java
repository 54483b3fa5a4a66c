/*
 * Runs a chat screen for either an event room or a one-on-one conversation, chosen from the
 * launching intent's extras. Messages come from the chat service through Volley requests in three
 * shapes. A full first page is requested with an empty token. Newer messages after the last shown
 * timestamp are requested every 20 seconds from onResume until onStop, and after each send. Older
 * pages are requested from the saved nextToken when the list is scrolled to the top. Each batch
 * becomes ChatCell objects, and addDayOfWeekAndGroupCellsV2 inserts day dividers and marks close
 * messages from one sender as grouped; listOfCommentsArray is the very list ChatArrayAdapter
 * shows, so most updates change it in place and then notify the adapter. Profile pictures are
 * fetched off the main thread by DownloadImagesTask, written to app storage and recorded in
 * SetOfPictures so later rows read them from disk.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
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
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import java.util.Timer;
import java.util.TimerTask;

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

public class Chat extends BaseActivity implements AbsListView.OnScrollListener, BaseActivity.ProgressDialogTimeoutListener {

	TextView textChatName, textSubmode;
	ListView listChat;
	EditText editJoin;
	String mode;
	/**
	 * Used instead of globalEvent_id when mode is "1on1"; each request carries one of the two ids,
	 * picked by mode.
	 */
	String directmessage_id = "";
	/**
	 * "enable" shows the unmuted icon; any other value is treated as muted.
	 */
	String mutingStatus = "";
	String email1on1 = "";
	ImageView imageArrowBottom, imageMute, imageChatters;
	String globalEvent_id = "";
	/**
	 * Screen size in pixels; rows size user photos to HEIGHT / 20, e.g. 1920 / 20 = 96 px square.
	 */
	int HEIGHT, WIDTH;
	ChatArrayAdapter chatAdapter;
	/**
	 * Message cells and day dividers in display order, oldest first. The adapter holds this same
	 * list, so only treatChats may reassign it, because it also builds a new adapter; every other
	 * path must mutate it.
	 */
	ArrayList<ChatCell> listOfCommentsArray;
	/**
	 * Raw text of the last send attempt, put back into the input field when the send fails or the
	 * progress dialog times out.
	 */
	String temporaryComment = "";
	int TIME_OUT = 20000;
	/**
	 * Milliseconds used both as the first delay and as the period of the polling timer.
	 */
	int FETCH_TIME = 20000;
	/**
	 * A "newer" batch longer than this replaces the whole list instead of being merged.
	 */
	int MAX_MESSAGES = 40;
	/**
	 * Server paging token for the next older page; an empty value means no older page is requested
	 * when the list reaches its top.
	 */
	String nextToken;
	private SwipeRefreshLayout swipeContainer;
	/**
	 * Counts onScroll calls, up to four, that hide the keyboard.
	 */
	int firstScroll;
	TimerTask scanTask;

	String globalArea = "";

	String urlShare;

	/**
	 * Created with the activity on the main thread; the timer task posts here so list and view
	 * changes run on that thread, not on the Timer's own thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Cancelled in onStop; a cancelled Timer can't take new tasks, so fetchNewMessages replaces
	 * it.
	 */
	Timer t = new Timer();

	SetOfPictures myPicCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		Bundle extras = getIntent().getExtras();

		// Must run before the extras are read, since it clears the ids, the email and the muting
		// status; run later, it would wipe the values set below.
		makeAssociations();

		if (extras != null) {
			// The chat_name extra only titles the screen; mode is overwritten just below.
			mode = extras.getString("chat_name");
			textChatName.setText(mode);

			try {
				globalEvent_id = extras.getString("event_id");
				directmessage_id = "";
			} catch (Exception e) {
				globalEvent_id = "";
			}

			// A missing "event_id" extra gives null, which selects the one-on-one conversation
			// named by directmessage_id, with the other user's email.
			if (globalEvent_id == null) {
				mode = "1on1";
				globalEvent_id = "";
				directmessage_id = extras.getString("directmessage_id");
				email1on1 = extras.getString("email");

			} else {
				mode = "event";
			}

		} else {

			// Without extras the screen opens a fixed event room.
			textChatName.setText("Banter! Chat");
			globalEvent_id = "126005";
			mode = "event";

		}

		// Shown as unmuted until getMuteStatus gets an answer.
		mutingStatus = "enable";
		firstScroll = 0;

		// These calls read mode, so they must follow its assignment; a null mode would throw at
		// mode.equals.
		initializeScreen();
		getMuteStatus();
		// An empty token clears the list and loads the first page.
		retrieveEvents("", "");

		// try creating a cache for pictures
		myPicCache = new SetOfPictures();

	}

	/**
	 * Binds views and listeners, reads the screen size and resets the per-chat fields; onCreate
	 * fills those fields afterwards.
	 */
	public void makeAssociations() {

		textChatName = (TextView) findViewById(R.id.textChatName);
		textChatName.setTypeface(MyApp.typefaceGothic);

		textSubmode = (TextView) findViewById(R.id.textSubMode);
		textSubmode.setTypeface(MyApp.typefaceGothic);
		listChat = (ListView) findViewById(R.id.listChat);
		listChat.setCacheColorHint(0);
		imageMute = (ImageView) findViewById(R.id.imageMute);
		imageMute.setVisibility(View.INVISIBLE);

		imageChatters = (ImageView) findViewById(R.id.imageChatters);

		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing nextToken before the full reload keeps older-page loading off until the
				// first page response brings a new token.
				nextToken = "";
				retrieveEvents("", "");
			}
		});

		editJoin = (EditText) findViewById(R.id.editJoin);
		editJoin.setTypeface(MyApp.typefaceGothic);

		imageArrowBottom = (ImageView) findViewById(R.id.imageArrowBottom);

		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);
		Display display = getWindowManager().getDefaultDisplay();

		WIDTH = display.getWidth();
		HEIGHT = display.getHeight();

		// The send arrow stays disabled until a fetch response or fetch error re-enables it.
		imageArrowBottom.setImageResource(R.drawable.paper_plane_off);
		imageArrowBottom.setClickable(false);

		globalEvent_id = "";
		directmessage_id = "";
		mutingStatus = "";
		email1on1 = "";

	}

	public void open_tut() {

		Intent ii = new Intent(this, ShowImage.class);
		ii.putExtra("image", "discoverer");
		startActivity(ii);

	}

	/**
	 * Starts polling for new messages; onResume calls it each time the screen becomes visible.
	 */
	public void fetchNewMessages() {

		// Resumed without a stop: the earlier task, still scheduled, is replaced
		if (scanTask != null) scanTask.cancel();
		scanTask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					public void run() {

						// With messages shown, it asks only for those after the last entry's GMT
						// timestamp. That entry is real data, because addDayOfWeekAndGroupCellsV2
						// ends its result with the input's last entry, not an inserted divider.
						// With no messages, it reloads the first page.
						if (listOfCommentsArray != null && listOfCommentsArray.size() > 0) {

							String token = listOfCommentsArray.get(listOfCommentsArray.size() - 1).timeStampGMT;

							retrieveEvents(token, "newer");
						}
						else {
							retrieveEvents("", "");
						}

					}

				});
			}

		};

		try {

			// The first poll runs FETCH_TIME after resuming, e.g. 20 s, then every 20 s.
			t.schedule(scanTask, FETCH_TIME, FETCH_TIME);
		}
		catch (Exception e) {

			// A Timer cancelled in onStop throws IllegalStateException when asked to schedule, so
			// resuming after a stop normally takes this path with a fresh Timer.
			t = new Timer();

			try {

				t.schedule(scanTask, FETCH_TIME, FETCH_TIME);

			}
			catch (Exception f) {

				e.printStackTrace();
				// If scheduling fails again the activity restarts itself; the new intent has no
				// extras, so it opens the default event room.
				Intent intent = new Intent(this, Chat.class);
				startActivity(intent);
				finish();
			}

		}

	}

	/**
	 * Resets paging, and in a one-on-one chat loads the other user's picture by putting the email
	 * in the tag that DownloadImagesTask reads.
	 */
	public void initializeScreen() {

		nextToken = "";

		if (mode.equals("1on1")) {

			// show the chatters icon
			imageChatters.setImageResource(R.drawable.nothing);
			imageChatters.setTag(email1on1);

			new DownloadImagesTask().execute(imageChatters);

		}

	}

	/**
	 * Asks the service whether this chat is muted for the current user; the answer only reaches
	 * the UI through getMuteStatusSuccess.
	 */
	public void getMuteStatus() {

		Map<String, String> params = new HashMap<String, String>();

		try {

			if (mode.equals("event")) {

				params.put("event_id", globalEvent_id);
			}
			else {
				params.put("directmessage_id", directmessage_id);
			}

			// If the current user can't be read, the exception is caught and the request is still
			// sent with the parameters already set.
			params.put("email", UserManager.getInstance().currentUser.email);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://prod.chatservice.example/data_models/chat/status";
		CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, getMuteStatusSuccess(), getMuteStatusFailure());
		RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
		queue.add(CR);

	}

	private Response.Listener<JSONObject> getMuteStatusSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				JSONObject jO = response;
				try {

					// "response" is compared case-insensitively, so "OK" passes; only then is the
					// mute button shown.
					if (jO.getString("response").toLowerCase().equals("ok")) {

						imageMute.setVisibility(View.VISIBLE);

						// Any status other than "enable" counts as muted.
						if (jO.getString("status").toLowerCase().equals("enable")) {
							setMutingStatus("enable");
						}
						else {
							setMutingStatus("disable");
						}

					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.ErrorListener getMuteStatusFailure() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// The button stays hidden when the status is unknown, so it can't be toggled from
				// a guess.
				imageMute.setVisibility(View.INVISIBLE);
				Toast.makeText(MyApp.getContext(), R.string.somethingWentWrong, Toast.LENGTH_SHORT).show();
			}
		};

	}

	public void setMutingStatus(String status) {
		mutingStatus = status;
		refreshMutingStatus();
	}

	public void refreshMutingStatus() {

		if (mutingStatus.equals("enable")) {

			imageMute.setImageResource(R.drawable.chat_unmuted);
		}
		else {

			imageMute.setImageResource(R.drawable.chat_muted);
		}
	}

	/**
	 * Sends the new mute state; the button stays unclickable until the response or error, so a
	 * second tap can't overlap a pending request.
	 */
	public void setMuteStatusServer(String status) {

		imageMute.setClickable(false);

		Map<String, String> params = new HashMap<String, String>();

		try {

			if (mode.equals("event")) {

				params.put("event_id", globalEvent_id);
			}
			else {
				params.put("directmessage_id", directmessage_id);
			}

			params.put("email", UserManager.getInstance().currentUser.email);
			params.put("status", status);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://prod.chatservice.example/data_models/chat/set_status";
		CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, setMuteStatusSuccess(), setMuteStatusFailure());
		RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
		queue.add(CR);

	}

	private Response.Listener<JSONObject> setMuteStatusSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {

					imageMute.setClickable(true);

					JSONObject jO = response;

					if (jO.getString("response").toLowerCase().equals("ok")) {

						imageMute.setVisibility(View.VISIBLE);
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.ErrorListener setMuteStatusFailure() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				imageMute.setClickable(true);
				Toast.makeText(MyApp.getContext(), R.string.somethingWentWrong, Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Flips the local state and icon first, then sends the new value. On failure a toast appears
	 * and the button is re-enabled, but the icon keeps the flipped state.
	 */
	public void muteClicked(View v) {

		if (mutingStatus.equals("enable")) {

			setMutingStatus("disable");

		}
		else {
			setMutingStatus("enable");

		}

		setMuteStatusServer(mutingStatus);

	}

	/**
	 * An empty token loads the first page. A token with "newer" loads messages after it in
	 * ascending order. A token with any other direction loads the older page it names. Each shape
	 * has its own success listener.
	 */
	public void retrieveEvents(String token, final String direction) {

		if (token.equals("")) {

			// cleanList empties the same list object, so the attached adapter stays valid while
			// the first page loads.
			cleanList();
		}

		Map<String, String> params = new HashMap<String, String>();

		String url;
		try {

			if (mode.equals("event")) {

				params.put("event_id", globalEvent_id);
			}
			else {
				params.put("directmessage_id", directmessage_id);
			}

			if (!token.equals("")) {
				params.put("token", token);
			}

			if (direction.equals("newer")) {
				// Only the "newer" shape asks for ascending order.
				params.put("asc", "1");
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		url = "https://prod.chatservice.example/data_models/chat/get";

		String retorno;

		if (token.equals("")) {

			CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, createMyReqSuccessListener(), createMyReqErrorListener());
			RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
			queue.add(CR);
			retorno = CR.getUrl();

		}
		else {

			if (direction.equals("newer")) {

				CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, createMyReqSuccessNewerListener(), createMyReqErrorListener());
				RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
				queue.add(CR);
				retorno = CR.getUrl();

			}
			else {

				CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, createMyReqSuccessOlderListener(), createMyReqErrorListener());
				RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
				queue.add(CR);
				retorno = CR.getUrl();
			}

		}

		Log.d("Network call", "Here " + retorno);

	}

	private Response.Listener<JSONObject> createMyReqSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {

					// The send arrow is re-enabled on any parsed response, even one that isn't
					// "ok".
					imageArrowBottom.setImageResource(R.drawable.paper_plane);
					imageArrowBottom.setClickable(true);
					swipeContainer.setRefreshing(false);

					JSONObject jO = response;

					jO.getString("response");

					if (jO.getString("response").toLowerCase().equals("ok")) {

						// get the last token to show previous messages
						if (jO.has("token")) {
							nextToken = jO.getString("token");
						}

						// treatChats ignores an empty array, so an empty first page leaves the
						// list as cleanList left it.
						JSONArray jA = jO.getJSONArray("chats");

						if (jA != null) {
							treatChats(jA);
						}

						Log.d("Network call", "Here");

					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.Listener<JSONObject> createMyReqSuccessNewerListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {

					JSONObject jO = response;

					swipeContainer.setRefreshing(false);
					imageArrowBottom.setImageResource(R.drawable.paper_plane);
					imageArrowBottom.setClickable(true);

					jO.getString("response");

					if (jO.getString("response").toLowerCase().equals("ok")) {

						JSONArray jA = jO.getJSONArray("chats");

						if (jA != null) {

							// For example, 41 new messages replace the list with just those 41; 40
							// or fewer are merged after the existing ones.
							if (jA.length() > MAX_MESSAGES) {
								treatChats(jA);
							}
							else {
								treatChatsRelative(jA);
							}
						}

						Log.d("Network call", "Here");

					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.Listener<JSONObject> createMyReqSuccessOlderListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				JSONObject jO = response;

				try {

					imageArrowBottom.setImageResource(R.drawable.paper_plane);
					imageArrowBottom.setClickable(true);

					if (jO.getString("response").toLowerCase().equals("ok")) {

						JSONArray jA = jO.getJSONArray("chats");

						if (jA != null) {

							// get the last token to show previous messages
							if (jO.has("token")) {
								// If a page comes without a token, nextToken keeps its old value
								// and the same page may be asked for again; isNewMessage then
								// drops the cells already shown.
								nextToken = jO.getString("token");
							}

							treatChatsOlder(jA);

						}

						Log.d("Network call", "Here");

					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * Shared by all three fetch shapes; the list is left as it was.
	 */
	private Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Network call", "Here " + error.toString());
				// Not fetched: the spinner stops and a message can still be sent
				swipeContainer.setRefreshing(false);
				imageArrowBottom.setImageResource(R.drawable.paper_plane);
				imageArrowBottom.setClickable(true);
			}
		};
	}

	/**
	 * Handles the reply to a sent message; the sent text only appears once a later fetch returns
	 * it from the server.
	 */
	private Response.Listener<JSONObject> chatAddListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {

					imageArrowBottom.setImageResource(R.drawable.paper_plane);
					imageArrowBottom.setClickable(true);
					swipeContainer.setRefreshing(false);

					JSONObject jO = response;

					if (jO.has("response")) {

						jO.getString("response");

						if (jO.getString("response").toLowerCase().equals("ok")) {

							dismissProgressDialog();

							if (listOfCommentsArray != null) {

								if (listOfCommentsArray.size() > 0) {
									// Fetches only what came after the last shown message, which
									// should include the one just sent.
									retrieveEvents(listOfCommentsArray.get(listOfCommentsArray.size() - 1).timeStampGMT, "newer");
								}
								else {
									retrieveEvents("", "");
								}

								Log.d("Network call", "Here");
							}
							else {
								retrieveEvents("", "");

							}

						}
						else {
							// A reply other than "ok" reloads everything and puts the typed text
							// back into the field.
							retrieveEvents("", "");
							dismissProgressDialog();
							Toast.makeText(MyApp.getContext(), getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							editJoin.setText(temporaryComment);
						}

					}
					else if (jO.has("error")) {
						String error = jO.getString("error");

						// Only an error containing "blocked", in any letter case, gets a message;
						// other errors just leave the send arrow re-enabled.
						if (error.toLowerCase().contains("blocked")) {
							Toast.makeText(MyApp.getContext(), getResources().getString(R.string.chatBlocked), Toast.LENGTH_SHORT).show();

						}
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.ErrorListener chatAddErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Network call", "Here " + error.toString());

				// A network failure also reloads the first page, clearing the list first.
				retrieveEvents("", "");

				dismissProgressDialog();
				imageArrowBottom.setImageResource(R.drawable.paper_plane);
				imageArrowBottom.setClickable(true);
				Toast.makeText(MyApp.getContext(), getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				editJoin.setText(temporaryComment);

			}
		};
	}

	/**
	 * Puts a page of older messages in front of the list, skipping cells already shown.
	 */
	public void treatChatsOlder(JSONArray jA) {

		try {

			ArrayList<ChatCell> listOfCommentsAux = new ArrayList<ChatCell>();

			for (int i = 0; i < jA.length(); i++) {

				ChatCell cC = new ChatCell(jA.getJSONObject(i));

				if (isNewMessage(cC)) {
					listOfCommentsAux.add(cC);
				}

			}

			if (listOfCommentsAux.size() > 0) {

				// The page gets its dividers and grouping on its own, so its last cell isn't
				// compared with the list's current first cell.
				listOfCommentsAux = addDayOfWeekAndGroupCellsV2(listOfCommentsAux, 0);

				// Inserting in place keeps the list the adapter already holds.
				listOfCommentsArray.addAll(0, listOfCommentsAux);

				listChat.invalidate();

				chatAdapter.notifyDataSetChanged();

				// Keeps the row that was on top in view: after 12 cells are put in front, that row
				// now sits at index 12.
				listChat.setSelection(listOfCommentsAux.size());

			}

		}
		catch (Exception jE) {

			jE.toString();
		}
	}

	/**
	 * Merges a small batch of newer messages after the current ones, then rebuilds dividers and
	 * grouping over the whole list.
	 */
	public void treatChatsRelative(JSONArray jA) {

		try {

			boolean moveToEnd = false;
			ArrayList<ChatCell> aL = new ArrayList<ChatCell>();

			// Earlier than any real timestamp, so with an empty list every non-duplicate cell is
			// added.
			String lastTimestamp = "1900-01-01 00:00:00";

			if (listOfCommentsArray.size() > 0) {

				lastTimestamp = listOfCommentsArray.get(listOfCommentsArray.size() - 1).timeStampGMT;

				String username = listOfCommentsArray.get(listOfCommentsArray.size() - 1).username;
			}

			for (int i = 0; i < jA.length(); i++) {

				ChatCell cC = new ChatCell(jA.getJSONObject(i));

				if (isNewMessage(cC)) {

					// For fixed-width "yyyy-MM-dd HH:mm:ss" strings, text order is time order,
					// e.g. "… 09:59:00" sorts before "… 10:00:00" on the same date.
					if (cC.timeStampGMT.compareTo(lastTimestamp) > 0) {
						listOfCommentsArray.add(cC);

						moveToEnd = true;
					}

				}
				else {
					Log.d("Discarded", cC.text.toString());
				}

			}

			aL = new ArrayList<ChatCell>();
			aL.addAll(listOfCommentsArray);

			// Running this again over a list that already has dividers adds none twice. A divider
			// is placed only between two comment cells, so the test fails on both sides of an
			// existing one. Example: [A Mon, divider Tue, B Tue] plus new C Wed gives a divider
			// only between B and C.
			aL = addDayOfWeekAndGroupCellsV2(listOfCommentsArray, 0);

			// Cleared and refilled rather than reassigned, because the adapter holds this list
			// object.
			listOfCommentsArray.clear();
			listOfCommentsArray.addAll(aL);

			listChat.invalidate();

			chatAdapter.notifyDataSetChanged();

			// The view jumps to the newest row, and the keyboard is hidden, only when something
			// new was added.
			if (listOfCommentsArray.size() > 0 && moveToEnd) {

				listChat.setSelection(listOfCommentsArray.size() - 1);
			}

			if (moveToEnd) {

				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);

			}

		}
		catch (Exception jE) {

			jE.toString();
		}

	}

	/**
	 * Replaces the list and adapter with a full page; an empty array changes nothing.
	 */
	public void treatChats(JSONArray jA) {

		try {

			if (jA.length() > 0) {

				listOfCommentsArray = new ArrayList<ChatCell>();

				for (int i = 0; i < jA.length(); i++) {

					listOfCommentsArray.add(new ChatCell(jA.getJSONObject(i)));
				}

				listOfCommentsArray = addDayOfWeekAndGroupCellsV2(listOfCommentsArray, 0);

				chatAdapter = new ChatArrayAdapter(this, R.layout.cell_chat, listOfCommentsArray);
				listChat.setAdapter(chatAdapter);

				// The scroll listener is first attached here, so older pages can load only after a
				// non-empty first page.
				listChat.setOnScrollListener(this);

				if (listOfCommentsArray.size() > 0) {
					listChat.setSelection(listOfCommentsArray.size() - 1);
				}

			}

		}
		catch (Exception jE) {

			jE.toString();
		}

	}

	/**
	 * Scans the whole list and matches text, email and local timestamp; cost grows with list size
	 * times batch size. Dividers have empty fields and don't match real messages.
	 */
	public boolean isNewMessage(ChatCell cC) {

		boolean retorno = true;

		for (int i = 0; i < listOfCommentsArray.size(); i++) {

			ChatCell item = listOfCommentsArray.get(i);

			if (item.text.equals(cC.text) && item.username.equals(cC.username) && item.timeStamp.equals(cC.timeStamp)) {
				retorno = false;

			}

		}

		return retorno;
	}

	/**
	 * Called through BaseActivity's dialog timeout; the unsent text goes back into the field.
	 */
	@Override
	public void dialogDidTimeOut() {
		dismissProgressDialog();
		Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
		editJoin.setText(temporaryComment);
	}

	/**
	 * Cancelling the Timer drops its scheduled task, so no polling runs while the screen is
	 * hidden.
	 */
	@Override
	public void onStop() {

		super.onStop();
		myPicCache.clearChache();
		t.cancel();

	}

	@Override
	public void onResume() {

		// Runs after onCreate on first launch too, so polling starts then as well.
		super.onResume();

		fetchNewMessages();
	}

	public void arrowBackClicked(View v) {

		finish();
	}

	public void checkinClicked(View v) {

		Communicator.getInstance().setStatus("didRefreshTile");

		Intent intent = new Intent(this, Precheckin.class);
		startActivity(intent);
		finish();

	}

	public void feedBtnClicked(View view) {
		Intent intent = new Intent(this, Feed.class);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.push_up_in, 0);
		finish();
	}

	public void filterBtnClicked(View v) {

		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.push_down_out);

		Intent intent = new Intent(this, ProfilePoints.class);
		startActivity(intent);
		finish();

	}

	public void moreScreenBtnClicked(View v) {

		Intent intent = new Intent(this, ProfileSettings.class);
		startActivityForResult(intent, 3);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
		finish();

	}

	public void listViewBtnClicked(View v) {

		finish();

	}

	public void joinClicked(View v) {

		// Whitespace-only input is ignored; the untrimmed text is what gets sent and saved.
		if (!editJoin.getText().toString().trim().equals("")) {

			temporaryComment = editJoin.getText().toString();

			Map<String, String> params = new HashMap<String, String>();

			if (mode.equals("event")) {

				params.put("event_id", globalEvent_id);
			}
			else {
				params.put("directmessage_id", directmessage_id);
			}

			params.put("email", UserManager.getInstance().currentUser.email);

			// Sending stays disabled until the add request answers.
			imageArrowBottom.setImageResource(R.drawable.paper_plane_off);
			imageArrowBottom.setClickable(false);

			try {
				params.put("text", temporaryComment);
			}
			catch (Exception e) {

				Log.d("Chat", "Error encoding message to send");
			}

			// The field is cleared at once; the failure paths restore it from temporaryComment.
			editJoin.setText("");
			String url = "https://prod.chatservice.example/data_models/chat/add";
			CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, chatAddListener(), chatAddErrorListener());
			RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
			queue.add(CR);

			String retorno = CR.getUrl();
			Log.d("Network call", "Here " + retorno);

			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 0 with RESULT_OK stores the returned area and reloads the first page.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				globalArea = data.getExtras().getString("area");

				retrieveEvents("", "");

			}
		}

	}

	public void cleanList() {

		if (listOfCommentsArray != null) {
			listOfCommentsArray.clear();
		}

		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * An empty nextToken means there is no older page to ask for, so reaching the top does
	 * nothing.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		try {

			// reaching the top loads the previous page of messages
			if (listChat.getFirstVisiblePosition() == 0 && !nextToken.equals("")) {
				retrieveEvents(nextToken, "older");
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (listOfCommentsArray.size() > 0) {
			// firstVisibleItem indexes listOfCommentsArray directly because the adapter shows that
			// same list; divider cells carry dayOfWeek too, so the header follows the top row's
			// day.
			textSubmode.setText(listOfCommentsArray.get(firstVisibleItem).dayOfWeek);
		}

		// Only the first four scroll callbacks hide the keyboard; after that, scrolling leaves it
		// alone.
		if (firstScroll < 4) {

			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);
			firstScroll++;

		}

	}

	/**
	 * Shows two row kinds: message rows from layoutResourceId and day-divider rows from
	 * cell_chat_b.
	 */
	public class ChatArrayAdapter extends ArrayAdapter<ChatCell> {

		private Context context;
		private int layoutResourceId;
		private ArrayList<ChatCell> data;

		public ChatArrayAdapter(Context context, int layoutResourceId, ArrayList<ChatCell> data) {
			super(context, layoutResourceId, data);
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			// The same list as listOfCommentsArray; getItemViewType reads it by position.
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChatCell cellItem = getItem(position);
			VisualCell vC = null;
			VisualCellB vCB = null;

			// Fresh rows are inflated for their kind, and their holder is stored in the tag for
			// reuse.
			if (convertView == null) {

				if (this.getItemViewType(position) == 0) {

					convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
					vC = new VisualCell();
					vC.imageUserPhoto = (ImageView) convertView.findViewById(R.id.imageUserPhoto);

					vC.imageUserPhoto.getLayoutParams().height = HEIGHT / 20;
					vC.imageUserPhoto.getLayoutParams().width = HEIGHT / 20;

					vC.textUserName = (TextView) convertView.findViewById(R.id.textUserName);
					vC.textComment = (TextView) convertView.findViewById(R.id.textComment);
					vC.textDateTime = (TextView) convertView.findViewById(R.id.textDateTime);

					vC.textComment.setTypeface(MyApp.typefaceGothic);
					vC.textDateTime.setTypeface(MyApp.typefaceGothic);
					vC.textUserName.setTypeface(MyApp.typefaceGothic);

					convertView.setTag(vC);

				}
				else {

					convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_chat_b, parent, false);
					vCB = new VisualCellB();
					vCB.textDayOfWeek = (TextView) convertView.findViewById(R.id.textDayOfWeek);
					vCB.textDayOfWeek.setTypeface(MyApp.typefaceGothic);

					convertView.setTag(vCB);

				}

			}
			else {

				// With two view types, ListView only passes back a recycled row of the same kind,
				// so this tag cast matches.
				if (this.getItemViewType(position) == 0) {
					vC = (VisualCell) convertView.getTag();
				}
				else {
					vCB = (VisualCellB) convertView.getTag();
				}

			}

			if (this.getItemViewType(position) != 0) {

				vCB.textDayOfWeek.setText(cellItem.dayOfWeek);

			}
			else {

				// Grouped rows hide the name, time and photo. The photo keeps its width at 1 px
				// height so the text lines up with header rows.
				if (cellItem.grouped) {

					vC.textUserName.setVisibility(View.GONE);
					vC.imageUserPhoto.setVisibility(View.INVISIBLE);
					vC.imageUserPhoto.setImageResource(R.drawable.divider_fake2);
					vC.imageUserPhoto.getLayoutParams().height = 1;
					vC.imageUserPhoto.getLayoutParams().width = HEIGHT / 20;
					vC.imageUserPhoto.requestLayout();
					vC.textDateTime.setVisibility(View.GONE);

				}
				else {
					// Full size is restored because a recycled row may last have shown a grouped
					// message.
					vC.textUserName.setVisibility(View.VISIBLE);
					vC.imageUserPhoto.setVisibility(View.VISIBLE);
					vC.imageUserPhoto.getLayoutParams().height = HEIGHT / 20;
					vC.imageUserPhoto.getLayoutParams().width = HEIGHT / 20;
					vC.imageUserPhoto.requestLayout();
					vC.textDateTime.setVisibility(View.VISIBLE);

					vC.textUserName.setText(cellItem.nickname);

					vC.imageUserPhoto.setTag(cellItem.username);
					vC.textDateTime.setText(cellItem.dateTime);

				}

				vC.textComment.setText(" " + cellItem.text);
				vC.textDateTime.setText(cellItem.dateTime);

				// The default picture goes in first so a recycled row doesn't show the previous
				// user while a download runs.
				vC.imageUserPhoto.setImageResource(R.drawable.defaultuser);

				// Only header rows of messages with an email load a picture; grouped rows keep the
				// default.
				if (!cellItem.username.equals("") && vC.textUserName.getVisibility() == View.VISIBLE) {

					if (myPicCache.hasPic(cellItem.username)) {
						// Reads the saved file on the main thread while the row is being built.
						vC.imageUserPhoto.setImageBitmap(loadImageFromStorage(cellItem.username));

					}
					else {

						// The tag tells the task whom to fetch and lets onPostExecute check that
						// the row still belongs to that user.
						vC.imageUserPhoto.setTag(cellItem.username);
						new DownloadImagesTask().execute(vC.imageUserPhoto);
					}

				}
				else {

					vC.imageUserPhoto.setImageResource(R.drawable.defaultuser);

				}

			}

			return convertView;

		}

		@Override
		public int getItemViewType(int position) {

			int retorno = 0;

			// Divider cells, typeOfCell "date", use view type 1; all others use 0.
			if (data.get(position).typeOfCell.equals("date")) {
				retorno = 1;
			}

			return retorno;
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

	}

	public class VisualCell {
		ImageView imageUserPhoto;
		TextView textUserName;
		TextView textDateTime;
		TextView textComment;
	}

	public class VisualCellB {
		TextView textDayOfWeek;
	}

	/**
	 * One row of the list: a message ("comment") or a day divider ("date"), which only carries
	 * dayOfWeek.
	 */
	public class ChatCell {

		String typeOfCell;
		String nickname;
		String username;
		String dateTime;
		String text;
		String dayOfWeek;
		boolean grouped;
		/**
		 * Full local "yyyy-MM-dd HH:mm:ss" time, used for duplicate checks and grouping; dateTime
		 * is later cut down for display.
		 */
		String timeStamp;
		/**
		 * The server's own timestamp string, sent back as the token for newer messages.
		 */
		String timeStampGMT;
		boolean temporary;

		public ChatCell() {

			initBase();

		}

		public ChatCell(JSONObject jO) {

			initBase();

			try {

				if (jO.has("nickname")) {
					nickname = jO.getString("nickname");
				}

				if (jO.has("email")) {
					username = jO.getString("email");
				}

				if (jO.has("timestamp")) {

					// The parse below and calculateResources need this result in "yyyy-MM-dd
					// HH:mm:ss" form.
					dateTime = Utils.getFormattedLocalTimeFromGMT(jO.getString("timestamp"));
					timeStamp = dateTime;
					timeStampGMT = jO.getString("timestamp");

				}

				if (jO.has("text")) {
					text = jO.getString("text");

				}

				try {

					// If parsing fails the exception is caught and dayOfWeek stays empty.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date tDate = format.parse(dateTime);
					Calendar c = Calendar.getInstance();
					c.setTime(tDate);
					Calendar now = Calendar.getInstance(Locale.getDefault());

					SimpleDateFormat formatShort = new SimpleDateFormat("yyyyMMdd");
					SimpleDateFormat formatXShort = new SimpleDateFormat("MMM-dd");
					String hoy = formatShort.format(now.getTime());
					String temp = formatShort.format(c.getTime());

					if (hoy.equals(temp)) {
						dayOfWeek = "Today";
					}
					else {

						// Six days back keeps the time of day: at 10:00 now, a message six days
						// ago at 08:00 isn't after the shifted time, so it gets "MMM-dd" instead
						// of a weekday name.
						now.add(Calendar.DAY_OF_MONTH, -6);

						if (now.before(c)) {
							dayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
						}
						else {

							dayOfWeek = formatXShort.format(c.getTime());
						}

					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
			catch (JSONException jE) {

				jE.printStackTrace();
			}

			// Must come after the day calculation, which needs the full dateTime that this call
			// cuts down.
			calculateResources();
		}

		/**
		 * Builds a cell for the current user stamped with the current local time; timeStamp and
		 * timeStampGMT stay empty.
		 */
		public ChatCell(String message) {

			initBase();

			try {
				username = UserManager.getInstance().currentUser.email;

				nickname = UserManager.getInstance().currentUser.nick_name;

				text = message;

				Calendar now = Calendar.getInstance(Locale.getDefault());
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateTime = format.format(now.getTime());

				calculateResources();

				temporary = true;

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void calculateResources() {

			if (!dateTime.equals("")) {
				// substring(11) drops the date and its space: "… 14:05:00" becomes "14:05:00"
				// before the 12-hour conversion.
				dateTime = Utils.from24h2ampm(dateTime.substring(11, dateTime.length()));
			}

		}

		public void initBase() {

			// Empty defaults mean fields missing from the JSON are empty strings, so the equals
			// calls elsewhere don't meet null.
			typeOfCell = "comment";

			nickname = "";
			username = "";
			dateTime = "";
			text = "";
			dayOfWeek = "";
			grouped = false;
			timeStamp = "";
			timeStampGMT = "";
			temporary = true;

		}

	}

	/**
	 * Copies the first n cells unchanged and processes the rest; every caller passes 0. The
	 * grouped flag is set on the input's own objects, which the result shares. Empty input gives
	 * an empty list.
	 */
	public ArrayList<ChatCell> addDayOfWeekAndGroupCellsV2(ArrayList<ChatCell> inputArray, int n) {

		ArrayList<ChatCell> listOfEventsArrayAux = new ArrayList<ChatCell>();

		if (inputArray.size() > 0) {
			listOfEventsArrayAux = new ArrayList<ChatCell>(inputArray.subList(0, n));

			for (int i = n; i < inputArray.size(); i++) {

				listOfEventsArrayAux.add(inputArray.get(i));

				// A message is grouped under the one before it when both are comments from the
				// same email and inTimeFrame holds; the first message after a divider is never
				// grouped.
				if (i > 0) {

					// compare with the last msg
					if (inputArray.get(i).username.equals(inputArray.get(i - 1).username)
							&& inputArray.get(i).typeOfCell.equals("comment") && inputArray.get(i - 1).typeOfCell.equals("comment")) {

						// The later message comes first: inTimeFrame(after, before).
						if (inTimeFrame(inputArray.get(i).timeStamp, inputArray.get(i - 1).timeStamp)) {

							inputArray.get(i).grouped = true;
						}

					}

				}

				if (i < inputArray.size() - 1) {

					// A divider naming the next cell's day goes between two comments whose day
					// labels differ, e.g. "Today" after "Monday".
					if (!inputArray.get(i).dayOfWeek.equals(inputArray.get(i + 1).dayOfWeek)
							&& inputArray.get(i).typeOfCell.equals("comment") && inputArray.get(i + 1).typeOfCell.equals("comment")) {

						ChatCell dC = new ChatCell();

						dC.typeOfCell = "date";
						dC.dayOfWeek = inputArray.get(i + 1).dayOfWeek;
						listOfEventsArrayAux.add(dC);
					}
				}

			}
		}

		ArrayList<ChatCell> aL = new ArrayList<ChatCell>();
		aL.addAll(listOfEventsArrayAux);

		return aL;
	}

	/**
	 * True when both local timestamps share a date and "after" is less than an hour later. For
	 * example, 10:30 vs 09:45 gives 09:30, which is before 09:45, so true. 10:30 vs 09:30 gives
	 * false. Short or unparsable strings give false.
	 */
	public boolean inTimeFrame(String after, String before) {

		boolean retorno = false;

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// after and before have to be on the same day
			if (after.substring(0, 10).equals(before.substring(0, 10))) {

				Calendar dAfter = Calendar.getInstance();
				Calendar dBefore = Calendar.getInstance();

				dAfter.setTime(format.parse(after));
				dBefore.setTime(format.parse(before));
				dAfter.add(Calendar.HOUR, -1);

				if (dAfter.before(dBefore)) {
					retorno = true;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Loads one picture for the ImageView whose tag holds the email or id; the background part
	 * returns a bitmap and the main-thread part applies and saves it.
	 */
	public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

		ImageView imageView = null;
		String toFind = null;

		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {

			this.imageView = imageViews[0];

			// The tag is read when the task starts; onPostExecute compares it with the tag at the
			// end.
			toFind = (String) imageView.getTag();

			// The task started from initializeScreen can run before onCreate assigns the cache, so
			// a null cache falls back to a download.
			if (myPicCache != null) {

				if (!myPicCache.hasPic(toFind)) {
					return download_Image((String) imageView.getTag());
				}
				else {

					return loadImageFromStorage(toFind);
				}

			}
			else {
				return download_Image((String) imageView.getTag());

			}

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A row recycled for another user meanwhile is left to that user's own download
			if (!toFind.equals(imageView.getTag())) {
				return;
			}

			// Saving the file and recording the email lets getView load this user's picture from
			// disk next time; a null result shows the default picture.
			if (result != null) {

				imageView.setImageBitmap(result);
				saveToInternalStorage(result, (String) imageView.getTag());
				myPicCache.add((String) imageView.getTag());
			}
			else {
				imageView.setImageResource(R.drawable.defaultuser);

			}

		}

		private Bitmap download_Image(String username) {

			Bitmap retorno = null;

			String localuser = username;

			boolean encircled = false;

			// An email-like value is first requested from the profile-picture endpoint with a JSON
			// body naming it.
			if (localuser.contains("@") && localuser.contains(".")) {

				try {

					JSONObject localjson = new JSONObject("{\"username\":\"" + localuser + "\"}");

					HttpClient httpclient = new DefaultHttpClient();

					String url = "https://prod.chatservice.example/data_models/get_profile_pic";

					// The endpoint is always called with a trailing slash.
					if (!url.substring(url.length() - 1, url.length()).equals("/")) {
						url += "/";
					}

					HttpPost httppost = new HttpPost(url);

					String aux = new String(localjson.toString().getBytes("ISO-8859-1"), "UTF-8");

					StringEntity se = new StringEntity(aux, "UTF-8");
					se.setContentType(new BasicHeader("Content-Type", "application/json"));
					httppost.setEntity(se);

					// A blocking call; it runs on the task's background thread.
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					String cabessa = response.getAllHeaders().toString();

					Log.d("Header", cabessa);

					if (entity != null) {
						BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

						// decodeStream returns null for a body that isn't an image, which sends
						// control to the fallback below.
						retorno = BitmapFactory.decodeStream(bufHttpEntity.getContent());

					}

				}
				catch (Exception e) {

					Log.e("Exception", "Error:  " + e.toString());

				}

				if (retorno != null) {

					// Pictures found for an email, a graph.facebook URL or a numeric id are cut to
					// a 300 px circle.
					if (((String) imageView.getTag()).contains("@") || ((String) imageView.getTag()).contains("graph.facebook")
							|| Utils.isNumeric((String) imageView.getTag())) {

						retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
					}

					return retorno;
				}

			}

			// Fallback: a numeric id becomes a graph.facebook picture URL, and any other value is
			// opened as a URL itself. An email there gives a MalformedURLException, which is an
			// IOException, so null is returned.
			if (retorno == null) {

				String tempFBProfile = localuser;

				// a numeric id is a Facebook profile
				if (Utils.isNumeric(tempFBProfile)) {
					encircled = true;

					tempFBProfile = "https://graph.facebook.com/" + tempFBProfile + "/picture?type=large";

				}

				try {
					URL url = new URL(tempFBProfile);

					URLConnection conn = url.openConnection();
					conn.connect();

					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					retorno = BitmapFactory.decodeStream(bis);
					bis.close();
					is.close();
				}
				catch (IOException e) {
					Log.e("Hub", "Error getting the image from server : " + e.getMessage());
				}

				if (encircled) {
					// getCroppedBitmap returns null for a null bitmap, so a failed download stays
					// null.
					retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
				}

			}

			return retorno;
		}

	}

	public void chattersClicked(View v) {
		listOfAttendeesClicked();
	}

	/**
	 * Event chats open the attendee list. One-on-one chats open a profile, in other-user mode only
	 * when the partner's email is known and differs from the current user's; otherwise the profile
	 * opens without extras.
	 */
	public void listOfAttendeesClicked() {

		if (mode.equals("event")) {

			Intent intent = new Intent(MyApp.getContext(), ListOfAttendees.class);
			intent.putExtra("event_id", globalEvent_id);
			intent.putExtra("event_name", textChatName.getText().toString());
			startActivity(intent);

		}
		else {

			Intent ii = new Intent(this, Profile.class);

			if (!email1on1.equals("") && !email1on1.equals(UserManager.getInstance().currentUser.email)) {

				ii.putExtra("mode", "other_user");
				ii.putExtra("email", email1on1);
			}

			startActivity(ii);

		}

	}

	public void sendMixPanel(String Event, String event_id, String event_name, String step) {

		try {

			JSONObject props = new JSONObject();
			props.put("User", UserManager.getInstance().currentUser.email);
			props.put("Event", Event);

			if (!event_id.equals("")) {
				props.put("Id", event_id);
			}

			if (!event_name.equals("")) {
				props.put("Message", event_name);
			}

			if (!step.equals("")) {
				props.put("Step", step);
			}

		}
		catch (Exception e) {
			Log.d("Exception", "Send Mixpanel Discoverer");
			e.printStackTrace();
		}

	}

	/**
	 * Emails whose picture file was saved; lookups are linear and add ignores duplicates.
	 */
	public class SetOfPictures {

		ArrayList<String> dataset = new ArrayList<String>();

		public void add(String s) {

			if (!dataset.contains(s)) {
				dataset.add(s);

			}
		}

		public void remove(String s) {

			if (dataset.contains(s)) {
				dataset.remove(s);
			}
		}

		public boolean hasPic(String s) {
			return dataset.contains(s);
		}

		public void clearChache() {

			for (int i = 0; i < dataset.size(); i++) {

			}
			// File.delete removes a directory only when it is empty; a failure is only logged, and
			// the set keeps its entries.
			File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Banter");

			if (!storageDir.delete()) {
				Log.d("FILES", "Could not remove temp dir");
			}

		}
	}

	/**
	 * Writes app-private storage named after the email, replacing any earlier file. The data is
	 * PNG despite the .jpg name, so the quality value is ignored, and BitmapFactory reads the file
	 * by its content.
	 */
	private void saveToInternalStorage(Bitmap b, String username) {

		String name = username + ".jpg";

		try {

			FileOutputStream out = MyApp.getContext().openFileOutput(name, Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Bitmap loadImageFromStorage(String username) {

		Bitmap b = null;

		String name = username + ".jpg";

		try {
			// A missing or unreadable file gives null, which clears the ImageView it is set on.
			FileInputStream fis = MyApp.getContext().openFileInput(name);
			b = BitmapFactory.decodeStream(fis);
			fis.close();

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return b;

	}

	public static class RoundedImageView extends ImageView {

		public RoundedImageView(Context context) {
			super(context);
		}

		public RoundedImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Draws only the circular crop, sized to the view's width at the origin, without the
		 * normal ImageView drawing; it expects a BitmapDrawable.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			Drawable drawable = getDrawable();

			if (drawable == null) {
				return;
			}

			if (getWidth() == 0 || getHeight() == 0) {
				return;
			}
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			// An editable ARGB_4444 copy is made and cropped on every draw.
			Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);

			int w = getWidth();

			Bitmap roundBitmap = bitmap;

			if (bitmap != null) {
				roundBitmap = getCroppedBitmap(roundBitmap, w);
			}
			canvas.drawBitmap(roundBitmap, 0, 0, null);

		}

		// Scales the bitmap to radius x radius and clips it to a circle
		public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {

			Bitmap sbmp;
			Bitmap output = null;

			if (bmp != null) {
				if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
					sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
				}
				else {
					sbmp = bmp;
				}
				// Same size as the scaled bitmap and fully transparent until the circle is drawn.
				output = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				canvas.drawARGB(0, 0, 0, 0);

				paint.setColor(Color.parseColor("#BAB399"));
				// For 300 px the circle is centred near (150.7, 150.7) with radius 150.1; only its
				// coverage matters, not its colour.
				canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f, paint);
				// SRC_IN keeps the bitmap's pixels only where the circle was drawn, leaving the
				// corners transparent.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(sbmp, rect, rect, paint);
			}

			return output;
		}

	}

}
