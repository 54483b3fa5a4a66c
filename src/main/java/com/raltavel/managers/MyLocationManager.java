package com.raltavel.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * The device's location, and the observers told of each new fix. The fixes come from Android's
 * LocationManager (GPS and network providers) once connectLocationClient has run.
 */
public class MyLocationManager implements LocationListener {

    public interface MyLocationUpdatedObserver {
        void onLocationChanged(Location location);
    }

    private static MyLocationManager instance;

    private Location myLocation;
    private LocationManager locationManager;
    private final ArrayList<MyLocationUpdatedObserver> observers = new ArrayList<MyLocationUpdatedObserver>();

    public static MyLocationManager getInstance() {
        if (instance == null) {
            instance = new MyLocationManager();
        }
        return instance;
    }

    /**
     * The last fix, or null before the first one (and after clearMyLocation).
     */
    public Location getMyLocation() {
        return myLocation;
    }

    public void clearMyLocation() {
        myLocation = null;
    }

    /**
     * Listens to the GPS and network providers (once per application) and hands the device's last
     * known fix, when there is one, to the observers on the main thread, as a new connection does.
     */
    public void connectLocationClient(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != locationManager) {
            locationManager = manager;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                } catch (Exception e) {
                    // No such provider, or no location permission
                    Log.d("MyLocationManager", "No updates from " + provider + ": " + e.toString());
                }
            }
        }

        Location last = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            } catch (Exception e) {
                Log.d("MyLocationManager", "No last location from " + provider + ": " + e.toString());
            }
        }
        if (last != null) {
            final Location fix = last;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    onLocationChanged(fix);
                }
            });
        }
    }

    public void addObserver(MyLocationUpdatedObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(MyLocationUpdatedObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("MyLocationManager", "Fix " + location.getLatitude() + "," + location.getLongitude());
        myLocation = location;
        // A copy, so an observer may remove itself while it is told
        for (MyLocationUpdatedObserver observer : new ArrayList<MyLocationUpdatedObserver>(observers)) {
            observer.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
