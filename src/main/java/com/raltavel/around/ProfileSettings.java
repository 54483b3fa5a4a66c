package com.raltavel.around;

/**
 * The profile's settings tab.
 */
public class ProfileSettings extends BaseActivity {
}
