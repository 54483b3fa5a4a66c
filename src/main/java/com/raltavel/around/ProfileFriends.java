package com.raltavel.around;

/**
 * The profile's friends tab.
 */
public class ProfileFriends extends BaseActivity {
}
