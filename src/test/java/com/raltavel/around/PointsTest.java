/*
 * Host-side tests of the points screens: the task list and what each task earns, the weekly and
 * all-time standings with their tie rule, the rewards list and the redeem flow with its
 * already-redeemed and expired checks. Each test starts from a reset backend with the splash
 * screen done and ann signed in, and later screens are opened either by clicks or by starting an
 * activity by name. The helpers read state back from the on-screen lists and from the backend's
 * points ledger and redeemed list, and tearDown puts the default locale back to US after the
 * translation test changes it.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.dialogs.RateDialog;
import com.thebanterapp.banter.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.backend.Backend;
import standin.backend.Points;
import standin.backend.Store;
import standin.phone.HostRunner;
import standin.phone.Phone;

/** Points tasks and standings, rewards and redeeming. */
@RunWith(HostRunner.class)
public class PointsTest {
    Phone phone;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        phone = new Phone();
        Session.splash(phone);
        Session.signIn("ann@banter.example");
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /** A standings list as shown: "pos. name points", the own row marked with a *. */
    private List<String> standings(int listId) {
        ListView list = (ListView) phone.top().findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter's getView, so the text and typeface checked
            // are exactly what the list would draw.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.textUsername);
            TextView points = (TextView) row.findViewById(R.id.textPoints);
            // The own row is told apart only by its bold typeface, which this helper marks with a
            // trailing *.
            rows.add(name.getText() + " " + points.getText() + (name.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : ""));
        }
        return rows;
    }

    private int action(String key) {
        ListView list = (ListView) phone.top().findViewById(R.id.listAvailableActions);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their action key, not by position, so the order of the task
            // list may change without breaking the tests.
            if (((ProfilePoints.ActionsCell) list.getItemAtPosition(i)).action.equals(key)) return i;
        }
        // Throwing an AssertionError makes a missing task fail the test with its key.
        throw new AssertionError(key + " is not listed");
    }

    private boolean done(String key) {
        // A task counts as done when its status is false, so the result inverts the cell's flag.
        return !((ProfilePoints.ActionsCell) ((ListView) phone.top().findViewById(R.id.listAvailableActions)).getItemAtPosition(action(key))).status;
    }

    private int points(String email, String action) throws Exception {
        int n = 0;
        for (JSONObject p : Backend.store().points) {
            // Sums the points of every ledger entry for the user and action, so an entry added
            // twice shows up as a doubled total.
            if (p.getString("username").equals(email) && p.getString("action").equals(action)) n += p.getInt("points");
        }
        return n;
    }

    @Test
    public void aTaskDoneAddsItsPointsOnceAndMovesTheUserUpTheStandings() throws Exception {
        phone.start("ChatsOpen");
        // Opening the chats may put an image screen on top first; it is backed out of before
        // Points is tapped.
        if (phone.top() instanceof ShowImage) phone.back();
        phone.click("Points");
        assertEquals(ProfilePoints.class, phone.top().getClass());
        assertEquals("You have 150 points. 1 prize to redeem!", ((TextView) phone.top().findViewById(R.id.textBanterPrizes)).getText().toString());
        assertTrue(done("sign-up"));
        assertFalse(done("become-banter-ambassador"));
        // Users tied at 0 share place 4.
        assertEquals(Arrays.asList("1. Maria S. 100", "2. Cara D. 75", "3. Ann L. 50*", "4. Ada M. 0", "4. Bob S. 0"), standings(R.id.listWeekly));

        phone.item("listAvailableActions", action("become-banter-ambassador"), null);
        assertEquals("https://www.facebook.com/groups/examplesocialambassadors/", phone.systemIntents().get(0).getDataString());
        // The task adds its 100 points once, raising ann from 50 to 150 weekly and from 150 to 250
        // all time, which puts her at the top of both lists.
        assertEquals(100, points("ann@banter.example", "become-banter-ambassador"));
        assertTrue(done("become-banter-ambassador"));
        assertEquals("1. Ann L. 150*", standings(R.id.listWeekly).get(0));
        assertEquals("1. Ann L. 250*", standings(R.id.listAllTime).get(0));
        // Tapping a done task opens nothing, so the system intent count stays at 1 and the total
        // at 100.
        phone.item("listAvailableActions", action("become-banter-ambassador"), null); // done: nothing happens
        assertEquals(1, phone.systemIntents().size());
        assertEquals(100, points("ann@banter.example", "become-banter-ambassador"));

        // With ann now first, row 1 of the weekly list is Maria, and tapping it opens her profile
        // in other_user mode.
        phone.item("listWeekly", 1, null); // Maria's row
        assertEquals(Profile.class, phone.top().getClass());
        assertEquals("other_user", phone.top().getIntent().getStringExtra("mode"));
        assertEquals("maria.santos@mail.example", phone.top().getIntent().getStringExtra("email"));
    }

    @Test
    public void theFeedbackTaskOpensTheRatingAndTheSurveyAndEarnsOnlyWhenTheSurveyIsTaken() throws Exception {
        phone.start("ProfilePoints");
        phone.item("listAvailableActions", action("give-us-feedback"), null);
        assertEquals(RateDialog.class, phone.top().getClass());
        // The survey question waits behind the rating dialog; Not now then earns nothing.
        phone.back(); // the rating is skipped; the survey question waits behind it
        phone.click("Not now");
        assertEquals(0, points("ann@banter.example", "give-us-feedback"));
        phone.item("listAvailableActions", action("give-us-feedback"), null);
        phone.back();
        // Only agreeing to the survey opens it and earns the task's 50 points.
        phone.click("Sure!");
        assertEquals(WebViewActivity.class, phone.top().getClass());
        assertEquals("http://www.app.example/survey", phone.top().getIntent().getStringExtra("websiteToLoad"));
        assertEquals(50, points("ann@banter.example", "give-us-feedback"));
    }

    @Test
    public void aRewardIsRedeemedOnceAndTheListShowsItRedeemed() throws Exception {
        phone.start("ProfilePoints");
        phone.click("textBanterPrizes");
        assertEquals(ProfilePointsRewards.class, phone.top().getClass());
        // The reward row ends with its expiry, so only the "Exp. " prefix is matched.
        assertTrue(phone.screen().contains("[0] Free pint at The Foggy Pint | Exp. "));
        assertEquals("Redeem", ((TextView) phone.top().findViewById(R.id.textRedeem)).getText().toString());

        phone.item("listOfRewards", 0, null);
        assertEquals(Redeemer.class, phone.top().getClass());
        assertEquals("redeem", phone.top().getIntent().getStringExtra("status"));
        assertEquals("r1", phone.top().getIntent().getStringExtra("reward_id"));
        assertTrue(phone.screen().contains("Show this at the bar of The Foggy Pint for a free pint"));
        // Redeeming returns to the list with the row now Redeemed and records the reward for ann
        // in Points.redeemed.
        phone.click("Redeem now");
        assertEquals(ProfilePointsRewards.class, phone.top().getClass());
        assertEquals("Redeemed", ((TextView) phone.top().findViewById(R.id.textRedeem)).getText().toString());
        assertEquals("r1", Points.redeemed.get(0).getString("reward_id"));
        assertEquals("ann@banter.example", Points.redeemed.get(0).getString("username"));
    }

    @Test
    public void aRedeemedOrExpiredRewardCannotBeRedeemedAgain() throws Exception {
        phone.start("Redeemer", "status=redeemed", "reward_id=r1", "message=A free pint");
        assertTrue(phone.screen().contains("Already redeemed"));
        // A reward opened as already redeemed hides the redeem button.
        assertEquals(View.GONE, phone.top().findViewById(R.id.textRedeem).getVisibility());

        // The reward is marked redeemed in the backend while the screen is opened as redeemable,
        // so the check must come from the server answer.
        Points.redeemed.add(new JSONObject().put("username", "ann@banter.example").put("reward_id", "r1").put("timestamp", Store.gmt(0)));
        phone.start("Redeemer", "status=redeem", "reward_id=r1", "message=A free pint"); // a list from before
        Activity redeemer = phone.top();
        phone.click("Redeem now");
        // The refused redeem keeps the screen open and leaves a cancelled result.
        assertEquals(redeemer, phone.top());
        assertTrue(phone.toasts().contains("Already redeemed"));
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(redeemer).getResultCode());

        for (JSONObject p : Backend.store().points) { // won 40 days ago: expired after 30
            if (p.getString("username").equals("ann@banter.example")) p.put("timestamp", Store.gmt(System.currentTimeMillis() - 40 * 24 * 3600000L));
        }
        // The redeemed record is cleared, so the only thing left to refuse the next tap is the age
        // of the points.
        Points.redeemed.clear();
        phone.click("Redeem now");
        assertTrue(phone.toasts().contains("This reward has expired"));
        // An expired reward is refused with its own toast and is not recorded.
        assertTrue(Points.redeemed.isEmpty());
    }

    @Test
    public void standingsRankByPointsInTheUsersAreaOrEverywhereSharingPlacesOnTies() throws Exception {
        phone.start("ProfilePoints");
        // Without Global the lists hold only users in ann's area; the three users tied at 100 all
        // share place 3.
        assertEquals(Arrays.asList("1. Cara D. 175", "2. Ann L. 150*", "3. Ada M. 100", "3. Bob S. 100", "3. Maria S. 100"),
                standings(R.id.listAllTime));
        // Global adds Dan, who is outside ann's area, and every place below him shifts down by
        // one.
        phone.click("Global"); // Dan is in Oakland
        assertEquals(Arrays.asList("1. Dan P. 150", "2. Maria S. 100", "3. Cara D. 75", "4. Ann L. 50*", "5. Ada M. 0", "5. Bob S. 0"),
                standings(R.id.listWeekly));
        assertEquals(Arrays.asList("1. Dan P. 250", "2. Cara D. 175", "3. Ann L. 150*", "4. Ada M. 100", "4. Bob S. 100", "4. Maria S. 100"),
                standings(R.id.listAllTime));
    }

    @Test
    public void aStandingsNameIsTheFirstNameAndTheInitialOfTheNext() {
        ProfilePoints p = new ProfilePoints();
        String[][] cases = {{"Ana", "Bell", "Ana B."}, {"Ana", "", "Ana"}, {"Ana Maria", "Ana Maria", "Ana M."},
                {"Ana M", "Ana M", "Ana M."}, {"Ana", "Ana", "Ana"}, {"Ana ", "Ana ", ""}};
        for (String[] c : cases) {
            // StandingsCell is an inner class, so each cell is built on the ProfilePoints instance
            // that extracts the name.
            ProfilePoints.StandingsCell s = p.new StandingsCell();
            s.firstName = c[0];
            s.lastName = c[1];
            // When the last name equals the first name, the words of the first name are used
            // instead: "Ana Maria" gives "Ana M.", a lone "Ana" gives "Ana", and "Ana " with a
            // trailing space gives an empty string.
            assertEquals(c[2], p.extractName(s));
        }
    }

    @Test
    public void labelsOnScreenTurnBackIntoTheirKeysInEnglishAndSpanish() {
        String[] keys = {"like-us-on-facebook", "follow-us-on-twitter", "follow-us-on-instagram", "give-us-feedback",
                "create-first-post", "invite-a-friend", "create-a-post", "sign-up", "rate-us-on-the-store",
                "become-banter-ambassador", "erase-post", "Redeem", "Redeemed"};
        for (Locale l : new Locale[] {Locale.US, new Locale("es", "ES")}) {
            Locale.setDefault(l);
            for (String k : keys) {
                String label = Utils.translation(k);
                // In English the two Redeem keys are already their own labels, so only there may a
                // label equal its key; every other label must differ and must turn back into the
                // key.
                assertTrue(l + " " + k, !label.equals(k) || l == Locale.US && k.startsWith("Redeem"));
                assertEquals(label, k, Utils.detranslation(label));
            }
        }
    }
}
