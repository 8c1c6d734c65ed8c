/*
 * Map fragment that shows the user's location and a set of named markers and frames them with the
 * camera. Positions stored with addCoordinate are drawn only when centerMap runs, which happens at
 * map setup and on each location update. The mayResetUi flag decides whether centerMap may move
 * the camera: setup and the my-location button set it, and a touch on the wrapping layout clears
 * it so the user's panning is not undone.
 */
package pt.brarotor.eos.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import libs.com.blissapplications.android.utils.Logger;

import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSCoordinate;
import pt.brarotor.eos.utils.LocationUtils;

public class ParkingMapFragment extends SupportMapFragment {

    private GoogleMap map;
    /**
     * Maps each position to its marker title; adding the same position again replaces its title.
     */
    private Map<LatLng, String> markers = new HashMap<>();
    /**
     * Positions already drawn, so each stored marker is added to the map once.
     */
    private Set<LatLng> drawnMarkers = new HashSet<>();

    // Blocks camera resets once the user touches the map
    private class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mayResetUi = false;
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

    }

    private View rootView;
    private TouchInterceptLayout container;
    /**
     * While true, location updates may move the camera; it is false from the first touch until the
     * my-location button is pressed.
     */
    private boolean mayResetUi;
    /**
     * The user's position from the last location update, null until the first one.
     */
    private LatLng locationPoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The map view is wrapped so that touches pass through TouchInterceptLayout first; the
        // wrapper is what gets displayed.
        this.container = new TouchInterceptLayout(getActivity());
        this.container.addView(rootView);
        this.initMap();
        return this.container;
    }

    private void initMap() {
        // getMap can return null when the map is not available; then nothing is set up and
        // centerMap keeps returning early.
        this.map = getMap();
        if (this.map != null) {
            setupMap();
            // Coordinates added before the map existed are framed and drawn now.
            centerMap();
        }
    }

    public void addMarkers() {
        for (LatLng coordinate : markers.keySet()) {
            addMarker(coordinate, markers.get(coordinate));
        }
    }

    /**
     * Only stored here; the marker is drawn on the map by addMarkers, from centerMap.
     */
    public void addCoordinate(EOSCoordinate coordinate, String name) {
        LatLng latLng = LocationUtils.toLatLng(coordinate);
        this.markers.put(latLng, name);
    }

    private void setupMap() {
        this.mayResetUi = true;
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(true);
        this.map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                Logger.debug("cam", "mayResetUi = " + mayResetUi);
                locationPoint = LocationUtils.toLatLng(location);
                // Each update re-frames the camera if mayResetUi allows it and draws any markers
                // added since the last call.
                centerMap();
            }
        });
        this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                mayResetUi = true;
                // Returning false keeps the default behaviour of moving the camera to the user's
                // location.
                return false;
            }
        });
    }

    /**
     * Frames the last known user location and the markers, and draws the markers. Does nothing
     * before the map is set up; before the first location update only the markers are framed.
     */
    public void centerMap() {
        if (this.map == null) {
            return;
        }
        // With no markers, only the user location is shown, at zoom level 18; before any location
        // update the camera stays put.
        if (mayResetUi && (markers.isEmpty() || markers.keySet().isEmpty())) {
            if (locationPoint != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, 18));
            }
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (locationPoint != null) {
                builder.include(locationPoint);
            }
            for (LatLng coordinate : markers.keySet()) {
                builder.include(coordinate);
            }
            if (mayResetUi) {
                // In this branch, mayResetUi being true means at least one marker was included, so
                // build never sees empty bounds; 100 is the pixel padding.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }
            addMarkers();
        }
    }

    private void addMarker(LatLng coordinates, String name) {
        // add returns false for a position already drawn. Because it comes last in the condition,
        // a position is recorded only when the map exists, so a skipped marker can be drawn later.
        if (this.map != null && coordinates != null && drawnMarkers.add(coordinates)) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(name);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_marker));
            markerOptions.position(coordinates);
            this.map.addMarker(markerOptions);
        }
    }

    @Override
    public View getView(){
        return this.rootView;
    }

}
