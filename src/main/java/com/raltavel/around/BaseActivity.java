package com.raltavel.around;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

/**
 * Shared base for the app's screens: session check on creation, one timed progress dialog, a
 * second untimed one, and centred toasts.
 */
public class BaseActivity extends FragmentActivity {

	protected ProgressDialog progressDialog;
	protected ProgressDialog progressDialog2;
	protected final Handler progressDialogHandler = new Handler();
	private ProgressDialogTimeoutListener listener;
	private static final String KIIP_TAG = "kiip_fragment_tag";
	private static final String YOUR_APP_ID = "YOUR_APP_ID"; // ENTER YOUR APP ID

	@Override
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		// SplashActivity is where restartMe sends the user, so checking it here would restart
		// again; the listed screens skip the session check.
		if (this instanceof SplashActivity == false && this instanceof WebViewActivity == false && this instanceof OnboardingProfile == false && this instanceof OnboardingSignLog == false && this instanceof OnboardingInitial == false)
			treatmentIfSessionExpired();
	}

	/*
	 * WHEN STARTING
	 */
	@Override
	protected void onStart(){
		super.onStart();
	}


	/*
	 * WHEN STOPPING
	 */
	@Override
	protected void onStop(){
		super.onStop();
	}


	/*
	 * WHEN RESUMING
	 */
	@Override
	protected void onResume(){
		super.onResume();
	}

	/*
	 * WHEN PAUSING
	 */
	@Override
	protected void onPause(){

		clearReferences();
		super.onPause();


	}

	/*
	 * WHEN DESTROYING
	 */
	@Override
	protected void onDestroy() {

		clearReferences();
		dismissProgressDialog();
		dismissProgressDialog2();
		super.onDestroy();
	}

	/*
	 * USE THIS FUNCTION TO LAUNCH ACTIVITIES
	 * Brings an existing instance to the top, clearing the Activities above it
	 */
	protected void launchActivity(Class<?> activity){
		if (activity == null) return;
		Intent intent = new Intent(BaseActivity.this, activity);
		// With CLEAR_TOP and SINGLE_TOP an existing instance in the task is reused and gets
		// onNewIntent, and every activity above it is finished.
		int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		intent.addFlags(flag);
		startActivity(intent);
	}

	private void clearReferences(){
	}



	/**
	 * Timer to terminate loading dialog.
	 *
	 */
	protected final Runnable progressDialogRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.d("Exception", "BaseActivity" + ".run");
				}
			}
			// The listener is cleared after the call so one timeout notifies it only once.
			if(listener != null) {
				listener.dialogDidTimeOut();
				listener = null;
			}
		}
	};

	/**
	 * Launch timer
	 *
	 * @param delayMillis
	 */
	private void timerDelayRemoveDialog(long delayMillis) {
		// Removing first keeps at most one timeout pending, so a repeat call restarts the timer
		// instead of adding a second one.
		progressDialogHandler.removeCallbacks(progressDialogRunnable);
		progressDialogHandler.postDelayed(progressDialogRunnable, delayMillis);
	}

	/**
	 * Show loading dialog without a timeout.
	 */
	protected void showProgressDialog(String title, String message, boolean cancelable) {
		showProgressDialog(title, message, cancelable, 0, null);
	}
	/**
	 * Show loading dialog.<br>
	 * If timeOutMillis is not 0, a post-delay handler removes the dialog after that delay
	 * and notifies the listener.
	 */
	protected void showProgressDialog(String title, String message, boolean cancelable, long timeOutMillis, ProgressDialogTimeoutListener listener) {
		// Only one progressDialog is tracked; the old dialog and its pending timeout are dropped
		// before the new one is assigned.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
		this.listener = listener;
		// With 0 no timer is posted, so nothing here calls the stored listener.
		if(timeOutMillis != 0){
			timerDelayRemoveDialog(timeOutMillis);
		}
	}
	/**
	 * Show the custom loading dialog that cannot be cancelled.
	 */
	protected void showProgressDialog2() {
		progressDialog2 = createProgressDialog(this);
		try {
			progressDialog2.show();
		} catch (WindowManager.BadTokenException e) {}
	}

	protected void dismissProgressDialog2() {
		if (progressDialog2 != null) {
			try {
				progressDialog2.dismiss();
				// The field is cleared only if dismiss returns normally.
				progressDialog2 = null;
			} catch (Exception e) {e.printStackTrace();}
		}
	}



	/**
	 * Dismiss loading dialog and remove timer.
	 */
	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			// Cancel the timeout first so it cannot fire for a dialog dismissed here.
			progressDialogHandler.removeCallbacks(progressDialogRunnable);
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	public interface ProgressDialogTimeoutListener{

		void dialogDidTimeOut();

	}

	/*
	 * NOTIFY USER OF CONNECTION ERROR
	 */
	protected void showGenericFailMessage() {
		Toast message = Toast.makeText(this, getResources().getString(R.string.connectionError), Toast.LENGTH_LONG);
		message.setGravity(Gravity.CENTER, 0, 0);
		message.show();
	}

	/*
	 * SHOW MESSAGE
	 */
	protected void showToast(String message){
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/*
	 * CHECK FOR STATUS FOR ALL ACTIVITIES AND SEE IF IT WAS RESTORED BY ANDROID
	 */
	public void treatmentIfSessionExpired(){

		/* If the context or the current user is gone, restart from SplashActivity */
		if (MyApp.getContext() == null || UserManager.getInstance().currentUser == null) restartMe();

	}

	/*
	 * RESTART APP
	 */
	public void restartMe(){
		Toast.makeText(this, getResources().getString(R.string.timeOut), Toast.LENGTH_LONG).show();

		Intent restartApp = new Intent(this, SplashActivity.class);
		int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		restartApp.addFlags(flag);
		startActivity(restartApp);
		finish();
		// Ends the process after starting the splash screen, so static state such as the
		// UserManager singleton starts fresh.
		System.exit(0);
	}

	/*
	 * RESTART / QUIT DIALOG BUTTONS
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive restarts the whole app; negative only closes this screen.
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				//YES BUTTON CLICKED
				restartMe();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				//NO BUTTON CLICKED
				finish();
				break;
			default: break;
			}
		}
	};

	/*
	 * CREATE PROGRESS DIALOG
	 */
	public ProgressDialog createProgressDialog(Context mContext) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		try {
			// show() comes before setContentView because the dialog builds its default layout when
			// first shown, which would replace a view set earlier. A BadTokenException, thrown
			// when the context's window is gone, is swallowed and the dialog is still returned.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {}

		dialog.setCancelable(false);     
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.progressdialog);
		return dialog;
	}

}// ENDS - BaseActivity
