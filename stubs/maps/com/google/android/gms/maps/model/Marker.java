// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Keeps every option it was added with; equal only to itself, so it can key a HashMap. */
public final class Marker {
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private boolean visible;
    private boolean infoWindowShown;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
    }

    public void setVisible(boolean value) {
        visible = value;
        infoWindowShown &= value;
    }

    public void remove() {
        map.getMarkers().remove(this);
        infoWindowShown = false;
    }

    /** Asks the map's InfoWindowAdapter for the window, then for its contents, as the renderer does. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void setTag(Object value) { tag = value; }

    public Object getTag() { return tag; }

    public BitmapDescriptor getIcon() { return icon; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public boolean isVisible() { return visible; }
}
