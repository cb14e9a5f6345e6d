// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
