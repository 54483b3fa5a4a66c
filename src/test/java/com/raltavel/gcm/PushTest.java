/*
 * Checks push handling once the map is open. map() registers the device token with Backend and
 * marks it sent in the default preferences. A push with process=chat becomes a notification whose
 * tap opens Chat over ChatsOpen, and other pushes open the Feed. phone.push takes "key=value"
 * extras and returns a dump of the screen, which is also used as the failure message. setUp resets
 * Backend, clears the current user and grants location, as in the prompt tests.
 */
package com.raltavel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;

import com.raltavel.around.Chat;
import com.raltavel.around.ChatsOpen;
import com.raltavel.around.Feed;
import com.raltavel.around.MapActivity;
import com.raltavel.around.MyApp;
import com.raltavel.around.Session;
import com.raltavel.managers.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;
import standin.backend.Prompts;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        UserManager.getInstance().currentUser = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Bob signed in (as after a login) in San Francisco: the map, once the Feed opened over it is closed. */
    private static Phone map() throws Exception {
        return Session.map("bob@banter.example", 37.7651, -122.4216);
    }

    @Test
    public void theMapRegistersTheDeviceForPushesWithTheServer() throws Exception {
        Phone phone = map();
        // Only the ending is checked: ":GCM:" and the sender id read from the app's resources;
        // what comes before it is left open.
        assertTrue(Prompts.tokens.get("bob@banter.example").endsWith(":GCM:" + app.getString(com.thebanterapp.banter.R.string.gcm_defaultSenderId)));
        // The flag the app keeps in the default preferences once the token reached the server.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertTrue(phone.toasts().contains("Token sent"));
    }

    @Test
    public void aChatPushPostsANotificationWhoseTapOpensTheChat() throws Exception {
        Phone phone = map();
        app.getSharedPreferences("com.raltavel.around", 0).edit().putBoolean("chatTutorial", true).commit();
        String screen = phone.push("message=Ann wrote in the Happy Hour chat", "id=1001", "process=chat");
        // The screen dump is passed as the message, so a failure prints what was shown.
        assertTrue(screen, screen.contains("notification 0: Banter! | Ann wrote in the Happy Hour chat"));
        assertTrue(MyApp.notificationsPending());

        phone.notification(0);
        assertEquals(Chat.class, phone.top().getClass());
        // The push's id reaches Chat as its event_id extra.
        assertEquals("1001", phone.top().getIntent().getStringExtra("event_id"));
        phone.back();
        // Going back lands on ChatsOpen, so the notification builds a back stack rather than
        // opening Chat alone.
        assertEquals(ChatsOpen.class, phone.top().getClass());
    }

    @Test
    public void pushesRouteByTheirType() throws Exception {
        Phone phone = map();
        phone.push("message=Ann liked your post", "id=7");
        phone.push("message=Cara commented on your post", "id=8");
        phone.notification(0);
        assertEquals(Feed.class, phone.top().getClass());
        // Notification 0 opens Feed with the second push's id as its token extra, so index 0 here
        // refers to the later push.
        assertEquals("8", phone.top().getIntent().getStringExtra("token"));

        phone.start("MapActivity", "type=AtBar");
        assertEquals(MapActivity.class, phone.top().getClass());
    }
}
