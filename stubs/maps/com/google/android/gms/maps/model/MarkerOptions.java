// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    BitmapDescriptor icon;
    String title;
    String snippet;
    boolean visible = true;

    public MarkerOptions position(LatLng latLng) { return this; }

    public MarkerOptions icon(BitmapDescriptor descriptor) { icon = descriptor; return this; }

    public MarkerOptions title(String text) { title = text; return this; }

    public MarkerOptions snippet(String text) { snippet = text; return this; }

    public MarkerOptions draggable(boolean value) { return this; }

    public MarkerOptions visible(boolean value) { visible = value; return this; }

    public MarkerOptions alpha(float value) { return this; }
}
