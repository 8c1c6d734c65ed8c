// Stand-in for the Google Maps Android API, which can't be had here. Nothing is drawn: the map
// keeps the markers, camera moves and listeners it is given, so the app code around it can run.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled;

    /**
     * Only stored; the real one toggles zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }
}
