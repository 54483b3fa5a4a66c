/*
 * Checks the Tiles memory cache and two model conversions. The tile limit is read from the
 * MyApp.globalListParameters entry named general / max_tiles_memory, set to 3 here. Tiles are told
 * apart by id together with entity, and the oldest is the one with the earliest timestamp.
 * Timestamps are written with Store.gmt while the default zone is GMT, and tearDown restores the
 * zone so later tests run in the usual one. The second test copies an Event's scene and prints an
 * EventOccupancyPlus, whose username comes from the current user.
 */
package com.raltavel.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.raltavel.around.MyApp;
import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.TimeZone;

import standin.backend.Store;
import standin.phone.HostRunner;

@RunWith(HostRunner.class)
public class TilesTest {

    /**
     * Saved when the test is created, so tearDown can restore the JVM-wide default this test
     * changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static Tile tile(int id, String entity, long age) {
        Tile t = new Tile();
        t.id = id;
        t.entity = entity;
        // A timestamp age milliseconds before now, in Store.gmt's form.
        t.timestamp = Store.gmt(System.currentTimeMillis() - age);
        return t;
    }

    @Test
    public void tilesAreKeptByIdAndEntityUpToTheLimitAndAgeByTheirTime() {
        MyApp.globalListParameters = new ArrayList<Parameters>();
        Parameters max = new Parameters();
        max.name = "general";
        max.field = "max_tiles_memory";
        max.value = "3";
        MyApp.globalListParameters.add(max);
        // The default zone is set to GMT to match the timestamps built by tile().
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        Tiles tiles = new Tiles();
        assertNull(tiles.getOldestTile());

        Tile first = tile(7, "tile", 60000);
        assertTrue(tiles.addNewTile(first));
        // The same id and entity are refused even with a newer time.
        assertFalse(tiles.addNewTile(tile(7, "tile", 0)));
        // The same id under another entity is a separate tile.
        assertTrue(tiles.addNewTile(tile(7, "sector", 120000)));
        assertFalse(tiles.isFull());
        assertTrue(tiles.addNewTile(tile(8, "tile", 0)));
        // The third tile reaches the limit of 3.
        assertTrue(tiles.isFull());
        // The sector tile, two minutes old, is older than first at one minute and the fresh tile.
        assertEquals("sector", tiles.getOldestTile().entity);
        tiles.removeTile(tiles.getOldestTile());
        assertEquals(first, tiles.getOldestTile());

        assertFalse(tiles.isExpired(tile(8, "tile", 0)));
        // A fresh tile is not expired, while one two days old is.
        assertTrue(tiles.isExpired(tile(8, "tile", 2 * 24 * 3600000L)));
    }

    @Test
    public void aCopiedEventKeepsItsSceneAndAnOccupancyPrintsItsPairs() throws Exception {
        Event e = new Event(new JSONObject("{event_id:1,scene_id:2,start:'20:00',end:'23:00',description1:'',description2:'',type:'bar',"
                + "type_ext:'0',message:'',scene:{hasmedia:'Y',google_price_level:'2',google_placeid:'gp'},city:'',zip:'',country:'',"
                + "latitude:'',longitude:'',state:'',address:''}"));
        Event copy = new Event();
        copy.updateFromScene(e);
        assertEquals("Y 2 gp", copy.scene.hasMediaScene + " " + copy.scene.google_priceLevel + " " + copy.scene.google_placeId);
        // No coordinates, the device's known: measured without throwing
        Location here = new Location("test");
        // myLocation is private, so it is set by reflection. The Location carries no position set
        // by the test.
        ReflectionHelpers.setField(MyLocationManager.getInstance(), "myLocation", here);
        copy.calculateDistanceToUser();
        // The location manager is shared, so the position is cleared so that later code does not
        // see it.
        MyLocationManager.getInstance().clearMyLocation();

        // A current user is needed because the printed pair takes its username from the current
        // user. It does not come from the "user" field given below.
        UserManager.getInstance().currentUser = new User(new JSONObject().put("email", "ann@banter.example"));
        EventOccupancyPlus o = new EventOccupancyPlus();
        o.addCharacteristic(new JSONObject("{event_id:'101',user:'bob',timestamp:'2024-05-01 20:00:00',characteristic:'music',value:'loud'}"));
        // event_id goes from '101' text to a number, and the timestamp and user fields are
        // dropped.
        assertEquals("[{\"event_id\":101,\"username\":\"ann@banter.example\",\"characteristic\":\"music\",\"value\":\"loud\"}]", o.toString());
        UserManager.getInstance().currentUser = null;
    }
}
