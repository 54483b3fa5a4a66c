/*
 * Runs the main map screen. It waits for a Google map and a location fix, asks MapDataManager for
 * scene data around the camera, and redraws every event in MyApp's global event list as a marker
 * whose icon, visibility and size depend on its type, status and the filter flags. Loads start in
 * onResume, onLocationChanged, camera moves, the two Handler timers and Communicator status
 * changes. They end in didLoadNewScenes or didLoadNewOccupancy, which post eventsUpdated2 to
 * rebuild the markers. A tapped marker is enlarged and remembered in globalMarker and
 * markerChanged until downSizeMarker restores its small icon. SharedPreferences counters gate the
 * one-off prompts for the opening message, the birthdate and the rating poll.
 */
package com.raltavel.around;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.around.array_adapters.FeedCellArrayAdapter2;
import com.raltavel.custom_views.AnimatedLayout;
import com.raltavel.custom_views.VenueSlidingLayout;
import com.raltavel.dialogs.BirthdateDialog;
import com.raltavel.dialogs.MinipollDialog;
import com.raltavel.gcm.QuickstartPreferences;
import com.raltavel.gcm.RegistrationIntentService;
import com.raltavel.globals.Constants;
import com.raltavel.managers.FilterManager;
import com.raltavel.managers.MapDataManager;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.raltavel.models.Event;
import com.raltavel.models.FeedCell;
import com.raltavel.models.GoogleMapWrapper;
import com.raltavel.models.Scene;
import com.raltavel.models.Tile;
import com.raltavel.models.Tiles;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.thebanterapp.banter.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with every source it listens to: location updates, scene and occupancy loads,
 * marker taps, camera moves, progress-dialog timeouts, the sliding layouts, Communicator status
 * changes, POST responses and the asynchronous map callback.
 */
public class MapActivity extends BaseActivity implements
		MyLocationManager.MyLocationUpdatedObserver,
		MapDataManager.LoadedScenesListener, GoogleMap.OnMarkerClickListener,
		BaseActivity.ProgressDialogTimeoutListener, VenueSlidingLayout.VenueSlidingLayoutListener,
		AnimatedLayout.AnimatedLayoutListener, GoogleMap.OnCameraChangeListener,
		Communicator.CommunicatorListener,
		PostRequester.PostResponder, OnMapReadyCallback {

	/**
	 * Top-margin threshold for onActionUp: a layout released lower than this hides the dropdown
	 * lock image.
	 */
	public static final int DROPDOWN_MIN_Y = 25;
	private SpinningAnimator spinningAnimator;
	/**
	 * Guards the first load. onLocationChanged starts a load only while this is false, and then
	 * sets it. dialogDidTimeOut also sets it, so a fix that arrives after the timeout path has run
	 * does not start a second load.
	 */
	private boolean didUpdateMapPosition = false;
	/**
	 * True until the first didLoadNewScenes finishes. Until then onCameraChange does not refresh
	 * tiles or clamp zoom, and the first-load steps in didLoadNewScenes run only once.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Passed to showProgressDialog in onResume. When it elapses without a dismissal,
	 * dialogDidTimeOut is the callback.
	 */
	private static final long FIND_LOCATION_TIMEOUT = 6000; // 6 seconds
	private static final double NO_MERCHANT_ALERT = 50;
	private ArrayList<Scene> activeScenes;
	public String currentUser;
	/**
	 * In eventsUpdated2, events at list index 4500 or later get the plain dot pin instead of a
	 * type icon, however their status is set.
	 */
	private static final int MAX_MAP_NUMBERED_MARKER_COUNT = 4500;
	/**
	 * Request code given to the recoverable-error dialog that checkPlayServices shows.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private boolean commentMessageIsResponse = false;

	/**
	 * Reset to 0 when the first-load zoom to the user's location finishes.
	 */
	private double oldHiddenLat = 0;

	private static final double SPECIAL_EVENT = 20141126;

	private int pushNotifParentId = -1;

	ImageView imageCheckin;
	/**
	 * eventShowing holds the event_id of the event whose marker is enlarged or whose popup is
	 * open, and 0 means none. eventsUpdated2 compares each event against it to pick the large or
	 * small icon variant.
	 */
	boolean ticketShowing = false;
	int eventShowing = 0;

	PopupWindow mpopup;
	String feed_id;

	boolean canGetLocation;
	LocationManager locationManager;

	private ImageView dropdownLockImageView;
	private ImageView btnListVenues;
	String notif_type;
	/**
	 * Filter flags follow the rule used in readFilters: true means that event type is hidden.
	 * eventsUpdated2 and filterAndSort both test them as "type matches and flag is false".
	 */
	boolean filterscStatus = false;
	boolean filterocStatus = false;
	boolean filterhhStatus;
	boolean filterftStatus;
	boolean filterlbStatus;
	boolean filterlsStatus;
	boolean filterdcStatus;
	boolean filterkrStatus;
	boolean filteromStatus;
	boolean filtertnStatus;

	private GoogleMapWrapper googleMapWrapper;
	/**
	 * Markers added by eventsUpdated2. Each title is the event_id as a decimal string, which is
	 * how removeMarker and getEventInfo find events again.
	 */
	private ArrayList<Marker> markers;
	boolean filterldStatus;
	private VenueSlidingLayout slidingLayout;
	private ListView listVenueCell;
	private ListView listFeedCell;
	private FeedCellArrayAdapter2 adapter;
	private ArrayList<FeedCell> feedCell;

	boolean filterBtnStatus = false;
	boolean oc1Status = false;
	boolean oc2Status = false;
	boolean oc3Status = false;
	boolean oc4Status = false;
	boolean oc5Status = false;

	String nameToShare = "";
	String timeToShare = "";
	String messageToShare = "";
	String typeToShare = "";
	String typeExtToShare = "";

	/**
	 * markerChanged holds the code of the small icon that downSizeMarker must restore. markerTurn
	 * sets it to 1–8 or 16–29, and codes 9–15 are handled by downSizeMarker's switch.
	 * markerChanging is true while a tapped marker shows its enlarged icon.
	 */
	private int markerChanged = 0;
	private boolean markerChanging = false;

	GoogleMap map;

	/**
	 * sectorZoom defaults to 15 and minimumZoom to 5. Both are replaced by the numeric parameters
	 * threshold1 and threshold2 in setUpMapIfNeeded and onMapReady. Below sectorZoom data is
	 * requested as "sector" rather than "tile", and below minimumZoom users without "sfg" are
	 * pushed back.
	 */
	int sectorZoom;
	int minimumZoom;

	// WMS Related
	boolean offTheGridLoaded = false;

	/**
	 * Feeds lotteryWonLocal, which draws 11 − 100 / chancesKiipTapping times using integer
	 * division. With the default of 10 that is one draw.
	 */
	int chancesKiipTapping = 10;

	// Communicator
	boolean forCheckin;

	private ImageView imageFilter;
	private ImageView imageTriangle;
	private ImageView imageSpinner;
	/**
	 * Reset to an empty list on every eventsUpdated2 run and read by printSummary.
	 */
	public ArrayList<StatisticEvent> eventsSummary;
	/**
	 * Snapshot of MyApp.getGlobalEventListUntouchable taken in eventsUpdated2. getEventInfo,
	 * inEventsList and filterAndSort read it, so they rely on at least one rebuild having run.
	 */
	private ArrayList<Event> activeEvents;
	private boolean doubleBackToExitPressedOnce;

	/**
	 * One record per event, with its type string and status (1 upcoming, 2 ongoing). printSummary
	 * tallies these records.
	 */
	public class StatisticEvent {
		int event_id;
		String type;
		String type_ext;
		int status;
	}

	/**
	 * Bound to the main looper, so the run() it posts executes on the UI thread, where marker and
	 * map calls belong.
	 */
	Handler myHandler = new Handler(Looper.getMainLooper());
	/**
	 * The Thread here is only used as a Runnable handed to myHandler. It is never started, so its
	 * run() executes on the main thread each time eventsUpdated posts it.
	 */
	Thread myThread = new Thread(new Runnable() {
		public void run() {
			doTheJob();
		}

		private void doTheJob() {
			eventsUpdated2();
		}
	});

	/**
	 * Must run before refreshfiltersStatus can be used, because it assigns the three filter button
	 * fields that method writes to. It hides those buttons and clears six type flags, so karaoke,
	 * open mic, trivia, live band, food truck and happy hour events all pass the filter.
	 */
	public void setFiltersGone() {
		filterlb = (ImageView) findViewById(R.id.activity_map_filterlmBtn);
		filterft = (ImageView) findViewById(R.id.activity_map_filterftBtn);
		filterhh = (ImageView) findViewById(R.id.activity_map_filterhhBtn);
		filterlb.setVisibility(View.GONE);
		filterft.setVisibility(View.GONE);
		filterhh.setVisibility(View.GONE);
		filterkrStatus = false;
		filteromStatus = false;
		filtertnStatus = false;
		filterlbStatus = false;
		filterftStatus = false;
		filterhhStatus = false;
		refreshfiltersStatus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// Runs first because the later filter and map calls depend on the views it looks up.
		setFiltersGone();
		getDimensions();
		checkCheckIn();

		// From here on, communicatorStatusChanged can arrive at any time, so forCheckin is reset
		// immediately after.
		Communicator.getInstance().setListener(this);
		forCheckin = false;

		// currentUser caches the email; other methods read UserManager directly, so this copy only
		// reflects the user at creation.
		currentUser = UserManager.getInstance().currentUser.email;
		getResources().getDrawable(R.drawable.icon);

		// A missing or non-numeric chancesKiipTapping parameter leaves or restores the value 10.
		// An empty string skips parsing entirely, and any parse exception falls back to 10.
		try {
			if (!MyApp.getParameterByField("chancesKiipTapping").equals("")) {
				chancesKiipTapping = Integer.parseInt(MyApp
						.getParameterByField("chancesKiipTapping"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			chancesKiipTapping = 10;
		}

		// The refresh spinner starts invisible. refreshTileInLocation treats a visible spinner as
		// a load already in flight, so the initial state must be invisible for the first refresh
		// to proceed.
		imageFilter = (ImageView) findViewById(R.id.imageFilter);
		imageTriangle = (ImageView) findViewById(R.id.imageTriangle);
		imageSpinner = (ImageView) findViewById(R.id.imageSpinner);
		imageSpinner.setVisibility(View.INVISIBLE);
		imageTriangle.setVisibility(View.GONE);

		// 16383: every filter bit set, nothing filtered out
		if (MyApp.globalFilter != 16383) {
			// Any cleared bit in the global filter switches the filter icon to its "active"
			// variant.
			imageFilter.setImageResource(R.drawable.navbarfioffap);
		} else {
			imageFilter.setImageResource(R.drawable.navbarfioff);
		}

		// Created before any callback can arrive, since removeMarkers and eventsUpdated2 iterate
		// it.
		markers = new ArrayList<Marker>();

		// onResume adds this observer as well, and onPause removes it.
		MyLocationManager myLocationManager = MyLocationManager.getInstance();
		myLocationManager.addObserver(this);

		FilterManager.getInstance().setActiveFilter(FilterManager.FilterType.ALL);

		// Requests the map asynchronously. Until onMapReady stores it in googleMapWrapper,
		// getMap() returns null and onResume shows the location dialog instead of refreshing.
		setUpMapIfNeeded();

		feedCell = new ArrayList<FeedCell>();
		// A fresh Tiles object empties the cache of loaded tiles, so the first
		// refreshTileInLocation finds no tile and loads.
		MyApp.currentTiles = new Tiles();

		// resetSpecialEvent overwrites the stored value, then the session clock starts, and
		// checkSpecialEvent may show the opening message.
		resetSpecialEvent();
		sessionStart = new Date();
		checkSpecialEvent();

		dealWithGCM();

		// Launch extras decide what opens on top of the map. Type "chat" opens ChatsOpen with
		// chat_id. Any other type stores feed_id and opens Feed with it as token, unless the type
		// is "AtBar". A launch without extras opens Feed directly. Any extras bundle must carry
		// "type", since equals is called on it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			notif_type = extras.getString("type");
			if (notif_type.equals("chat")) {
				Intent i = new Intent(this, ChatsOpen.class);
				i.putExtra("chat_id", extras.getString("chat_id"));
				startActivity(i);
			} else {
				feed_id = extras.getString("feed_id");
				if (!notif_type.equals("AtBar")) {
					Intent i = new Intent(this, Feed.class);
					i.putExtra("token", feed_id);
					startActivity(i);
				}
			}
		} else {
			Intent i = new Intent(this, Feed.class);
			startActivity(i);
		}
	}

	// GCM
	private BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Registers a local receiver for REGISTRATION_COMPLETE that toasts whether the boolean
	 * preference sentTokenToServer is set, then starts RegistrationIntentService. onDestroy
	 * unregisters this receiver.
	 */
	public void dealWithGCM() {
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean(
						"sentTokenToServer", false);
				if (sentToken) {
					Toast.makeText(context, "Token sent", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, "Token not sent",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

		Log.d("Service", "From LoginActivity. Starting the service");
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

	/**
	 * Returns true only on ConnectionResult.SUCCESS. A recoverable error shows the Play Services
	 * dialog and returns false. Any other error logs and finishes the activity, and also returns
	 * false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(getClass().getName(), "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * The checkin-available parameter decides the check-in button. "none" hides it. "admin" hides
	 * it unless the current user is authorized for "occupancy". Any other value leaves it visible.
	 */
	public void checkCheckIn() {

		imageCheckin = (ImageView) findViewById(R.id.imageCheckin);
		String param = MyApp.getParameterByField("checkin-available");
		if (param.equals("none")) {
			imageCheckin.setVisibility(View.GONE);
		}
		if (param.equals("admin")) {
			if (!Utils.authorized(UserManager.getInstance().currentUser.email, "occupancy")) {
				imageCheckin.setVisibility(View.GONE);
			}
		}
	}

	private int displayWidth;
	private int displayHeight;

	/**
	 * displayWidth is later used in markerTurn to scale the separator bitmaps. displayHeight is
	 * stored alongside it.
	 */
	public void getDimensions() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		displayWidth = size.x;
		displayHeight = size.y;
	}

	/**
	 * Writes a fixed value to lastEventShown on every activity creation, so a later check sees the
	 * same starting point each session.
	 */
	public void resetSpecialEvent() {
		SharedPreferences sharedPref = getApplicationContext()
				.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		prefsEditor.putString("lastEventShown", "20120121");
		prefsEditor.commit();
	}

	/**
	 * Compares the user's distance from the fixed location built below against a limit in miles.
	 * The limit comes from the valid_distance parameter when it is numeric, and otherwise is
	 * MAX_DISTANCE_SF. Meters become miles by dividing by 1609.344. For example, 48,280 m gives
	 * about 29.9998 mi, which is not above 30, so no dialog appears. The method needs a known
	 * location.
	 */
	public void checkUserLocation() {

		Location SFLocation = new Location("San Francisco");
		SFLocation.setLatitude(37.783333);
		SFLocation.setLongitude(-122.416667);

		String maxDistanceSF = MyApp.getParameterByField("valid_distance");
		double maxDistance = MAX_DISTANCE_SF;
		if (!maxDistanceSF.equals("")) {
			if (!Utils.isNumeric(maxDistanceSF)) {
				maxDistance = MAX_DISTANCE_SF;
			} else {
				maxDistance = Double.parseDouble(maxDistanceSF);
			}

		}

		Location userLocation = MyLocationManager.getInstance()
				.getMyLocation();
		float meters = userLocation.distanceTo(SFLocation);
		float miles = meters / 1609.344f;

		if (miles > maxDistance) {

			new AlertDialog.Builder(MapActivity.this)
					.setTitle("Warning")
					.setMessage(MyApp.getParameterByField("out_of_sf"))

					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

		}
	}

	/**
	 * Returning false keeps Android from displaying an options menu for this screen.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * sessionStart is set in onCreate. onStop and sessionLogger subtract it from the current time
	 * and use integer division by 1000 to get whole seconds, so 95,400 ms becomes 95.
	 */
	Date sessionStart;
	Date sessionEnd;
	long elapsedTime;

	public void onStop() {
		super.onStop();

		sessionEnd = new Date();
		// sessionLogger recomputes the same elapsed value immediately after, so both agree to the
		// second.
		elapsedTime = (sessionEnd.getTime() - sessionStart.getTime()) / 1000;
		sessionLogger();

		try {
			JSONObject props = new JSONObject();
			props.put("Location", MyLocationManager.getInstance()
					.getMyLocation().getLatitude()
					+ ","
					+ MyLocationManager.getInstance().getMyLocation()
							.getLongitude());

			props.put("User", UserManager.getInstance().currentUser.email);

			props.put("Day", Utils.fecha_actual());
			props.put("Time", Utils.hora_actual());
			props.put("ElapsedTime", elapsedTime);
			props.put("Interactivity", MyApp.interactionIndicator);

		} catch (Exception e) {
			Log.d("Exception", "MapActivity.onStop");
			e.printStackTrace();
		}
	}

	/**
	 * Builds a JSON record with location, day, time, elapsed seconds, OS, app version and device
	 * fields. The record is stringified into the "data" field of an outer object carrying the
	 * username, and posted under tag session_logger. Location has its own try, so a missing fix
	 * drops only that field. A missing package entry drops only the version fields.
	 */
	public void sessionLogger() {
		sessionEnd = new Date();
		elapsedTime = (sessionEnd.getTime() - sessionStart.getTime()) / 1000;
		JSONObject token = new JSONObject();
		try {
			try {
				token.put("Location", MyLocationManager.getInstance()
						.getMyLocation().getLatitude()
						+ ","
						+ MyLocationManager.getInstance().getMyLocation()
								.getLongitude());
			} catch (Exception eIntern) {
				eIntern.printStackTrace();
			}

			token.put("Day", Utils.fecha_actual());
			token.put("Time", Utils.hora_actual());
			token.put("ElapsedTime", elapsedTime);
			token.put("OS", "Android");
			// inUnsupportedArea is added only when MyApp.unsupportedArea is non-empty.
			if (!MyApp.unsupportedArea.equals("")) {
				token.put("inUnsupportedArea", MyApp.unsupportedArea);
			}

			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(),
						0);
				token.put("VersionCode", info.versionCode);
				token.put("VersionName", info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			token.put("SystemVersion", Build.VERSION.SDK_INT);
			token.put("Manufacturer", Build.MANUFACTURER);
			token.put("Model", Build.MODEL);

			JSONObject tokenToSend = new JSONObject();
			tokenToSend.put("username", UserManager.getInstance().currentUser.email);
			tokenToSend.put("data", token.toString());

			PostRequester pRequest = new PostRequester("session_logger",
					tokenToSend, true, this, "session_logger");
			pRequest.AsyncPOSTGetValidActions();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs with onResume: the location observer, the data listener and both refresh timers are
	 * added there and removed here.
	 */
	public void onPause() {
		super.onPause();
		MyLocationManager.getInstance().removeObserver(this);
		MapDataManager.getInstance().removeListener(this);

		refreshHandler.removeCallbacks(refreshRunnable);
		refreshHandlerLight.removeCallbacks(refreshRunnableLight);
	}

	public void onResume() {
		super.onResume();

		// Runs on every resume so the more-screen icon reflects notifications that arrived while
		// away.
		checkNotificationsPending();

		MyLocationManager.getInstance().addObserver(this);
		MapDataManager.getInstance().addListener(this);

		// Without a fix yet, or before this instance's map is ready, the location client is
		// connected and a dialog waits up to FIND_LOCATION_TIMEOUT. The first fix goes to
		// onLocationChanged; the timeout goes to dialogDidTimeOut.
		if (MyLocationManager.getInstance().getMyLocation() == null || googleMapWrapper.getMap() == null) {
			MyLocationManager.getInstance().connectLocationClient(this);

			showProgressDialog(
					getResources().getString(R.string.wait),
					getResources().getString(R.string.looking4location), false,
					FIND_LOCATION_TIMEOUT, this);
		} else {
			// With a location and a map already in place, this resume goes straight to a tile load
			// around the camera.
			refreshMap("tile");
		}

		// Generic and occupancy icons are rebuilt only once event types have been loaded.
		if (MyApp.globalListEventTypes.size() > 0) {
			MyApp.initializeGeneric();
			MyApp.initializeOccPlusIcons();
		}

		// Refresh handler
		long refresh_frequency = getRefresh("heavy_refresh");
		if (refresh_frequency == 0) {
			refresh_frequency = 3600 * 1000;
		}
		// Removing before posting keeps at most one pending callback per handler, however often
		// onResume runs.
		refreshHandlerLight.removeCallbacks(refreshRunnableLight);
		refreshHandlerLight.postDelayed(refreshRunnableLight, 60 * 1000);

		refreshHandler.removeCallbacks(refreshRunnable);
		refreshHandler.postDelayed(refreshRunnable, refresh_frequency);

		imageSpinner.setVisibility(View.INVISIBLE);

	}

	/**
	 * The birthdateSessions preference counts sessions. Values 0–2 are incremented, 3–998 trigger
	 * a server query, and 999 is written once the server reports a birthdate, which stops further
	 * queries. Starting from 0, the first three calls store 1, 2 and 3, and the fourth call posts
	 * do_i_have_birthdate. handlePostResponse handles the reply.
	 */
	public void checkBirthdate() {
		try {

			SharedPreferences sharedPref = MyApp.getContext()
					.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
			final int numberOfSessions = sharedPref.getInt("birthdateSessions",
					0);
			if (numberOfSessions < 999 && numberOfSessions > 2) {

				JSONObject token = new JSONObject();
				try {
					token.put("username", UserManager.getInstance().currentUser.email);
				} catch (JSONException jE) {
					jE.printStackTrace();
				}

				PostRequester pRequest = new PostRequester("do_i_have_birthdate",
						token, true, this, "do_i_have_birthdate");
				pRequest.sendAsyncPOSTgetFeed();
			} else {
				if (numberOfSessions <= 2) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt("birthdateSessions", numberOfSessions + 1);
					editor.commit();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the opening_message_body parameter at most once per day per text. It is skipped when
	 * the body is empty, or when the stored date is today and the stored text equals the body.
	 * After showing, the date and text are saved. A new body text on the same day therefore shows
	 * again. Any exception toasts a time-out message and finishes the activity.
	 */
	public void checkSpecialEvent() {

		try {

			SharedPreferences sharedPref = MyApp.getContext()
					.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
			final String specialEventText = sharedPref.getString(
					"specialEventText", "");
			final String specialEventDate = sharedPref.getString(
					"specialEventDate", "");

			Calendar t = Calendar.getInstance();
			String today = Utils.cal2stringDate(t);

			String message_body = "";
			String message_header = "";
			boolean showDialog = true;

			message_body = MyApp.getParameterByField("opening_message_body");
			if (message_body == null || message_body.equals("")) {
				showDialog = false;
			}

			if (specialEventDate.equals(today)
					&& specialEventText.equals(message_body)) {
				showDialog = false;
			}

			// Header
			String aux = MyApp.getParameterByField("opening_message_header");
			if (aux == null || aux.equals("")) {
				// A missing header parameter falls back to a fixed title, while a missing body
				// suppresses the dialog altogether.
				message_header = "Banter notice!";
			} else {
				message_header = aux;
			}

			if (showDialog) {
				new AlertDialog.Builder(MapActivity.this)
						.setTitle(message_header)
						.setMessage(message_body)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show();

				sharedPref = MyApp.getContext().getSharedPreferences("com.raltavel.around",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("specialEventDate", today);
				editor.putString("specialEventText", message_body);
				editor.commit();
			}

		} catch (Exception e1) {
			Toast.makeText(MapActivity.this,
					getResources().getString(R.string.timeOut),
					Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first (non-repeated) back key press sends the whole task to the background instead of
		// finishing. Returning true consumes the key here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Creates the wrapper once and asks the fragment for the map only while the wrapper holds
	 * none, so repeated calls do not stack requests once the map exists. The zoom thresholds are
	 * read here and again in onMapReady.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.

		if (googleMapWrapper == null) {
			googleMapWrapper = new GoogleMapWrapper();
		}

		if (googleMapWrapper.getMap() == null) {
			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.activity_map_google_map)).getMapAsync(this);
		}
		minimumZoom = 5;

		String sZoom = MyApp.getParameterByField("threshold2");
		if (Utils.isNumeric(sZoom)) {
			minimumZoom = Integer.parseInt(sZoom);
		}

		sectorZoom = 15;
		sZoom = MyApp.getParameterByField("threshold1");
		if (Utils.isNumeric(sZoom)) {
			sectorZoom = Integer.parseInt(sZoom);
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		
		// Listeners are attached only once a non-null map arrives. The wrapper receives the map
		// here, and the rest of the class reads it through the wrapper.
		if (map != null) {
			map.setOnMarkerClickListener(this);
			map.setOnCameraChangeListener(this);
			googleMapWrapper.setMap(map);

			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
			// The zoom_level parameter overrides a default of 19 when numeric. The result goes to
			// googleMapWrapper.currentZoomLevel.
			int zoom = 19;
			String sZoom = MyApp.getParameterByField("zoom_level");
			if (Utils.isNumeric(sZoom)) {
				zoom = Integer.parseInt(sZoom);
			}
			googleMapWrapper.currentZoomLevel = zoom;
		}
		
		minimumZoom = 5;

		String sZoom = MyApp.getParameterByField("threshold2");
		if (Utils.isNumeric(sZoom)) {
			minimumZoom = Integer.parseInt(sZoom);
		}

		sectorZoom = 15;
		sZoom = MyApp.getParameterByField("threshold1");
		if (Utils.isNumeric(sZoom)) {
			sectorZoom = Integer.parseInt(sZoom);
		}
	}

	/**
	 * Centres the reload on the camera target. If the target has an exact 0 latitude or longitude,
	 * the user's location is used instead. The empty entity lets the three-argument overload
	 * choose sector or tile by zoom.
	 */
	private void refreshMap() {

		LatLng coordCenter = googleMapWrapper.getMap().getCameraPosition().target;
		Location centerLocation = new Location("");
		centerLocation.setLatitude(coordCenter.latitude);
		centerLocation.setLongitude(coordCenter.longitude);
		if ((centerLocation.getLatitude() == 0)
				|| (centerLocation.getLongitude() == 0)) {
			centerLocation.set(MyLocationManager.getInstance()
					.getMyLocation());
		}
		refreshMap("", centerLocation);

	}

	/**
	 * Same centre rule as refreshMap(), but with a caller-fixed entity such as "tile".
	 */
	private void refreshMap(String entity) {

		LatLng coordCenter = googleMapWrapper.getMap().getCameraPosition().target;
		Location centerLocation = new Location("");
		centerLocation.setLatitude(coordCenter.latitude);
		centerLocation.setLongitude(coordCenter.longitude);
		if ((centerLocation.getLatitude() == 0)
				|| (centerLocation.getLongitude() == 0)) {
			centerLocation.set(MyLocationManager.getInstance()
					.getMyLocation());
		}
		refreshMap(entity, centerLocation);

	}

	/**
	 * Shrinks any enlarged marker first, so a later rebuild does not start from an enlarged icon.
	 * It loads scenes only when both the map and a user location exist. An empty entity is chosen
	 * by zoom: with sectorZoom 15 and camera zoom 13.5, "sector" is requested. The last-call time
	 * is saved even when nothing is loaded.
	 */
	private void refreshMap(String entity, Location l) {
		
		try {
			if (markerChanging) {
				downSizeMarker(markerChanged, false);
			}
		} catch (Exception e) {
			Log.d("Exception", "MapActivity.refreshMap");
			e.printStackTrace();
		}

		Location myLocation = MyLocationManager.getInstance().getMyLocation();
		if (googleMapWrapper.getMap() != null) {
			if (myLocation != null) {
				if (!isFirstLoad) {
				}

				// Zoomed out below the sector threshold loads sectors instead of tiles
				if (entity.equals("")) {
					if (googleMapWrapper.getMap().getCameraPosition().zoom < sectorZoom) {
						entity = "sector";
					} else {
						entity = "tile";
					}
				}
				MapDataManager.getInstance().loadScenes(l, entity);
			}
		}

		saveCurrentTime();

	}

	/**
	 * Like refreshMap but asks only for occupancy around the camera target. The result comes back
	 * through didLoadNewOccupancy.
	 */
	private void refreshMapLight() {
		
		try {
			if (markerChanging) {
				downSizeMarker(markerChanged, false);
			}
		} catch (Exception e) {
			Log.d("Exception", "MapActivity.refreshMap");
			e.printStackTrace();
		}

		Location myLocation = MyLocationManager.getInstance().getMyLocation();
		if (googleMapWrapper.getMap() != null) {
			if (myLocation != null) {

				LatLng coordCenter = googleMapWrapper.getMap().getCameraPosition().target;
				Location centerLocation = new Location("");
				centerLocation.setLatitude(coordCenter.latitude);
				centerLocation.setLongitude(coordCenter.longitude);

				Log.d("Refresh", "At refreshMapLight");
				MapDataManager.getInstance().loadOccupancy(centerLocation);
			}
		}

	}

	/**
	 * Coalesces rebuild requests: removing the pending post before re-posting with zero delay
	 * leaves at most one queued eventsUpdated2. The rebuild also always runs on the main thread.
	 */
	private void eventsUpdated() {

		myHandler.removeCallbacks(myThread);
		myHandler.postDelayed(myThread, 0);
	}

	private void eventsUpdated2() {

		// Restores the enlarged marker's small icon before everything is cleared, which also
		// resets markerChanging and eventShowing.
		if (markerChanging) {
			downSizeMarker(markerChanged, false);
		}

		removeMarkers();

		// Snapshots the global list so getEventInfo and the other readers see the same events this
		// pass drew.
		activeEvents = MyApp.getGlobalEventListUntouchable();

		int mapMarkerCount = activeEvents.size();
		getPackageName();

		GoogleMap googleMap = googleMapWrapper.getMap();
		// GoogleMap.clear removes every marker and shape from the map. removeMarkers then empties
		// the tracking list.
		googleMap.clear();

		removeMarkers();
		String auxSpecialStatus = "";
		eventsSummary = new ArrayList<StatisticEvent>();
		// These trackers keep only the most recent ongoing occupancy and non-occupancy scene ids.
		// Duplicates are caught only against those last values, so the result depends on the order
		// of the global list.
		int lastOngoingOccEvent = 0;
		int lastOngoingOccScene = 0;
		int lastOngoingNoOccScene = 0;
		boolean overlappedOcc = false;
		boolean occupancyExpired = false;

		for (int x = 0; x < mapMarkerCount; x++) {
			Event theEvent = activeEvents.get(x);
			int eventStatus = Utils.calculateStatus(theEvent);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(theEvent.getLocation()
					.getLatitude(), theEvent.getLocation().getLongitude()));
			markerOptions.title(Integer.toString(theEvent.event_id));

			// Type icons are assigned only within the marker cap and for non-zero status.
			// Everything else gets the plain dot pin, though status 0 events are never added below
			// anyway.
			if (x < MAX_MAP_NUMBERED_MARKER_COUNT && eventStatus != 0) {
				overlappedOcc = false;
				occupancyExpired = false;

				// Ongoing events use generic icon variant 0 when currently shown and 2 otherwise.
				// Upcoming events below use variants 1 and 3.
				if (eventStatus == 2) {
					String s = theEvent.type;

					if (MyApp.inGeneric(s)) {

						if (theEvent.event_id == eventShowing) {
							markerOptions
									.icon(BitmapDescriptorFactory
											.fromBitmap(MyApp.getGenericIcon(s,
													0)));
						} else {
							markerOptions
									.icon(BitmapDescriptorFactory
											.fromBitmap(MyApp.getGenericIcon(s,
													2)));
						}

					} else {

						// Non-generic, non-occupancy types take a resource id from getDrawable,
						// keyed by type, status and whether the event is the one showing.
						if (!s.toLowerCase().equals("occupancy")) {
							int iTmp = getDrawable(s, eventStatus,
									theEvent.event_id == eventShowing);
							Bitmap icon = BitmapFactory.decodeResource(
									getResources(), iTmp);
							markerOptions
									.icon(BitmapDescriptorFactory
											.fromResource(iTmp));
						}
					}

					if (!theEvent.type.toLowerCase().equals("occupancy")) {
						// not occupancy: it hides an occupancy marker of the same scene
						if (lastOngoingOccScene == theEvent.scene_id) {
							removeMarker(lastOngoingOccEvent);
						}
						lastOngoingNoOccScene = theEvent.scene_id;
					} else { // it is occupancy

						if (lastOngoingNoOccScene == theEvent.scene_id) {
							overlappedOcc = true;
						}

						lastOngoingOccScene = theEvent.scene_id;
						lastOngoingOccEvent = theEvent.event_id;
					}
				}

				if (eventStatus == 1) {
					String s = theEvent.type;

					if (MyApp.inGeneric(s)) {

						if (theEvent.event_id == eventShowing) {
							markerOptions.icon(BitmapDescriptorFactory
									.fromBitmap(MyApp.getGenericIcon(s, 1)));
						} else {
							markerOptions
									.icon(BitmapDescriptorFactory
											.fromBitmap(MyApp.getGenericIcon(s,
													3)));
						}
					} else {

						if (!s.toLowerCase().equals("occupancy")) {
							int iTmp = getDrawable(s, eventStatus,
									theEvent.event_id == eventShowing);
							Bitmap icon = BitmapFactory.decodeResource(
									getResources(), iTmp);
							markerOptions
									.icon(BitmapDescriptorFactory
											.fromResource(iTmp));
						}
					}

				}

				// A resource id of 0 from getOccupancyPic2 is treated as expired occupancy and
				// keeps the marker off the map below.
				if (theEvent.type.equals("OCCUPANCY")
						|| theEvent.type.equals("occupancy")) {
					int iTmp = MyApp.getOccupancyPic2(theEvent,
							(eventShowing == theEvent.event_id));

					if (iTmp == 0) {
						occupancyExpired = true;
					} else {
						Bitmap icon = BitmapFactory.decodeResource(
								getResources(), iTmp);
						markerOptions
								.icon(BitmapDescriptorFactory.fromResource(iTmp));
						occupancyExpired = false;
					}

				}
			} else {
				markerOptions
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.button_map_pin_dot));

			}

			// Filter-In (see if it comes in)
			boolean showit;
			// An event passes when its type has a flag and that flag is false, when its
			// upper-cased type is a generic type, or when it is occupancy that MyApp reports
			// showable and not filtered. Any other type fails. For example, a karaoke event with
			// filterkrStatus true is hidden.
			if (((theEvent.type.equals(Constants.FoodTruck)) && (!filterftStatus))
					|| ((theEvent.type.equals(Constants.HappyHour)) && (!filterhhStatus))
					|| ((theEvent.type.equals(Constants.LiveBand)) && (!filterlbStatus))
					|| ((theEvent.type.equals(Constants.LiveDjs)) && (!filterldStatus))
					|| ((theEvent.type.equals(Constants.LunchSpecial)) && (!filterlsStatus))
					|| ((theEvent.type.equals(Constants.DramaComedy)) && (!filterdcStatus))
					|| ((theEvent.type.equals(Constants.Karaoke)) && (!filterkrStatus))
					|| ((theEvent.type.equals(Constants.OpenMic)) && (!filteromStatus))
					|| ((theEvent.type.equals(Constants.TriviaNight)) && (!filtertnStatus))
					|| ((theEvent.type.equals("santacon")) && (!filterscStatus))
					|| (MyApp.inGeneric(theEvent.type.toUpperCase(Locale.ENGLISH)))
					|| ((theEvent.type.toLowerCase().equals("occupancy"))
							&& MyApp.occupancyShowable(theEvent, eventStatus,
									auxSpecialStatus) && !MyApp.occFiltered(theEvent))) {
				showit = true;
			} else {
				showit = false;
			}

			// Non-occupancy events must also match the status filters: upcoming (1) needs
			// MyApp.upcomingFilter and ongoing (2) needs MyApp.ongoingFilter.
			if (!theEvent.type.equals("occupancy")) {
				if (showit) {
					if ((eventStatus == 1 && MyApp.upcomingFilter)
							|| (eventStatus == 2 && MyApp.ongoingFilter)) {
						showit = true;
					} else {
						showit = false;
					}
				}
			} else { // is occupancy
				// Occupancy is shown only if it passed the filter, is not expired and is not
				// overlapped by another event at its scene.
				if (!(showit && !occupancyExpired && !overlappedOcc)) {
					showit = false;
				} else {
					showit = true;
				}
			}

			// Only non-zero status events that survived filtering reach the map. A failing
			// addMarker is logged and that event skipped, so the rebuild continues.
			if (eventStatus != 0 && showit) {
				if (markerOptions != null) {
					try {
						Marker m = googleMapWrapper.getMap().addMarker(
								markerOptions);
						Log.d("Debugging",
								"Eventid:"
										+ Integer.toString(theEvent.event_id)
										+ " type:" + theEvent.type);
						markers.add(m);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.d("Debugging",
							"Eventid:" + Integer.toString(theEvent.event_id)
									+ " type:" + theEvent.type);
				}
			}
		}
	}

	/**
	 * Matches by title, the event_id string, and removes every match from the tracking list
	 * through the iterator, so it does not trip ConcurrentModificationException. It does not call
	 * Marker.remove, so any map marker stays where it is.
	 */
	public void removeMarker(int event_id) {
		Iterator<Marker> iterator = markers.iterator();
		while (iterator.hasNext()) {
			Marker m = iterator.next();
			if (m.getTitle().equals(Integer.toString(event_id))) {
				iterator.remove();
			}
		}
	}

	/**
	 * Counts eventsSummary entries per type string, splitting each count by status 1 (upcoming)
	 * and 2 (ongoing), and writes the totals to the debug log. Types not listed are not counted.
	 */
	public void printSummary() {
		int foodtrucks = 0;
		int ftUpcoming = 0;
		int ftOngoing = 0;
		int livemusic = 0;
		int lmUpcoming = 0;
		int lmOngoing = 0;
		int happyhours = 0;
		int hhUpcoming = 0;
		int hhOngoing = 0;
		int santacon = 0;
		int scUpcoming = 0;
		int scOngoing = 0;
		int occupancy = 0;
		int ocUpcoming = 0;
		int ocOngoing = 0;

		try {
			for (int i = 0; i < eventsSummary.size(); i++) {
				StatisticEvent e = eventsSummary.get(i);
				if (e.type.equals("food_truck")) {
					foodtrucks++;
					if (e.status == 1) {
						ftUpcoming++;
					}

					if (e.status == 2) {
						ftOngoing++;
					}
				}

				if (e.type.equals("performer")) {
					livemusic++;
					if (e.status == 1) {
						lmUpcoming++;
					}

					if (e.status == 2) {
						lmOngoing++;
					}
				}

				if (e.type.equals("happy_hour")) {
					happyhours++;
					if (e.status == 1) {
						hhUpcoming++;
					}

					if (e.status == 2) {
						hhOngoing++;
					}
				}

				if (e.type.equals("santacon")) {

					santacon++;
					if (e.status == 1) {
						scUpcoming++;
					}

					if (e.status == 2) {
						scOngoing++;
					}
				}

				if (e.type.equals("occupancy")) {

					occupancy++;
					if (e.status == 1) {
						ocUpcoming++;
					}

					if (e.status == 2) {
						ocOngoing++;
					}
				}
			}

			Log.d("TESTING", "Foodtrucks: " + Integer.toString(foodtrucks));
			Log.d("TESTING", "  Upcoming: " + Integer.toString(ftUpcoming));
			Log.d("TESTING", "  Ongoing:  " + Integer.toString(ftOngoing));
			Log.d("TESTING", "LiveMusic:  " + Integer.toString(livemusic));
			Log.d("TESTING", "  Upcoming: " + Integer.toString(lmUpcoming));
			Log.d("TESTING", "  Ongoing:  " + Integer.toString(lmOngoing));
			Log.d("TESTING", "HappyHours: " + Integer.toString(happyhours));
			Log.d("TESTING", "  Upcoming: " + Integer.toString(hhUpcoming));
			Log.d("TESTING", "  Ongoing:  " + Integer.toString(hhOngoing));

			Log.d("TESTING", "Santas: " + Integer.toString(santacon));
			Log.d("TESTING", "  Upcoming: " + Integer.toString(scUpcoming));
			Log.d("TESTING", "  Ongoing:  " + Integer.toString(scOngoing));

			Log.d("TESTING", "Occupancy: " + Integer.toString(occupancy));
			Log.d("TESTING", "  Upcoming: " + Integer.toString(ocUpcoming));
			Log.d("TESTING", "  Ongoing:  " + Integer.toString(ocOngoing));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Selection sort by distance to the user. Each round scans all scenes not yet taken and
	 * appends the nearest, so ties keep input order. Because contains is a linear scan, the cost
	 * grows roughly with the cube of the count. Scenes equal to one already taken collapse into
	 * one entry. Without a location the list comes back unchanged.
	 */
	private ArrayList<Scene> sortScenesByLocationToUser(ArrayList<Scene> scenes) {
		ArrayList<Scene> closestScenes = new ArrayList<Scene>();
		Location myLocation = MyLocationManager.getInstance().getMyLocation();
		
		if (myLocation != null) {
			Scene closest;
			double closestDist;
			double distToUser;
			int numScenes = scenes.size();
			
			for (int i = 0; i < numScenes; i++) {
				closest = null;
				closestDist = Double.MAX_VALUE;
				for (Scene scene: scenes) {
					if (!closestScenes.contains(scene)) {
						distToUser = scene.calculateDistanceToUser();
						if (distToUser < closestDist) {
							closestDist = distToUser;
							closest = scene;
						}
					}					
				}
				if (closest != null) {
					closestScenes.add(closest);
				}
			}
			
			scenes = closestScenes;
		}
		
		return scenes;
	}

	/**
	 * The same selection sort keyed on distance to the camera location. It returns the input
	 * untouched when the wrapper reports no camera location.
	 */
	private ArrayList<Scene> sortScenesByLocationToMapCenter(ArrayList<Scene> scenes) {
		ArrayList<Scene> closestScenes = new ArrayList<Scene>();
		Location center = googleMapWrapper.getMapCameraLocation();
		
		if (center != null) {
			Scene closest;
			double closestDist;
			double distToMapCenter;
			int numScenes = scenes.size();
			
			for (int i = 0; i < numScenes; i++) {
				closest = null;
				closestDist = Double.MAX_VALUE;
				for (Scene scene: scenes) {
					if (!closestScenes.contains(scene)) {
						distToMapCenter = scene.calculateDistanceToMapCenter(center);
						if (distToMapCenter < closestDist) {
							closestDist = distToMapCenter;
							closest = scene;
						}
					}					
				}
				if (closest != null) {
					closestScenes.add(closest);
				}
			}
			
			scenes = closestScenes;
		}
		
		return scenes;
	}

	private void refreshFeed(ArrayList<Scene> scenes) {		
		GoogleMap map = googleMapWrapper.getMap();
		LatLngBounds bounds  = map.getProjection().getVisibleRegion().latLngBounds;
		ArrayList<Scene> visibleScenes = new ArrayList<Scene>();
		
		if (scenes != null && FilterManager.getInstance().getActiveFilter() != FilterManager.FilterType.PEOPLE) {
			LatLng coord;
			for (Scene scene: scenes) {
				coord = new LatLng(scene.latitude, scene.longitude);
				if (bounds.contains(coord)) {
					visibleScenes.add(scene);
				}
						
			}
		}
	}

	/**
	 * Hides the tapped marker first. Every other tracked marker is hidden and removed from the
	 * map, while the tapped one only gets its small icon back through downSizeMarker. The list is
	 * emptied at the end in all cases.
	 */
	private void removeMarkers() {

		try {
			if (globalMarker != null) {
				globalMarker.setVisible(false);
			}
		} catch (Exception e) {
			Log.d("Exception", "MapActivity.Markerturn");
			e.printStackTrace();
		}

		for (Marker marker : markers) {
			try {
				if (marker != globalMarker) {
					marker.setVisible(false);
					marker.remove();
				} else {
					downSizeMarker(markerChanged, false);
				}

			} catch (Exception e) {
				Log.d("removeMarkers", "Something went wrong");
				e.printStackTrace();
			}

		}
		markers.clear();
	}

	/**
	 * The Timer runs tasks on its own thread. The Handler, created with the activity on the main
	 * thread, carries the work back there so marker calls happen on the UI thread.
	 */
	Timer t = new Timer();
	TimerTask scanTask;
	final Handler handler = new Handler();

	/**
	 * Starts after 10 s and repeats every 25 s. Each pass removes from the map any tracked marker
	 * whose exact position matches no active event, but leaves it in the markers list. Each call
	 * schedules another task on the same Timer.
	 */
	public void removeMarkersBackground() {
		scanTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						int removed = 0;
						Log.d("TIMER", "Timer set");
						for (Marker marker : markers) {
							if (!inEventsList(marker)) {
								marker.remove();
								removed++;
								Log.d("Timer",
										"Items removed: "
												+ Integer.toString(removed));
							}
						}

					}
				});
			}
		};
		t.schedule(scanTask, 10000, 25000);
	}

	/**
	 * A marker counts as listed only when some active event has exactly the same latitude and
	 * longitude as doubles. Once a match is found, the loop still runs to the end but makes no
	 * further comparisons.
	 */
	public boolean inEventsList(Marker m) {
		boolean fin = false;
		for (int i = 0; i < activeEvents.size(); i++) {

			if (!fin) {
				if (activeEvents.get(i).getLocation().getLatitude() == m
						.getPosition().latitude) {
					if (activeEvents.get(i).getLocation().getLongitude() == m
							.getPosition().longitude) {
						fin = true;
					}
				}
			}

		}
		return fin;
	}

	/**
	 * Saves the visible bounds to MyApp.bounds before leaving, so the next screen can read the
	 * area being viewed.
	 */
	public void filterBtnClicked(View v) {
		MyApp.bounds = googleMapWrapper.getMap().getProjection().getVisibleRegion().latLngBounds;

		overridePendingTransition(R.anim.slide_in_right, R.anim.push_down_out);

		Intent intent = new Intent(this, ChatsOpen.class);
		startActivity(intent);

	}

	/**
	 * Request code 3 here and 2 from feedBtnClicked both come back through onActivityResult, which
	 * ignores the code.
	 */
	public void moreScreenBtnClicked(View v) {
		MyApp.bounds = googleMapWrapper.getMap().getProjection().getVisibleRegion().latLngBounds;

		Intent intent = new Intent(this, ProfileSettings.class);
		startActivityForResult(intent, 3);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);

	}

	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Every return to this screen re-reads the filter bits and rebuilds the markers, whatever
		// the request or result code.
		readFilters();
	}

	// A cleared bit in MyApp.globalFilter hides that event type
	public void readFilters() {

		// With the default 16383 every type bit is set, so each flag is false and all these types
		// show. Clearing 4096 (16383 − 4096 = 12287) sets filterftStatus, and food trucks are
		// hidden. The flag for "santacon" is not taken from these bits.
		filterhhStatus = ((MyApp.globalFilter & 8192) == 0);
		filterftStatus = ((MyApp.globalFilter & 4096) == 0);
		filterlbStatus = ((MyApp.globalFilter & 2048) == 0);
		filterldStatus = ((MyApp.globalFilter & 256) == 0);
		filterlsStatus = ((MyApp.globalFilter & 1024) == 0);
		filterdcStatus = ((MyApp.globalFilter & 512) == 0);
		filterkrStatus = ((MyApp.globalFilter & 128) == 0);
		filteromStatus = ((MyApp.globalFilter & 64) == 0);
		filtertnStatus = ((MyApp.globalFilter & 32) == 0);

		if (MyApp.globalFilter != 16383) {
			imageFilter.setImageResource(R.drawable.navbarfioffap);
		} else {

			imageFilter.setImageResource(R.drawable.navbarfioff);
		}

		// The occupancy flags use the opposite sense: a set bit (16 down to 1) makes
		// MyApp.oc1Status..oc5Status true; MyApp.occFiltered reads them.
		MyApp.oc1Status = ((MyApp.globalFilter & 16) != 0);
		MyApp.oc2Status = ((MyApp.globalFilter & 8) != 0);
		MyApp.oc3Status = ((MyApp.globalFilter & 4) != 0);
		MyApp.oc4Status = ((MyApp.globalFilter & 2) != 0);
		MyApp.oc5Status = ((MyApp.globalFilter & 1) != 0);

		// Rebuilds markers so the new flags take effect at once.
		eventsUpdated();

	}

	private ImageView filterlb;
	private ImageView filterft;
	private ImageView filterhh;
	private ImageView filterls;
	private ImageView filterld;
	private ImageView filterdc;
	private ImageView filterkr;
	private ImageView filterom;
	private ImageView filtertn;

	/**
	 * Toggles filterlbStatus, the flag eventsUpdated2 checks for live band events, then updates
	 * the button image and rebuilds the markers.
	 */
	public void filterlmClicked(View v) {

		if (filterlbStatus) {
			filterlbStatus = false;
		} else {
			filterlbStatus = true;
		}

		refreshfiltersStatus();
		eventsUpdated();
	}

	public void filterftClicked(View v) {

		if (filterftStatus) {
			filterftStatus = false;
		} else {
			filterftStatus = true;
		}
		refreshfiltersStatus();
		eventsUpdated();
	}

	public void filterhhClicked(View v) {

		if (filterhhStatus) {
			filterhhStatus = false;
		} else {
			filterhhStatus = true;
		}
		refreshfiltersStatus();
		eventsUpdated();

	}

	/**
	 * A true flag, meaning hidden, shows the "off" image for that button. The three views must
	 * already be assigned by setFiltersGone.
	 */
	public void refreshfiltersStatus() {
		if (filterftStatus) {
			filterft.setImageResource(R.drawable.filterftoff);
		} else {
			filterft.setImageResource(R.drawable.filterfton);
		}

		if (filterlbStatus) {
			filterlb.setImageResource(R.drawable.filterlmoff);
		} else {
			filterlb.setImageResource(R.drawable.filterlmon);
		}

		if (filterhhStatus) {
			filterhh.setImageResource(R.drawable.filterhhoff);
		} else {
			filterhh.setImageResource(R.drawable.filterhhon);
		}

	}

	public void reorientBtnClicked(View view) {

		// Does nothing without a fix. Zoom is the stored ZOOM_LEVEL (default 19), replaced by the
		// zoom_level parameter when numeric. The same rule appears in dialogDidTimeOut and the
		// sceneToMap handler.
		Location myLocation = MyLocationManager.getInstance().getMyLocation();
		if (myLocation != null) {
			LatLng myLatLng = new LatLng(myLocation.getLatitude(),
					myLocation.getLongitude());

			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
			int zoomLevel = sharedPref.getInt("ZOOM_LEVEL", 19);

			String sParam = MyApp.getParameterByField("zoom_level");
			if (Utils.isNumeric(sParam)) {
				zoomLevel = Integer.parseInt(sParam);
			}

			googleMapWrapper.getMap().animateCamera(
					CameraUpdateFactory.newLatLngZoom(myLatLng, zoomLevel));
		}
	}

	@Override
	public void didLoadNewScenes() {

		try {
			// Rebuilds markers and stops the spinner. Making the spinner invisible also releases
			// the in-flight guard in refreshTileInLocation.
			eventsUpdated();
			imageSpinner.setVisibility(View.INVISIBLE);
			if (spinningAnimator != null) {
				spinningAnimator.cancel(true);
			}
			// A refreshRequest from Communicator set forCheckin. The check-in screen opens only
			// after this load finishes, so it sees fresh data.
			if (forCheckin) {// set from Communicator
				Communicator.getInstance().setStatus("didRefreshTile");
				forCheckin = false;
				dismissProgressDialog();
				Intent intent = new Intent(this, Precheckin.class);
				startActivity(intent);
			}

			Log.d("communicator", "Map sent "
					+ Communicator.getInstance().getStatus());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// One-time steps after the first completed load: drop the loading dialog, check the
		// birthdate, zoom to the user, and run the rating check.
		if (isFirstLoad) {
			dismissProgressDialog();

			// Birthdate dialog check
			checkBirthdate();

			// Not over a place the feed moved the map to while this first load was pending
			if (!"sceneToMap".equals(Communicator.getInstance().getStatus()))
			googleMapWrapper.zoomMapToMyLocation(new GoogleMap.CancelableCallback() {
				@Override
				public void onCancel() {
				}

				@Override
				public void onFinish() {
					oldHiddenLat = 0;
				}
			});

			// From here on, camera changes trigger tile refreshes and the zoom clamp in
			// onCameraChange.
			isFirstLoad = false;

			// In-app rate flow
			checkInAppRate();

			// Start-in-checkin behavior
			if (MyApp.forInitialCheckin) {
				MyApp.forInitialCheckin = false;
				dismissProgressDialog();
				Communicator.getInstance().setStatus("didRefreshTile");
				Intent intent = new Intent(this, Precheckin.class);
				intent.putExtra("mode", "no-points");
				startActivity(intent);

				Communicator.getInstance().getStatus().equals("sceneToMap");
				// Called directly rather than through eventsUpdated, so the rebuild happens
				// immediately instead of being queued.
				eventsUpdated2();

				addPoints("create-first-post");

			}

		}
		// Reschedules the light refresh after each scene load. light_refresh is in seconds, and 0
		// means missing, which becomes 60,000 ms. Loads therefore keep the light timer alive.
		long refresh_frequency = getRefresh("light_refresh");
		if (refresh_frequency == 0) {
			refresh_frequency = 60 * 1000;
		}
		refreshHandlerLight.removeCallbacks(refreshRunnableLight);
		refreshHandlerLight.postDelayed(refreshRunnableLight, refresh_frequency);
	}

	@Override
	public void didLoadNewParameters() {
		Log.d("Parameters", "At MapActivity.didLoadNewParameters");
		Log.d("Parameters",
				"Loadad parameters: " + MyApp.globalListParameters.toString());
	}

	@Override
	public void didLoadNewOccupancy() {
		Log.d("Refresh", "At MapActivity.didLoadNewOccupancy");

		// Copies type_ext from occupancy data onto matching events before redrawing, so occupancy
		// icons reflect the new values.
		updateGlobals();
		eventsUpdated();

		long refresh_frequency = getRefresh("light_refresh");
		if (refresh_frequency == 0) {
			refresh_frequency = 60 * 1000;
		}
		refreshHandlerLight.removeCallbacks(refreshRunnableLight);
		refreshHandlerLight.postDelayed(refreshRunnableLight, refresh_frequency);
	}

	// Parameter value is in seconds; 0 when missing or not numeric
	public long getRefresh(String type) {
		// "90" yields 90,000 ms. An empty, null or non-numeric parameter yields 0, which each
		// caller replaces with its own default.
		long retorno = 0;

		String parameter = MyApp.getParameterByField(type);
		if (parameter != null && !parameter.equals("")) {
			if (Utils.isNumeric(parameter)) {
				retorno = Long.parseLong(parameter) * 1000;
			}
		}

		return retorno;

	}

	/**
	 * The last marker tapped. markerTurn, markerDetail, downSizeMarker and removeMarkers all act
	 * on it, so they need a tap to have set it.
	 */
	private Marker globalMarker;

	public void updateGlobals() {
		// For each occupancy entry, every event in both global lists with the same event_id gets
		// that entry's type_ext. The cost is occupancy entries times list sizes, and duplicate ids
		// are all updated.
		for (int i = 0; i < MyApp.getGlobalOccupancyList().size(); i++) {
			for (int j = 0; j < MyApp.getGlobalEventListUntouchable().size(); j++) {
				if (MyApp.getGlobalEventListUntouchable().get(j).event_id == MyApp
						.getGlobalOccupancyList().get(i).event_id) {
					MyApp.getGlobalEventListUntouchable().get(j).type_ext = MyApp
							.getGlobalOccupancyList().get(i).type_ext;
				}
			}
			for (int h = 0; h < MyApp.getGlobalEventList().size(); h++) {
				if (MyApp.getGlobalEventList().get(h).event_id == MyApp
						.getGlobalOccupancyList().get(i).event_id) {
					MyApp.getGlobalEventList().get(h).type_ext = MyApp
							.getGlobalOccupancyList().get(i).type_ext;
				}
			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		// New location

		if (!didUpdateMapPosition && googleMapWrapper.getMap() != null) {
			// Only the first fix once the map is ready starts a load (before it, the location
			// dialog waits on). It swaps the location dialog for the loading dialog; later fixes
			// are ignored here.
			dismissProgressDialog();

			// This dialog has no timeout listener. The first-load branch of didLoadNewScenes
			// dismisses it.
			showProgressDialog(null, getResources()
					.getString(R.string.loadingNearby), false);

			refreshMap("tile");

			didUpdateMapPosition = true;
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {

		// A tap while no marker is enlarged opens this one. A tap while one is enlarged only
		// clears markerChanging: nothing opens, and the enlarged icon is not restored here.
		if (!markerChanging) {
			globalMarker = marker;

			try {

				markerTurn("ticket");

					// The ticket is the last character of the marker id if it is a digit,
					// otherwise 0. An id ending in "7" gives ticket 7.
					int ticket = 0;
					String id = marker.getId();
					id = id.substring(id.length() - 1);
					if (Utils.isNumeric(id)) {
						ticket = Integer.parseInt(id);
					}

					if (lotteryWonLocal(ticket)) {

						boolean showK = false;

						String r = MyApp.getParameterByField("kiip_rewards");
						if (r.equals("active")) {
							showK = true;
						}

					}

			} catch (Exception e) {
				Log.d("MapActivity", "Exception ar markerTurn");
				e.printStackTrace();
			}
		} else {
			markerChanging = false;
		}
		// Returning true tells the Maps API the click was handled, so its default centering and
		// info window do not run.
		return true;
	}

	public void onCameraChange(CameraPosition arg0) {

		Location l = new Location("nothing");
		l.setLatitude(arg0.target.latitude);
		l.setLongitude(arg0.target.longitude);

		// Before the first load completes, camera moves only record the location. Afterwards each
		// move checks whether a tile load is needed.
		if (!isFirstLoad) {	
			refreshTileInLocation(l, false);

			// Users without "sfg" who zoom below minimumZoom are animated back to it and lose zoom
			// gestures. The next camera change at or above the limit gives the gestures back.
			if (!Utils.authorized(UserManager.getInstance().currentUser.email, "sfg")) {
				// Users without the "sfg" permission cannot zoom out past minimumZoom
				if (arg0.zoom < minimumZoom) {
					googleMapWrapper.getMap().animateCamera(
							CameraUpdateFactory.newLatLngZoom(
									arg0.target, minimumZoom));
					googleMapWrapper.getMap().getUiSettings().setZoomGesturesEnabled(false);

				} else {
					googleMapWrapper.getMap().getUiSettings().setZoomGesturesEnabled(true);
				}
			}
		}

		// Every camera change, including those before the first load, updates the shared camera
		// location.
		MyApp.cameraLocation = l;
	}

	public void refreshTileInLocation(Location l, boolean force) {
		refreshTileInLocation(l, force, "");
	}
	
	/**
	 * t is the cached tile covering l, or null. An empty entity is chosen by zoom, and a choice
	 * different from the cached tiles' entity forces a reload. For example, tiles cached as "tile"
	 * with zoom below sectorZoom become "sector" and are forced. The method returns quietly when
	 * the tile exists, nothing forces, and the entity matches.
	 */
	public void refreshTileInLocation(Location l, boolean force, String entity) {
		Log.d("refreshTileInLocation", "called. force:" + Boolean.toString(force) + " entity:" + entity);
		Tile t = MyApp.currentTiles.isThereTile(l);
		if (t != null) {
			offTheGridLoaded = false;
		}

		boolean auxForce = force;

		String entitiesInTiles = MyApp.currentTiles.whatEntity();
		
		if (entity.equals("")) {
			if (googleMapWrapper.getMap().getCameraPosition().zoom < sectorZoom) {
				entity = "sector";
			} else {
				entity = "tile";
			}
			if (!entity.equals(entitiesInTiles)) {
				auxForce = true;
			}
		}

		if ((t != null) && (!auxForce) && ((entity.equals("")) || (entity.equals(entitiesInTiles)))) {
			Log.d("refreshTileInLocation", "if1. force:" + Boolean.toString(force) + " entity:" + entity);
		} else {

			// Forcing drops the cached tile and its events from both global lists, so the next
			// load replaces them instead of merging.
			if (auxForce && t != null) {
				Log.d("refreshTileInLocation", "if2. force:" + Boolean.toString(force) + " entity:" + entity);
				MyApp.currentTiles.removeTile(t);
				MyApp.removeSomeEvents(MyApp.globalEventList, t);
				MyApp.removeSomeEvents(MyApp.globalEventListUntouchable, t);
			}

			// A visible spinner means a load is already running, so nothing more happens.
			// Otherwise the spinner starts and the load goes ahead, unless MyApp has loaded its
			// area data and l lies outside the supported area, in which case the spinner stops
			// again.
			if (!(imageSpinner.getVisibility() == View.VISIBLE)) {
				imageSpinner.setVisibility(View.VISIBLE);
				spinningAnimator = new SpinningAnimator();
				spinningAnimator.execute(null, null);

				if (t != null) {
					MyApp.currentTiles.removeTile(t);
					MyApp.removeSomeEvents(MyApp.globalEventList, t);
					MyApp.removeSomeEvents(MyApp.globalEventListUntouchable, t);
				}
				if (!MyApp.currentTiles.tileExists(t)) {
					if (isOkWithUnsupportedArea(l)) {
						refreshMap(entity, l);
					} else {
						spinningAnimator.cancel(true);
						imageSpinner.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true whenever the supported-area data is not loaded. Only loaded data with l outside
	 * it returns false.
	 */
	public boolean isOkWithUnsupportedArea(Location l) {
		boolean retorno = true;
		if (MyApp.unsupportedAreaIsLoaded()) {
			if (!MyApp.inSupportedArea(l)) {
				retorno = false;
			}
		}
		return retorno;
	}

	/**
	 * Runs the spinner rotation from an AsyncTask. Callers cancel it with cancel(true) when a load
	 * ends or is refused.
	 */
	public class SpinningAnimator extends AsyncTask<String, String, String> {
		private static final float ROTATE_FROM = 0.0f;
		private static final float ROTATE_TO = 1800.0f;

		@Override
		protected String doInBackground(String... params) {

			// Rotates 1800 degrees about the view's centre in 4500 ms, five full turns, with no
			// repeat, and only if the spinner is still visible.
			RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration(4500);
			r.setRepeatCount(0);

			try {
				if (imageSpinner.getVisibility() == View.VISIBLE) {
					imageSpinner.startAnimation(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Exception", "spinner " + e.toString());
			}

			return null;

		}

		protected void onPostExecute() {

		}
	}

	@Override
	public void dialogDidTimeOut() {
		// Marks the position as handled so a fix arriving after the timeout does not start another
		// load through onLocationChanged.
		if (!didUpdateMapPosition) {
			didUpdateMapPosition = true;
		}

		try {
			MyLocationManager myLocationManager = MyLocationManager
					.getInstance();
			Location locationToGo = myLocationManager.getMyLocation();
			// With a known location the camera animates there, using the same zoom rule as
			// reorientBtnClicked, and a tile load starts. Without one a not-found toast appears.
			// Any exception is shown as a toast.
			if (locationToGo != null) {
				LatLng myLatLng = new LatLng(locationToGo.getLatitude(),
						locationToGo.getLongitude());

				SharedPreferences sharedPref = getApplicationContext()
						.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
				int zoomLevel = sharedPref.getInt("ZOOM_LEVEL", 19);

				String sParam = MyApp.getParameterByField("zoom_level");
				if (Utils.isNumeric(sParam)) {
					zoomLevel = Integer.parseInt(sParam);
				}

				googleMapWrapper.getMap().animateCamera(
						CameraUpdateFactory.newLatLngZoom(myLatLng, zoomLevel));
				refreshMap("tile");
			} else {
				showToast(getResources().getString(R.string.locationNotFound));
			}

		} catch (Exception e) {
			showToast("Ouch " + e.toString());
		}
	}

	@Override
	public void onActionDown(RelativeLayout.LayoutParams p) {

	}

	@Override
	public void onActionUp(RelativeLayout.LayoutParams p) {
		// A layout released below DROPDOWN_MIN_Y hides the lock image. didAnimateToTop shows it
		// again.
		if (p.topMargin > DROPDOWN_MIN_Y) {
			dropdownLockImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void didAnimateToTop() {
		dropdownLockImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void didAnimateToBottom() {
		dropdownLockImageView.setVisibility(View.GONE);
	}

	// Events - Inner ProfileViews
	public void rowVenueClicked(View v) {
		// Reopens the popup for globalMarker, so a marker must have been tapped before.
		markerTurn("ticket");
	}

	public void inviteBtnClicked(View v) {
		// Maps typeToShare to a display label. The checks run in order and later matches win, so a
		// generic type uses its own name and occupancy uses typeExtToShare. Unknown types give an
		// empty label.
		String localType = "";

		if (typeToShare.equals(Constants.FoodTruck)) {
			localType = "Food Truck";
		}

		if (typeToShare.equals(Constants.HappyHour)) {
			localType = "Happy Hour";
		}

		if (typeToShare.equals(Constants.LiveBand)) {
			localType = "Live Music";
		}
		if (typeToShare.equals(Constants.LiveDjs)) {
			localType = "Live DJ";
		}
		if (typeToShare.equals(Constants.LunchSpecial)) {
			localType = "Food Special";
		}

		if (typeToShare.equals(Constants.DramaComedy)) {
			localType = "Comedy";
		}

		if (typeToShare.equals(Constants.OpenMic)) {
			localType = "Open Mic";
		}

		if (typeToShare.equals(Constants.Karaoke)) {
			localType = "Karaoke";
		}

		if (typeToShare.equals(Constants.TriviaNight)) {
			localType = "Trivia Night";
		}
		if (MyApp.inGeneric(typeToShare.toUpperCase(Locale.ENGLISH))) {
			localType = typeToShare;
		}

		if (typeToShare.equals("occupancy")) {
			localType = typeExtToShare;
		}

		String intermediateMessage = localType;
		if (typeToShare.equals("occupancy")) {
			intermediateMessage = Utils.getOccupancyLevelText(typeExtToShare);
		}

		// The body is header, name, the label (or the occupancy level text) with the time, the
		// message, then the footer. A happy hour at "Bar X" from "5 - 7" reads: header, "Bar X",
		// "Happy Hour 5 - 7", message, footer.
		String shareBody = MyApp.getParameterByField("share_event_header") + "\n"
				+ nameToShare + "\n" + intermediateMessage + " "
				+ timeToShare + "\n" + messageToShare;

		shareBody += MyApp.getParameterByField("share_event_footer");

		// Hands the share text over through MyApp fields, which InviteFriends2 is opened to use.
		// The *ToShare fields are only filled on markerTurn's popup path.
		MyApp.modeToShare = "shareEvent";
		MyApp.messageToShare = shareBody;
		MyApp.typeToShare = localType;
		MyApp.timeToShare = timeToShare;
		MyApp.placeToShare = nameToShare;

		Intent intent = new Intent(this, InviteFriends2.class);
		startActivity(intent);

		try {

			JSONObject props = new JSONObject();
			props.put("User", UserManager.getInstance().currentUser.email);
			props.put("Event", nameToShare);
			props.put("Type", localType);
			props.put("Time", timeToShare);
			props.put("From", "Ticket");
		} catch (Exception e) {
			Log.d("Exception", "MapActivity.markerTurn");
			e.printStackTrace();
		}

	}

	public void markerDetail() {
		// Resolves the tapped marker's event through its title and makes it the global event
		// before opening the detail screen.
		Event myLocalEvent = getEventInfo(globalMarker.getTitle());
		MyApp.setGlobalEvent(myLocalEvent);

		Intent intent = new Intent(this, TicketDetailsComments.class);
		startActivity(intent);

	}

	public void ticketflyBtnClicked(View v) {

		// Opens the global event's purchase URL in a viewer. If starting the intent throws, the
		// user gets a generic failure toast.
		String url = MyApp.getGlobalEvent().tf_ticket_purchase_url;
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			startActivity(browserIntent);
		} catch (Exception e) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.somethingWentWrong),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void markerTurn(String behavior) {
		// getEventInfo returns a blank Event when the title matches no active event, so the steps
		// below then run on default field values.
		Event myLocalEvent = getEventInfo(globalMarker.getTitle());
		MyApp.setGlobalEvent(myLocalEvent);

		LatLng myLatLng = new LatLng(myLocalEvent.getLatitude(),
				myLocalEvent.getLongitude());
		// Centres on the event over 500 ms without changing zoom.
		googleMapWrapper.getMap().animateCamera(
				CameraUpdateFactory.newLatLng(myLatLng), 500, null);

		try {
			JSONObject props = new JSONObject();
			props.put("User", UserManager.getInstance().currentUser.email);
			props.put("Event", myLocalEvent.getName());
			props.put("Type", myLocalEvent.type);
			props.put("OnGoing", myLocalEvent.is_ongoing);
			props.put("ComingUp", myLocalEvent.is_upcoming);
			props.put("From", "Map");
		} catch (Exception e) {
			Log.d("Exception", "MapActivity.markerTurn");
			e.printStackTrace();
		}

		MyApp.interactionIndicator++;

		// Set before any redraw so eventsUpdated2 draws this event with its large icon.
		eventShowing = myLocalEvent.event_id;

		// Events whose hasMedia is "Y", ignoring case, go straight to the detail screen.
		// eventShowing is cleared, no popup is built and markerChanging is left unchanged.
		if (myLocalEvent.hasMedia.toUpperCase(Locale.ENGLISH).equals("Y")) {
			markerDetail();
			eventShowing = 0;

		} else {

			LayoutInflater layoutInflater = (LayoutInflater) MapActivity.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = layoutInflater.inflate(
					R.layout.popup_window2, null);

			TextView txtDescription = (TextView) popupView
					.findViewById(R.id.txtDescription);
			TextView txtTime = (TextView) popupView.findViewById(R.id.txtTime);
			TextView txtMessage = (TextView) popupView
					.findViewById(R.id.txtMessage);
			TextView txtDistance = (TextView) popupView
					.findViewById(R.id.txtDistance);

			ImageView imageVenue = (ImageView) popupView
					.findViewById(R.id.imageVenue);

			ImageView imageCat1 = (ImageView) popupView
					.findViewById(R.id.imageCat1);
			ImageView imageCat2 = (ImageView) popupView
					.findViewById(R.id.imageCat2);
			ImageView imageCat3 = (ImageView) popupView
					.findViewById(R.id.imageCat3);
			ImageView imageCat4 = (ImageView) popupView
					.findViewById(R.id.imageCat4);
			ImageView imageCat5 = (ImageView) popupView
					.findViewById(R.id.imageCat5);

			TextView textCat1 = (TextView) popupView.findViewById(R.id.textCat1);
			TextView textCat2 = (TextView) popupView.findViewById(R.id.textCat2);
			TextView textCat3 = (TextView) popupView.findViewById(R.id.textCat3);
			TextView textCat4 = (TextView) popupView.findViewById(R.id.textCat4);
			TextView textCat5 = (TextView) popupView.findViewById(R.id.textCat5);

			ImageView imageSeparator1 = (ImageView) popupView
					.findViewById(R.id.imageSeparator1);

			ImageView imageSeparator2 = (ImageView) popupView
					.findViewById(R.id.imageSeparator2);

			ImageView imageSeparator3 = (ImageView) popupView
					.findViewById(R.id.imageSeparator3);

			ImageView imageSeparator4 = (ImageView) popupView
					.findViewById(R.id.imageSeparator4);

			ImageView imageTicketfly = (ImageView) popupView
					.findViewById(R.id.imageTicketfly);

			TextView textTicketfly = (TextView) popupView
					.findViewById(R.id.textTicketfly);

			// All category and purchase views start hidden. Only the fields present on this event
			// make them visible below.
			imageCat1.setVisibility(View.GONE);
			imageCat2.setVisibility(View.GONE);
			imageCat3.setVisibility(View.GONE);
			imageCat4.setVisibility(View.GONE);
			imageCat5.setVisibility(View.GONE);

			textCat1.setVisibility(View.GONE);
			textCat2.setVisibility(View.GONE);
			textCat3.setVisibility(View.GONE);
			textCat4.setVisibility(View.GONE);
			textCat5.setVisibility(View.GONE);

			imageTicketfly.setVisibility(View.GONE);
			textTicketfly.setVisibility(View.GONE);

			txtDescription.setText(myLocalEvent.getName());
			// These fields feed inviteBtnClicked, so sharing works only after this popup path has
			// run.
			nameToShare = myLocalEvent.getName();

			timeToShare = myLocalEvent.start + " - " + myLocalEvent.end;
			messageToShare = myLocalEvent.getMessage();
			typeToShare = myLocalEvent.type;
			typeExtToShare = myLocalEvent.type_ext;

			txtTime.setText(myLocalEvent.start + " - " + myLocalEvent.end);
			txtMessage.setText(myLocalEvent.getMessage());

			String tempDistance = Double.toString(myLocalEvent
					.calculateDistanceToUser());

			// Set before the icon swap, so any refresh or rebuild from here on shrinks this marker
			// back.
			markerChanging = true;

			txtDistance.setText(Utils.parteEntera(tempDistance) + "."
					+ Utils.parteDecimal(tempDistance) + " mi");

			// Marker: enlarge the pin and remember which small icon to restore
			if (myLocalEvent.type.equals(Constants.FoodTruck)) {
				// Status 1 takes the first code of each pair and the "g" pin, while any other
				// status takes the second code. The codes match downSizeMarker's switch. For
				// example, an upcoming food truck stores 1, and downSizeMarker then sets
				// pinftsmallg.
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinftg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinftg));
					markerChanged = 1;
				} else {
					imageVenue.setImageResource(R.drawable.pinft);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinft));
					markerChanged = 2;
				}
			}

			if (myLocalEvent.type.equals(Constants.LiveBand)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinlmg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinlmg));
					markerChanged = 3;
				} else {
					imageVenue.setImageResource(R.drawable.pinlm);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinlm));
					markerChanged = 4;
				}
			}

			if (myLocalEvent.type.equals(Constants.HappyHour)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinhhg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinhhg));
					markerChanged = 5;
				} else {
					imageVenue.setImageResource(R.drawable.pinhh);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinhh));
					markerChanged = 6;
				}
			}

			if (myLocalEvent.type.equals(Constants.LiveDjs)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinldg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinldg));
					markerChanged = 18;
				} else {
					imageVenue.setImageResource(R.drawable.pinld);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinld));
					markerChanged = 19;
				}
			}

			if (myLocalEvent.type.equals(Constants.LunchSpecial)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinlsg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinlsg));
					markerChanged = 20;
				} else {
					imageVenue.setImageResource(R.drawable.pinls);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinls));
					markerChanged = 21;
				}
			}

			if (myLocalEvent.type.equals(Constants.DramaComedy)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pindcg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pindcg));
					markerChanged = 22;
				} else {
					imageVenue.setImageResource(R.drawable.pindc);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pindc));
					markerChanged = 23;
				}
			}

			if (myLocalEvent.type.equals(Constants.Karaoke)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinkrg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinkrg));
					markerChanged = 24;
				} else {
					imageVenue.setImageResource(R.drawable.pinkr);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinkr));
					markerChanged = 25;
				}
			}

			if (myLocalEvent.type.equals(Constants.OpenMic)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinomg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinomg));
					markerChanged = 26;
				} else {
					imageVenue.setImageResource(R.drawable.pinom);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinom));
					markerChanged = 27;
				}
			}

			if (myLocalEvent.type.equals(Constants.TriviaNight)) {

				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pintng);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pintng));
					markerChanged = 28;
				} else {
					imageVenue.setImageResource(R.drawable.pintn);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pintn));
					markerChanged = 29;
				}
			}

			if (myLocalEvent.type.equals("santacon")) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageResource(R.drawable.pinscg);
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinscg));
					markerChanged = 7;
				} else {
					imageVenue.setImageResource(R.drawable.pinsc);
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinsc));
					markerChanged = 8;
				}
			}

			String s = myLocalEvent.type;
			// Generic types store 16 (status 1) or 17 (otherwise). These restore generic icon
			// variants 3 and 2 respectively.
			if (MyApp.inGeneric(s)) {
				if (Utils.calculateStatus(myLocalEvent) == 1) {
					imageVenue.setImageBitmap(MyApp.getGenericIcon(s, 1));
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromBitmap(MyApp.getGenericIcon(s, 1)));
					markerChanged = 16;
				} else {
					imageVenue.setImageBitmap(MyApp.getGenericIcon(s, 0));
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromBitmap(MyApp.getGenericIcon(s, 0)));
					markerChanged = 17;
				}
			}

			// Occupancy sets no markerChanged code. This flag instead makes the popup's close
			// handlers call downSizeMarker with forOccupancy true, which redraws the icon through
			// getOccupancyPic2.
			MyApp.tempForOccupancy = false;

			if (myLocalEvent.type.equals("occupancy")) {
				int auxResource = MyApp.getOccupancyPic2(myLocalEvent, true);
				imageVenue.setImageResource(auxResource);
				globalMarker.setIcon(BitmapDescriptorFactory
						.fromResource(auxResource));

				MyApp.tempForOccupancy = true;
			}

			if (MyApp.withOccupancyInfo(myLocalEvent)) {
				String myStatus;
				Bitmap bm;

				Bitmap sample = BitmapFactory.decodeResource(MyApp
						.getContext().getResources(),
						R.drawable.separator_blank);

				// The separator is stretched horizontally to displayWidth × 0.035 times its width,
				// keeping its height. On a 1080-px-wide display the scale is 37.8, so a 2-px
				// sample becomes 75 px wide after truncation.
				float scale = displayWidth * 0.035f;
				int myWidth = (int) (sample.getWidth() * scale);
				int myHeight = sample.getHeight();
				bm = Bitmap
						.createScaledBitmap(sample, myWidth, myHeight, false);

				imageSeparator1.setImageBitmap(bm);
				imageSeparator2.setImageBitmap(bm);
				imageSeparator3.setImageBitmap(bm);
				imageSeparator4.setImageBitmap(bm);

				// Labels are right-aligned to blanker characters
				String aligner = "                ";

				// Category labels shorter than 8 characters are padded on the left from the
				// 16-space aligner to exactly 8. "Low" becomes five spaces then "Low". Longer
				// labels are left as they are.
				int blanker = 8;

				// With status "None", or with all five char fields null, only the message is
				// shown. Otherwise the time line shows the occupancy timestamp in local time, and
				// a row appears for each non-empty char field.
				myStatus = MyApp.statusAccordingToAge(myLocalEvent.occ_timestamp);

				if (myStatus.equals("None")
						|| ((myLocalEvent.char1 == null)
								&& (myLocalEvent.char2 == null)
								&& (myLocalEvent.char3 == null)
								&& (myLocalEvent.char4 == null) && (myLocalEvent.char5 == null))) {
					txtMessage.setVisibility(View.VISIBLE);

				} else {
					txtTime.setText(Utils.getLocalTimeFromGMT(myLocalEvent.occ_timestamp));

					if ((myLocalEvent.char1 != null)
							&& (!myLocalEvent.char1.equals(""))) {
						imageCat1.setVisibility(View.VISIBLE);
						textCat1.setVisibility(View.VISIBLE);
						String tmp = "";
						String tmpTr = MyApp.directTranslation(myLocalEvent.val1,
								MyApp.getLanguage());

						if (tmpTr.length() < blanker) {
							tmp = aligner.substring(0,
									blanker - tmpTr.length())
									+ tmpTr;
						} else {
							tmp = tmpTr;
						}
						textCat1.setText(tmp);
						imageCat1.setImageBitmap(MyApp.getOccupancyIcon(
								myLocalEvent.char1, myLocalEvent.val1,
								myStatus));
					}

					if ((myLocalEvent.char2 != null)
							&& (!myLocalEvent.char2.equals(""))) {
						imageCat2.setVisibility(View.VISIBLE);
						textCat2.setVisibility(View.VISIBLE);
						String tmp = "";

						String tmpTr = MyApp.directTranslation(myLocalEvent.val2,
								MyApp.getLanguage());

						if (tmpTr.length() < blanker) {
							tmp = aligner.substring(0,
									blanker - tmpTr.length())
									+ tmpTr;
						} else {
							tmp = tmpTr;
						}
						textCat2.setText(tmp);
						imageCat2.setImageBitmap(MyApp.getOccupancyIcon(
								myLocalEvent.char2, myLocalEvent.val2,
								myStatus));
					}

					if ((myLocalEvent.char3 != null)
							&& (!myLocalEvent.char3.equals(""))) {
						imageCat3.setVisibility(View.VISIBLE);
						textCat3.setVisibility(View.VISIBLE);
						String tmp = "";

						String tmpTr = MyApp.directTranslation(myLocalEvent.val3,
								MyApp.getLanguage());

						if (tmpTr.length() < blanker) {
							tmp = aligner.substring(0,
									blanker - tmpTr.length())
									+ tmpTr;
						} else {
							tmp = tmpTr;
						}
						textCat3.setText(tmp);
						imageCat3.setImageBitmap(MyApp.getOccupancyIcon(
								myLocalEvent.char3, myLocalEvent.val3,
								myStatus));
					}

					if ((myLocalEvent.char4 != null)
							&& (!myLocalEvent.char4.equals(""))) {
						imageCat4.setVisibility(View.VISIBLE);
						textCat4.setVisibility(View.VISIBLE);
						String tmp = "";
						String tmpTr = MyApp.directTranslation(myLocalEvent.val4,
								MyApp.getLanguage());

						if (tmpTr.length() < blanker) {
							tmp = aligner.substring(0,
									blanker - tmpTr.length())
									+ tmpTr;
						} else {
							tmp = tmpTr;
						}
						textCat4.setText(tmp);
						imageCat4.setImageBitmap(MyApp.getOccupancyIcon(
								myLocalEvent.char4, myLocalEvent.val4,
								myStatus));
					}

					if ((myLocalEvent.char5 != null)
							&& (!myLocalEvent.char5.equals(""))) {
						imageCat5.setVisibility(View.VISIBLE);
						textCat5.setVisibility(View.VISIBLE);
						String tmp = "";
						String tmpTr = MyApp.directTranslation(myLocalEvent.val5,
								MyApp.getLanguage());

						if (tmpTr.length() < blanker) {
							tmp = aligner.substring(0,
									blanker - tmpTr.length())
									+ tmpTr;
						} else {
							tmp = tmpTr;
						}
						textCat5.setText(tmp);
						imageCat5.setImageBitmap(MyApp.getOccupancyIcon(
								myLocalEvent.char5, myLocalEvent.val5,
								myStatus));
					}
				}
			}

			// Shows the purchase row only when tf_event_status is non-empty.
			if (!myLocalEvent.tf_event_status.equals("")) {
				textTicketfly.setVisibility(View.VISIBLE);
				imageTicketfly.setVisibility(View.VISIBLE);
				textTicketfly.setText(myLocalEvent.tf_event_status);
			}

			// "noticket" fills the views and enlarges the marker without showing the popup. The
			// callers here pass "ticket".
			if (!behavior.equals("noticket")) {

				// The popup fills the screen. Tapping the upper zone closes it, and tapping the
				// lower zone closes it and opens the detail screen. Both reset eventShowing and
				// shrink the marker first.
				final PopupWindow popupWindow = new PopupWindow(popupView,
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				popupWindow.setAnimationStyle(R.style.DialogSlideAnim);
				popupWindow.showAtLocation(popupView, Gravity.CENTER, 15, 40);
				
				LinearLayout layUpper = (LinearLayout) popupView.findViewById(R.id.upperzone);
				layUpper.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						eventShowing = 0;
						downSizeMarker(markerChanged, MyApp.tempForOccupancy);
						popupWindow.dismiss();

					}
				});
				
				
				RelativeLayout layLower = (RelativeLayout) popupView.findViewById(R.id.lowerzone);
				layLower.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						eventShowing = 0;
						downSizeMarker(markerChanged, MyApp.tempForOccupancy);
						markerDetail();
						popupWindow.dismiss();
								
					}
				});
				
			}
		}
	}

	/**
	 * Clears the enlarged-marker state, then restores globalMarker's small icon, either through
	 * getOccupancyPic2 for occupancy or by the code from markerTurn. Code 0 and unknown codes
	 * change nothing. Codes 9–13 pick the non-"g" icon when the occupancy special status is "On".
	 * If setting an icon throws, the marker is removed and a rebuild is queued. A marker must have
	 * been tapped first, since globalMarker is read before the try.
	 */
	public void downSizeMarker(int change, boolean forOccupancy) {
		markerChanging = false;
		eventShowing = 0;
		Event myLocalEvent = getEventInfo(globalMarker.getTitle());
		String occSpecialStatus = MyApp.getOccupancySpecialStatus(myLocalEvent);

		try {

			if (forOccupancy) {
				int auxResource = MyApp.getOccupancyPic2(myLocalEvent, false);
				globalMarker.setIcon(BitmapDescriptorFactory
						.fromResource(auxResource));
			} else {

				switch (change) {
				case 0:
					break;
				case 1:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinftsmallg));
					break;
				case 2:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinftsmall));
					break;
				case 3:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinlmsmallg));
					break;
				case 4:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinlmsmall));
					break;
				case 5:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinhhsmallg));
					break;
				case 6:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinhhsmall));
					break;
				case 7:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinscsmallg));
					break;
				case 8:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinscsmall));
					break;
				case 9:
					if (occSpecialStatus.equals("On")) {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc1small));
					} else {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc1smallg));
					}
					break;
				case 10:
					if (occSpecialStatus.equals("On")) {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc2small));
					} else {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc2smallg));
					}
					break;
				case 11:
					if (occSpecialStatus.equals("On")) {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc3small));
					} else {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc3smallg));
					}
					break;

				case 12:
					if (occSpecialStatus.equals("On")) {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc4small));
					} else {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc4smallg));
					}
					break;
				case 13:
					if (occSpecialStatus.equals("On")) {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc5small));
					} else {
						globalMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.pinoc5smallg));
					}
					break;
				case 14:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinoc0smallred));
					break;
				case 15:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinoc0smallred));
					break;

				case 16:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(MyApp.getGenericIcon(
									myLocalEvent.type, 3)));
					break;
				case 17:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(MyApp.getGenericIcon(
									myLocalEvent.type, 2)));
					break;
				case 18:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinldsmallg));
					break;
				case 19:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinldsmall));
					break;
				case 20:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinlssmallg));
					break;
				case 21:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinlssmall));
					break;
				case 22:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pindcsmallg));
					break;
				case 23:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pindcsmall));
					break;
				case 24:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinkrsmallg));
					break;
				case 25:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinkrsmall));
					break;
				case 26:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pinomsmallg));
					break;
				case 27:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pinomsmall));
					break;
				case 28:
					globalMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.pintnsmallg));
					break;
				case 29:
					globalMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pintnsmall));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			globalMarker.remove();
			eventsUpdated();
		}

	}

	public void listViewBtnClicked(View view) {
		// Opens Discoverer sliding up, with no exit animation for this screen.
		Intent intent = new Intent(this, Discoverer.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, 0);
		
	}

	public void feedBtnClicked(View view) {
		// The 1000 ms dialog names this activity as timeout listener, so dialogDidTimeOut runs
		// about a second after Feed opens. It recentres on the user and reloads a tile. Request
		// code 2 returns through onActivityResult.
		showProgressDialog(getResources().getString(R.string.wait),
				getResources().getString(R.string.loading), false, 1000, this);
		Intent intent = new Intent(this, Feed.class);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.push_up_in, 0);
	}

	/**
	 * Distance limit in miles used by checkUserLocation when valid_distance is missing or not
	 * numeric.
	 */
	private static final double MAX_DISTANCE_SF = 30; // miles

	/**
	 * Two passes over activeEvents. The first collects events of the listed types whose flags are
	 * false, with LiveBandOld grouped with LiveBand. The second re-checks the flags, applies the
	 * upcoming and ongoing filters, and insertion-sorts by distance to the user. Each event's
	 * distance_to_user is written onto the shared Event object.
	 */
	public ArrayList<Event> filterAndSort() {

		ArrayList<Event> auxList = new ArrayList<Event>();

		ArrayList<Event> activeEventsAux = new ArrayList<Event>();

		for (int h = 0; h < activeEvents.size(); h++) {
			if (activeEvents.get(h).type.equals(Constants.FoodTruck)
					&& (!filterftStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.HappyHour))
					&& (!filterhhStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.LiveBand) || activeEvents
					.get(h).type.equals(Constants.LiveBandOld))
					&& (!filterlbStatus)
					|| (activeEvents.get(h).type.equals(Constants.LiveDjs)
					&& (!filterldStatus))) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.LunchSpecial))
					&& (!filterlsStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.DramaComedy))
					&& (!filterdcStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.Karaoke)) && (!filterkrStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.OpenMic)) && (!filteromStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
			if ((activeEvents.get(h).type.equals(Constants.TriviaNight))
					&& (!filtertnStatus)) {
				activeEventsAux.add(activeEvents.get(h));
			}
		}

		boolean showit = false;

		Event e;
		int j = 0;
		boolean inserted = false;

		for (int i = 0; i < activeEventsAux.size(); i++) {
			e = activeEventsAux.get(i);
			e.distance_to_user = (float) e.calculateDistanceToUser();
			j = 0;
			inserted = false;

			showit = false;

			if ((((e.type.equals(Constants.FoodTruck)) && (!filterftStatus))
					|| ((e.type.equals(Constants.HappyHour)) && (!filterhhStatus))
					|| ((e.type.equals(Constants.LiveBand) || e.type.equals(Constants.LiveBandOld)) && (!filterlbStatus))
					|| ((e.type.equals(Constants.LiveDjs)) && (!filterldStatus))
					|| ((e.type.equals(Constants.LunchSpecial)) && (!filterlsStatus))
					|| ((e.type.equals(Constants.DramaComedy)) && (!filterdcStatus))
					|| ((e.type.equals(Constants.Karaoke)) && (!filterkrStatus))
					|| ((e.type.equals(Constants.OpenMic)) && (!filteromStatus)) || ((e.type
					.equals(Constants.TriviaNight)) && (!filtertnStatus)))) {
				showit = true;
			} else {
				showit = false;
			}

			if (showit) {
				if ((Utils.calculateStatus(e) == 1 && MyApp.upcomingFilter)
						|| (Utils.calculateStatus(e) == 2 && MyApp.ongoingFilter)) {
					showit = true;
				} else {
					showit = false;
				}
			}

			// Insertion sort by distance to the user
			if (showit) {
				// Equal distances insert before the existing entry. Inserting 2.0, then 1.0 (a),
				// then 1.0 (b) gives [2.0], then [a, 2.0], then [b, a, 2.0].
				if (auxList.size() == 0) {
					auxList.add(e);
				} else {// at least one entry

					while ((j < auxList.size()) && (inserted == false)) {
						if (j == auxList.size() - 1) { // final event
							if (e.distance_to_user <= auxList.get(j).distance_to_user) {
								auxList.add(j, e);
								inserted = true;
							} else {
								auxList.add(e);
								inserted = true;
							}
						} else {
							if (e.distance_to_user <= auxList.get(j).distance_to_user) {
								auxList.add(j, e);
								inserted = true;
							}
						}
						j++;
					}
				}
			}
		}

		return auxList;
	}

	public ArrayList<Event> filterAndSortOnlyVisibles() {

		// Stores the visible bounds on MyApp before delegating, so both share the same region.
		LatLngBounds bounds = googleMapWrapper.getMap().getProjection()
				.getVisibleRegion().latLngBounds;
		MyApp.bounds = bounds; 
		
		return MyApp.filterAndSortOnlyVisibles(bounds);

	}

	/**
	 * Linear search comparing each event_id's decimal string with the marker title. The first
	 * match wins, and no match returns a freshly built Event.
	 */
	public Event getEventInfo(String id) {
		Event myEvent = new Event();
		boolean end = false;
		for (int i = 0; i < activeEvents.size(); i++) {
			if (!end) {
				if (Integer.toString(activeEvents.get(i).event_id).equals(id)) {
					end = true;
					myEvent = activeEvents.get(i);
				}
			}
		}
		return myEvent;
	}

	/**
	 * Returns the "h:mm" or "hh:mm" around the first colon, or "" when there is no colon or it is
	 * the last character. "at 9:30pm" has the colon at index 4 and a space at index 2, giving
	 * "9:30". "at 10:30" gives "10:30". The colon needs at least two characters before it and two
	 * after.
	 */
	public String extractTime(String s) {
		String retorno = "";
		int i = 0;

		while (i < s.length() && s.charAt(i) != ':') {
			i++;
		}
		if (i < s.length() - 1) { // there was a :
			if (s.charAt(i - 2) == ' ') {
				retorno = s.substring(i - 1, i + 3);
			} else {
				retorno = s.substring(i - 2, i + 3);
			}
		}

		return retorno;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in dealWithGCM and cancels a pending back-press reset.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
	}

	public void onBackPressed() {
		// A second back press within 2 s takes the default path, which finishes the activity. A
		// first press shows a hint and schedules the flag reset.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Click BACK button again to exit",
				Toast.LENGTH_SHORT).show();

		mHandler.postDelayed(mRunnable, 2000);
	}

	private Handler mHandler = new Handler();
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			doubleBackToExitPressedOnce = false;
		}
	};

	/**
	 * onResume posts these two handlers and onPause clears them. The light one is also reposted
	 * after each load.
	 */
	private Handler refreshHandler = new Handler();
	private Handler refreshHandlerLight = new Handler();

	/**
	 * Drops the enlarged-marker state without restoring an icon, since the reload's rebuild
	 * redraws every marker. It is posted once per onResume and nothing here reposts it after it
	 * runs.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		public void run() {

			if (markerChanging) {
				markerChanging = false;
				eventShowing = 0;
			}

			Log.d("Refresh", "Refreshing all events");
			refreshMap();
		}
	};

	/**
	 * Hiding the spinner first clears the in-flight guard, so the forced refresh at the camera
	 * location is not skipped because of an earlier load that never finished.
	 */
	private final Runnable refreshRunnableLight = new Runnable() {
		public void run() {
			if (markerChanging) {
				markerChanging = false;
				eventShowing = 0;
			}

			imageSpinner.setVisibility(View.INVISIBLE);

			refreshTileInLocation(googleMapWrapper.getMapCameraLocation(),
					true);

		}
	};

	// Several draws of 1..10; once one matches the ticket the result stays won
	public boolean lotteryWonLocal(Integer ticket) {

		boolean won;
		won = false;
		
		// The number of draws is 11 − 100 / chancesKiipTapping with integer division. For example,
		// 10 gives 1 draw, 20 gives 6, 50 gives 9, 100 gives 10, and any value above 100 gives 11.
		for (int i = 0; i < (11 - (100 / chancesKiipTapping)); i++) {

			if ((!won)
					&& (ticket != Utils.getRandomInteger(1, 10, new Random()))) {
				won = false;
			} else {
				won = true;
			}
		}

		return won;
	}

	/**
	 * Prompts when the numeric rate_version parameter is newer than the stored rateversion. Each
	 * qualifying call increments counterrateversion until it reaches rate_trigger (default 5).
	 * That call shows the poll, stores the new version and resets the counter. With trigger 5 and
	 * counter 0, calls one to five store 1–5, and the sixth shows the poll. A non-numeric
	 * rate_version throws and is caught, so nothing happens.
	 */
	public void checkInAppRate() {

		try {
			SharedPreferences sharedPref = MyApp.getContext()
					.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
			String lastRateShown = sharedPref.getString("rateversion",
					"2015030100");

			int iLastShown = Integer.parseInt(lastRateShown);

			String versionFromParameter = MyApp.getParameterByField("rate_version");
			int iFromParameter = Integer.parseInt(versionFromParameter);

			int counterRate = sharedPref.getInt("counterrateversion", 0);
			Log.d("Rate","Reading CounterRate "+Integer.toString(counterRate));

			String sRateTrigger = MyApp.getParameterByField("rate_trigger");
			int rateTrigger = 5;
			if (Utils.isNumeric(sRateTrigger)) {
				rateTrigger = Integer.parseInt(sRateTrigger);
			}

			SharedPreferences.Editor prefsEditor = sharedPref.edit();

			if (iFromParameter > iLastShown) {

				if (counterRate >= rateTrigger) {

					showMinipoll();

					prefsEditor.putInt("counterrateversion", 0);
					prefsEditor.putString("rateversion",
							versionFromParameter);
					prefsEditor.commit();

				} else {
					counterRate++;
					prefsEditor.putInt("counterrateversion", counterRate);
					prefsEditor.commit();
					Log.d("Rate","Writing CounterRate "+Integer.toString(counterRate));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showMinipoll() {
		// CLEAR_TOP reuses the poll activity if it is already in the back stack instead of
		// stacking another.
		Intent intent = new Intent(this, MinipollDialog.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void showSurveyDialog() {
		if (MyApp.getParameterByField("rate_survey_text").equals("")) {
		}

		// "Not now" just closes. "Sure" opens rate_survey_url in WebViewActivity, or a fixed
		// fallback address when that parameter is empty.
		new AlertDialog.Builder(MapActivity.this)
				.setTitle(getResources().getString(R.string.youreAwesome))
				.setMessage(MyApp.getParameterByField("rate_survey_text"))
				.setNegativeButton(getResources().getString(R.string.notNow),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton(getResources().getString(R.string.sure),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String url = MyApp.getParameterByField("rate_survey_url");
								if (url.equals("")) {
									url = "http://www.mapapp.example";
								}

								Intent intent = new Intent(MyApp.getContext(),
										WebViewActivity.class);
								intent.putExtra("websiteToLoad", url);
								startActivity(intent);

							}
						}).show();
	}

	public void checkinClicked(View v) {
		// The status is set before Precheckin opens. The doCheckin handler also calls this with a
		// null view.
		Communicator.getInstance().setStatus("didRefreshTile");
		Intent intent = new Intent(this, Precheckin.class);
		startActivity(intent);
	}

	@Override
	public void communicatorStatusChanged() {

		// The status is re-read for each test, so a handler that changes it can affect the later
		// checks. occupancyPosted forces a tile reload at the user's location.
		if (Communicator.getInstance().getStatus().equals("occupancyPosted")) {
			Log.d("communicator",
					"map received received "
							+ Communicator.getInstance().getStatus());
			refreshTileInLocation(MyLocationManager.getInstance()
					.getMyLocation(), true, "tile");
		}

		if (Communicator.getInstance().getStatus().equals("refreshRequest")) {
			Log.d("communicator",
					"map received received "
							+ Communicator.getInstance().getStatus());
			// forCheckin waits for the next didLoadNewScenes. If the tile is cached and nothing
			// forces a load, the flag stays set until some later load completes.
			forCheckin = true;
			refreshTileInLocation(MyLocationManager.getInstance()
					.getMyLocation(), false, "tile");
		}

		// sceneToMap reloads the user's tile without forcing, then animates to
		// MyApp.currentSceneLocation with the usual zoom rule. Any non-empty Communicator message
		// is shown as a toast.
		if (Communicator.getInstance().getStatus().equals("sceneToMap")) {
			Log.d("communicator",
					"map received " + Communicator.getInstance().getStatus());

			forCheckin = false;
			refreshTileInLocation(MyLocationManager.getInstance()
					.getMyLocation(), false, "tile");

			Location locationToGo;
			locationToGo = MyApp.currentSceneLocation;

			if (locationToGo != null) {
				LatLng myLatLng = new LatLng(locationToGo.getLatitude(),
						locationToGo.getLongitude());

				SharedPreferences sharedPref = getApplicationContext()
						.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
				int zoomLevel = sharedPref.getInt("ZOOM_LEVEL", 19);

				String sParam = MyApp.getParameterByField("zoom_level");
				if (Utils.isNumeric(sParam)) {
					zoomLevel = Integer.parseInt(sParam);
				}

				googleMapWrapper.getMap().animateCamera(
						CameraUpdateFactory.newLatLngZoom(myLatLng, zoomLevel));
				if (!Communicator.getInstance().getMessage().equals("")) {
					Toast.makeText(MyApp.getContext(),
							Communicator.getInstance().getMessage(),
							Toast.LENGTH_SHORT).show();
				}

			}

		}
		if (Communicator.getInstance().getStatus().equals("shutDown")) {
			this.finish();

		}

		if (Communicator.getInstance().getStatus().equals("doCheckin")) {
			checkinClicked(null);
		}

	}

	/**
	 * Stores the current local time as "yyyy-MM-dd HH:mm:ss" under lastheavycall after each
	 * refreshMap. readLastHeavyCallTime reads it back, with a fixed default.
	 */
	public void saveCurrentTime() {

		SharedPreferences sharedPref = MyApp.getContext()
				.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);

		editor.putString("lastheavycall", strDate);

		editor.commit();
	}

	public String readLastHeavyCallTime() {

		String retorno = MyApp.getContext()
				.getSharedPreferences("com.raltavel.around", MODE_PRIVATE)
				.getString("lastheavycall", "2015-01-01 00:00:00");

		return retorno;
	}

	/**
	 * Maps type and status to a pin resource. Status 2 uses the normal pins and status 1 the "g"
	 * pins, with the large pin when showing and the small one otherwise. Each test is independent,
	 * so the last match wins. LiveDjs matches ignoring case, and santacon matches only its two
	 * listed spellings. Any other type or status returns 0 and logs it.
	 */
	public int getDrawable(String type, int status, boolean showing) {
		int retorno = 0;
		if (status == 2) { // Ongoing

			if (type.equals(Constants.FoodTruck)) {
				if (showing) {
					retorno = R.drawable.pinft;
				} else {
					retorno = R.drawable.pinftsmall;
				}

			}

			if (type.equals(Constants.HappyHour)) {
				if (showing) {
					retorno = R.drawable.pinhh;
				} else {
					retorno = R.drawable.pinhhsmall;
				}

			}

			if (type.equals(Constants.LiveBand) || type.equals(Constants.LiveBandOld)) {
				if (showing) {
					retorno = R.drawable.pinlm;
				} else {
					retorno = R.drawable.pinlmsmall;
				}
			}

			if (type.equals(Constants.LunchSpecial)) {
				if (showing) {
					retorno = R.drawable.pinls;
				} else {
					retorno = R.drawable.pinlssmall;
				}
			}

			if (type.equals(Constants.LiveDjs) || type.toLowerCase().equals(Constants.LiveDjs.toLowerCase())) {
				if (showing) {
					retorno = R.drawable.pinld;
				} else {
					retorno = R.drawable.pinldsmall;
				}
			}

			if (type.equals(Constants.DramaComedy)) {
				if (showing) {
					retorno = R.drawable.pindc;
				} else {
					retorno = R.drawable.pindcsmall;
				}
			}

			if (type.equals(Constants.Karaoke)) {
				if (showing) {
					retorno = R.drawable.pinkr;
				} else {
					retorno = R.drawable.pinkrsmall;
				}
			}

			if (type.equals(Constants.OpenMic)) {
				if (showing) {
					retorno = R.drawable.pinom;
				} else {
					retorno = R.drawable.pinomsmall;
				}
			}

			if (type.equals(Constants.TriviaNight)) {
				if (showing) {
					retorno = R.drawable.pintn;
				} else {
					retorno = R.drawable.pintnsmall;
				}
			}

			if (type.equals("SANTACON") || type.equals("santacon")) {
				if (showing) {
					retorno = R.drawable.pinsc;
				} else {
					retorno = R.drawable.pinscsmall;
				}
			}

		}

		if (status == 1) { // Upcoming
			if (type.equals(Constants.FoodTruck)) {
				if (showing) {
					retorno = R.drawable.pinftg;
				} else {
					retorno = R.drawable.pinftsmallg;
				}
			}

			if (type.equals(Constants.HappyHour)) {
				if (showing) {
					retorno = R.drawable.pinhhg;
				} else {
					retorno = R.drawable.pinhhsmallg;
				}
			}

			if (type.equals(Constants.LiveBand) || type.equals(Constants.LiveBandOld)) {
				if (showing) {
					retorno = R.drawable.pinlmg;
				} else {
					retorno = R.drawable.pinlmsmallg;
				}
			}

			if (type.equals(Constants.LunchSpecial)) {
				if (showing) {
					retorno = R.drawable.pinlsg;
				} else {
					retorno = R.drawable.pinlssmallg;
				}
			}

			if (type.equals(Constants.LiveDjs) || type.toLowerCase().equals(Constants.LiveDjs.toLowerCase())) {
				if (showing) {
					retorno = R.drawable.pinldg;
				} else {
					retorno = R.drawable.pinldsmallg;
				}
			}

			if (type.equals(Constants.DramaComedy)) {
				if (showing) {
					retorno = R.drawable.pindcg;
				} else {
					retorno = R.drawable.pindcsmallg;
				}
			}

			if (type.equals(Constants.Karaoke)) {
				if (showing) {
					retorno = R.drawable.pinkrg;
				} else {
					retorno = R.drawable.pinkrsmallg;
				}
			}

			if (type.equals(Constants.OpenMic)) {
				if (showing) {
					retorno = R.drawable.pinomg;
				} else {
					retorno = R.drawable.pinomsmallg;
				}
			}

			if (type.equals(Constants.TriviaNight)) {
				if (showing) {
					retorno = R.drawable.pintng;
				} else {
					retorno = R.drawable.pintnsmallg;
				}
			}

			if (type.equals("SANTACON") || type.equals("santacon")) {
				if (showing) {
					retorno = R.drawable.pinscg;
				} else {
					retorno = R.drawable.pinscsmallg;
				}
			}
		}

		if (retorno == 0) {
			Log.d("Debugging", "Eventid:" + type + " Status:" + Integer.toString(status));
		}
		
		return retorno;
	}

	/**
	 * Swaps the icon to 10%, 25% and 50% copies and then the full bitmap, with sizes truncated to
	 * int. For example, 80×100 gives 8×10, 20×25 and 40×50. The three 100 ms sleeps block the
	 * calling thread for 300 ms.
	 */
	public void animateMarker(Marker m, Bitmap bm) {

		int w = bm.getWidth();
		int h = bm.getHeight();

		Bitmap bm0 = Bitmap.createScaledBitmap(bm, (int) (w * 0.1),(int) (h * 0.1), false);
		Bitmap bm1 = Bitmap.createScaledBitmap(bm, (int) (w * 0.25),(int) (h * 0.25), false);
		Bitmap bm2 = Bitmap.createScaledBitmap(bm, (int) (w * 0.5),(int) (h * 0.5), false);

		m.setIcon(BitmapDescriptorFactory.fromBitmap(bm0));

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m.setIcon(BitmapDescriptorFactory.fromBitmap(bm1));

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m.setIcon(BitmapDescriptorFactory.fromBitmap(bm2));

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));

	}

	/**
	 * Runs only until userAreaSet is true. It posts the user's latitude and longitude as strings,
	 * and an "ok" reply in handlePostResponse sets the flag. A location fix is required.
	 */
	public void set_user_area() {
		SharedPreferences sharedPref = MyApp.getContext()
				.getSharedPreferences("com.raltavel.around", MODE_PRIVATE);
		boolean isAreaSet = sharedPref.getBoolean("userAreaSet", false);
		if (!isAreaSet) {
			String latitude = Double.toString(MyLocationManager.getInstance()
					.getMyLocation().getLatitude());
			String longitude = Double.toString(MyLocationManager.getInstance()
					.getMyLocation().getLongitude());
			JSONObject token = new JSONObject();
			try {
				token.put("username", UserManager.getInstance().currentUser.email);
				token.put("latitude", latitude);
				token.put("longitude", longitude);
			} catch (JSONException jE) {
				jE.printStackTrace();
			}

			PostRequester pRequest = new PostRequester("set_user_area", token,
					true, this, "set_user_area");
			pRequest.AsyncPOSTsetUserArea();
		}

	}

	@Override
	public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

	}

	public void checkNotificationsPending() {

		// Switches the more-screen icon to its notification variant while MyApp reports pending
		// notifications.
		ImageView imageMoreScreen = (ImageView) findViewById(R.id.imageMoreScreen);
		if (MyApp.notificationsPending()) {
			imageMoreScreen.setImageResource(R.drawable.navbarmooffnotif);
		} else {
			imageMoreScreen.setImageResource(R.drawable.navbarmooff);
		}
	}

	public void openBirthdateDialog() {
		Intent intent = new Intent(this, BirthdateDialog.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	@Override
	public void handlePostResponse(String responseTag, String result, String errorMsg) {
		SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(
				"com.raltavel.around", MODE_PRIVATE);
		// A null result is ignored. set_user_area succeeds when the result merely contains "ok",
		// which toasts and sets userAreaSet.
		if (result != null) {

			if (responseTag.equals("set_user_area")) {
				if (result.contains("ok")) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.areaUpdated),
							Toast.LENGTH_SHORT).show();

					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("userAreaSet", true);
					editor.commit();
				}

			}

			// An "ok" response (any case) with birthdate "no" opens the birthdate dialog and
			// leaves the counter alone, so later sessions ask again. Any other birthdate value
			// stores 999, which checkBirthdate treats as done. Missing keys raise a JSONException,
			// which is caught.
			if (responseTag.equals("do_i_have_birthdate")) {
				try {
					JSONObject jO = new JSONObject(result);

					String retorno;
					retorno = jO.getString("response");

					if (retorno.toLowerCase(Locale.ENGLISH).equals("ok")) {

						if (jO.getString("birthdate").equals("no")) {
							openBirthdateDialog();
						} else {
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt("birthdateSessions", 999);
							editor.commit();
						}

					}

				} catch (JSONException jE) {
					jE.printStackTrace();
				}

			}

		}
	}

	/**
	 * Posts a points operation for the current user. The add_points tag is not handled in
	 * handlePostResponse.
	 */
	public void addPoints(String action) {
		try {

			JSONObject token;
			token = new JSONObject();
			token.put("username", UserManager.getInstance().currentUser.email);
			token.put("operation", action);
			PostRequester pRequest = new PostRequester("add_points", token,
					true, this, "add_points");
			pRequest.AsyncPOSTGetValidActions();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
