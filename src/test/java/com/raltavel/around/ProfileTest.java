/*
 * Drives the profile screens on a simulated phone against a local backend. It checks what one's
 * own profile and another user's profile show, how the friends tab fills, what a settings edit
 * changes on the server, in the stored preferences and on screen, and what logging out clears.
 * Each test starts from setUp, which gives it a signed-in current user whose UserData is already
 * stored. The view helpers read the topmost activity and the dialog helpers click through it, so
 * they only work once a screen has been started.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.around.clients.LoginClient;
import com.raltavel.managers.LikesCache;
import com.raltavel.managers.UserManager;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend;
import standin.phone.HostRunner;
import standin.phone.Phone;

/** Own and other users' profiles, friends, settings and logging out. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * A new phone for each test, made in setUp; the password test swaps in another one to act as a
     * cold start of the app.
     */
    Phone phone;

    @Before
    public void setUp() throws Exception {
        // The backend is started and then reset, so store changes made by one test, such as a new
        // password or a removed user, are not seen by the next.
        Backend.start();
        Backend.reset();
        PostRequester.setupBaseURL("https://prod.app.example/data_models/", false);
        User ann = Session.signIn("ann@banter.example");
        // Stores the user under UserData as a login does, so the settings tests can compare that
        // stored copy after each edit.
        UserManager.getInstance().updateLocalUserData(ann.toJSON()); // as a login stores it
        phone = new Phone();
    }

    private SharedPreferences prefs() {
        // The preference file that holds UserData, FriendsData, userPhoto, userLikes and also
        // ZOOM_LEVEL, opened in private mode 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.raltavel.around", 0);
    }

    private String text(int id) {
        // Reads from phone.top(), so this needs an open screen that contains a TextView with that
        // id.
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The history rows as drawn: place, then what was posted. */
    private List<String> history() {
        // Each row is built through the adapter with a null convertView, so rows that are not laid
        // out on screen are read too, each as "place: message".
        ListView list = (ListView) phone.top().findViewById(R.id.listHistory);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textPlace)).getText() + ": " + ((TextView) row.findViewById(R.id.textMessage)).getText());
        }
        return rows;
    }

    /** Edits a settings field through the text dialog. */
    private void edit(String field, String value) {
        // The field label opens a one-field dialog, and Save confirms the typed value.
        phone.click(field);
        phone.type("dialog_edit_editText", value);
        phone.click("Save");
    }

    /**
     * The dialog first asks for the current password and then for the new one, in the same
     * EditText and each confirmed with Save, so a wrong first value is refused before any change.
     */
    private void changePassword(String current, String next) {
        phone.click("Change password");
        phone.type("dialog_edit_editText", current);
        phone.click("Save");
        phone.type("dialog_edit_editText", next);
        phone.click("Save");
    }

    @Test
    public void theOwnProfileShowsThePostsUnderTheTabsAndAnotherUsersOpensFromAChat() throws Exception {
        phone.start("Profile");
        assertEquals("Ann Lee", text(R.id.textName));
        assertEquals("annie", text(R.id.textNickname));
        assertEquals(Arrays.asList("at Mission Vinoteca: Lively"), history());
        // The profile photo must have been decoded into a bitmap rather than left as a placeholder
        // resource.
        assertTrue(((ImageView) phone.top().findViewById(R.id.imageProfile)).getDrawable() instanceof BitmapDrawable);
        // Shared places is hidden on one's own profile; another user's profile below offers it.
        assertEquals(View.GONE, phone.top().findViewById(R.id.textSharedPlaces).getVisibility());

        // Points swaps in ProfilePoints, whose tab grid has four entries, and History goes back to
        // Profile.
        phone.click("Points");
        assertEquals(ProfilePoints.class, phone.top().getClass());
        assertEquals(4, ((GridView) phone.top().findViewById(R.id.gridTabs)).getCount());
        phone.click("History");
        assertEquals(Profile.class, phone.top().getClass());

        // Extras are passed as key=value strings, and the chatters image opens the other person's
        // profile in other-user mode.
        phone.start("Chat", "chat_name=Bob Stone", "directmessage_id=501", "email=bob@banter.example");
        phone.click("imageChatters");
        assertEquals("Bob Stone", text(R.id.textName));
        assertEquals("bobby", text(R.id.textNickname));
        assertEquals(Arrays.asList("at The Foggy Pint: Grabbed a table by the window", "at Mission Vinoteca: Flight night with friends"), history());
        // Another user's profile hides the tab grid, and Shared places passes their email on as
        // other_user.
        assertEquals(View.GONE, phone.top().findViewById(R.id.gridTabs).getVisibility());
        phone.click("Shared places");
        assertEquals(ListOfSharedPlaces.class, phone.top().getClass());
        assertEquals("bob@banter.example", phone.top().getIntent().getStringExtra("other_user"));
    }

    @Test
    public void theFriendsTabShowsTheFacebookFriends() throws Exception {
        // Opened and left once while no friends are stored, so the later open through Profile must
        // still show both friends added afterwards.
        phone.start("ProfileFriends"); // opened first while there are none
        phone.back();
        // updateFriendsList sets the list in memory, and updateLocalFriendsData writes it to the
        // FriendsData preference.
        UserManager.getInstance().currentUser.updateFriendsList(new JSONArray(
                "[{\"id\":\"100003298765432\",\"name\":\"Maria Santos\"},{\"id\":\"100001111111111\",\"name\":\"Sam Ortiz\"}]"));
        UserManager.getInstance().updateLocalFriendsData();
        phone.start("Profile");
        String screen = phone.click("Friends");
        assertEquals(ProfileFriends.class, phone.top().getClass());
        // The screen text is the failure message, so a missing friend shows what was drawn
        // instead.
        assertTrue(screen, screen.contains("Friend photo | Maria Santos") && screen.contains("Friend photo | Sam Ortiz"));
        phone.click("Settings");
        assertEquals(ProfileSettings.class, phone.top().getClass());
    }

    @Test
    public void settingsChangeTheNicknameAndThePhotoAndClearThePendingNotifications() throws Exception {
        // The pending flag lives in the default shared preferences, not in the app's named file,
        // and just opening settings must clear it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("notificationsPending", true).commit();
        byte[] before = Backend.store().pictures.get("ann@banter.example");
        phone.start("ProfileSettings");
        assertFalse(MyApp.notificationsPending());

        // One nickname edit must reach three places: the backend user, the stored UserData and the
        // label, which carries a "Nickname: " prefix.
        edit("textNickname", "Annie Lee");
        assertEquals("Annie Lee", Backend.store().user("ann@banter.example").getString("nickname"));
        assertEquals("Annie Lee", new JSONObject(prefs().getString("UserData", "{}")).getString("nickname"));
        assertEquals("Nickname: Annie Lee", text(R.id.textNickname));

        // Picking Camera uploads a new picture; its bytes must differ from the old ones and begin
        // with 0xFF, the first byte of a JPEG start marker.
        phone.click("Change photo");
        phone.click("Camera");
        byte[] after = Backend.store().pictures.get("ann@banter.example");
        assertFalse(Arrays.equals(before, after));
        assertEquals((byte) 0xFF, after[0]); // a JPEG
        // The History tab must already show the new nickname and the new photo.
        phone.click("History");
        assertEquals("Annie Lee", text(R.id.textNickname));
        ImageView photo = (ImageView) phone.top().findViewById(R.id.imageProfile);
        assertEquals(720, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // the phone's picture
    }

    @Test
    public void aNewPasswordLogsInAfterLoggingOutAndTheNextStartOpensTheOnboarding() throws Exception {
        phone.start("ProfileSettings");
        // The new password must be on the server before logging out, because the fresh start below
        // logs in with it.
        changePassword("secret1", "newpass1");
        assertEquals("newpass1", Backend.store().user("ann@banter.example").getString("password"));

        // Logging out closes every screen, clears the current user and UserData, and shuts the
        // communicator down.
        phone.click("Log out");
        assertNull(phone.top());
        assertNull(UserManager.getInstance().currentUser);
        assertFalse(prefs().contains("UserData"));
        assertEquals("shutDown", Communicator.getInstance().getStatus());

        // A new Phone that is launched acts as a cold start; with no UserData stored it opens
        // onboarding, where the new password must log in.
        phone = new Phone();
        phone.launch();
        assertEquals(OnboardingInitial.class, phone.top().getClass());
        phone.click("Log in");
        phone.type("editEmail", "ann@banter.example");
        phone.type("editPassword", "newpass1");
        phone.click("Submit");
        assertEquals("ann@banter.example", UserManager.getInstance().currentUser.email);
    }

    @Test
    public void modifyUserRefusesAWrongCurrentPasswordAndAnUnknownUserAndTheScreenKeepsTheStoredUser() throws Exception {
        phone.start("ProfileSettings");
        // A wrong current password leaves the stored password as it was and shows the
        // profileNotSaved toast.
        changePassword("nope", "newpass1");
        assertEquals("secret1", Backend.store().user("ann@banter.example").getString("password"));
        assertTrue(phone.toasts().contains(string(R.string.profileNotSaved)));

        // With the user gone from the backend the nickname update fails, so the label, the
        // in-memory user and the stored UserData must all keep the old nickname.
        Backend.store().users.remove("ann@banter.example");
        edit("textNickname", "Annie Lee");
        assertEquals("Nickname: annie", text(R.id.textNickname));
        assertEquals("annie", UserManager.getInstance().currentUser.nick_name);
        assertEquals("annie", new JSONObject(prefs().getString("UserData", "{}")).getString("nickname"));
    }

    @Test
    public void anUpdateWithoutABirthdayStillTakesItsOtherFields() throws Exception {
        // The JSON has no birthday key, yet the nickname and the phone must still be applied and
        // stored.
        UserManager.getInstance().updateLocalUserData(new JSONObject().put("nickname", "Annie Lee").put("phone", "4155550199"));
        assertEquals("Annie Lee", UserManager.getInstance().currentUser.nick_name);
        assertEquals("4155550199", new JSONObject(prefs().getString("UserData", "{}")).getString("phone"));
    }

    @Test
    public void aProfilePictureUploadIsAMultipartForm() throws Exception {
        // A one-element array lets the lambda record the content type of the upload request.
        final String[] type = new String[1];
        Backend.register("post_profile_pic", r -> type[0] = r.type());
        // The upload runs as an async task; settle lets it run and reach the backend before the
        // check.
        new LoginClient(null, null).new upLoadImageTask().execute(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        phone.settle();
        assertTrue(type[0], type[0].startsWith("multipart/form-data; boundary="));
    }

    @Test
    public void logoutClearsTheUserTheFriendsThePhotoAndTheLikesOnly() throws Exception {
        // Fills each key that logout should remove, plus ZOOM_LEVEL in the same file, which must
        // survive.
        UserManager.getInstance().updateLocalFriendsData();
        UserManager.getInstance().currentUser.setUserPhoto(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        new LikesCache().addLike("5");
        prefs().edit().putInt("ZOOM_LEVEL", 15).commit();

        UserManager.getInstance().logoutUser();

        assertNull(UserManager.getInstance().currentUser);
        // Each of the four keys must be gone, the cache must forget the like, and the zoom level
        // must keep 15.
        for (String key : new String[] {"UserData", "FriendsData", "userPhoto", "userLikes"}) {
            assertFalse(key, prefs().contains(key));
        }
        assertFalse(new LikesCache().wasLiked("5"));
        assertEquals(15, prefs().getInt("ZOOM_LEVEL", 0));
    }
}
