package com.raltavel.around;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.clients.ParametersClient;
import com.raltavel.managers.UserManager;
import com.raltavel.models.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;
import standin.phone.Phone;

/** Test helper: the app as the splash leaves it, a user signed in, the map a start opens. */
public final class Session {
    private Session() {
    }

    /** The app's base features and the parameters (with the areas) loaded as the splash loads them. */
    public static void splash(Phone phone) {
        MyApp.setContext(RuntimeEnvironment.getApplication());
        SplashActivity.initBaseFeatures(null);
        BaseClient.Command nothing = new BaseClient.Command() {
            public void execute(Object param) {
            }
        };
        new ParametersClient(nothing, nothing).loadParameters();
        phone.settle();
    }

    /** The backend's user of this email signed in, as after a login. */
    public static User signIn(String email) throws Exception {
        User u = new User(new JSONObject());
        u.updateFromJSON(Backend.store().user(email));
        UserManager.getInstance().currentUser = u;
        return u;
    }

    /** email stored as a login stores it, the device at lat/lon: the map a start opens, once the Feed opened over it is closed. */
    public static Phone map(String email, double lat, double lon) throws Exception {
        UserManager.getInstance().updateLocalUserData(new JSONObject().put("email", email).put("birthday", ""));
        UserManager.getInstance().currentUser = null;
        Phone phone = new Phone();
        phone.location(lat, lon);
        phone.launch();
        if (phone.top() instanceof Feed) {
            phone.back();
        }
        return phone;
    }
}
