/*
 * Tests the Discoverer event list on a simulated phone against a local Backend. Before each test
 * the store is reset, the session passes the splash, Cara is set as the current user and five San
 * Francisco events are moved to the present. The screen tests open Discoverer through the area
 * picker and its tutorial, then check paging, the Today and Later modes, area changes, RSVP
 * toggling mirrored in RsvpCache, sharing, buying and the chats entry. The remaining tests call
 * pieces directly: addDayOfWeekCells on a hand-built list, RsvpCache persistence,
 * ListOfAreas.orderList and MyApp.inSupportedArea.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.managers.RsvpCache;
import com.raltavel.managers.UserManager;
import com.raltavel.models.SupportedArea;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import standin.backend.Backend;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class DiscovererTest {
    Phone phone;

    @Before
    public void setUp() {
        Backend.start();
        // Reset runs after start so each test begins from the seeded store, whatever an earlier
        // test changed.
        Backend.reset();
        phone = new Phone();
        Session.splash(phone);
        User cara = new User();
        cara.email = "cara@banter.example";
        cara.first_name = "Cara";
        // Set in memory so the RSVP requests carry Cara's email, which the RSVP test then looks
        // for among the event's attendees.
        UserManager.getInstance().currentUser = cara;
        // San Francisco's events 1001..1005 on now, in id order, so that today holds two pages
        long now = System.currentTimeMillis();
        for (int id = 1001; id <= 1005; id++) {
            // Starts are one hour ago plus the id in milliseconds, so they differ and rise with
            // the id: 1001 starts at now - 3598999 ms and 1005 at now - 3594995 ms, while every
            // end lies an hour ahead.
            Backend.store().events.get(id).start = now - 3600000L + id;
            Backend.store().events.get(id).end = now + 3600000L;
        }
    }

    /** No location fix yet: Discoverer asks for the area first (over its tutorial); returns the list. */
    private Discoverer openIn(String area) {
        phone.start("Discoverer");
        assertEquals(ListOfAreas.class, phone.top().getClass());
        phone.click(area);
        // The tutorial image covers Discoverer on first use; tapping imageTutorial dismisses it.
        assertEquals(ShowImage.class, phone.top().getClass());
        phone.click("imageTutorial");
        // The cast fails the test if anything other than Discoverer is on top after the tutorial.
        return (Discoverer) phone.top();
    }

    /**
     * Regular cells appear by event name and any other cell as its day in brackets, e.g.
     * "[Saturday]", so one assertion checks both the order and where the separators fall.
     */
    private ArrayList<String> rows(Discoverer d) {
        ArrayList<String> names = new ArrayList<String>();
        for (Discoverer.DiscovererCell c : d.listOfEventsArray) {
            names.add(c.typeOfCell.equals("regular") ? c.textEventName : "[" + c.dayOfWeek + "]");
        }
        return names;
    }

    @Test
    public void listsTheChosenAreasEventsPageByPageThenLaterThenAnotherArea() {
        // Count of plain-HTTP requests before the screen opens, compared after the pictures load.
        int plain = Backend.plainRequests();
        Discoverer d = openIn("San Francisco");
        // The first page holds four rows; the fifth event arrives only after scrolling to the end.
        assertEquals(Arrays.asList("Happy Hour", "Pub Trivia", "The Fog Horns", "Natural Wine Flight"), rows(d));
        assertTrue(phone.screen().contains("Happy Hour | The Foggy Pint"));

        // A null view id brings row 3 into view without tapping anything in it.
        phone.item("listDiscoverer", 3, null); // scrolled to the end: the next page goes after the first
        assertEquals(Arrays.asList("Happy Hour", "Pub Trivia", "The Fog Horns", "Natural Wine Flight", "DJ Nightshift"), rows(d));

        phone.advance(200); // Volley hands out the pictures in batches
        ImageView picture = (ImageView) d.listDiscoverer.getChildAt(0).findViewById(R.id.imagePicture);
        assertEquals(72, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight()); // the generic picture
        assertEquals("the attendees' pictures go over TLS", plain, Backend.plainRequests());

        // The right arrow switches to Later, which lists upcoming events and drops the ones on
        // now.
        phone.click("textArrowRight");
        assertEquals("Later", d.textMode.getText().toString());
        assertTrue(rows(d).contains("Karaoke Night"));
        assertFalse(rows(d).contains("Happy Hour"));

        // Event 1006 starts now, so Oakland's list shows it under Today.
        Backend.store().events.get(1006).start = System.currentTimeMillis();
        phone.click("imageGlobeLeft");
        phone.click("Oakland");
        assertEquals(Arrays.asList("Open Mic"), rows(d));
        // Choosing another area puts the mode back to Today.
        assertEquals("Today", d.textMode.getText().toString());

        // On the second visit the area choice leads straight to Discoverer, so the tutorial is not
        // shown again.
        phone.back(); // the tutorial came once
        phone.start("Discoverer");
        phone.click("San Francisco");
        assertEquals(Discoverer.class, phone.top().getClass());

        // No area picked, nothing loaded: the arrow still switches to later
        phone.start("Discoverer");
        phone.back();
        phone.click("textArrowRight");
        assertEquals("Later", ((Discoverer) phone.top()).textMode.getText().toString());
    }

    @Test
    public void rsvpCountsAndListsTheUserUnRsvpTakesItBackShareAndBuyHandOn() {
        Discoverer d = openIn("San Francisco");
        // Row 0 is Happy Hour, event 1001.
        phone.item("listDiscoverer", 0, "imageRsvpButton");
        assertTrue(Backend.store().events.get(1001).attendees.contains("cara@banter.example"));
        // A fresh RsvpCache sees the RSVP, so the cache outlives the instance that wrote it.
        assertTrue(new RsvpCache().wasRSVPed("1001"));
        TextView count = (TextView) d.listDiscoverer.getChildAt(0).findViewById(R.id.textRsvpCount);
        // The two seeded attendees plus Cara give 3; the second tap below brings it back to 2.
        assertEquals("3 RSVP'ed", count.getText().toString());

        phone.click("Share");
        // The share intent goes to the system rather than to an app screen, so it is read from the
        // phone's captured intents.
        Intent share = phone.systemIntents().get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Happy Hour\nwww.banter.example/events/view/1001"));

        phone.item("listDiscoverer", 0, "imageListOfAttendees");
        assertEquals(ListOfAttendees.class, phone.top().getClass());
        // Cara is listed first, ahead of the attendees who were already there.
        assertTrue(phone.screen().contains("[0] Avatar | Cara Diaz\n    [1] Avatar | Bob Stone\n    [2] Avatar | Ann Lee"));
        phone.back();

        phone.item("listDiscoverer", 0, "imageRsvpButton");
        assertEquals("2 RSVP'ed", count.getText().toString());
        assertFalse(Backend.store().events.get(1001).attendees.contains("cara@banter.example"));
        assertFalse(new RsvpCache().wasRSVPed("1001"));

        // Row 3's buy button opens the event's website in WebViewActivity through the
        // websiteToLoad extra.
        phone.item("listDiscoverer", 3, "imageBuyButton"); // Natural Wine Flight
        assertEquals(WebViewActivity.class, phone.top().getClass());
        assertEquals("http://www.missionvinoteca.example/flight", phone.top().getIntent().getStringExtra("websiteToLoad"));
    }

    @Test
    public void rsvpFromNoneShowsOneAndItsChatButtonOpensTheChats() {
        Discoverer d = openIn("San Francisco");
        phone.item("listDiscoverer", 1, "imageRsvpButton"); // Pub Trivia: nobody yet
        TextView count = (TextView) d.listDiscoverer.getChildAt(1).findViewById(R.id.textRsvpCount);
        // From zero attendees the count becomes the singular "1 RSVP'ed".
        assertEquals("1 RSVP'ed", count.getText().toString());
        phone.click("Chat");
        phone.click("imageTutorial"); // the chats' own first-time tutorial
        assertEquals(ChatsOpen.class, phone.top().getClass());
    }

    @Test
    public void dayOfWeekCellsSeparateEachChangeOfDay() {
        // The activity is only built, not created, so nothing is loaded and the list is filled by
        // hand.
        Discoverer d = Robolectric.buildActivity(Discoverer.class).get();
        d.listOfEventsArray = new ArrayList<Discoverer.DiscovererCell>();
        for (String day : new String[] {"Friday", "Friday", "Saturday", "Friday"}) {
            Discoverer.DiscovererCell c = d.new DiscovererCell();
            // Each name is the first three letters of its day, which shows which day the cell
            // belongs to.
            c.textEventName = day.substring(0, 3);
            c.dayOfWeek = day;
            d.listOfEventsArray.add(c);
        }
        d.addDayOfWeekCells();
        // A bracketed day goes in front of a cell whose day differs from the one before it:
        // Friday, Friday, Saturday, Friday yields separators before the Saturday and before the
        // last Friday, and none before the first cell.
        assertEquals(Arrays.asList("Fri", "Fri", "[Saturday]", "Sat", "[Friday]", "Fri"), rows(d));
    }

    @Test
    public void rsvpCacheKeepsEachEventIdExactlyAndRemovesEveryCopy() {
        RsvpCache cache = new RsvpCache();
        cache.addRSVP("1001");
        // Adding the same id twice keeps a duplicate, which un-RSVP must also clear.
        cache.addRSVP("1001");
        cache.addRSVP("12");
        assertTrue(new RsvpCache().wasRSVPed("1001"));
        // "100" and "1" are prefixes of "1001" and "1" is a prefix of "12", yet neither counts, so
        // ids match whole.
        assertFalse(cache.wasRSVPed("100"));
        assertFalse(cache.wasRSVPed("1"));

        cache.addUnRSVP("1001");
        assertFalse(new RsvpCache().wasRSVPed("1001"));
        assertTrue(new RsvpCache().wasRSVPed("12"));

        // clearCache drops every id, checked through a fresh instance.
        cache.clearCache();
        assertFalse(new RsvpCache().wasRSVPed("12"));
    }

    private SupportedArea area(String description) {
        SupportedArea a = new SupportedArea();
        // entityId is just the lower-cased name; only description matters to the ordering checked
        // below.
        a.entityId = description.toLowerCase();
        a.description = description;
        return a;
    }

    @Test
    public void areasAreSortedByNameWhateverTheirCaseAndLetters() {
        ListOfAreas l = Robolectric.buildActivity(ListOfAreas.class).get();
        ArrayList<String> names = new ArrayList<String>();
        for (SupportedArea a : l.orderList(new ArrayList<SupportedArea>(Arrays.asList(
                area("Zürich"), area("oakland"), area("Zz Top"), area("New York"), area("Århus"))))) {
            names.add(a.description);
        }
        // Case is ignored, so "oakland" falls between "New York" and "Zz Top", while accented
        // letters sort after plain ones: "Zz" before "Zü", and "Århus" last.
        assertEquals(Arrays.asList("New York", "oakland", "Zz Top", "Zürich", "Århus"), names);
    }

    private Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void theAreaCheckFindsTheBoxThePlaceIsIn() {
        assertTrue(MyApp.inSupportedArea(at(37.7651, -122.4216))); // San Francisco
        assertTrue(MyApp.inSupportedArea(at(37.8357, -122.2626))); // Oakland
        // A point near the corner of San Francisco's box still counts as inside.
        assertTrue(MyApp.inSupportedArea(at(37.85, -122.55))); // San Francisco's corner
        assertFalse(MyApp.inSupportedArea(at(38.5816, -121.4944))); // Sacramento
        // San Francisco's latitude with the longitude's sign flipped falls in no box.
        assertFalse(MyApp.inSupportedArea(at(37.7651, 122.4216)));
    }
}
