// Stand-in for the Google Maps Android API, which can't be had here. Nothing is drawn: the map
// keeps the markers, camera moves and listeners it is given, so the app code around it can run.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either to a point at a zoom level, or to fit bounds with a padding in pixels.
 */
public final class CameraUpdate {

    /**
     * Public fields, unlike the Maps API's opaque CameraUpdate, so the move can be read back.
     */
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
