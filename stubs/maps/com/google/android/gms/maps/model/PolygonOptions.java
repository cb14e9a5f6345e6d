// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    final List<List<LatLng>> holes = new ArrayList<>();
    float strokeWidth = 10.0f;
    int strokeColor = 0xff000000;
    int fillColor = 0;
    boolean visible = true;

    public PolygonOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> latLngs) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng latLng : latLngs) {
            hole.add(latLng);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }

    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }

    public PolygonOptions fillColor(int color) { fillColor = color; return this; }

    public PolygonOptions visible(boolean value) { visible = value; return this; }
}
