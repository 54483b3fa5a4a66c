/*
 * Exercises the radar screens (the people grid, the people list, the venue list and the chatters)
 * against the local backend, after parameters load as the splash loads them and a user signs in.
 * The rows helper turns each adapter item into a nickname or a venue name and adds "+" when its
 * inMyRadar is set. An expected string such as "[cdiaz+, bobby, maria, admin]" therefore shows
 * both the order and radar membership. The tests cover search filtering, paging, shared places,
 * opening a direct message, admin-only hotspots and how radar changes are batched and sent when a
 * screen is left.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.thebanterapp.banter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;
import standin.phone.HostRunner;
import standin.phone.Phone;

/** The radar of people and venues, shared places, a direct message from the radar. */
@RunWith(HostRunner.class)
public class RadarTest {
    Phone phone;

    @Before
    public void setUp() throws Exception {
        // Order matters: splash needs the phone to settle its parameter load, and signIn then sets
        // only the in-memory user, without storing UserData.
        Backend.start();
        Backend.reset();
        phone = new Phone();
        Session.splash(phone);
        Session.signIn("ann@banter.example");
    }

    /** Each row of the list with that id, as the row's text fields joined. */
    private List<String> rows(int listId) {
        // Items come from adapter data, not from views, so every row counts whether it is laid out
        // or not.
        AdapterView<?> list = (AdapterView<?>) phone.top().findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // The cell types differ by screen; grid cells carry no "+" mark, and any other item is
            // cast to a shared-places VenueCell, so an unexpected type throws ClassCastException.
            rows.add(o instanceof ListOfRadarPeople2.PeopleCell ? ((ListOfRadarPeople2.PeopleCell) o).nickname
                    : o instanceof ListOfRadarPeople.PeopleCell ? ((ListOfRadarPeople.PeopleCell) o).nickname
                    + (((ListOfRadarPeople.PeopleCell) o).inMyRadar ? "+" : "")
                    : o instanceof ListOfRadarVenues.VenueCell ? ((ListOfRadarVenues.VenueCell) o).name
                    + (((ListOfRadarVenues.VenueCell) o).inMyRadar ? "+" : "")
                    : ((ListOfSharedPlaces.VenueCell) o).name);
        }
        return rows;
    }

    /** The people grid, from the chats' red button, past the tutorials of both screens. */
    private void openGrid() {
        // A tutorial image may cover the chats and is closed if present; the grid's own tutorial
        // must appear after the red button and is closed too.
        phone.start("ChatsOpen");
        if (phone.top() instanceof ShowImage) phone.back();
        phone.click("textRedButton");
        assertTrue(phone.top() instanceof ShowImage);
        phone.back();
    }

    @Test
    public void theGridShowsSharedPlacesFindsAPersonAndOpensADirectMessage() throws Exception {
        // The number of requests sent without TLS so far; it must be unchanged at the end.
        int plain = Backend.plainRequests();
        openGrid();
        assertEquals("[cdiaz, bobby, maria, admin]", rows(R.id.listOfPeople).toString());
        // The shared marker of the second person opens the places they share, two here.
        phone.item("listOfPeople", 1, "textShared");
        assertEquals("[The Foggy Pint, Mission Vinoteca]", rows(R.id.listOfVenues).toString());
        phone.back();
        // Tapping a nickname opens Profile in other_user mode with that person's email.
        phone.item("listOfPeople", 1, "textNickname");
        assertEquals(Profile.class, phone.top().getClass());
        assertEquals("other_user", phone.top().getIntent().getStringExtra("mode"));
        assertEquals("bob@banter.example", phone.top().getIntent().getStringExtra("email"));
        phone.back();

        // No loaded person matches, and More results asks the backend, which finds one more
        // person.
        phone.type("editSearch", "park");
        assertEquals("[]", rows(R.id.listOfPeople).toString());
        phone.click("textMoreResults");
        assertEquals("[danp]", rows(R.id.listOfPeople).toString());
        // The chat button opens Chat with the person's name and their direct message id.
        phone.item("listOfPeople", 0, "textChat");
        assertEquals(Chat.class, phone.top().getClass());
        assertEquals("Dan Park", phone.top().getIntent().getStringExtra("chat_name"));
        assertEquals("502", phone.top().getIntent().getStringExtra("directmessage_id"));
        assertEquals("the pictures and the direct message go over TLS", plain, Backend.plainRequests());
    }

    @Test
    public void anAddedVenueIsOnTheRadarNextTime() {
        phone.start("ListOfRadarVenues");
        // The marked venue comes first; after adding the third row and leaving through Back, both
        // marked venues come first on the next open.
        assertEquals("[Mission Vinoteca+, The Foggy Pint, Bay Lights Lounge, North Beach Social]",
                rows(R.id.listOfVenues).toString());
        phone.item("listOfVenues", 2, "imageCheckAdd");
        phone.click("Back");

        phone.start("ListOfRadarVenues");
        assertEquals("[Bay Lights Lounge+, Mission Vinoteca+, The Foggy Pint, North Beach Social]",
                rows(R.id.listOfVenues).toString());
    }

    @Test
    public void aPersonPickedFromTheChattersOpensTheirDirectMessage() {
        phone.start("ListOfChatters");
        // The chat image on the second row opens that person's direct message, with its earlier
        // messages shown.
        phone.item("listOfPeople", 1, "imageChatWith");
        assertEquals(Chat.class, phone.top().getClass());
        assertEquals("bob@banter.example", phone.top().getIntent().getStringExtra("email"));
        assertEquals("501", phone.top().getIntent().getStringExtra("directmessage_id"));
        assertTrue(phone.screen().contains("Trivia tomorrow?"));
    }

    @Test
    public void onlyAnAdminMarksAHotspot() throws Exception {
        phone.start("ListOfRadarVenues");
        // For an ordinary user the hotspot icon of the first row is INVISIBLE; after an admin taps
        // the second row's icon, scene 102 in the store is marked.
        assertEquals(View.INVISIBLE, ((AdapterView<?>) phone.top().findViewById(R.id.listOfVenues))
                .getChildAt(0).findViewById(R.id.imageHotspot).getVisibility());
        phone.click("Back");

        Session.signIn("admin@banter.example");
        phone.start("ListOfRadarVenues");
        phone.item("listOfVenues", 1, "imageHotspot");
        assertTrue(Backend.store().scenes.get(102).optBoolean("hotspot"));
    }

    @Test
    public void theSearchBoxWaitsForAListThatHasNotCome() {
        // With the backend stopped no list ever arrives, and typing in each screen's search must
        // leave that screen open; the finally block restarts the backend even if an assertion
        // fails.
        Backend.stop();
        try {
            for (String screen : new String[] {"ListOfRadarPeople2", "ListOfRadarPeople", "ListOfChatters", "ListOfRadarVenues"}) {
                phone.start(screen);
                if (phone.top() instanceof ShowImage) phone.back();
                phone.type("editSearch", "ma");
                assertEquals(screen, phone.top().getClass().getSimpleName());
            }
        } finally {
            Backend.start();
        }
    }

    // ---- the rules the radar rests on ----

    @Test
    public void theSearchBoxFiltersByNicknameAndNamesAndWidensWhenShortened() {
        openGrid();
        // Matching ignores case, spans nickname and names ("bob st" finds one person), and each
        // new text searches the whole list, so a shorter text widens the result.
        phone.type("editSearch", "ma");
        assertEquals("[maria]", rows(R.id.listOfPeople).toString());
        phone.type("editSearch", "st"); // typed over: not only among the last matches
        assertEquals("[bobby]", rows(R.id.listOfPeople).toString());
        phone.type("editSearch", "m");
        assertEquals("[maria, admin]", rows(R.id.listOfPeople).toString());
        phone.type("editSearch", "");
        phone.type("editSearch", "bob st");
        assertEquals("[bobby]", rows(R.id.listOfPeople).toString());
        phone.type("editSearch", "DIAZ");
        assertEquals("[cdiaz]", rows(R.id.listOfPeople).toString());
    }

    @Test
    public void aNextPageAddsToTheGridAndKeepsItsPlace() {
        openGrid();
        // Opening the last row of the first page loads the next page, and after going back the
        // fifth item, at index 4, opens its own profile.
        phone.item("listOfPeople", 3, "textNickname");
        phone.back();
        assertEquals("[cdiaz, bobby, maria, admin, danp]", rows(R.id.listOfPeople).toString());
        phone.item("listOfPeople", 4, "textNickname");
        assertEquals("dan@banter.example", phone.top().getIntent().getStringExtra("email"));
    }

    @Test
    public void onlyTheLatestChangeOfEachPersonIsSentWhenLeaving() throws Exception {
        phone.start("ListOfRadarPeople");
        // Only the first person starts on the radar; the rows are then toggled 0, 1, 2 and 1
        // again.
        assertEquals("[cdiaz+, bobby, maria, admin]", rows(R.id.listOfPeople).toString());
        phone.item("listOfPeople", 0, "imageCheckAdd");
        phone.item("listOfPeople", 1, "imageCheckAdd");
        phone.item("listOfPeople", 2, "imageCheckAdd");
        phone.item("listOfPeople", 1, "imageCheckAdd");
        // One entry per person: row 1's later remove replaces its earlier add and moves to the
        // end, giving cara remove, maria add, bob remove.
        assertEquals("[{\"operation\":\"remove\",\"entity_id\":\"cara@banter.example\"},"
                + "{\"operation\":\"add\",\"entity_id\":\"maria.santos@mail.example\"},"
                + "{\"operation\":\"remove\",\"entity_id\":\"bob@banter.example\"}]",
                ((ListOfRadarPeople) phone.top()).listOfChanges.toString());
        // Leaving sends the batch; on reopening, maria is marked and first, and cdiaz is no longer
        // marked.
        phone.back();

        phone.start("ListOfRadarPeople");
        assertEquals("[maria+, bobby, cdiaz, admin]", rows(R.id.listOfPeople).toString());

        // Left through another user's profile and back, then the back key
        phone.item("listOfPeople", 1, "imageCheckAdd");
        phone.item("listOfPeople", 1, "textNickname");
        assertEquals(Profile.class, phone.top().getClass());
        phone.back();
        phone.back();
        phone.start("ListOfRadarPeople");
        assertEquals("[bobby+, maria+, cdiaz, admin]", rows(R.id.listOfPeople).toString());

        // Left through one's own profile: the tap on one's own nickname sets keepOpen, then opens it
        phone.item("listOfPeople", 0, "imageCheckAdd");
        // Setting keepOpen and calling openProfile("") repeats what a tap on one's own nickname
        // does; this way out must also send the change, removing the first row.
        ListOfRadarPeople radar = (ListOfRadarPeople) phone.top();
        radar.activityStatus = "keepOpen";
        radar.openProfile("");
        phone.settle();
        assertEquals(Profile.class, phone.top().getClass());
        phone.start("ListOfRadarPeople");
        assertEquals("[maria+, bobby, cdiaz, admin]", rows(R.id.listOfPeople).toString());
    }
}
