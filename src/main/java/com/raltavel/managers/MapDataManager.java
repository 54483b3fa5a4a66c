package com.raltavel.managers;

import android.location.Location;
import android.util.Log;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.around.clients.OccupancyPlusClient;
import com.raltavel.models.Event;
import com.raltavel.models.Tile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the scenes and the occupancy around a location for the map. A scenes load asks the
 * server for the tile (or the larger sector) holding the location; its events and venues replace
 * that tile's in MyApp's event lists, the tile joins MyApp.currentTiles (expired tiles, and the
 * oldest one when memory is full, go with their events) and becomes MyApp's current box. The
 * occupancy is then reloaded. Listeners hear of each load.
 */
public class MapDataManager implements PostRequester.PostResponder {

    public interface LoadedScenesListener {
        void didLoadNewScenes();
        void didLoadNewParameters();
        void didLoadNewOccupancy();
    }

    private static MapDataManager instance;

    private final ArrayList<LoadedScenesListener> listeners = new ArrayList<LoadedScenesListener>();
    private Location lastCenter;

    public static MapDataManager getInstance() {
        if (instance == null) {
            instance = new MapDataManager();
        }
        return instance;
    }

    public void addListener(LoadedScenesListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoadedScenesListener listener) {
        listeners.remove(listener);
    }

    /**
     * entity is "tile" or "sector" (a larger box, for the map zoomed out).
     */
    public void loadScenes(Location center, String entity) {
        Log.d("MapDataManager", "loadScenes " + entity + " at " + center.getLatitude() + "," + center.getLongitude());
        lastCenter = center;
        JSONObject token = new JSONObject();
        try {
            if (UserManager.getInstance().currentUser != null) {
                token.put("username", UserManager.getInstance().currentUser.email);
            }
            token.put("latitude", Double.toString(center.getLatitude()));
            token.put("longitude", Double.toString(center.getLongitude()));
            token.put("entity", entity);
        } catch (JSONException jE) {
            jE.printStackTrace();
        }

        PostRequester pRequest = new PostRequester("get_scenes_in_tile", token, true, this, "get_scenes_in_tile");
        pRequest.sendAsyncPOSTgetEvents();
    }

    public void loadOccupancy(Location center) {
        OccupancyPlusClient client = new OccupancyPlusClient(new BaseClient.Command() {
            public void execute(Object param) {
                for (LoadedScenesListener listener : new ArrayList<LoadedScenesListener>(listeners)) {
                    listener.didLoadNewOccupancy();
                }
            }
        }, new BaseClient.Command() {
            public void execute(Object param) {
                Log.d("MapDataManager", "Occupancy not loaded: " + param);
            }
        });
        client.loadOccupancyPlus(center);
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
        boolean loaded = false;
        if (result != null && errorMsg == null) {
            try {
                // "off-the-grid": the location is outside every supported area
                Tile t = new Tile();
                JSONObject jTile = result.getJSONObject("tile");
                t.id = jTile.getInt("id");
                t.timestamp = jTile.getString("timestamp");
                t.upperLeftLat = jTile.getDouble("upper_left_lat");
                t.upperLeftLon = jTile.getDouble("upper_left_lon");
                t.lowerRightLat = jTile.getDouble("lower_right_lat");
                t.lowerRightLon = jTile.getDouble("lower_right_lon");
                t.entity = jTile.getString("entity");
                t.supportedArea = !result.getString("response").toLowerCase().equals("off-the-grid");

                ArrayList<Event> newEvents = new ArrayList<Event>();
                JSONArray jA = result.getJSONArray("listOfEvents");
                for (int i = 0; i < jA.length(); i++) {
                    newEvents.add(new Event(jA.getJSONObject(i)));
                }

                // Drops the expired tiles and this tile's older copy, then the oldest tile when
                // memory is still full, each with the events inside it.
                for (int i = MyApp.currentTiles.size() - 1; i >= 0; i--) {
                    Tile old = MyApp.currentTiles.get(i);
                    if (old.id == t.id || MyApp.currentTiles.isExpired(old)) {
                        dropTile(old);
                    }
                }
                if (MyApp.currentTiles.isFull()) {
                    dropTile(MyApp.currentTiles.getOldestTile());
                }
                MyApp.removeSomeEvents(MyApp.globalEventList, t);
                MyApp.removeSomeEvents(MyApp.globalEventListUntouchable, t);
                MyApp.currentTiles.addNewTile(t);

                MyApp.globalEventListUntouchable.addAll(newEvents);
                MyApp.globalEventList.addAll(newEvents);

                Location boxLoc11 = new Location("tile");
                boxLoc11.setLatitude(t.upperLeftLat);
                boxLoc11.setLongitude(t.upperLeftLon);
                Location boxLoc22 = new Location("tile");
                boxLoc22.setLatitude(t.lowerRightLat);
                boxLoc22.setLongitude(t.lowerRightLon);
                MyApp.currentBoxLoc11 = boxLoc11;
                MyApp.currentBoxLoc22 = boxLoc22;
                loaded = true;
                Log.d("MapDataManager", "Tile " + t.id + " (" + t.entity + "): " + newEvents.size() + " events");
            } catch (Exception e) {
                Log.w("MapDataManager", e.toString());
            }
        } else {
            Log.w("MapDataManager", "Scenes not loaded: " + errorMsg);
        }

        // Also after a failed load, so that the map stops waiting; it keeps what it had.
        for (LoadedScenesListener listener : new ArrayList<LoadedScenesListener>(listeners)) {
            listener.didLoadNewScenes();
        }
        if (loaded) {
            loadOccupancy(lastCenter);
        }
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }

    private void dropTile(Tile t) {
        if (t != null) {
            MyApp.currentTiles.removeTile(t);
            MyApp.removeSomeEvents(MyApp.globalEventList, t);
            MyApp.removeSomeEvents(MyApp.globalEventListUntouchable, t);
        }
    }
}
