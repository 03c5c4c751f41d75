/* Stand-in for a maps marker (see maps/MapView): the position it was added with. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /**
     * Does nothing; the library takes the marker off the map.
     */
    public void remove() {
    }
}
