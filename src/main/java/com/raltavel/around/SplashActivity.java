/*
 * Runs the launch screen: it shows a progress dialog, writes default map settings, sets up
 * networking and image loading, then asks parametersClient to load server parameters. On success
 * the chain storeIfNeeded, treatOccupancyMeta and proceedAfterParameters runs. Each storing step
 * either moves on at once or registers this activity with MyApp and waits for didStoreTypeOfEvents
 * or didStoreOccupancyMeta before continuing. The chain ends by opening the map for a known user,
 * or onboarding otherwise, and then finishes this activity. On a failed load or a dialog timeout,
 * dealWithNewAttempt asks whether to restart the splash or close.
 */
package com.raltavel.around;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.drarevan.lib.ImageLoader;
import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.clients.ParametersClient;
import com.raltavel.managers.UserManager;
import com.raltavel.models.User;
import com.facebook.FacebookSdk;
import com.thebanterapp.banter.R;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements MyApp.StoredTypes, MyApp.StoredOccMeta, BaseActivity.ProgressDialogTimeoutListener {

	// This notifies you when the progress dialog times out                      
	public void dialogDidTimeOut() {
		Toast.makeText(getApplicationContext(), R.string.appShutting, Toast.LENGTH_SHORT).show();
		dealWithNewAttempt(); // Retry?
	}

    /**
     * Shows the installed version name, which onCreate fills in.
     */
    TextView textVersion;

	private static final long SPLASH_SCREEN_DELAY = 30000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MyApp.setContext(this.getApplicationContext());

		// A non-null target URL means the launch came through an app link, which only adds a
		// welcome toast; the rest of startup is the same.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.welcome), Toast.LENGTH_SHORT).show();
        }
        JSONObject props = new JSONObject();
        try {
            User user = UserManager.getInstance().currentUser;
            if (user == null) {
                user = new User();
                user.name = "unknown";
            }

            props.put("User Name", user.name);
        }
        catch (Exception e) {
            // Log Error
            Log.d("SplashActivity", "Exception registering mixpanel");
            e.printStackTrace();
        }

		// Both window settings must come before setContentView, since requesting a window feature
		// after content has been added throws.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash);
        // The progress dialog stays up until proceedAfterParameters or dealWithNewAttempt
        // dismisses it.
        showProgressDialog2();
        loadDefaultsSettings();

        MyApp.setContext(this.getApplicationContext());

        MyApp.setCognitoCredentials();

        Drawable defaultImage = getResources().getDrawable( R.drawable.icon );
        // Sets up the shared request and image-loading singletons before the parameter load below
        // makes any request.
        initBaseFeatures(defaultImage);
        textVersion = (TextView) findViewById(R.id.textVersion);
        try {
            // getPackageInfo throws when the package is not found; the catch then leaves the
            // version label blank.
            String versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            textVersion.setText("Version " + versionName);
        }
        catch (Exception e) {
            textVersion.setText("");
        }

        // Starts the asynchronous load; its success and failure commands, defined in
        // parametersClient, drive the rest of startup.
        parametersClient.loadParametersAndEvents();
	}

	/**
	 * Static, so it runs without an activity instance; it needs MyApp's context set first, because
	 * the image loader is given MyApp.getContext().
	 */
	public static void initBaseFeatures(Drawable defaultImage) {
        PostRequester.setupBaseURL("https://prod.app.example/data_models/", false);
        ImageLoader.getInstance().setup( MyApp.getContext() , "https://prod.app.example/data_models/", defaultImage);
        RatePopupBanter.setupRatePopup("BANTER", "https://play.google.com/store/apps/details?id=com.thebanterapp.banter", "com.raltavel.around", 5);
	}

	/**
	 * Built when the activity is constructed, before onCreate runs. The first command runs on a
	 * successful load and continues with storeIfNeeded, only logging any exception it throws; the
	 * second runs on failure and shows the retry prompt.
	 */
	private ParametersClient parametersClient = new ParametersClient(
	        new BaseClient.Command() {
	            public void execute (Object param) {
	            	try {
	            		Log.d("Parameters", "LoginActivity parameters loaded");
		            	Log.d("GenericEvent", "LoginActivity.ParametersClient success");
		            	storeIfNeeded();
	            	}
	            	catch (Exception e) {
                        Log.d("Parameters", "SplashActivity could not load parameters");
	            		Log.d("GenericEvent", "Exception LoginActivity.ParametersClient success");
	            		e.printStackTrace();
	            	}
	            }
	        }, 
	        new BaseClient.Command() {
	            public void execute (final Object param) {
                    Log.d("Parameters", "SplashActivity2 could not load parameters");
	            	dealWithNewAttempt();
	            }
	        });	


	/**
	 * Fills MyApp's event type list from the loaded parameters. If that list is empty, nothing
	 * more runs from here, so neither the next screen nor the retry prompt appears. When a refresh
	 * is due, the listener is added and the index reset to 0 before storing starts, so the
	 * completion call reaches this activity.
	 */
	public void storeIfNeeded() {
    	// store types of events
        MyApp.extractGenericFromParameters();
        if (MyApp.globalListEventTypes.size() > 0) {
        	Log.d("GenericEvent", "LoginActivity.StoreIfNeeded");
			// check if needs to refresh
        	boolean mustRefreshTypeOfEvents = mustRefreshTypeOfEvents();
			if (mustRefreshTypeOfEvents == true) {
            	MyApp.addListener(this);
                MyApp.genericEventsIndex = 0;
                MyApp.storePreferencesGenericEvents();
                // you will receive an 'didStoreTypeOfEvents' event when finish
			}
			else {
				treatOccupancyMeta();
			}
        }
	}


    /**
     * Returns true unless both values parse and the server's refresh_types value is not newer than
     * the stored lastUpdateGlobal. Example: stored 500 with parameter 400 gives 400 <= 500, so
     * false and no refresh; parameter 600, or a missing, empty or non-numeric parameter, or a
     * non-numeric stored value, gives true.
     */
    public boolean mustRefreshTypeOfEvents() {
        boolean retorno = true;
        String lastUpdateGlobal = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE).getString("lastUpdateGlobal", "2015010100");
        if (Utils.isNumeric(lastUpdateGlobal) == true) {
            long auxLong = Long.parseLong(lastUpdateGlobal);
            String lastUpdateParameter = MyApp.getParameterByField("refresh_types");
            if (lastUpdateParameter != null && lastUpdateParameter.equals("") == false && Utils.isNumeric(lastUpdateParameter) == true) {
                if (Long.parseLong(lastUpdateParameter) <= auxLong) {
                    retorno = false;
                }
            }
        }
        return retorno;
    }


    /**
     * Second step of the chain, reached directly from storeIfNeeded or through
     * didStoreTypeOfEvents. It works like storeIfNeeded but on occupancy meta and has no
     * empty-list check. It ends in proceedAfterParameters, either right away or later from
     * didStoreOccupancyMeta.
     */
    public void treatOccupancyMeta() {
    	Log.d("GenericEvent", "LoginActivity.treatOccupancyMeta");
        // store OccMeta
        MyApp.extractOccupancyPlusFromParameters();
        boolean hasToRefresh = mustRefreshOccMeta();
        if (hasToRefresh == true) {
            MyApp.addListenerOcc(this);
            MyApp.occupancyPlusIndex = 0;
            MyApp.StoreOccupancyMeta();
            // you will receive an 'didStoreOccupancyMeta' event when finish
        }
        else {
            proceedAfterParameters();
        }
    }

    
    /**
     * Same rule as mustRefreshTypeOfEvents, but it compares the refresh_occ_cat parameter against
     * the stored lastUpdateOccMeta.
     */
    public boolean mustRefreshOccMeta() {
    	Log.d("GenericEvent", "LoginActivity.mustRefreshOccMeta");
        boolean retorno = true;
        String lastUpdateGlobal = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE).getString("lastUpdateOccMeta", "2015010100");
        if (Utils.isNumeric(lastUpdateGlobal) == true) {
            long auxLong = Long.parseLong(lastUpdateGlobal);
            String lastUpdateParameter = MyApp.getParameterByField("refresh_occ_cat");
            if (lastUpdateParameter != null && lastUpdateParameter.equals("") == false && Utils.isNumeric(lastUpdateParameter) == true) {
                if (Long.parseLong(lastUpdateParameter) <= auxLong) {
                    retorno = false;
                }
            }
        }
        return retorno;
    }


    // This should only get invoked after it stored the generic events list.
    public void proceedAfterParameters() {
    	// Local user and friends data are loaded first because the branch below depends on whether
    	// currentUser is set afterwards; the progress dialog is dismissed before leaving.
    	Log.d("GenericEvent", "LoginActivity.ProceedAfterParameters");
        // load user and friends data
        UserManager.getInstance().loadLocalUserData();
        UserManager.getInstance().loadLocalFriendsData();

        dismissProgressDialog2();
        
        // The stored area is cleared on every pass through here, before the next screen opens.
        eraseArea();

        if (UserManager.getInstance().currentUser != null) {
            try {
                // Copies the user's friends list into MyApp's global field; a failure here is only
                // printed and does not stop navigation.
                MyApp.globalListOfFriends = UserManager.getInstance().currentUser.ListOfFriends;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The SDK is initialized only when it isn't yet; an exception is printed and the
                // map still opens.
                if(FacebookSdk.isInitialized() == false) {
                    FacebookSdk.sdkInitialize(MyApp.getContext());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            displayMapActivity();
        }
        else {
            displayOnboardingInitial();
        }
    }


    private void displayOnboardingInitial() {
        Intent intent = new Intent(this, OnboardingInitial.class);
        startActivity(intent);
        // finish() removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void displayMapActivity() {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        // Finishing here likewise keeps the splash out of the back stack.
        finish();
    }

    
    @Override
    protected void onDestroy() {
        // A finished splash must not go on to the next screen when a later launch stores the
        // types or occupancy meta again.
        MyApp.removeListener(this);
        MyApp.removeListenerOcc(this);
        super.onDestroy();
    }

    /**
     * Overwrites area with an empty string rather than removing the key; commit writes
     * synchronously.
     */
    public void eraseArea() {
    	// erase stored area
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("area", "");
        editor.commit();
    }

    
    /**
     * Callback from MyApp when the occupancy meta store completes, registered in
     * treatOccupancyMeta; it continues to the next screen.
     */
    public void didStoreOccupancyMeta() {
    	Log.d("GenericEvent", "LoginActivity.didStoreOccupancyMeta");
        proceedAfterParameters();
    }
    
    /**
     * Callback from MyApp when the event types are stored, registered in storeIfNeeded; it moves
     * on to the occupancy step.
     */
    public void didStoreTypeOfEvents() {
    	Log.d("GenericEvent", "LoginActivity.didStoreTypeOfEvents");
    	// store OccMeta
        treatOccupancyMeta();
    }
	    
    /**
     * Writes only keys that are missing, using -1 as the not-set marker, so values already stored
     * are kept. Example: with ZOOM_LEVEL absent it becomes 19; if it is already 17 it stays 17.
     */
    private void loadDefaultsSettings() {
        // Get app's shared preferences  
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.raltavel.around" ,
                Context.MODE_PRIVATE);
        // Get editor to edit shared preferences
        SharedPreferences.Editor editor = sharedPref.edit();

        
        int defaultMapRefresh = 3600000; // 60 minutes (default)
        if (sharedPref.getInt("MAP_REFRESH_FREQUENCY", -1) == -1) {
        	editor.putInt("MAP_REFRESH_FREQUENCY", defaultMapRefresh);
        }
        
        if (sharedPref.getInt("ZOOM_LEVEL", -1) == -1) {
        	editor.putInt("ZOOM_LEVEL", 19);
        }

        if (sharedPref.getInt("MAX_CHAR_COUNT", -1) == -1) {
        	editor.putInt("MAX_CHAR_COUNT", 60);
        }

        editor.commit();
    }

    /**
     * Shared by both buttons of the retry dialog. Yes starts a fresh SplashActivity and finishes
     * this one, so the whole startup chain runs again; No only finishes this activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
        @Override 
        public void onClick(DialogInterface dialog, int which) { 
            switch (which){ 
            case DialogInterface.BUTTON_POSITIVE: 
                // Tenta reconectar //
                Intent i = new Intent(MyApp.getContext(), SplashActivity.class);
                startActivity(i);  
                finish();
                break; 

            case DialogInterface.BUTTON_NEGATIVE: 
                // Fecha aplicativo //
                finish();
                break; 
            }
        } 
    };
    

    /**
     * Reached from a failed parameter load and from the dialog timeout; it dismisses the progress
     * dialog, then shows a two-button prompt handled by dialogClickListener.
     */
    public void dealWithNewAttempt(){
    	dismissProgressDialog2();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.noConnectionRetry)).setPositiveButton(getResources().getString(R.string.yesLower), dialogClickListener) 
        .setNegativeButton(getResources().getString(R.string.noLower), dialogClickListener).show(); 
    }
}
