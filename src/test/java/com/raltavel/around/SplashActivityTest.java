package com.raltavel.around;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.thebanterapp.banter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.phone.HostRunner;

@RunWith(HostRunner.class)
public class SplashActivityTest {

    @Test
    public void opensWithTheAppsOwnApplicationAndShowsItsVersion() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MyApp.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.textVersion)).getText().toString());
    }
}
