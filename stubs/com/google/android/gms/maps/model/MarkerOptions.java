/* Stand-in for the maps marker options (see maps/MapView): only the position is kept. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Ignored, like title and visible; the library applies them to the marker.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        return this;
    }
}
