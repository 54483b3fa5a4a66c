package com.raltavel.around;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.thebanterapp.banter.R;

/**
 * Extends Activity rather than BaseActivity, so it gets no session check on creation.
 */
public class FBNoFriendsOnly extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the main activity content view to be the one from the layout
		setContentView(R.layout.facebook_nofriends);

	}
	
	private void displayInviteFriends(){
		// Share mode and message reach InviteFriends2 through MyApp statics, so they are set
		// before it starts.
		MyApp.modeToShare = "shareApp";
		MyApp.messageToShare = MyApp.getParameterByField("share_app");
		Intent loadInviteFriends = new Intent(this, InviteFriends2.class);
		startActivity(loadInviteFriends);
	}
	
	//Invite friends button was clicked
	public void inviteFriendsClicked(View v){         
		displayInviteFriends();
	}
	
	public void goBackClicked(View v){
		finish();
	}


}
