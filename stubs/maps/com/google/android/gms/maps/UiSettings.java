// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setCompassEnabled(boolean enabled) { }

    public void setMyLocationButtonEnabled(boolean enabled) { }

    public void setIndoorLevelPickerEnabled(boolean enabled) { }

    public void setMapToolbarEnabled(boolean enabled) { }
}
