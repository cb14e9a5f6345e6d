// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final int fillColor;
    private boolean visible;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        fillColor = options.fillColor;
        visible = options.visible;
    }

    public void setVisible(boolean value) { visible = value; }

    public boolean isVisible() { return visible; }

    public void remove() { map.getPolygons().remove(this); }

    public List<LatLng> getPoints() { return points; }

    public int getFillColor() { return fillColor; }
}
