package com.raltavel.around;

/**
 * Settings of the rate-the-app popup: the app's name, its store page, the preferences it keeps
 * its count in and after how many launches it may ask.
 */
public class RatePopupBanter {

    public static String appName;
    public static String storeUrl;
    public static String prefsName;
    public static int launchesUntilPrompt;

    public static void setupRatePopup(String appName, String storeUrl, String prefsName, int launchesUntilPrompt) {
        RatePopupBanter.appName = appName;
        RatePopupBanter.storeUrl = storeUrl;
        RatePopupBanter.prefsName = prefsName;
        RatePopupBanter.launchesUntilPrompt = launchesUntilPrompt;
    }
}
