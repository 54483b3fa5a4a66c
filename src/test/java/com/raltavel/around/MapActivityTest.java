/*
 * Host-side tests of the map screen and the rules it rests on: pin choice by tile, time and
 * filter, back-to-exit, popups and venue details, the filter screen and its list search, event
 * status across midnight, occupancy pin ages, filter bits and area boxes. Each test starts from a
 * reset backend with no current user, empty global event lists, all filter flags on and location
 * permissions granted, and tearDown restores the default time zone that clockAt changes. The
 * location and map data singletons are cleared before and after each test, so a test never sees
 * tiles or a device fix left by another one.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.dialogs.BirthdateDialog;
import com.raltavel.managers.MapDataManager;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.raltavel.models.Event;
import com.raltavel.models.EventOccupancyPlus;
import com.raltavel.models.Parameters;
import com.raltavel.models.SupportedArea;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.backend.Backend;
import standin.backend.Store;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class MapActivityTest {

    /**
     * Captured when the test instance is built, before any clockAt call, so tearDown can put back
     * the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        UserManager.getInstance().currentUser = null;
        // Must run before the global lists are reset, so no map data singleton from an earlier
        // test can refill them.
        forgetTheMap();
        MyApp.setGlobalEventList(new ArrayList<Event>());
        MyApp.setGlobalEventListUntouchable(new ArrayList<Event>());
        MyApp.setGlobalEvent(null);
        MyApp.setGlobalOccupancyList(new ArrayList<EventOccupancyPlus>());
        // 16383 has each of the low 14 bits set, the same value
        // acceptingWithNothingSelectedShowsEverything expects when no type is chosen; readFilters
        // then turns every per-type flag on from it.
        MyApp.globalFilter = 16383;
        MyApp.readFilters();
        MyApp.ongoingFilter = true;
        MyApp.upcomingFilter = true;
        // Both location permissions are granted up front, so the map can take a device fix without
        // a permission prompt getting in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // clockAt replaces the default zone for the whole JVM, so without this restore later tests
        // would read a shifted clock.
        TimeZone.setDefault(zone);
        forgetTheMap();
    }

    /** The location and map data singletons, with the maps (of this test or an earlier one) they tell. */
    private static void forgetTheMap() {
        // Nulling the static instance fields makes the next getInstance build fresh managers,
        // dropping tiles and any fix held by the old ones.
        ReflectionHelpers.setStaticField(MyLocationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MapDataManager.class, "instance", null);
    }

    /** A user as the app keeps one after a login. */
    private static JSONObject user(String email) throws Exception {
        return new JSONObject().put("email", email).put("birthday", "");
    }

    /** Moves the device, then taps the map's "my location" button. */
    private String moveTo(Phone phone, double lat, double lon) {
        // The fix is set first so that the button, when tapped, centres on and loads the new
        // position.
        phone.location(lat, lon);
        return phone.click("My location");
    }

    private static boolean pin(Phone phone, int id) {
        // A pin shows in the screen dump as an ImageView labelled with its event id, so checking
        // that text tells whether the pin is drawn.
        return phone.screen().contains("ImageView \"" + id + "\"");
    }

    private static String text(Phone phone, int id) {
        // Reads a TextView of whatever activity is on top; it fails with a ClassCastException if
        // the id belongs to another kind of view.
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private static void tonight(int eventId) {
        // Edits the backend's stored event in place, so it must run before the map loads for the
        // new times to be served.
        Store.Event e = Backend.store().events.get(eventId);
        // Start 10 minutes ago (600000 ms) and end one hour ahead (3600000 ms), so the event is in
        // progress whatever the real clock says.
        e.start = System.currentTimeMillis() - 600000;
        e.end = System.currentTimeMillis() + 3600000;
    }

    @Test
    public void showsThePinsOfTheTileAroundTheDevice() throws Exception {
        Phone phone = Session.map("ann@banter.example", 37.7651, -122.4216);

        // Happy hour 1001 is tonight in the stored data and its pin is drawn.
        assertTrue(pin(phone, 1001));
        // The Foggy Pint's occupancy pin gives way to its happy hour
        assertFalse(pin(phone, 101));
        // The untouchable list must hold each event id once: a repeated id would fail at the
        // assertFalse before it is added a second time.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Event e : MyApp.getGlobalEventListUntouchable()) {
            assertFalse(ids.contains(e.event_id));
            ids.add(e.event_id);
        }
        // Events of the tile around the Mission are loaded, whether or not their pin is shown,
        // while 1002 and 104 lie outside it.
        assertTrue(ids.containsAll(Arrays.asList(1001, 101, 1004, 103, 105)));
        assertFalse(ids.contains(1002) || ids.contains(104));
        // The single fix loaded exactly one tile, and the device's own location falls inside the
        // current box.
        assertEquals(1, MyApp.currentTiles.size());
        Location here = MyLocationManager.getInstance().getMyLocation();
        assertTrue(MyApp.inBox(here));

        // Once the happy hour is over, the light refresh brings the venue's occupancy pin
        Backend.store().events.get(1001).end = System.currentTimeMillis() - 60000;
        // Advancing the clock one minute is enough for the light refresh to run and read the new
        // end time from the backend.
        phone.advance(60 * 1000);
        assertFalse(pin(phone, 1001));
        assertTrue(pin(phone, 101));
    }

    @Test
    public void aMapResumedBeforeAnyFixLoadsWhenTheFixComes() throws Exception {
        // A stored user lets the launch go past the onboarding screens straight to the app.
        UserManager.getInstance().updateLocalUserData(user("ann@banter.example"));
        Phone phone = new Phone();
        phone.launch(); // the feed opens over the map, which pauses
        phone.back();
        // With no fix yet the map has nothing to load, so no pin is drawn.
        assertFalse(pin(phone, 1001));
        phone.location(37.7651, -122.4216);
        // The first fix alone triggers the load, with no "my location" tap.
        assertTrue(pin(phone, 1001));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheMap() throws Exception {
        Phone phone = Session.map("ann@banter.example", 37.7651, -122.4216);

        phone.back();
        // The first back only warns with a toast and keeps the map.
        assertTrue(phone.toasts().contains("Click BACK button again to exit"));
        // 2500 ms is past the two-second window, so the next back is again a first back and the
        // map stays.
        phone.advance(2500);
        phone.back();
        assertTrue(phone.top() instanceof MapActivity);
        // This back comes right after the previous one, inside the window, so the map closes.
        phone.back();
        assertFalse(phone.top() instanceof MapActivity);
    }

    @Test
    public void djEventsShowAndAdminsSeeVenuesWithoutReportsInRed() throws Exception {
        // Moves DJ event 1005 into tonight before the admin's map loads, otherwise it would not be
        // current.
        tonight(1005);
        Phone phone = Session.map("admin@banter.example", 37.7917, -122.3930);
        assertTrue(pin(phone, 1005));
        // filterAndSort puts the DJ event at the head of the sorted list.
        assertEquals(1005, ((MapActivity) phone.top()).filterAndSort().get(0).event_id);

        // The new position lies outside the first tile, so a second tile is fetched and kept
        // beside the first, bringing the count to 2.
        moveTo(phone, 37.8005, -122.4368);
        // Venue 106 has no report; its pin still shows because the user is the admin.
        assertTrue(pin(phone, 106));
        assertEquals(2, MyApp.currentTiles.size());
    }

    @Test
    public void aPinOpensItsPopupThenItsDetailsAndAVenueWithMediaItsPictures() throws Exception {
        tonight(1003);
        Phone phone = Session.map("ann@banter.example", 37.7699, -122.4469);
        // Tapping a pin opens a popup rather than a new screen, so its views are read from the
        // popup's content view.
        phone.click("1003");
        TextView name = (TextView) phone.popup().getContentView().findViewById(R.id.txtDescription);
        assertEquals("Haight Street Stage", name.getText().toString());
        phone.click("Tickets");
        // Tickets hands the venue's ticket link to the system as a view intent, the first system
        // intent of the test.
        assertEquals("http://www.haightstage.example/tickets", phone.systemIntents().get(0).getDataString());
        phone.click("lowerzone");
        assertEquals(TicketDetailsComments.class, phone.top().getClass());
        assertEquals("1500 Haight St", text(phone, R.id.textAddress1));
        assertEquals("(415) 555-0145", text(phone, R.id.textPhoneNumber));
        assertEquals("$$", text(phone, R.id.textPriceLevel));
        // Tapping the address sends a directions intent to the maps app and leaves the details
        // screen, so the map is on top again.
        phone.click("textAddress1");
        Intent directions = phone.systemIntents().get(1);
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertEquals(MapActivity.class, phone.top().getClass());

        moveTo(phone, 37.7527, -122.4163);
        // A venue with media opens its details directly, with no popup first.
        phone.click("1004");
        TicketDetailsComments details = (TicketDetailsComments) phone.top();
        assertEquals("Mission Vinoteca", text(phone, R.id.txtDescription));
        // Newest first, each downloaded from the bucket
        assertEquals(2, details.mediaItemsList.size());
        // Item 0 is the newest media item; the two heights, 72 and 90, tell the two downloaded
        // images apart and fix their order.
        assertEquals(72, details.mediaItemsList.get(0).imageView.getHeight());
        assertEquals(90, details.mediaItemsList.get(1).imageView.getHeight());
    }

    @Test
    public void aVenueInTheListIsSharedBeforeAnyPinWasOpened() throws Exception {
        Phone phone = Session.map("ann@banter.example", 37.7651, -122.4216);
        // More, then FilterActivity started by name, reaches the filter screen; the same pair of
        // steps recurs in the tests below.
        phone.click("More");
        phone.start("FilterActivity");
        phone.click("imageListView");
        // Tapping invite on the first list row shares without any pin having been opened, so the
        // message must come from the row's own venue.
        phone.item("listVenueCell", 0, "imageInvite"); // The Foggy Pint's occupancy
        assertEquals(InviteFriends2.class, phone.top().getClass());
        assertTrue(MyApp.messageToShare.contains("The Foggy Pint"));
    }

    @Test
    public void theFilterHidesAndShowsTypesAndItsListSearches() throws Exception {
        // 1002 is made current first; otherwise it would not be drawn, and the filter could not be
        // seen hiding it.
        tonight(1002);
        Phone phone = Session.map("ann@banter.example", 37.8003, -122.4101);
        assertTrue(pin(phone, 1002));
        phone.click("More");
        phone.start("FilterActivity");
        // Toggling the happy hour button then accepting removes that type, so 1002's pin goes
        // after returning to the map.
        phone.click("imageFilterhhBtn");
        phone.click("imageBtnAccept");
        phone.back();
        assertFalse(pin(phone, 1002));

        phone.click("More");
        phone.start("FilterActivity");
        // Show all turns every type back on, so 1002 reappears.
        phone.click("Show all");
        phone.click("imageBtnAccept");
        phone.back();
        assertTrue(pin(phone, 1002));

        // Haight Street Stage's occupancy pin stays after the screen is left with back, or
        // accepted with nothing selected
        moveTo(phone, 37.7699, -122.4469);
        assertTrue(pin(phone, 105));
        phone.click("More");
        phone.start("FilterActivity");
        // Two backs leave the filter screen without accepting, which must not change the filter.
        phone.back();
        phone.back();
        assertTrue(pin(phone, 105));
        phone.click("More");
        phone.start("FilterActivity");
        // Two taps on the same button leave nothing selected, and accepting that keeps every type,
        // as acceptingWithNothingSelectedShowsEverything checks on the filter value.
        phone.click("imageFilterhhBtn");
        phone.click("imageFilterhhBtn");
        phone.click("imageBtnAccept");
        phone.back();
        assertTrue(pin(phone, 105));
        moveTo(phone, 37.8003, -122.4101);

        phone.click("More");
        phone.start("FilterActivity");
        phone.click("imageListView");
        ListView list = (ListView) phone.top().findViewById(R.id.listVenueCell);
        // The venue without a report is not listed, also once the search is shortened
        assertEquals(1, list.getAdapter().getCount());
        // Narrowing the search and then shortening it must not bring the unreported venue back
        // into the list; the count stays 1 both times.
        phone.type("editTextSearch", "north");
        phone.type("editTextSearch", "nort");
        assertEquals(1, list.getAdapter().getCount());
        phone.type("editTextSearch", "");
        // After clearing, a search that matches nothing is followed by its corrected form, so the
        // list must rebuild from the full set rather than from the last, empty result.
        phone.type("editTextSearch", "prixes"); // a typo, then mended
        phone.type("editTextSearch", "prizes");
        // Tapping the lower zone of the first search result opens that venue's details.
        phone.item("listVenueCell", 0, "lowerzone");
        assertEquals(TicketDetailsComments.class, phone.top().getClass());
        assertEquals("North Beach Social", text(phone, R.id.txtDescription));

        phone.start("TicketActivity");
        assertEquals(TicketActivity.class, phone.top().getClass());
    }

    @Test
    public void acceptingWithNothingSelectedShowsEverything() throws Exception {
        // The user is set directly and the parameter list emptied, so the filter screen runs
        // without a map or backend data behind it.
        UserManager.getInstance().currentUser = new User(user("ann@banter.example"));
        MyApp.globalListParameters = new ArrayList<Parameters>();
        Phone phone = new Phone();
        phone.start("FilterActivity");
        phone.click("imageFilterhhBtn");
        phone.click("imageFilterhhBtn");
        phone.click("imageBtnAccept");
        // Accepting with no type selected stores 16383, the value for all types, instead of 0.
        assertEquals(16383, MyApp.globalFilter);
    }

    @Test
    public void asksForTheBirthdateOnlyWhenTheServerHasNone() throws Exception {
        // The session count is set to 3 before the map opens, and bob has no birthdate on the
        // server, so the dialog is shown on top of the map.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.raltavel.around", 0).edit()
                .putInt("birthdateSessions", 3).commit();
        Phone phone = Session.map("bob@banter.example", 37.7651, -122.4216);
        assertEquals(BirthdateDialog.class, phone.top().getClass());
    }

    // ---- the rules the map rests on ----

    private static void params(String... fieldValues) {
        // Replaces the whole parameter list; values come in field, value pairs, and an odd number
        // of arguments ends in an ArrayIndexOutOfBoundsException on the missing value.
        MyApp.globalListParameters = new ArrayList<Parameters>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            Parameters p = new Parameters();
            // The admin field is filed under the "users" parameter name and every other field
            // under "general".
            p.name = fieldValues[i].equals("admin") ? "users" : "general";
            p.field = fieldValues[i];
            p.value = fieldValues[i + 1];
            MyApp.globalListParameters.add(p);
        }
    }

    /** The device's clock shows hh:mm (its time zone moves). */
    private static void clockAt(int hh, int mm) {
        // Works out a zone offset that makes local time read hh:mm now: today's UTC time of day is
        // now % day, and the target minus it is the offset. Adding 2 * day keeps the sum positive
        // before the modulo, and the result is then moved into the range of -12 h to +12 h. For
        // example, at 10:00 UTC with a target of 23:30, (84600000 - 36000000 + 172800000) %
        // 86400000 = 48600000, which is over half a day, so the offset becomes -37800000 (-10.5 h)
        // and local time reads 23:30 of the day before.
        long day = 24 * 3600000L;
        long offset = ((hh * 60 + mm) * 60000L - System.currentTimeMillis() % day + 2 * day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private static int status(String start, String end) {
        // Builds an event from 24-hour times, turning them into the am/pm strings that
        // Utils.calculateStatus reads.
        Event e = new Event();
        e.start = Utils.from24h2ampm(start);
        e.end = Utils.from24h2ampm(end);
        return Utils.calculateStatus(e);
    }

    @Test
    public void statusFollowsTheClockThroughMidnightUntilTheDayLimit() {
        // With the day limit at 04:00, the cases show 2 for an event in progress, 1 for one yet to
        // start and 0 for one that has ended, with times after midnight counted as part of the
        // night before.
        params("day_limit", "0400");
        clockAt(23, 30);
        assertEquals(2, status("22:00", "00:30"));
        assertEquals(1, status("23:50", "02:00"));
        assertEquals(0, status("18:00", "23:00"));
        clockAt(0, 40);
        assertEquals(2, status("23:00", "01:12"));
        assertEquals(1, status("00:50", "03:00"));
        assertEquals(0, status("22:00", "00:30"));
        clockAt(3, 30);
        // At 03:30 an event that ended at 03:00 is over, but one lasting until 03:45 is still on.
        assertEquals(0, status("22:00", "03:00"));
        assertEquals(2, status("22:00", "03:45"));
        clockAt(4, 30);
        // At 04:30, past the 04:00 day limit, the same 22:00 to 03:00 event is read as the coming
        // night's and yields 1 again.
        assertEquals(1, status("22:00", "03:00"));
        assertEquals("12:30am", Utils.from24h2ampm("00:30"));
        assertEquals("12:30pm", Utils.from24h2ampm("12:30"));
    }

    @Test
    public void anEndInTheNoonHourExpiresAndADistanceShowsItsFirstDecimal() {
        // At 13:00 an end of 12:30pm falls in the noon hour and is already past, so the event
        // counts as expired.
        clockAt(13, 0);
        Event e = new Event();
        e.end = "12:30pm";
        assertTrue(new Utils().expired(e));
        // parteDecimal keeps only the first digit after the point: 1.5 gives 5, and 0.25 gives 2.
        assertEquals("5", Utils.parteDecimal("1.5"));
        assertEquals("2", Utils.parteDecimal("0.25"));
        assertFalse(Utils.is_percentage("12.5"));
    }

    @Test
    public void aScenesOrMediaAnswerThatIsNotOkArrivesWithItsReason() throws Exception {
        Session.splash(new Phone());
        final java.util.Map<String, String> errors = new java.util.HashMap<String, String>();
        PostRequester.PostResponder responder = new PostRequester.PostResponder() {
            public void handlePostResponse(String tag, JSONObject result, String errorMsg) { errors.put(tag, errorMsg); }
            public void handlePostResponse(String tag, String result, String errorMsg) { }
        };
        // The registered path answers with JSON whose response field is "error", so the scenes
        // request gets JSON that is not OK.
        Backend.register("not_ok", r -> new JSONObject().put("response", "error"));
        // The last constructor argument is the tag handed back to the responder, so errors are
        // keyed by "scenes" and "media".
        new PostRequester("not_ok", new JSONObject(), true, responder, "scenes").sendAsyncPOSTgetEvents();
        // No handler is registered for this path, so the media request gets no JSON at all.
        new PostRequester("no_such_path", new JSONObject(), true, responder, "media").AsyncPOSTgetMedia();
        // settle lets both asynchronous requests call back before the map of errors is read.
        new Phone().settle();
        assertEquals("Response not OK", errors.get("scenes"));
        assertEquals("No JSON structure returned from server", errors.get("media"));
    }

    @Test
    public void occupancyPinsFollowLevelAgeAndAdmins() throws Exception {
        // Ages are set against these limits as seconds: 30 minutes (1800) is under color_limit
        // 3600, 2 hours (7200) is between the two limits and 11 hours (39600) is past gray_limit
        // 36000. occupancy_legacy_4 maps the "busy" report to level 4 pins.
        params("color_limit", "3600", "gray_limit", "36000", "occupancy_legacy_4", "busy", "admin", "admin@banter.example");
        UserManager.getInstance().currentUser = new User(user("ann@banter.example"));
        Event venue = new Event();
        venue.type = "occupancy";
        venue.char1 = "occupancy";
        venue.val1 = "busy";
        long now = System.currentTimeMillis();
        venue.occ_timestamp = Store.gmt(now - 1800000);
        assertEquals("On", MyApp.statusAccordingToAge(venue.occ_timestamp));
        // The boolean picks the small or the large pin of the same level.
        assertEquals(R.drawable.pinoc4small, MyApp.getOccupancyPic2(venue, false));
        assertEquals(R.drawable.pinoc4, MyApp.getOccupancyPic2(venue, true));
        venue.occ_timestamp = Store.gmt(now - 2 * 3600000);
        assertEquals("Off", MyApp.statusAccordingToAge(venue.occ_timestamp));
        // Past the colour limit the level stays 4 but the pin turns gray.
        assertEquals(R.drawable.pinoc4smallg, MyApp.getOccupancyPic2(venue, false));
        venue.occ_timestamp = Store.gmt(now - 11 * 3600000);
        assertEquals("None", MyApp.statusAccordingToAge(venue.occ_timestamp));
        // Past the gray limit there is no pin at all, shown by the 0 resource.
        assertEquals(0, MyApp.getOccupancyPic2(venue, false));

        Event unreported = new Event();
        unreported.type = "occupancy";
        // A venue whose type_ext is "0" has no report and is hidden for an ordinary user.
        unreported.type_ext = "0";
        assertFalse(MyApp.occupancyShowable(unreported, 2, ""));
        // The email differs from the admin parameter only in case, yet it still counts as the
        // admin.
        UserManager.getInstance().currentUser = new User(user("Admin@banter.example"));
        assertTrue(MyApp.occupancyShowable(unreported, 2, ""));
        // For the admin the unreported venue gets a level 0 pin in red.
        assertEquals(R.drawable.pinoc0smallred, MyApp.getOccupancyPic2(unreported, false));
    }

    @Test
    public void filterFlagsGoToBitsAndBack() {
        // Clearing two flags and writing removes just their bits, 256 for ld and 4 for oc3, from
        // the all-on 16383.
        MyApp.ldStatus = false;
        MyApp.oc3Status = false;
        MyApp.writeFilters();
        assertEquals(16383 - 256 - 4, MyApp.globalFilter);

        // Reading back 8192 | 16 turns on only the hh and oc1 flags and leaves every other flag
        // off.
        MyApp.globalFilter = 8192 | 16;
        MyApp.readFilters();
        assertTrue(MyApp.hhStatus && MyApp.oc1Status);
        assertFalse(MyApp.ftStatus || MyApp.lbStatus || MyApp.lsStatus || MyApp.dcStatus || MyApp.ldStatus
                || MyApp.krStatus || MyApp.omStatus || MyApp.tnStatus || MyApp.oc2Status || MyApp.oc5Status);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void boxesAndSupportedAreasIncludeTheirEdges() throws Exception {
        // Loc11 is the north-west corner and Loc22 the south-east one; a point on the corner
        // itself counts as inside.
        MyApp.currentBoxLoc11 = at(37.80, -122.45);
        MyApp.currentBoxLoc22 = at(37.75, -122.40);
        assertTrue(MyApp.inBox(at(37.7651, -122.4216)));
        assertTrue(MyApp.inBox(at(37.80, -122.40)));
        // 37.8003 lies just north of the box and -122.3930 lies east of it, so both are out.
        assertFalse(MyApp.inBox(at(37.8003, -122.4101)));
        assertFalse(MyApp.inBox(at(37.77, -122.3930)));
        assertFalse(MyApp.inBox(null));

        SupportedArea sf = new SupportedArea();
        // The supported area is built from the backend's first stored area, which holds the San
        // Francisco point but not the Los Angeles one.
        sf.fromJSON(Backend.store().areas.get(0));
        MyApp.globalListSupportedAreas = new ArrayList<SupportedArea>();
        MyApp.globalListSupportedAreas.add(sf);
        assertTrue(MyApp.inSupportedArea(at(37.7651, -122.4216)));
        assertFalse(MyApp.inSupportedArea(at(34.05, -118.24)));
    }
}
