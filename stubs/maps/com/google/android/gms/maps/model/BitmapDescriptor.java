// Stand-in for the Google Maps Android API (Play Services), not the real library: it keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the drawable resource id (0 if none) or the bitmap it was made from. */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    public int getResourceId() { return resourceId; }

    public Bitmap getBitmap() { return bitmap; }
}
