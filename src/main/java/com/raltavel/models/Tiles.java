/*
 * Tiles keeps a bounded in-memory list of Tile records, with the bound taken from the app
 * parameter "max_tiles_memory". Lookups find a tile by id or by a point inside its box. isFull and
 * getOldestTile let a caller evict before adding, because addNewTile never checks capacity itself.
 * isExpired decides staleness against a daily cutoff at 05:00. All timestamps use the pattern
 * "yyyy-MM-dd HH:mm:ss".
 */
package com.raltavel.models;

import android.location.Location;
import android.util.Log;

import com.raltavel.around.MyApp;
import com.raltavel.around.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Tiles {
    // Esta clase guarda una lista de tiles en memoria
    // todo revisar esta clase y meter entity en el servicio
    
	ArrayList <Tile> tilesInMemory = new ArrayList <Tile>();
    /**
     * The default is 6 and is replaced only when the parameter text is numeric.
     */
    int             MAX_TILES = 6;

    public Tiles () {
        String sMAX_TILES = MyApp.getParameterByField("max_tiles_memory");
        if (Utils.isNumeric(sMAX_TILES)) {
            MAX_TILES = Integer.parseInt(sMAX_TILES);
        }
    }
    
	public int  size(){
		return tilesInMemory.size();
	}
	
	public Tile get (int i) {
		return tilesInMemory.get(i);
	}

    /**
     * A tile counts as a duplicate when both id and entity match. Once a match is found, proceed
     * stays false for the rest of the loop. The return value tells whether the tile was added.
     */
    public boolean addNewTile(Tile t) {


        Log.d("refreshTileInLocation", "Tiles.add. tile:" + Integer.toString(t.id));
        // Primero chequeamos si ya existe este tile en memoria
        // No deberia pasar pero por las dudas
        boolean proceed = true;
        for (int i = 0; i < tilesInMemory.size(); i++) {
            if (proceed) {
                if ((tilesInMemory.get(i).id == t.id) && (tilesInMemory.get(i).entity.equals(t.entity))) {
                    proceed = false;
                }
                else {
                    proceed = true;
                }
            }
        }

        if (proceed) {
            Log.d("refreshTileInLocation", "Proceeeding");
            tilesInMemory.add(t);
        }
        else {
            Log.d("refreshTileInLocation", "not proceeding");
        }
        return proceed;
    }

    /**
     * This check matches on id alone, unlike addNewTile, which also compares entity.
     */
    public boolean tileExists (Tile t){
        boolean retorno = false;
        if (tilesInMemory == null) return retorno;
        if (t == null) return retorno;
        for (int i = 0; i < tilesInMemory.size(); i++) {
            if (retorno == false) {
                if (tilesInMemory.get(i).id != t.id) {
                    retorno = false;
                }
                else {
                    retorno = true;
                }
            }
        }
        return retorno;
    }

    public boolean isFull (){
        return (tilesInMemory.size() >= MAX_TILES);
    }

    /**
     * The 2099 sentinel means any earlier timestamp wins, and the strict < keeps the first of
     * equal timestamps. An empty list returns null. An unparsable timestamp ends the loop and
     * returns the oldest tile found so far.
     */
    public Tile getOldestTile() {
    	SimpleDateFormat    fd = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

        Tile retorno = null;
		
		try {
			// Un numero alto para que cualquier tile sea menor
			Date min = fd.parse("2099-01-01 00:00:00");
			for (int i = 0; i < tilesInMemory.size(); i++) {
				Date d = fd.parse(tilesInMemory.get(i).timestamp);
			     if (d.getTime() < min.getTime()) {
			    	 // esto es per si es igual no se que pasa
			    	 // me devuelva cualquiera
			    	 retorno = tilesInMemory.get(i);
			    	 min = fd.parse(tilesInMemory.get(i).timestamp);
			     }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return retorno;
    }
        
	/**
	 * Only one entry is removed: the last one whose id matches, because index is overwritten on
	 * each match.
	 */
	public void removeTile (Tile t) {
        Log.d("refreshTileInLocation", "Tiles.removeTile. tile:" + Integer.toString(t.id));
		boolean erase = false;
		int	index = 0;
		for (int i = 0; i < tilesInMemory.size(); i++) {
			if (tilesInMemory.get(i).id == t.id) {
				erase = true;
				index = i;
			}
		}
		
		if (erase) {
			tilesInMemory.remove(index);
		}
	}
	
	/**
	 * This returns the last tile whose box contains l according to MyApp.inBox, or null if none
	 * does.
	 */
	public Tile isThereTile (Location l) {
		// Revisar null & tal
		Tile retorno = null;
		
		for (int i = 0; i < tilesInMemory.size(); i++) {
			Location uL = new Location ("nothing");
			Location lR = new Location ("nothing");
			uL.setLatitude(tilesInMemory.get(i).upperLeftLat);
			uL.setLongitude(tilesInMemory.get(i).upperLeftLon);
			lR.setLatitude(tilesInMemory.get(i).lowerRightLat);
			lR.setLongitude(tilesInMemory.get(i).lowerRightLon);
			if (MyApp.inBox (uL, lR, l)) retorno = tilesInMemory.get(i);
		}

		return retorno;
	}

	/**
	 * The tile time is parsed in the default zone, and d stays at the current time if parsing
	 * fails. That time is then shifted by whole offset hours. The cutoff is 05:00 of the current
	 * GMT day, or of the previous day before 05:00 GMT. The tile is expired when the shifted time
	 * is earlier than the cutoff. For example, at 03:00 GMT on the 10th with zero offset, the
	 * cutoff is the 9th at 05:00. A tile stamped the 9th at 04:00 is then expired, while one
	 * stamped at 06:00 is not.
	 */
	public boolean isExpired (Tile t) {
        boolean     retorno = false;
        SimpleDateFormat    fd = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        Date d = new Date();
        try {
			d = fd.parse(t.timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TimeZone timezone = TimeZone.getDefault();
		// This is the zone's offset at epoch instant 15 ms, cut to whole hours by integer
		// division, so +5:30 becomes 5. One is added when the zone is in daylight time now.
		int hours_apart = timezone.getOffset(15) / 3600000;
		if (timezone.inDaylightTime(new Date())) {
			hours_apart = hours_apart + 1;
		}
		long tileTime = d.getTime() + (hours_apart * 3600000);
		Calendar calCurrMoment = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		int BANTER_START_TIME = 5;
		
		if (calCurrMoment.get(Calendar.HOUR_OF_DAY) < BANTER_START_TIME && calCurrMoment.get(Calendar.HOUR_OF_DAY) >=0) {
			calCurrMoment.add(Calendar.DATE, -1);
		}
		
		String aux = Integer.toString(calCurrMoment.get(Calendar.YEAR)) + "-";
		aux = aux + (calCurrMoment.get(Calendar.MONTH)+1 < 10 ? "0" : "");
		aux = aux + Integer.toString(calCurrMoment.get(Calendar.MONTH)+1);
		aux = aux + "-";
		aux = aux + (calCurrMoment.get(Calendar.DATE) < 10 ? "0" : "");
		aux = aux + Integer.toString(calCurrMoment.get(Calendar.DATE));
		// The literal "0" prefix yields "05"; it only suits a one-digit start hour.
		aux = aux + " 0" + Integer.toString(BANTER_START_TIME) + ":00:00";
		
		Date banterIni = new Date();
		
		try {
			banterIni = fd.parse(aux);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Estaria bueno mejorar esto, porque si el tile expira a las 00:00:05 va a entrar al banter_day siguiente
		if (tileTime < banterIni.getTime()) {
            retorno = true;
		}

		return retorno;
	}

    /**
     * The entity is taken from the first tile only, or "" when the list is empty.
     */
    public String whatEntity (){
        String retorno = "";
        if (tilesInMemory.size()>0) retorno = tilesInMemory.get(0).entity;
        return retorno;
    }

    
    public void clear(){
        tilesInMemory.clear();
    }
    
}
