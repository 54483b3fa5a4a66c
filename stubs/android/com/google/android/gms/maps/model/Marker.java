// Stand-in for Google Maps' Marker (a map renderer that can't be had here): a marker on the
// stand-in GoogleMap; each change has the map redraw it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final String title;
    private final LatLng position;
    private final List<Marker> onMap;
    private final Runnable changed;
    private BitmapDescriptor icon;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker: onMap is the map's marker list, changed asks for a redraw. */
    public Marker(String id, MarkerOptions options, List<Marker> onMap, Runnable changed) {
        this.id = id;
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.onMap = onMap;
        this.changed = changed;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** null means the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public void remove() {
        onMap.remove(this);
        changed.run();
    }
}
