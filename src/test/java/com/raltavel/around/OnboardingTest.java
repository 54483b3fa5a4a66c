/*
 * Host-side tests of the first screens a user meets: logging in or signing up by email or
 * Facebook, the area and friends screens that follow, and the form checks and refusals that keep
 * the user on the sign screen. Before each test the backend is reset, no user is current, any
 * friends list is dropped and a fresh Phone is built. Every activity created is recorded in order
 * through lifecycle callbacks, which is how the tests tell which screens a flow passed through.
 * Results are then checked in three places: the app's "UserData" preference, the backend's stored
 * users and its points ledger.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.raltavel.managers.UserManager;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class OnboardingTest {

    private Phone phone;
    /**
     * Filled in creation order by the lifecycle callbacks; tests clear it before a second launch
     * so they see only the screens of that launch.
     */
    private final List<Class<?>> created = new ArrayList<Class<?>>();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        UserManager.getInstance().currentUser = null;
        MyApp.globalListOfFriends = null;
        // Only onActivityCreated records anything; the other callbacks are empty because the
        // interface requires them.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { created.add(a.getClass()); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
        phone = new Phone();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.raltavel.around", 0);
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The user the app keeps for later starts. */
    private JSONObject storedUser() throws Exception {
        // An absent "UserData" reads as an empty object, so getString on it throws instead of
        // returning a stale user.
        return new JSONObject(prefs().getString("UserData", "{}"));
    }

    private boolean ledgerHas(String email, String action) throws Exception {
        // True as soon as any ledger entry matches both the email and the action; the points
        // amount is not checked.
        for (JSONObject p : Backend.store().points) {
            if (p.getString("username").equals(email) && p.getString("action").equals(action)) return true;
        }
        return false;
    }

    private void openSignLog(String button) {
        // The app is launched fresh, so the button is looked for on the first screen.
        phone.launch();
        phone.click(button);
    }

    private void submit(String email, String password) {
        // Both fields are typed before Submit, because the form checks them together when it is
        // sent.
        phone.type("editEmail", email);
        phone.type("editPassword", password);
        phone.click("Submit");
    }

    @Test
    public void logInWithEmailStoresTheUserSoLaterStartsOpenTheMap() throws Exception {
        openSignLog("Log in");
        submit("ann@banter.example", "secret1");

        assertTrue(created.contains(MapActivity.class));
        assertEquals("ann@banter.example", storedUser().getString("email"));
        // The stored user carries the server's id as well as the email, so later starts need no
        // new login.
        assertEquals(1, storedUser().getInt("user_id"));

        UserManager.getInstance().currentUser = null;
        created.clear();
        // A new Phone with the user kept only in preferences must go from the splash screen
        // straight to the map, as the first two created screens.
        new Phone().launch();
        assertEquals(Arrays.asList(SplashActivity.class, MapActivity.class), created.subList(0, 2));
    }

    @Test
    public void signUpWithEmailSavesTheUserAndGoesThroughTheAreaScreens() throws Exception {
        // The fix is set before signing up so the area screens can name the city, here Oakland.
        phone.location(37.8044, -122.2712);
        openSignLog("Sign up");
        submit("nora@mail.example", "secret9");
        phone.type("editFirstName", "Nora");
        phone.type("editLastName", "Quinn");
        String screen = phone.click("Continue");

        assertEquals(OnboardingUnsupportedArea.class, phone.top().getClass());
        assertTrue(screen, screen.contains("Welcome, Nora!") && screen.contains("You're in Oakland right?"));
        // The sign-up stores the user in the backend with the given last name and password and
        // adds a sign-up entry to the ledger.
        JSONObject saved = Backend.store().user("nora@mail.example");
        assertEquals("Quinn", saved.getString("last_name"));
        assertEquals("secret9", saved.getString("password"));
        assertTrue(ledgerHas("nora@mail.example", "sign-up"));
        assertEquals("nora@mail.example", storedUser().getString("email"));

        phone.click("textYes");
        OnboardingWinStuff win = (OnboardingWinStuff) phone.top();
        phone.click("textSkip");
        assertTrue(created.containsAll(Arrays.asList(OnboardingWinStuff.class, MapActivity.class)));
        // Skipping from the win screen closes it, and its progress dialog field is nulled along
        // with it.
        assertNull(win.progressDialog2); // closed with its screen
    }

    @Test
    public void signUpThenLogInWithFacebook() throws Exception {
        openSignLog("Sign up");
        phone.click("facebookLoginBtn");
        assertEquals(OnboardingProfile.class, phone.top().getClass());
        String screen = phone.click("Continue");

        assertEquals(FBFriendsOnly.class, phone.top().getClass());
        // The friends screen lists the Facebook friends, first of them Maria Santos, so
        // FBFriendsOnly is shown rather than the no-friends screen.
        assertTrue(screen, screen.contains("[0] Friend photo | Maria Santos"));
        JSONObject saved = Backend.store().user("jordan.lee@mail.example");
        assertEquals("100004512367890", saved.getString("profile_id"));
        assertEquals(3, saved.getJSONArray("friends").length());
        assertTrue(Backend.store().pictures.containsKey("jordan.lee@mail.example"));
        phone.click("textSkip");
        assertTrue(created.contains(MapActivity.class));

        // A fresh install of the app logs in with the same Facebook account
        prefs().edit().clear().commit();
        UserManager.getInstance().currentUser = null;
        created.clear();
        phone = new Phone();
        openSignLog("Log in");
        phone.click("facebookLoginBtn");
        assertTrue(created.contains(MapActivity.class));
        assertEquals("100004512367890", storedUser().getString("id"));
    }

    @Test
    public void aFacebookSignUpWithoutFriendsOffersInvitesOverTheMap() throws Exception {
        phone.launch();
        // An empty friends list, set before the profile screen is started with Facebook extras,
        // steers the flow to the no-friends screen.
        MyApp.globalListOfFriends = new ArrayList<User.Friend>();
        phone.start("OnboardingProfile", "mode=facebook", "email=jordan.lee@mail.example",
                "profile_id=100004512367890", "firstName=Jordan", "lastName=Lee");
        phone.click("Continue");

        assertEquals(FBNoFriendsOnly.class, phone.top().getClass());
        assertFalse(created.contains(FBFriendsOnly.class));
        assertEquals(0, Backend.store().user("jordan.lee@mail.example").getJSONArray("friends").length());
        assertFalse(created.contains(MapActivity.class));
        // The map is created only after leaving the invite screen with back.
        phone.back();
        assertTrue(created.contains(MapActivity.class));
    }

    @Test
    public void termsOpenTheirPageAndEmailUsGoesToTheSystem() {
        openSignLog("Sign up");
        phone.click("Terms of Service");
        WebView web = (WebView) phone.top().findViewById(R.id.webView);
        assertEquals("http://www.app.example/termsofservice", shadowOf(web).getLastLoadedUrl());

        phone.back();
        phone.click("Forgot your password? Email us");
        // The first system intent carries the mail as its EXTRA_INTENT, an ACTION_SEND addressed
        // to the contact address.
        Intent mail = phone.systemIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void theFormRefusesBadInputBeforeSendingIt() {
        openSignLog("Log in");
        // Each case pairs bad input with the one toast it must raise: a short password, an address
        // without @, an over-long address and one with an accent.
        String[][] cases = {
                {"nobody@mail.example", "abc", string(R.string.passwordLength)},
                {"nobody-mail.example", "secret1", string(R.string.invalidEmail)},
                {"somebody.with.a.long.name@mail.example", "secret1", string(R.string.emailTooLong)},
                {"josé@mail.example", "secret1", string(R.string.noDiacritics)},
        };
        for (String[] c : cases) {
            submit(c[0], c[1]);
            // The newest toast must be this case's message.
            assertEquals(c[2], phone.toasts().get(phone.toasts().size() - 1));
        }
        // One toast per case proves each bad submit raised exactly one message and reached no
        // server answer.
        assertEquals(cases.length, phone.toasts().size());
        assertEquals(OnboardingSignLog.class, phone.top().getClass());
    }

    @Test
    public void aLoginTheServerRefusesShowsItsAnswerAndStays() {
        openSignLog("Log in");
        submit("ann@banter.example", "secret2");

        // The server's own reason is shown as the only toast, and neither the current user nor the
        // stored user is set.
        assertEquals(Arrays.asList("Wrong password"), phone.toasts());
        assertEquals(OnboardingSignLog.class, phone.top().getClass());
        assertNull(UserManager.getInstance().currentUser);
        assertFalse(prefs().contains("UserData"));
    }

    @Test
    public void aSignUpWithATakenEmailIsRefused() throws Exception {
        openSignLog("Sign up");
        submit("ann@banter.example", "another1");
        phone.type("editFirstName", "Anna");
        phone.type("editLastName", "Other");
        phone.click("Continue");

        // The taken email is refused after the profile step, and the existing account keeps its
        // name and password.
        assertEquals(Arrays.asList(string(R.string.emailTaken)), phone.toasts());
        assertEquals(OnboardingProfile.class, phone.top().getClass());
        assertNull(UserManager.getInstance().currentUser);
        assertEquals("Ann", Backend.store().user("ann@banter.example").getString("first_name"));
        assertEquals("secret1", Backend.store().user("ann@banter.example").getString("password"));
    }

    @Test
    public void aFacebookSignUpWithAnIdThatIsNotNumericTriesALoginAndClosesItsDialog() throws Exception {
        openSignLog("Sign up");
        JSONObject graphUser = new JSONObject().put("id", "jordan").put("email", "jordan.lee@mail.example");
        ((OnboardingSignLog) phone.top()).didLoginToFacebook(graphUser, new JSONArray());
        phone.settle();

        // The progress dialog must be gone once the refusal arrives.
        assertNull(phone.dialog());
        assertEquals(Arrays.asList("User does not exist"), phone.toasts());
    }

    @Test
    public void onboardingClosesOnLoginWhenThePermissionsWereGrantedBefore() {
        // Granting these permissions before launch lets the login close the first onboarding
        // screen instead of stopping to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.launch();
        Activity initial = phone.top();
        phone.click("Log in");
        submit("ann@banter.example", "secret1");

        assertTrue(initial.isDestroyed());
    }
}
