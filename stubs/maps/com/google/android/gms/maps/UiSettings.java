// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls, compass, myLocationButton, indoorLevelPicker, mapToolbar;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControls; }

    public boolean isCompassEnabled() { return compass; }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public boolean isIndoorLevelPickerEnabled() { return indoorLevelPicker; }

    public boolean isMapToolbarEnabled() { return mapToolbar; }
}
