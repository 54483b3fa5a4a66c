/*
 * Wraps a GoogleMap passed to setMap and points its camera either at a given Location or at the
 * device fix from MyLocationManager. Zoom methods animate the camera while move methods jump, and
 * the overloads without a zoom argument use currentZoomLevel, which stays 0 until a caller sets
 * it. Most camera methods do nothing while no map is set. The my-location variants also need the
 * my-location layer, which setMap turns on only when location permission is held.
 */
package com.raltavel.models;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.raltavel.around.MyApp;
import com.raltavel.managers.MyLocationManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class GoogleMapWrapper
{
	private GoogleMap map;
	public float currentZoomLevel;

	public void setMap(GoogleMap mapToUse)
	{
		// The map is stored even without permission; the UI settings below are then skipped and
		// the my-location layer stays off, so the my-location methods do nothing.
		map = mapToUse;
		if(map != null)
		{
			if(checkPermission())
			{
				try
				{
					// setMyLocationEnabled throws SecurityException when the location permission
					// is absent, hence the catch around it.
					map.setMyLocationEnabled(true);
					map.getUiSettings().setMyLocationButtonEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(false);
					map.getUiSettings().setCompassEnabled(false);
					map.getUiSettings().setRotateGesturesEnabled(false);
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}

			}
		}
	}
	private boolean checkPermission()
	{
		// Below API 23 permissions are granted at install, so no runtime check is made.
		if (Build.VERSION.SDK_INT < 23)
		{
			return true;
		}

		if (ContextCompat.checkSelfPermission(MyApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		return true;
	}

	public GoogleMap getMap()
	{
		return map;
	}

	public void zoomMapToLocation(Location locToZoomTo)
	{
		if (map != null)
		{
			LatLng latLng = new LatLng(locToZoomTo.getLatitude(),locToZoomTo.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, currentZoomLevel));
		}
	}

	public void zoomMapToLocationAtMapZoom(Location locToZoomTo)
	{
		if (map != null)
		{
			LatLng latLng = new LatLng(locToZoomTo.getLatitude(),locToZoomTo.getLongitude());
			// newLatLng keeps the map's current zoom rather than currentZoomLevel.
			map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
		}
	}

	public void zoomMapToLocation(Location locToZoomTo, float zoomLevel)
	{
		if (map != null)
		{
			LatLng latLng = new LatLng(locToZoomTo.getLatitude(),locToZoomTo.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
		}
	}

	public void zoomMapToMyLocation(GoogleMap.CancelableCallback callback)
	{
		Location myLocation = MyLocationManager.getInstance().getMyLocation();
		if (map != null && map.isMyLocationEnabled() && myLocation != null)
		{
			LatLng latLng = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
			// callback goes to animateCamera and is never called when any of the guards above
			// fails.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, currentZoomLevel), callback);
		}
	}

	public void zoomMapToMyLocation(float zoomLevel)
	{
		Location myLocation = MyLocationManager.getInstance().getMyLocation();
		if (map != null && map.isMyLocationEnabled() && myLocation != null)
		{
			LatLng latLng = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
		}
	}

	public void moveMapCameraToLocation(Location location)
	{
		if(map != null)
		{
			LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, currentZoomLevel));
		}
	}

	public void moveMapCameraToLocation(Location location, float zoomLevel)
	{
		if(map != null)
		{
			LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
		}
	}

    public void moveMapCameraToMyLocation()
    {
    	Location myLocation = MyLocationManager.getInstance().getMyLocation();
    	if(map != null && map.isMyLocationEnabled() && myLocation != null)
    	{
	    	LatLng latLng = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, currentZoomLevel));
    	}
    }

    public void moveMapCameraToMyLocation(float zoomLevel)
    {
    	Location myLocation = MyLocationManager.getInstance().getMyLocation();
    	if(map != null && map.isMyLocationEnabled() && myLocation != null)
    	{
	    	LatLng latLng = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    	}
    }

    public void MoveMapToShowLocations(ArrayList<LatLng> locations)
    {
		// A single point is centred with an animation at the map's current zoom.
		if (locations.size() == 1)// single point
		{
			LatLng location = locations.get(0);
            map.animateCamera(CameraUpdateFactory.newLatLng(location));
		}
		else
		{
			// Null entries are skipped and the camera jumps to fit the rest with 100 px padding.
			// An empty list reaches build() with no points, which LatLngBounds.Builder rejects
			// with IllegalStateException.
			LatLngBounds.Builder builder = LatLngBounds.builder();
			for(int x=0;x<locations.size();x++)
			{
				LatLng location = locations.get(x);
				if(location!=null)
				{
					builder.include(location);
				}
			}
			LatLngBounds bounds = builder.build();
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 100);
			map.moveCamera(update);
		}
    }

    public Location getMapCameraLocation()
    {
    	// Without a map this falls back to the device fix, which can itself be null.
    	Location retorno=null;

    	if(map != null)
    	{
	    	retorno = new Location("");
	    	retorno.setLatitude(map.getCameraPosition().target.latitude);
	    	retorno.setLongitude(map.getCameraPosition().target.longitude);
    	}
    	else
    	{
    		retorno = MyLocationManager.getInstance().getMyLocation();
    	}

		return retorno;
    }

	public float getWidthOfMap()
	{
		// Returns the distance in metres between the far-left and near-left corners of the visible
		// region, that is, the ground length of the screen's left edge.
		Projection projection = map.getProjection();
		LatLng fl = projection.getVisibleRegion().farLeft;
		LatLng nl = projection.getVisibleRegion().nearLeft;


		Location A = new Location("");
		A.setLatitude(fl.latitude);
		A.setLongitude(fl.longitude);

		Location B = new Location("");
		B.setLatitude(nl.latitude);
		B.setLongitude(nl.longitude);
		float distance = A.distanceTo(B);
		return distance;
	}

	public CameraPosition convertLocToCameraPos(Location location)
	{
		// Keeps the current zoom, but not the map's tilt or bearing, which fromLatLngZoom leaves
		// at zero.
		CameraPosition retorno = null;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		retorno = CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom);
		return retorno;
	}
	
}
