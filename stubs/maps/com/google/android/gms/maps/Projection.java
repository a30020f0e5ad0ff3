/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator: x and y are fractions of the world, 0 to 1 from the west and from the north. */
public class Projection {
    static final int TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The corners of the map's view: nearLeft south-west, farRight north-east. */
    public VisibleRegion getVisibleRegion() {
        // Treats the view as a flat rectangle around the target, ignoring tilt, bearing and map
        // padding, which Google Maps' projection takes into account.
        double world = TILE_SIZE * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        double centreX = x(camera.target.longitude);
        double centreY = y(camera.target.latitude);
        double halfWidth = width / 2.0 / world;
        double halfHeight = height / 2.0 / world;
        return new VisibleRegion(
                new LatLng(latitude(centreY + halfHeight), longitude(centreX - halfWidth)),
                new LatLng(latitude(centreY - halfHeight), longitude(centreX + halfWidth)));
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
