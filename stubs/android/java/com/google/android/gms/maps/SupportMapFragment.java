// Stand-in for the Google Maps Android API, which can't be had here. Nothing is drawn: the map
// keeps the markers, camera moves and listeners it is given, so the app code around it can run.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null here; the real one gives null before its view exists.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
