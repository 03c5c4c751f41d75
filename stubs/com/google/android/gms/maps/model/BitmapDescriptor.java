/* Stand-in for the maps marker icon (see maps/MapView). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
