package com.raltavel.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltavel.around.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.TimeZone;

import standin.backend.Store;
import standin.phone.HostRunner;

@RunWith(HostRunner.class)
public class TilesTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static Tile tile(int id, String entity, long age) {
        Tile t = new Tile();
        t.id = id;
        t.entity = entity;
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
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        Tiles tiles = new Tiles();
        assertNull(tiles.getOldestTile());

        Tile first = tile(7, "tile", 60000);
        assertTrue(tiles.addNewTile(first));
        assertFalse(tiles.addNewTile(tile(7, "tile", 0)));
        assertTrue(tiles.addNewTile(tile(7, "sector", 120000)));
        assertFalse(tiles.isFull());
        assertTrue(tiles.addNewTile(tile(8, "tile", 0)));
        assertTrue(tiles.isFull());
        assertEquals("sector", tiles.getOldestTile().entity);
        tiles.removeTile(tiles.getOldestTile());
        assertEquals(first, tiles.getOldestTile());

        assertFalse(tiles.isExpired(tile(8, "tile", 0)));
        assertTrue(tiles.isExpired(tile(8, "tile", 2 * 24 * 3600000L)));
    }
}
