package com.raltavel.around;

import android.os.Bundle;
import android.view.View;

import com.thebanterapp.banter.R;

/**
 * The profile's friends tab: the user's Facebook friends as FBFriendsOnly shows them, under the
 * profile's tab bar.
 */
public class ProfileFriends extends FBFriendsOnly {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.gridTabs).setVisibility(View.VISIBLE);
        Profile.configureTabs(this, "friends");
        if (GridViewFBFriends.getAdapter() == null) {
            imageNoFriends.setVisibility(View.VISIBLE);
        }
    }
}
