package com.raltavel.around;

/**
 * Posts the check-in chosen in PreCheckinStep2.
 */
public class CheckIn extends BaseActivity {

    public static class PlacesItems {
    }
}
