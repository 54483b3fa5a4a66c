/*
 * Drives the in-app prompts (the mini poll, the rating and the birthdate dialog) on a simulated
 * phone. Each test checks what the screen shows and what reached Backend: Prompts.pollAnswers,
 * Prompts.ratings and the stored user. setUp resets Backend, clears the signed-in user and grants
 * location, so that map() can sign in and open the map with a known position. Counters in the
 * "com.raltavel.around" preferences decide when a prompt appears. Tests either seed a counter
 * before map() to force a prompt, or call MapActivity's check methods directly and settle the
 * phone to watch a counter cross its threshold.
 */
package com.raltavel.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.around.Feed;
import com.raltavel.around.MapActivity;
import com.raltavel.around.Session;
import com.raltavel.around.ShowImage;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;
import standin.backend.Prompts;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class PromptsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the prompt counters are kept in; tests both seed it and read it
     * back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.raltavel.around", 0);

    @Before
    public void setUp() {
        Backend.start();
        // With Backend emptied, index 0 of each Prompts list in the asserts is this test's own
        // submission.
        Backend.reset();
        // UserManager is a shared instance, so a user signed in by an earlier test would otherwise
        // still be current here.
        UserManager.getInstance().currentUser = null;
        // Granted up front so the map can read the device position, which the rating test expects
        // to find in what is sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Bob signed in (as after a login) in San Francisco: the map, with what its first load opened
     * (a first load that ends under the feed goes on when the map is back).
     */
    private static Phone map() throws Exception {
        return Session.map("bob@banter.example", 37.7651, -122.4216);
    }

    /**
     * Backs out only when a Feed is on top, because map()'s first load may leave one open. It
     * returns the same phone so that a call can chain on it, as the birthdate test does.
     */
    private static Phone closeFeed(Phone phone) {
        if (phone.top() instanceof Feed) {
            phone.back();
        }
        return phone;
    }

    @Test
    public void theMiniPollAsksTheServersQuestionAndSendsTheAnswer() throws Exception {
        // Seeded at 5, the count the poll test reaches without a poll, so the check made by
        // map()'s first load is the one that shows the poll.
        prefs.edit().putInt("counterrateversion", 5).commit();
        Phone phone = map();
        assertEquals(MinipollDialog.class, phone.top().getClass());
        assertEquals("What do you use Banter for most?", ((TextView) phone.top().findViewById(R.id.textQuestion)).getText().toString());
        phone.click("textSkipSubmit"); // nothing chosen yet
        assertEquals(MinipollDialog.class, phone.top().getClass());
        // The dialog stays on top and only toasts, so a submit needs a choice first.
        assertTrue(phone.toasts().contains("Please select a value"));

        // Clicks go by visible text here: the answer row first, then the submit button.
        phone.click("Seeing how busy a place is");
        phone.click("SUBMIT");
        assertFalse(phone.top() instanceof MinipollDialog);
        JSONObject answer = Prompts.pollAnswers.get(0);
        assertEquals("bob@banter.example", answer.getString("username"));
        assertEquals("Seeing how busy a place is", answer.getString("answer"));
    }

    @Test
    public void theRatingGoesToTheServerWithTheDevicesLocation() throws Exception {
        Phone phone = map();
        // Opening Chats may show a ShowImage screen first, which is backed out of before going on
        // to Points.
        phone.click("Chats");
        if (phone.top() instanceof ShowImage) {
            phone.back();
        }
        phone.click("Points");
        ListView actions = (ListView) phone.top().findViewById(R.id.listAvailableActions);
        // Builds each row's view from the adapter until its textAction reads "Give us Feedback".
        // The loop has no upper bound, so it relies on that row being in the list.
        int feedback = 0;
        while (!((TextView) actions.getAdapter().getView(feedback, null, actions).findViewById(R.id.textAction)).getText()
                .toString().equals("Give us Feedback")) {
            feedback++;
        }
        // Tapping that row is what opens RateDialog, as the next assert checks.
        phone.item("listAvailableActions", feedback, null);
        assertEquals(RateDialog.class, phone.top().getClass());
        phone.click("textSkipSubmit"); // no stars yet
        assertEquals(RateDialog.class, phone.top().getClass());
        assertTrue(phone.toasts().contains("Please select a value"));

        phone.type("ratingBar", "4");
        phone.click("SUBMIT");
        assertFalse(phone.top() instanceof RateDialog);
        assertTrue(phone.toasts().contains("Rating successfully Sent. Thanks"));
        JSONObject rating = Prompts.ratings.get(0);
        assertEquals("bob@banter.example", rating.getString("user"));
        // The score goes out as the float's string form, so four stars gives "4.0", not "4".
        assertEquals("4.0", rating.getString("score"));
        // Latitude and longitude match the position map() signed in with, which shows the device
        // location is what is sent.
        assertEquals("37.7651", rating.getString("latitude"));
        assertEquals("-122.4216", rating.getString("longitude"));
    }

    @Test
    public void aRatingWithoutAKnownLocationIsSentWithoutOne() throws Exception {
        Phone phone = new Phone();
        Session.splash(phone);
        Session.signIn("bob@banter.example");
        // Cleared after sign-in, and RateDialog is started directly, so no map load can set a
        // position again first.
        MyLocationManager.getInstance().clearMyLocation();
        phone.start("RateDialog");
        phone.type("ratingBar", "4");
        phone.click("SUBMIT");
        assertTrue(phone.toasts().contains("Rating successfully Sent. Thanks"));
        // The keys are left out entirely rather than sent empty.
        assertFalse(Prompts.ratings.get(0).has("latitude"));
    }

    @Test
    public void theBirthdateIsSavedAndThenNoLongerAsked() throws Exception {
        // Seeded at 3, so map()'s load counts as the fourth session and the dialog appears on the
        // first screen.
        prefs.edit().putInt("birthdateSessions", 3).commit(); // the fourth session
        Phone phone = map();
        assertEquals(BirthdateDialog.class, phone.top().getClass());
        // A day the month does not have is refused with the format toast, and the dialog stays.
        phone.type("editBirthdate", "02/30/1992"); // no such day
        phone.click("textSave");
        assertTrue(phone.toasts().contains("Please enter your birthdate as MM/DD/YYYY"));
        phone.type("editBirthdate", "04/17/1992");
        phone.click("textSave");
        assertFalse(phone.top() instanceof BirthdateDialog);
        // The date is typed month first but stored by Backend in year-month-day form.
        assertEquals("1992-04-17", Backend.store().user("bob@banter.example").getString("birthdate"));

        MapActivity map = (MapActivity) closeFeed(phone).top();
        // The counter is put back to 3. The next check would then ask again, if only the local
        // count decided.
        prefs.edit().putInt("birthdateSessions", 3).commit(); // even where the app forgot: the server has it
        map.checkBirthdate();
        phone.settle();
        assertEquals(MapActivity.class, phone.top().getClass());
        // The counter ends at 999, not 4, after the check found the birthdate already on the
        // server.
        assertEquals(999, prefs.getInt("birthdateSessions", 0));
    }

    // ---- the rules the prompts rest on ----

    @Test
    public void theBirthdateIsAskedFromTheFourthSessionOn() throws Exception {
        // map()'s load counts session 1. The two checks below bring the count to 3 with no dialog,
        // and the third check, the fourth session, shows it. settle() lets the work the checks
        // posted run before top() is read.
        Phone phone = map(); // the first session
        MapActivity map = (MapActivity) phone.top();
        map.checkBirthdate();
        map.checkBirthdate();
        phone.settle();
        assertEquals(MapActivity.class, phone.top().getClass());
        assertEquals(3, prefs.getInt("birthdateSessions", 0));
        map.checkBirthdate();
        phone.settle();
        assertEquals(BirthdateDialog.class, phone.top().getClass());
    }

    @Test
    public void thePollComesWhenTheCounterReachesTheTriggerForANewerVersionOnly() throws Exception {
        // The load counts 1 and the four checks bring it to 5, still with no poll. The next check,
        // made at 5, shows the poll and saves the version it asked for as rateversion.
        Phone phone = map(); // the first load counts 1
        MapActivity map = (MapActivity) phone.top();
        for (int i = 0; i < 4; i++) {
            map.checkInAppRate();
        }
        phone.settle();
        assertEquals(MapActivity.class, phone.top().getClass());
        assertEquals(5, prefs.getInt("counterrateversion", 0));
        map.checkInAppRate();
        phone.settle();
        assertEquals(MinipollDialog.class, phone.top().getClass());
        assertEquals("2016010100", prefs.getString("rateversion", ""));

        phone.back();
        for (int i = 0; i < 6; i++) {
            map.checkInAppRate(); // this version was asked: nothing counts
        }
        phone.settle();
        assertEquals(MapActivity.class, phone.top().getClass());
        // Read with a default of -1, so the assert proves the counter was written as 0 and kept
        // there, and not merely left absent.
        assertEquals(0, prefs.getInt("counterrateversion", -1));
    }
}
