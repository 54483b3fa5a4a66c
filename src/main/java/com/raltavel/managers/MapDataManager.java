package com.raltavel.managers;

import android.location.Location;

/**
 * Loads the scenes and the occupancy around a location for the map.
 */
public class MapDataManager {

    public interface LoadedScenesListener {
        void didLoadNewScenes();
        void didLoadNewParameters();
        void didLoadNewOccupancy();
    }

    private static MapDataManager instance;

    public static MapDataManager getInstance() {
        if (instance == null) {
            instance = new MapDataManager();
        }
        return instance;
    }

    public void addListener(LoadedScenesListener listener) {
    }

    public void removeListener(LoadedScenesListener listener) {
    }

    public void loadScenes(Location center, String entity) {
    }

    public void loadOccupancy(Location center) {
    }
}
