package com.raltavel.managers;

import android.content.Context;
import android.location.Location;

/**
 * The device's location, and the observers told of each new fix.
 */
public class MyLocationManager {

    public interface MyLocationUpdatedObserver {
        void onLocationChanged(Location location);
    }

    private static MyLocationManager instance;

    public static MyLocationManager getInstance() {
        if (instance == null) {
            instance = new MyLocationManager();
        }
        return instance;
    }

    public Location getMyLocation() {
        return null;
    }

    public void clearMyLocation() {
    }

    public void connectLocationClient(Context context) {
    }

    public void addObserver(MyLocationUpdatedObserver observer) {
    }

    public void removeObserver(MyLocationUpdatedObserver observer) {
    }
}
