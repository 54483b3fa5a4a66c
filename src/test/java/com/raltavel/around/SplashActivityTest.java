package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.raltavel.models.Parameters;
import com.thebanterapp.banter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import standin.backend.Backend;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        UserManager.getInstance().currentUser = null;
    }

    @After
    public void tearDown() {
        Backend.start();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.raltavel.around", 0);
    }

    @Test
    public void opensWithTheAppsOwnApplicationAndShowsItsVersion() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        assertEquals(MyApp.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.textVersion)).getText().toString());
        // Its downloads end here and it goes, so it no longer listens to MyApp in the next tests.
        new Phone().settle();
        controller.pause().stop().destroy();
    }

    @Test
    public void freshInstallStoresThePinsAndIconsThenOpensOnboarding() {
        Phone phone = new Phone();
        phone.launch();

        assertEquals(OnboardingInitial.class, phone.top().getClass());
        assertEquals("2016010100", prefs().getString("lastUpdateGlobal", ""));
        assertEquals("2016010100", prefs().getString("lastUpdateOccMeta", ""));
        for (int pin = 0; pin < 6; pin++) {
            assertNotEquals("", prefs().getString("generic1pin" + pin + "Image", ""));
        }
        assertNotEquals("", prefs().getString("MusicOn", ""));
        assertNotEquals("", prefs().getString("MusicLive bandOff", ""));
    }

    @Test
    public void unreachableServerOffersARetryWhoseNoClosesTheApp() {
        Backend.stop();
        Phone phone = new Phone();
        phone.launch();

        assertTrue(phone.dialog() instanceof AlertDialog);
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.noConnectionRetry)));
        phone.click("no");
        assertNull(phone.top());
    }

    @Test
    public void retryYesStartsTheSplashAgain() {
        Backend.stop();
        Phone phone = new Phone();
        phone.launch();
        SplashActivity first = (SplashActivity) phone.top();

        Backend.start();
        phone.click("yes");

        assertTrue(first.isDestroyed());
        assertEquals(OnboardingInitial.class, phone.top().getClass());
    }

    private void parametersSay(String refreshTypes, String refreshOccCat) {
        MyApp.globalListParameters = new ArrayList<Parameters>();
        for (String[] field : new String[][] {{"refresh_types", refreshTypes}, {"refresh_occ_cat", refreshOccCat}}) {
            if (field[1] != null) {
                Parameters p = new Parameters();
                p.name = "general";
                p.field = field[0];
                p.value = field[1];
                MyApp.globalListParameters.add(p);
            }
        }
    }

    @Test
    public void refreshesOnlyWhenTheServersValueIsNewerOrUnusable() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        MyApp.setContext(RuntimeEnvironment.getApplication());
        prefs().edit().putString("lastUpdateGlobal", "2016010100").putString("lastUpdateOccMeta", "2016010100").commit();

        parametersSay("2016010101", "2016010101");
        assertTrue(splash.mustRefreshTypeOfEvents());
        assertTrue(splash.mustRefreshOccMeta());

        parametersSay("2016010100", "2015010100");
        assertFalse(splash.mustRefreshTypeOfEvents());
        assertFalse(splash.mustRefreshOccMeta());

        parametersSay(null, "soon");
        assertTrue(splash.mustRefreshTypeOfEvents());
        assertTrue(splash.mustRefreshOccMeta());

        prefs().edit().putString("lastUpdateGlobal", "unknown").commit();
        parametersSay("2015010100", "2015010100");
        assertTrue(splash.mustRefreshTypeOfEvents());
    }
}
