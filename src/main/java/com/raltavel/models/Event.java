/*
 * Holds one event at a venue, filled from a server JSON object and written back to JSON, with
 * helpers that turn its data into display values. updateDataFromJSON reads the event keys and
 * builds an inner objScene from the nested "scene" object. objScene also writes the enclosing
 * event's address fields, so the event's own address keys are read after it. The distance methods
 * parse the stored coordinate strings into a Location and cache the result in miles. The rating,
 * hours and price helpers read strings from the scene and map them to drawable ids, today's
 * opening hours or dollar signs.
 */
package com.raltavel.models;

import android.location.Location;
import android.util.Log;

import com.raltavel.around.Utils;
import com.raltavel.managers.MyLocationManager;
import com.thebanterapp.banter.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    /**
     * Set to -1 by baseInit and replaced only when the JSON holds an integer "event_id"; scene_id
     * follows the same rule.
     */
    public int event_id;

    public int scene_id;

    /**
     * Not set by baseInit, so start and end stay null until updateDataFromJSON runs; once set they
     * hold the result of Utils.from24h2ampm, not the raw JSON value.
     */
    public String start;
    public String end;
    public String description1;
    public String description2;
    public String type;
    public String type_ext;

    public boolean is_upcoming;
    public boolean is_ongoing;

    /**
     * Written to JSON by toJSONObject but not computed in this class; calculateDistanceToUser
     * stores its result in distanceToUser instead.
     */
    public float distance_to_user;

    /**
     * The event's own day strings: baseInit sets them to "" and toJSONObject writes them, but
     * updateDataFromJSON does not read them, and getHours uses the scene's day strings instead.
     */
    String monday;
    String tuesday;
    String wednesday;
    String thursday;
    String friday;
    String saturday;
    String sunday;

    /**
     * Package-private address fields that objScene's constructor and updateDataFromJson also
     * assign, so their final value depends on whether the scene or the event keys are parsed last.
     */
    String city;
    String zip;
    String country;
    /**
     * Kept as strings; when either is empty, the distance and location methods leave the Location
     * at its default coordinates.
     */
    String latitude;
    String longitude;
    String state;
    String address;

    public String tf_event_status;
    public String tf_ticket_price;
    public String tf_id;
    public String tf_ticket_purchase_url;

    /**
     * Read from the JSON keys "timestamp" and "user", but toJSONObject writes them as
     * "occ_timestamp" and "occ_user"; the char and val pairs are read but not written.
     */
    public String occ_user;
    public String occ_timestamp;
    public String char1;
    public String char2;
    public String char3;
    public String char4;
    public String char5;

    public String val1;
    public String val2;
    public String val3;
    public String val4;
    public String val5;

    /**
     * Cached results of the two distance methods, in miles; each keeps its previous value,
     * starting at 0.0, when no location is available.
     */
    public double distanceToUser;
    public double distanceToMapCenter;

    /**
     * Written by toJSONObject but not assigned anywhere in this class.
     */
    String year;
    String month;
    String day;

    String message;

    public String hasMedia;

    /**
     * Built by updateDataFromJSON from the nested "scene" object and still null after the
     * no-argument constructor; getName, the rating, hours and price helpers, and toJSONObject all
     * need a parsed event.
     */
    objScene scene;



    public Event() {
        baseInit();
    }

    /**
     * Fills the defaults first, so any key missing from o leaves the baseInit value instead of
     * null.
     */
    public Event(JSONObject o) {
        baseInit();
        updateDataFromJSON(o);
    }

    /**
     * Gives most fields a non-null starting value (-1 for ids, "" for strings) so the getters can
     * call equals and length on them; start, end, message, year, month, day and scene are left
     * untouched.
     */
    private void baseInit() {
        event_id = -1;

        scene_id = -1;

        description1 = "";
        description2 = "";
        type = "";
        type_ext = "";

        distance_to_user = 0;

        monday = "";
        tuesday = "";
        wednesday = "";
        thursday = "";
        friday = "";
        saturday = "";
        sunday = "";

        city = "";
        zip = "";
        country = "";
        latitude = "";
        longitude = "";
        state = "";
        address = "";


        tf_event_status = "";
        tf_ticket_price = "";
        tf_id = "";
        tf_ticket_purchase_url = "";

        char1 = "";
        char2 = "";
        char3 = "";
        char4 = "";
        char5 = "";

        val1 = "";
        val2 = "";
        val3 = "";
        val4 = "";
        val5 = "";

        occ_timestamp = "";
        occ_user = "";

        hasMedia = "";
    }

    /**
     * Reads the required keys inside one outer try. The first missing or mistyped key logs a
     * warning and ends the parse: fields assigned before it keep their new values and later ones
     * keep what they had. The ticket and occupancy groups sit in nested tries, so if they are
     * absent the rest still parses; within each group the same partial-update rule holds.
     */
    public void updateDataFromJSON(JSONObject o) {
        try {
            this.event_id = o.getInt("event_id");
            this.scene_id = o.getInt("scene_id");

            this.start = Utils.from24h2ampm(o.getString("start"));
            this.end = Utils.from24h2ampm(o.getString("end"));

            this.description1 = o.getString("description1");
            this.description2 = o.getString("description2");
            this.type = o.getString("type");
            this.type_ext = o.getString("type_ext");

            this.message = o.getString("message");

            // Must run before the address keys below. The objScene constructor resets this event's
            // city, zip, country, latitude, longitude, state and address to "" and then copies the
            // scene's values in, so reading the event keys afterwards lets the event's own address
            // win.
            this.scene = new objScene(o.getJSONObject("scene"));

            this.city = o.getString("city");
            this.zip = o.getString("zip");
            this.country = o.getString("country");
            this.latitude = o.getString("latitude");
            this.longitude = o.getString("longitude");
            this.state = o.getString("state");
            this.address = o.getString("address");

            try {
                this.tf_event_status = o.getString("tf_event_status");
                this.tf_ticket_price = o.getString("tf_ticket_price");
                this.tf_id = o.getString("tf_id");
                this.tf_ticket_purchase_url = o.getString("tf_ticket_purchase_url");
            } catch (JSONException jE) {
                Log.w(getClass().getSimpleName(), "No TicketFly info: " + jE.toString());
            }

            // Comes from the scene's "hasmedia" key, not from a "hasMedia" key in the event JSON,
            // even though toJSONObject writes the latter.
            this.hasMedia = this.scene.hasMediaScene;

            try {
                this.occ_timestamp = o.getString("timestamp");
                this.occ_user = o.getString("user");
                char1 = o.getString("char1");
                val1 = o.getString("val1");
                char2 = o.getString("char2");
                val2 = o.getString("val2");
                char3 = o.getString("char3");
                val3 = o.getString("val3");
                char4 = o.getString("char4");
                val4 = o.getString("val4");
                char5 = o.getString("char5");
                val5 = o.getString("val5");
            } catch (JSONException jE) {
                Log.w(getClass().getSimpleName(), "No occupancy info: " + jE.toString());
            }

        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), "Here: " + e.toString());
        }
    }

    /**
     * Builds a flat JSON view of the event with the scene nested under "scene", so scene must be
     * set. If a put throws, it logs a warning and returns the object with the keys written so far.
     */
    public JSONObject toJSONObject() {
        JSONObject oRetorno = new JSONObject();
        try {
            oRetorno.put("event_id", this.event_id);
            oRetorno.put("scene_id", this.scene_id);
            oRetorno.put("start", this.start);
            oRetorno.put("end", this.end);
            oRetorno.put("description1", this.description1);
            oRetorno.put("description2", this.description2);
            oRetorno.put("type", this.type);
            oRetorno.put("type_ext", this.type_ext);
            oRetorno.put("distance_to_user", this.distance_to_user);
            oRetorno.put("is_ongoing", this.is_ongoing);
            oRetorno.put("is_upcoming", this.is_upcoming);
            oRetorno.put("year", this.year);
            oRetorno.put("message", this.message);
            oRetorno.put("day", this.day);
            oRetorno.put("scene", this.scene.toJSONObject());
            oRetorno.put("month", this.month);
            oRetorno.put("monday", this.monday);
            oRetorno.put("tuesday", this.tuesday);
            oRetorno.put("wednesday", this.wednesday);
            oRetorno.put("thursday", this.thursday);
            oRetorno.put("friday", this.friday);
            oRetorno.put("saturday", this.saturday);
            oRetorno.put("sunday", this.sunday);

            oRetorno.put("city", this.city);
            oRetorno.put("zip", this.zip);
            oRetorno.put("country", this.country);
            oRetorno.put("latitude", this.latitude);
            oRetorno.put("longitude", this.longitude);
            oRetorno.put("state", this.state);
            oRetorno.put("address", this.address);
            oRetorno.put("tf_event_status", this.tf_event_status);
            oRetorno.put("tf_ticket_price", this.tf_ticket_price);
            oRetorno.put("tf_id", this.tf_id);
            oRetorno.put("tf_ticket_purchase_url", this.tf_ticket_purchase_url);

            oRetorno.put("occ_user", this.occ_user);
            oRetorno.put("occ_timestamp", this.occ_timestamp);

            oRetorno.put("hasMedia", this.hasMedia);
        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), "Here2: " + e.toString());
        }
        return oRetorno;
    }

    @Override
    public String toString() {
        // Delegates to toJSONObject, so it has the same need for a non-null scene.
        JSONObject retorno = toJSONObject();
        return retorno.toString();
    }

    /**
     * Copies another event by serializing it and parsing the result. The serialized form stores
     * occupancy under "occ_" keys and leaves out the char and val pairs, so when the parse reaches
     * that group its "timestamp" lookup fails and this event's occupancy fields stay unchanged.
     */
    public void updateProfileDataOnly(Event _o) {
        updateDataFromJSON(_o.toJSONObject());
    }
    /**
     * Runs the same round trip as updateProfileDataOnly; the two bodies are identical.
     */
    public void updateFromScene(Event _o) {
        updateDataFromJSON(_o.toJSONObject());
    }

    /**
     * Measures the straight-line distance from the device location, taken from MyLocationManager,
     * to the event's coordinates. Location.distanceTo returns metres, and dividing by 1609.344
     * converts them to miles, e.g. 4828.032 m becomes 3.0. When there is no device location, it
     * returns the cached value unchanged.
     */
    public double calculateDistanceToUser() {
        Location l1 = MyLocationManager.getInstance().getMyLocation();

        //If user location is available
        if (l1 != null) {
            Location l2 = new Location("");
            // Coordinates must be numeric when present, or Double.parseDouble throws. When either
            // is empty, l2 keeps its default coordinates and the distance is measured to that
            // point.
            if (!this.latitude.equals("") && !this.longitude.equals("")) {
                l2.setLatitude(Double.parseDouble(this.latitude));
                l2.setLongitude(Double.parseDouble(this.longitude));
            }
            //update the current variable
            this.distanceToUser = l1.distanceTo(l2) / 1609.344f;
        }
        return this.distanceToUser;
    }

    /**
     * Does the same computation as calculateDistanceToUser, measured from the given map location
     * instead; a null location returns the last cached distanceToMapCenter.
     */
    public double calculateDistanceToMapCenter(Location _location) {
        if (_location != null) {
            Location l2 = new Location("");
            if (!this.latitude.equals("") && !this.longitude.equals("")) {
                l2.setLatitude(Double.parseDouble(this.latitude));
                l2.setLongitude(Double.parseDouble(this.longitude));
            }
            //update the current variable
            this.distanceToMapCenter = _location.distanceTo(l2) / 1609.344f;
        }
        return this.distanceToMapCenter;
    }

    /**
     * Returns a new Location on each call, with the event's coordinates when both strings are
     * non-empty and the default coordinates otherwise; non-numeric strings throw
     * NumberFormatException.
     */
    public Location getLocation() {
        Location l2 = new Location("");
        if (!this.latitude.equals("") && !this.longitude.equals("")) {
            l2.setLatitude(Double.parseDouble(this.latitude));
            l2.setLongitude(Double.parseDouble(this.longitude));
        }
        return l2;
    }

    public String getName() {
        return this.scene.name;
    }

    public String getMessage() {
        return this.message;
    }

    public String getAddress1() {
        return this.address;
    }

    /**
     * Builds the second address line from the city, a comma, the first two characters of state and
     * the zip. For city "Springfield", state "IL" and zip "62701" it returns "Springfield, IL
     * 62701"; an empty or one-character state is dropped, leaving two spaces between the comma and
     * the zip.
     */
    public String getAddress2() {
        String auxState = "";
        if (this.state.length() > 1) {
            auxState = this.state.substring(0,2);
        }
        return this.city + ", " + auxState + " " + this.zip;
    }

    /**
     * Turns a null scene value into "" so callers can display the result directly; getYepUrl and
     * getWebsiteURL do the same for their fields.
     */
    public String getPhone() {
        return this.scene.phone_number == null ? "" : this.scene.phone_number;
    }

    public String getYepUrl() {
        return this.scene.yelp_url == null ? "" : this.scene.yelp_url;
    }
    public String getWebsiteURL() {
        return this.scene.website_url == null ? "" : this.scene.website_url;
    }

    /**
     * Picks a star drawable in two passes. First, a numeric google_rating is bucketed in half-star
     * steps with inclusive upper bounds: 3.6 falls in (3.25, 3.75] and gives yelpthree2stars, and
     * any value at or below 1.25 gives one star. Then yelp_image_url is searched for markers such
     * as "4_" or "5."; each match replaces the result and later checks win, so a Yelp marker
     * overrides the Google value. With no numeric rating and no marker it returns blank_image.
     */
    public int getGoogleRating() {
        int retorno = R.drawable.blank_image;

        if (Utils.isNumeric(this.scene.google_rating)) {
            double r = Double.parseDouble(this.scene.google_rating);
            if (r <= 1.25)
                retorno = R.drawable.yelponestar;
            if (r > 1.25 && r <= 1.75)
                retorno = R.drawable.yelpone2stars;
            if (r > 1.75 && r <= 2.25)
                retorno = R.drawable.yelptwostars;
            if (r > 2.25 && r <= 2.75)
                retorno = R.drawable.yelptwo2stars;
            if (r > 2.75 && r <= 3.25)
                retorno = R.drawable.yelpthreestars;
            if (r > 3.25 && r <= 3.75)
                retorno = R.drawable.yelpthree2stars;
            if (r > 3.75 && r <= 4.25)
                retorno = R.drawable.yelpfourstars;
            if (r > 4.25 && r <= 4.75)
                retorno = R.drawable.yelpfour2stars;
            if (r > 4.75)
                retorno = R.drawable.yelpfivestars;
        }

        if (this.scene.yelp_image_url.contains("1."))
            retorno = R.drawable.yelponestar;
        if (this.scene.yelp_image_url.contains("1_"))
            retorno = R.drawable.yelpone2stars;
        if (this.scene.yelp_image_url.contains("2."))
            retorno = R.drawable.yelptwostars;
        if (this.scene.yelp_image_url.contains("2_"))
            retorno = R.drawable.yelptwo2stars;
        if (this.scene.yelp_image_url.contains("3."))
            retorno = R.drawable.yelpthreestars;
        if (this.scene.yelp_image_url.contains("3_"))
            retorno = R.drawable.yelpthree2stars;
        if (this.scene.yelp_image_url.contains("4."))
            retorno = R.drawable.yelpfourstars;
        if (this.scene.yelp_image_url.contains("4_"))
            retorno = R.drawable.yelpfour2stars;
        if (this.scene.yelp_image_url.contains("5."))
            retorno = R.drawable.yelpfivestars;

        return retorno;
    }

    /**
     * Uses only the yelp_image_url markers, with the same order and override rule as
     * getGoogleRating, and falls back to yelpfourstars instead of a blank image when none matches.
     */
    public int getYelpRating() {
        int retorno = R.drawable.yelpfourstars;

        if (this.scene.yelp_image_url.contains("1."))
            retorno = R.drawable.yelponestar;
        if (this.scene.yelp_image_url.contains("1_"))
            retorno = R.drawable.yelpone2stars;
        if (this.scene.yelp_image_url.contains("2."))
            retorno = R.drawable.yelptwostars;
        if (this.scene.yelp_image_url.contains("2_"))
            retorno = R.drawable.yelptwo2stars;
        if (this.scene.yelp_image_url.contains("3."))
            retorno = R.drawable.yelpthreestars;
        if (this.scene.yelp_image_url.contains("3_"))
            retorno = R.drawable.yelpthree2stars;
        if (this.scene.yelp_image_url.contains("4."))
            retorno = R.drawable.yelpfourstars;
        if (this.scene.yelp_image_url.contains("4_"))
            retorno = R.drawable.yelpfour2stars;
        if (this.scene.yelp_image_url.contains("5."))
            retorno = R.drawable.yelpfivestars;

        return retorno;
    }

    /**
     * Looks up today's weekday in the device's default time zone and returns that day's hours from
     * the scene. It returns the afternoon part when turno is "afternoon" and the morning part for
     * any other value. A null day string gives ""; turno must not be null, because equals is
     * called on it.
     */
    public String getHours(String turno) {
        String retorno = "";
        Calendar c = Calendar.getInstance(TimeZone.getDefault());

        int day = c.get(Calendar.DAY_OF_WEEK);

        switch (day) {
            case Calendar.SUNDAY:
                if (this.scene.sunday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.sunday);
                    } else {
                        retorno = getHoursMorning(this.scene.sunday);
                    }
                }
                // Current day is Sunday
                break;
            case Calendar.MONDAY:
                // Current day is Monday
                if (this.scene.monday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.monday);
                    } else {
                        retorno = getHoursMorning(this.scene.monday);
                    }
                }
                break;
            case Calendar.TUESDAY:
                if (this.scene.tuesday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.tuesday);
                    } else {
                        retorno = getHoursMorning(this.scene.tuesday);
                    }
                }
                // Current day is Tuesday

                break;
            case Calendar.WEDNESDAY:
                // Current day is Wednesday
                if (this.scene.wednesday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.wednesday);
                    } else {
                        retorno = getHoursMorning(this.scene.wednesday);
                    }
                }
                break;
            case Calendar.THURSDAY:
                // Current day is Thursday
                if (this.scene.thursday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.thursday);
                    } else {
                        retorno = getHoursMorning(this.scene.thursday);
                    }
                }
                break;
            case Calendar.FRIDAY:
                // Current day is Friday
                if (this.scene.friday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.friday);
                    } else {
                        retorno = getHoursMorning(this.scene.friday);
                    }
                }
                break;
            case Calendar.SATURDAY:
                // Current day is Saturday
                if (this.scene.saturday != null) {
                    if (turno.equals("afternoon")) {
                        retorno = getHoursAfternoon(this.scene.saturday);
                    } else {
                        retorno = getHoursMorning(this.scene.saturday);
                    }
                }
                break;
        }

        return retorno;
    }

    /**
     * Returns the characters before the first comma, e.g. "9am-2pm,5pm-11pm" gives "9am-2pm", or
     * the whole string when there is no comma. A string of length 0 or 1 gives ""; unlike
     * getHoursAfternoon, _s must not be null.
     */
    public String getHoursMorning(String _s) {
        String retorno = "";
        if (_s.length() > 1) {

            if (_s.contains(",")) {
                int i = 0;
                // contains has already confirmed a comma exists, so this loop stops before it
                // reaches the end.
                while (_s.charAt(i) != ',') {
                    retorno += _s.charAt(i);
                    i ++;
                }
            } else {
                retorno = _s;
            }

        }

        return retorno;
    }

    /**
     * Returns the text after the first comma with every later comma removed: "9am-2pm,5pm-11pm"
     * gives "5pm-11pm" and "a,b,c" gives "bc". Without a comma it returns the whole string, the
     * same as getHoursMorning; null or strings shorter than two characters give "".
     */
    public String getHoursAfternoon(String _s) {
        String retorno = "";
        if (_s != null) {
            if (_s.length() > 1) {

                if (_s.contains(",")) {
                    // Skip the morning part up to the first comma
                    int i = 0;
                    while (_s.charAt(i) != ',') {
                        i ++;
                    }

                    // Starts on the first comma itself, which the check below skips along with any
                    // later commas.
                    while (i < _s.length()) {
                        if (_s.charAt(i) != ',')
                            retorno += _s.charAt(i);
                        i ++;
                    }
                } else {
                    retorno = _s;
                }

            }
        }
        return retorno;
    }
    /**
     * Maps google_priceLevel values "1" to "4" to that many dollar signs, e.g. "3" gives "$$$";
     * any other value, including "", gives "".
     */
    public String getFormattedPriceLevel() {
        String retorno = "";
        if (this.scene.google_priceLevel.equals("1"))
            retorno = "$";
        if (this.scene.google_priceLevel.equals("2"))
            retorno = "$$";
        if (this.scene.google_priceLevel.equals("3"))
            retorno = "$$$";
        if (this.scene.google_priceLevel.equals("4"))
            retorno = "$$$$";
        return retorno;
    }

    /**
     * Parses the given text with no fallback, so an empty or non-numeric string throws
     * NumberFormatException; getLongitude(String) behaves the same way.
     */
    public double getLatitude(String s) {
        return Double.parseDouble(s);
    }
    public double getLongitude(String s) {
        return Double.parseDouble(s);
    }

    /**
     * Unlike getLocation, these do not check for an empty coordinate first.
     */
    public double getLatitude() {
        return getLatitude(this.latitude);
    }
    public double getLongitude() {
        return getLongitude(this.longitude);
    }

    /**
     * Holds seven day strings parsed from a JSON object and written back under the same keys. The
     * days are read Monday to Sunday in one try, so the first missing key leaves that day and
     * every later day at "".
     */
    public class objHours {

        String monday;
        String tuesday;
        String wednesday;
        String thursday;
        String friday;
        String saturday;
        String sunday;

        public objHours(JSONObject _json) {
            monday = "";
            tuesday = "";
            wednesday = "";
            thursday = "";
            friday = "";
            saturday = "";
            sunday = "";

            updateDataFromJson(_json);
        }

        public void updateDataFromJson(JSONObject o) {
            try {
                this.monday = o.getString("monday");
                this.tuesday = o.getString("tuesday");
                this.wednesday = o.getString("wednesday");
                this.thursday = o.getString("thursday");
                this.friday = o.getString("friday");
                this.saturday = o.getString("saturday");
                this.sunday = o.getString("sunday");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), "Aquí" + e.toString());
            }
        }

        public JSONObject toJSONObject() {
            JSONObject retorno = new JSONObject();

            try {
                retorno.put("monday", this.monday);
                retorno.put("tuesday", this.tuesday);
                retorno.put("wednesday", this.wednesday);
                retorno.put("thursday", this.thursday);
                retorno.put("friday", this.friday);
                retorno.put("saturday", this.saturday);
                retorno.put("sunday", this.sunday);

            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), "Allí: " + e.toString());
            }

            return retorno;
        }

    }

    /**
     * Holds address strings read from and written to the same seven JSON keys; they share one try,
     * so the first missing key leaves it and every later field at "".
     */
    public class objAddress {
        String city;
        String zip;
        String country;
        String latitude;
        String longitude;
        String state;
        String address;

        public objAddress(JSONObject _jsonObj) {
            this.city = "";
            this.zip = "";
            this.country = "";
            this.latitude = "";
            this.longitude = "";
            this.state = "";
            this.address = "";

            updateDataFromJson(_jsonObj);
        }

        public void updateDataFromJson(JSONObject o) {
            try {
                this.city = o.getString("city");
                this.zip = o.getString("zip");
                this.country = o.getString("country");
                this.latitude = o.getString("latitude");
                this.longitude = o.getString("longitude");
                this.state = o.getString("state");
                this.address = o.getString("address");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
        }

        public JSONObject toJSONObject() {
            JSONObject retorno = new JSONObject();

            try {
                retorno.put("city", this.city);
                retorno.put("zip", this.zip);
                retorno.put("country", this.country);
                retorno.put("latitude", this.latitude);
                retorno.put("longitude", this.longitude);
                retorno.put("state", this.state);
                retorno.put("address", this.address);
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }

            return retorno;
        }

    }

    /**
     * Venue details nested in an event. Each field or small group of fields is read in its own
     * try, so a missing key leaves only that group at its default ("" or 0 for scene_id) while the
     * rest still parse. Its parse and serialize methods also read and write the enclosing Event's
     * address fields.
     */
    public class objScene {
        public String phone_number;
        public String name;
        public String open_table_url;
        public String twitter_url;
        public String yelp_url;
        public String facebook_url;
        public String contact;
        public int scene_id;
        public String logo;
        public String instagram_url;
        public String type;
        public String email;
        public String website_url;
        public String description;
        public String yelp_image_url;
        public String hasMediaScene;
        public String google_priceLevel;
        public String google_rating;
        public String google_placeId;

        String monday;
        String tuesday;
        String wednesday;
        String thursday;
        String friday;
        String saturday;
        String sunday;

        public objScene(JSONObject _sceneJSON) {
            this.phone_number = "";
            this.name = "";
            this.open_table_url = "";
            this.twitter_url = "";
            this.yelp_url = "";
            this.facebook_url = "";
            this.contact = "";
            this.scene_id = 0;
            this.logo = "";
            this.instagram_url = "";
            this.type = "";
            this.email = "";
            this.website_url = "";
            this.description = "";
            this.yelp_image_url = "";

            monday = "";
            tuesday = "";
            wednesday = "";
            thursday = "";
            friday = "";
            saturday = "";
            sunday = "";

            // The address fields belong to the enclosing Event
            city = "";
            zip = "";
            country = "";
            latitude = "";
            longitude = "";
            state = "";
            address = "";

            this.hasMediaScene = "";

            this.google_priceLevel = "";
            this.google_rating = "";
            this.google_placeId = "";

            updateDataFromJson(_sceneJSON);
        }

        public void updateDataFromJson(JSONObject o) {
            try {
                this.phone_number = o.getString("phone_number");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.name = o.getString("name");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.open_table_url = o.getString("open_table_url");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.twitter_url = o.getString("twitter_url");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            // yelp_url and yelp_image_url share a try, so a missing yelp_url also leaves
            // yelp_image_url at "", which sends both rating helpers to their fallbacks.
            try {
                this.yelp_url = o.getString("yelp_url");
                this.yelp_image_url = o.getString("yelp_image_url");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.facebook_url = o.getString("facebook_url");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.monday = o.getString("monday");
                this.tuesday = o.getString("tuesday");
                this.wednesday = o.getString("wednesday");
                this.thursday = o.getString("thursday");
                this.friday = o.getString("friday");
                this.saturday = o.getString("saturday");
                this.sunday = o.getString("sunday");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), "Right here" + e.toString());
            }
            // contact and the address keys share one group. The address assignments go to the
            // enclosing Event, so a scene JSON with an address overwrites the event's address
            // until Event.updateDataFromJSON reads the event's own keys.
            try {
                this.contact = o.getString("contact");
                city = o.getString("city");
                zip = o.getString("zip");
                country = o.getString("country");
                latitude = o.getString("latitude");
                longitude = o.getString("longitude");
                state = o.getString("state");
                address = o.getString("address");

            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            // scene_id and logo share a group, so a missing or non-integer scene_id leaves both at
            // their defaults.
            try {
                this.scene_id = o.getInt("scene_id");
                this.logo = o.getString("logo");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.instagram_url = o.getString("instagram_url");
                this.type = o.getString("type");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.email = o.getString("email");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.website_url = o.getString("website_url");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            try {
                this.description = o.getString("description");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }

            // The JSON keys "hasmedia", "google_price_level" and "google_placeid" differ from the
            // field names; toJSONObject writes the same keys, so a serialized scene parses back.
            try {
                this.hasMediaScene = o.getString("hasmedia");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }

            try {
                this.google_priceLevel = o.getString("google_price_level");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }

            try {
                this.google_rating = o.getString("google_rating");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }

            try {
                this.google_placeId = o.getString("google_placeid");
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }

        }

        /**
         * Writes the keys updateDataFromJson reads, including the enclosing event's address
         * fields, so the output can be passed back to the objScene constructor.
         */
        public JSONObject toJSONObject() {
            JSONObject retorno = new JSONObject();

            try {
                retorno.put("phone_number", this.phone_number);
                retorno.put("name", this.name);
                retorno.put("open_table_url", this.open_table_url);
                retorno.put("twitter_url", this.twitter_url);
                retorno.put("yelp_url", this.yelp_url);
                retorno.put("yelp_image_url", this.yelp_image_url);
                retorno.put("facebook_url", this.facebook_url);
                retorno.put("monday", this.monday);
                retorno.put("tuesday", this.tuesday);
                retorno.put("wednesday", this.wednesday);
                retorno.put("thursday", this.thursday);
                retorno.put("friday", this.friday);
                retorno.put("saturday", this.saturday);
                retorno.put("sunday", this.sunday);
                retorno.put("contact", this.contact);

                retorno.put("city", city);
                retorno.put("zip", zip);
                retorno.put("country", country);
                retorno.put("latitude", latitude);
                retorno.put("longitude", longitude);
                retorno.put("state", state);
                retorno.put("address", address);

                retorno.put("scene_id", this.scene_id);
                retorno.put("logo", this.logo);
                retorno.put("instagram_url", this.instagram_url);
                retorno.put("type", this.type);
                retorno.put("email", this.email);
                retorno.put("website_url", this.website_url);
                retorno.put("description", this.description);

                retorno.put("hasmedia", this.hasMediaScene);

                retorno.put("google_price_level", this.google_priceLevel);
                retorno.put("google_rating", this.google_rating);
                retorno.put("google_placeid", this.google_placeId);


            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), e.toString());
            }
            return retorno;
        }

    }

}
