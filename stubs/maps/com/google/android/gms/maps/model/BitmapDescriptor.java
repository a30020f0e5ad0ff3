/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps.model;

/** A marker's image: here the hue of the default marker. */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
