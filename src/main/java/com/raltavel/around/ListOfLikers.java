package com.raltavel.around;

/**
 * The people who liked a feed item (extra feed_id).
 */
public class ListOfLikers extends BaseActivity {
}
