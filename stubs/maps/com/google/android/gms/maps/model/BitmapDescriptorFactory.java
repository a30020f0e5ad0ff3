/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * Any hue is taken here; Google Maps requires 0 up to below 360.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
