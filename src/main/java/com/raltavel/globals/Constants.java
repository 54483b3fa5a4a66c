package com.raltavel.globals;

/**
 * App-wide constants: the alert flag for server error codes and the event type strings the
 * server sends in an event's "type".
 */
public class Constants {

    public static final boolean DEBUG = false;

    public static final String FoodTruck = "food_truck";
    public static final String HappyHour = "happy_hour";
    public static final String LiveBand = "live_bands";
    public static final String LiveBandOld = "performer";
    public static final String LiveDjs = "live_djs";
    public static final String LunchSpecial = "lunch_special";
    public static final String DramaComedy = "comedy_shows";
    public static final String Karaoke = "karaoke";
    public static final String OpenMic = "open_mic";
    public static final String TriviaNight = "trivia_night";
}
