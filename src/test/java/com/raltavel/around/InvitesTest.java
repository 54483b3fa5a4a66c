/*
 * Tests three ways of inviting friends against a local Backend, signed in as Ann. InviteFriends2
 * gathers tapped contacts as chips and hands their numbers to the phone's SMS app with
 * ACTION_SENDTO; InviteFriendsTwilio sends each invite through the server, recorded in
 * Invites.sms, slides the invited row out and awards points; the points screens, NotSupportedCity
 * and InviteDialog offer a Facebook app invite. MyApp's static share fields and its alreadyInvited
 * set carry state between screens, so setUp empties alreadyInvited and resets AppInviteDialog's
 * canShow override before each test. Contacts are identified by their phone field, read by
 * reflection.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.share.widget.AppInviteDialog;
import com.raltavel.dialogs.InviteDialog;
import com.thebanterapp.banter.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend;
import standin.backend.Invites;
import standin.phone.HostRunner;
import standin.phone.Phone;

/** Inviting friends: by the phone's SMS app, by the server's SMS, by Facebook (contacts: stubs/phone/contacts.json). */
@RunWith(HostRunner.class)
public class InvitesTest {
    Phone phone;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        phone = new Phone();
        Session.splash(phone);
        Session.signIn("ann@banter.example");
        // alreadyInvited is static, so it would otherwise carry invites over from an earlier test.
        MyApp.alreadyInvited.clear();
        // Clears the canShow value that one test forces to false or true.
        AppInviteDialog.setCanShow(null);
    }

    /** Taps the contact with this number, scrolling to it as a person would. */
    private void tap(String number) throws Exception {
        ListView list = (ListView) phone.top().findViewById(R.id.listViewInviteContacts);
        for (int i = 0; i < list.getCount(); i++) {
            Object c = list.getItemAtPosition(i);
            // The phone field is read by reflection, so the helper works with whichever contact
            // class the screen's list holds.
            if (number.equals(c.getClass().getField("phone").get(c))) {
                phone.item("listViewInviteContacts", i, null);
                return;
            }
        }
        // An absent number fails the test instead of being silently skipped.
        throw new AssertionError(number + " is not listed");
    }

    private List<String> listed() throws Exception {
        ListView list = (ListView) phone.top().findViewById(R.id.listViewInviteContacts);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object c = list.getItemAtPosition(i);
            numbers.add((String) c.getClass().getField("phone").get(c));
        }
        return numbers;
    }

    private List<String> smsSent() throws Exception {
        List<String> to = new ArrayList<String>();
        for (JSONObject s : Invites.sms) {
            // Every server SMS must be sent on Ann's behalf; the recipients come back in send
            // order.
            assertEquals("ann@banter.example", s.getString("username"));
            to.add(s.getString("to"));
        }
        return to;
    }

    private int invitePoints() throws Exception {
        int n = 0;
        for (JSONObject p : Backend.store().points) {
            // Sums only Ann's invite-a-friend points.
            if (p.getString("username").equals("ann@banter.example") && p.getString("action").equals("invite-a-friend")) n += p.getInt("points");
        }
        return n;
    }

    private void assertFacebookInviteShows(String link) {
        assertEquals(FacebookActivity.class, phone.top().getClass());
        // The screen text is the failure message, so a failing run shows what was displayed.
        assertTrue(phone.screen(), phone.screen().contains("Would share the app link " + link));
    }

    @Test
    public void anEventInviteHandsTheChosenNumbersAndTheEventTextToTheSmsApp() throws Exception {
        // as the map popup's invite button does
        MyApp.modeToShare = "shareEvent";
        MyApp.messageToShare = "Going out with Banter:\nThe Tavern\nHappy Hour 5:00 PM - 7:00 PM";
        MyApp.typeToShare = "Happy Hour";
        MyApp.timeToShare = "5:00 PM - 7:00 PM";
        MyApp.placeToShare = "The Tavern";
        phone.start("InviteFriends2");
        assertEquals("The Tavern", ((TextView) phone.top().findViewById(R.id.textVenue)).getText().toString());
        // Six rows, as Ann Lee appears twice among the contacts.
        assertEquals(6, listed().size()); // Ann Lee is in the contacts twice
        tap("415 555 0105");
        tap("(415) 555-0101");
        tap("+1 415 555 0102");
        assertEquals(3, ((InviteFriends2) phone.top()).gridAddedContacts.getCount()); // a chip each
        // Tapping a picked contact again removes its chip, so 0101 is not sent.
        tap("(415) 555-0101"); // and out again
        phone.click("Done");

        // Done closes the screen, leaving no activity on top.
        assertNull(phone.top());
        Intent sms = phone.systemIntents().get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The numbers are joined in tap order, each followed by ";", without the removed one.
        assertEquals("sms:415 555 0105;+1 415 555 0102;", sms.getDataString());
        assertEquals(MyApp.messageToShare, sms.getStringExtra("sms_body"));
    }

    @Test
    public void serverInvitesAreSentOncePerContactAndThenTheFacebookInviteIsOffered() throws Exception {
        phone.start("InviteFriendsTwilio");
        // 300 is six contacts at 50 points each; after one invite, five remain, giving 250.
        assertEquals("Invite everyone +300 Points", ((TextView) phone.top().findViewById(R.id.textInviteEveryOne)).getText().toString());
        tap("+1 415 555 0102");
        // The invited row is removed only once its 1100 ms slide-out ends.
        phone.advance(1100); // the row slides out
        assertEquals(Arrays.asList("+1 415 555 0102"), smsSent());
        assertFalse(listed().contains("+1 415 555 0102"));
        assertEquals(5, listed().size());
        assertEquals("Invite everyone +250 Points", ((TextView) phone.top().findViewById(R.id.textInviteEveryOne)).getText().toString());

        phone.click("textInviteEveryOne");
        // Inviting everyone sends to the five who were left, after the earlier single invite.
        assertEquals(Arrays.asList("+1 415 555 0102", "(415) 555-0101", "(415) 555-0112", "(415) 555-0103", "415-555-0104", "415 555 0105"), smsSent());
        // 50 seeded points plus 50 for each of the six server SMS.
        assertEquals(50 + 6 * 50, invitePoints());

        phone.start("InviteFriendsTwilio"); // nobody is left to invite
        // With every contact invited, the screen shows InviteDialog instead of the contact list.
        assertEquals(InviteDialog.class, phone.top().getClass());
        phone.click("textInviteFB");
        assertFacebookInviteShows("https://fb.me/APP_LINK_ID");
        phone.click("OK");
        assertNull(phone.top());
    }

    @Test
    public void theFacebookInviteShowsAndThePointsScreensAddPointsOnlyWhenItCan() throws Exception {
        phone.start("ProfilePoints");
        phone.click("Invite friends");
        assertFacebookInviteShows("https://fb.me/YOUR_APP_LINK_ID");
        // 100 is the 50 seeded points plus 50 for the Facebook invite shown.
        assertEquals(100, invitePoints()); // 50 seeded
        phone.back();
        assertEquals(ProfilePoints.class, phone.top().getClass());

        AppInviteDialog.setCanShow(false);
        phone.start("ProfilePointsRewards");
        phone.click("Invite friends");
        // When the dialog cannot be shown, the screen stays, no dialog opens and no points are
        // added.
        assertEquals(ProfilePointsRewards.class, phone.top().getClass());
        assertNull(phone.dialog());
        assertEquals(100, invitePoints());

        AppInviteDialog.setCanShow(true);
        phone.start("NotSupportedCity");
        phone.click("textInviteFB");
        assertFacebookInviteShows("https://fb.me/APP_LINK_ID");
    }

    @Test
    public void theSearchFindsNamesInAnyCaseWidensAgainAndKeepsThePicks() throws Exception {
        MyApp.modeToShare = "shareApp";
        MyApp.messageToShare = "Party Time!";
        phone.start("InviteFriends2");
        tap("415 555 0105");
        phone.type("editTextSearch", "AN");
        // "AN" matches names containing "an" in any case.
        assertEquals(Arrays.asList("(415) 555-0101", "415-555-0104"), listed());
        phone.type("editTextSearch", "EV");
        assertEquals(Arrays.asList("415 555 0105"), listed());
        phone.type("editTextSearch", "a");
        // A shorter query filters the full list again rather than the previous result, widening it
        // to four.
        assertEquals(Arrays.asList("(415) 555-0101", "(415) 555-0103", "415-555-0104", "415 555 0105"), listed());
        tap("(415) 555-0103");
        phone.type("editTextSearch", "");
        assertEquals(6, listed().size());
        phone.click("Done");
        // Both picks are kept, one made before the search and one during it, in tap order.
        assertEquals("sms:415 555 0105;(415) 555-0103;", phone.systemIntents().get(0).getDataString());
        phone.start("InviteFriends2"); // a chip taken off while the search hides its contact
        tap("415 555 0105");
        phone.type("editTextSearch", "AN");
        // Taps the first chip, removing the pick while the search hides its contact.
        phone.item("gridAddedContacts", 0, null);
        phone.type("editTextSearch", "");
        ListView list = (ListView) phone.top().findViewById(R.id.listViewInviteContacts);
        // After the search is cleared, the contact whose chip was removed is no longer checked.
        assertFalse(((InviteFriends2.Contact) list.getItemAtPosition(listed().indexOf("415 555 0105"))).check);

        // on the server's invite screen, a contact found by the search
        phone.start("InviteFriendsTwilio");
        phone.type("editTextSearch", "carla");
        View row = ((ListView) phone.top().findViewById(R.id.listViewInviteContacts)).getChildAt(0);
        row.performClick();
        // A second tap during the fade-out sends nothing more: only one SMS goes out.
        row.performClick(); // again while the row fades out
        phone.advance(1100);
        assertEquals(Arrays.asList("(415) 555-0103"), smsSent());
        assertEquals(5, listed().size());
        assertFalse(listed().contains("(415) 555-0103"));
    }

    @Test
    public void invitedNumbersStayInvitedAfterTheAppRestarts() throws Exception {
        phone.start("InviteFriendsTwilio");
        tap("(415) 555-0112");
        phone.advance(1100);
        phone.click("Not now");
        // Emptying the in-memory set mimics a new process, so the invited numbers must come back
        // from the preferences.
        MyApp.alreadyInvited.clear(); // a new process: the list comes from the preferences
        phone.start("InviteFriendsTwilio");
        assertEquals(5, listed().size());
        assertFalse(listed().contains("(415) 555-0112"));
        // 250 is the five remaining contacts at 50 points each.
        assertEquals("Invite everyone +250 Points", ((TextView) phone.top().findViewById(R.id.textInviteEveryOne)).getText().toString());
    }
}
