// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds value) { bounds = value; return this; }

    public GroundOverlayOptions image(BitmapDescriptor value) { image = value; return this; }

    public GroundOverlayOptions transparency(float value) { return this; }
}
