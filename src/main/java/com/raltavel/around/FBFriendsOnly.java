/*
 * Shows the current user's friends in a grid during setup or from settings, and leads on to the
 * map or the invite screen. onCreate first loads the locally stored user and friends data. It then
 * shows Continue when MyApp.fromSettings is set and Skip otherwise, sizes the grid with
 * centerGrid, and records whether the friends list is null or empty in noFriends. The grid only
 * gets a FacebookFriendsAdapter when friends exist, and the click handlers start MapActivity or
 * InviteFriends2.
 */
package com.raltavel.around;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.around.array_adapters.FacebookFriendsAdapter;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

public class FBFriendsOnly extends BaseActivity {
	public GridView GridViewFBFriends;
	public TextView textContinue;
	public TextView textSkip;
	public RelativeLayout upperLayout;
	public ImageView imageNoFriends;
	/**
	 * Static: each onCreate sets it anew from the current user's friends.
	 */
	public static boolean noFriends = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the main activity content view to be the one from the layout
		setContentView(R.layout.facebook_friends);
		MyApp.setContext(getApplicationContext());

		// Both loads must run before currentUser.ListOfFriends is read further down, since the
		// friend check and the adapter depend on them.
		UserManager.getInstance().loadLocalUserData();
		UserManager.getInstance().loadLocalFriendsData();

		// Get the controls
		this.GridViewFBFriends = (GridView) findViewById(R.id.GridViewFBFriends);
		this.textContinue = (TextView) findViewById(R.id.textContinue);
		this.textSkip = (TextView) findViewById(R.id.textSkip);
		this.upperLayout = (RelativeLayout) findViewById(R.id.upperLayout);
		this.imageNoFriends = (ImageView)findViewById(R.id.imageNoFriends);

		if (MyApp.fromSettings) {
			this.textContinue.setVisibility(View.VISIBLE);
			this.textSkip.setVisibility(View.GONE);
		} else {
			this.textContinue.setVisibility(View.GONE);
			this.textSkip.setVisibility(View.VISIBLE);
		}

		centerGrid();

		// The field is static and outlives each instance, so it is reset first; a null list and an
		// empty list both count as no friends.
		noFriends = false;
		if (UserManager.getInstance().currentUser.ListOfFriends == null) {
			noFriends = true;
		} else if (UserManager.getInstance().currentUser.ListOfFriends
				.size() == 0) {
			noFriends = true;

		}

		// With no friends the grid keeps no adapter, and this method never changes the visibility
		// of imageNoFriends.
		if (noFriends == false) {


			FacebookFriendsAdapter friendsAdapter = new FacebookFriendsAdapter(
					this, R.layout.cell_facebookfriends,
					UserManager.getInstance().currentUser.ListOfFriends);

			GridViewFBFriends = (GridView) findViewById(R.id.GridViewFBFriends);
			GridViewFBFriends.setAdapter(friendsAdapter);

		}
	}

	public void disableControls() {
		this.GridViewFBFriends.setVisibility(View.GONE);
		this.textContinue.setVisibility(View.GONE);
		this.textSkip.setVisibility(View.GONE);
		this.upperLayout.setVisibility(View.GONE);
	}

	/**
	 * This shows Continue and Skip together, whatever onCreate chose from MyApp.fromSettings.
	 */
	public void enableControls() {
		this.GridViewFBFriends.setVisibility(View.VISIBLE);
		this.textContinue.setVisibility(View.VISIBLE);
		this.upperLayout.setVisibility(View.VISIBLE);
		this.textSkip.setVisibility(View.VISIBLE);

	}

	private void displayMapActivity() {
		Intent mapIntent = new Intent(this, MapActivity.class);
		startActivity(mapIntent);
	}

	private void displayInviteFriends() {
		MyApp.modeToShare = "shareApp";
		MyApp.messageToShare = MyApp.getParameterByField("share_app");
		Intent loadInviteFriends = new Intent(this, InviteFriends2.class);
		startActivity(loadInviteFriends);
	}

	// Letsbanter button was clicked
	public void letsBanterClicked(View v) {
		displayMapActivity();
	}

	// Invite friends button was clicked
	public void inviteFriendsClicked(View v) {
		displayInviteFriends();
	}

	public void goBackClicked(View v) {
		finish();
	}

	// SKIP CLICKED
	public void skipClicked(View v) {
		// Unlike letsBanterClicked, this also finishes the activity, so Back from the map does not
		// return here.
		displayMapActivity();
		finish();
	}

	public void centerGrid() {

		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Worked example at scaledDensity 2 on a 1080 px wide screen with zero selector padding:
		// columns are 160 px and spacing is 100 px, so numColumns = floor((1080 + 100) / 260) = 4.
		// One spacing is added to the width because n columns have only n - 1 gaps. The content
		// width is then 640 + 300 = 940, and the vertical spacing is 940 / 7 = 134.
		int mColumnWidth = (int) Math.floor(80 * metrics.scaledDensity);
		int mHorizontalSpacing = (int) Math
				.floor(50 * metrics.scaledDensity);

		GridViewFBFriends = (GridView) findViewById(R.id.GridViewFBFriends);
		Rect p = new Rect();
		GridViewFBFriends.getSelector().getPadding(p);

		int selectorPadding = p.left + p.right;

		// ESTIMATE NUMBER OF COLUMNS
		int numColumns = (int) Math
				.floor((metrics.widthPixels - selectorPadding + mHorizontalSpacing)
						/ (1f * (mColumnWidth + mHorizontalSpacing)));

		// TOTAL WIDTH OF THE GRID CONTENT
		int totalColumnWidth = numColumns * mColumnWidth;
		int contentWidth = totalColumnWidth + (numColumns - 1) * mHorizontalSpacing + selectorPadding;

		// SPACING
		GridViewFBFriends.setNumColumns(numColumns);
		GridViewFBFriends.setVerticalSpacing(contentWidth / 7);
		// These are raw pixels, not scaled by density.
		GridViewFBFriends.setPadding(2, 2, 2, 2);

	}

}// ENDS - FBFriendsOnly
