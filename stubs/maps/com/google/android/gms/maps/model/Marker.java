/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final String title;
    private String snippet;
    private View infoWindow;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void remove() {
        map.getMarkers().remove(this);
    }

    /**
     * Other markers keep their windows here, while Google Maps shows only one info window at a
     * time.
     */
    public void showInfoWindow() {
        infoWindow = map.getInfoWindowView(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** The info window that the renderer shows, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
