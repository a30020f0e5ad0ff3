/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: the new camera, worked out from the current one. */
public abstract class CameraUpdate {
    /**
     * In the Maps API, CameraUpdate is a final class and the map applies the move. In this stub
     * each update works out the new camera itself from the current one.
     */
    abstract CameraPosition apply(CameraPosition current);
}
