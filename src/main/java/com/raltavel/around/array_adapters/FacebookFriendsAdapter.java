package com.raltavel.around.array_adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.raltavel.models.User;

import java.util.ArrayList;

/**
 * The user's Facebook friends, in a grid.
 */
public class FacebookFriendsAdapter extends ArrayAdapter<User.Friend> {

    public FacebookFriendsAdapter(Context context, int resource, ArrayList<User.Friend> input) {
        super(context, resource, input);
    }
}
