package com.raltavel.around;

/**
 * The news feed.
 */
public class Feed extends BaseActivity {
}
