// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor = 0;
    boolean visible = true;

    public PolygonOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> latLngs) { return this; }

    public PolygonOptions strokeWidth(float width) { return this; }

    public PolygonOptions strokeColor(int color) { return this; }

    public PolygonOptions fillColor(int color) { fillColor = color; return this; }

    public PolygonOptions visible(boolean value) { visible = value; return this; }
}
