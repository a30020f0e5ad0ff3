/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps.model;

/**
 * Only target and zoom here; Google Maps' CameraPosition also holds tilt and bearing.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
