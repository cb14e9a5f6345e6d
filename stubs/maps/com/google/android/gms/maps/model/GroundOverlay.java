// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;
    private boolean visible = true;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        bounds = options.bounds;
        image = options.image;
    }

    public void setVisible(boolean value) { visible = value; }

    public boolean isVisible() { return visible; }

    public void remove() { map.getGroundOverlays().remove(this); }

    public LatLngBounds getBounds() { return bounds; }

    public BitmapDescriptor getImage() { return image; }
}
