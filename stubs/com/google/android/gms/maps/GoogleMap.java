/* Stand-in for the map (see MapView): it hands back its markers and draws nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    GoogleMap() {
    }

    public void setMapType(int type) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    /**
     * Does nothing, as setMapType does; the library moves the map's camera.
     */
    public void moveCamera(CameraUpdate update) {
    }
}
