// Stand-in for the Google Maps Android API, which can't be had here. Nothing is drawn: the map
// keeps the markers, camera moves and listeners it is given, so the app code around it can run.
package com.google.android.gms.maps.model;

/**
 * An image for a marker, named by its drawable resource id.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Added here; real descriptors expose no resource id.
     */
    public int getResourceId() {
        return resourceId;
    }
}
