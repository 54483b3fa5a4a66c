package com.raltavel.around;

/**
 * A user's profile: the own one, or another user's with mode=other_user and email.
 */
public class Profile extends BaseActivity {
}
