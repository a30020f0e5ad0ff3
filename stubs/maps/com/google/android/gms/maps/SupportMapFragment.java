/*
 * Stand-in for the Google Maps Android API and its renderer, which can't be had here: only the
 * members that the app calls, doing the map's bookkeeping for real.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The map's fragment; its view is a plain placeholder in one colour where tiles would be. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);

    /**
     * Always gives the map here; Google Maps' getMap gave null until the fragment's view was
     * ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(40, 70, 40));
        return view;
    }
}
