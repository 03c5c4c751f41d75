/* Stand-in for the maps marker icons (see maps/MapView). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // resourceId is ignored; the library's descriptor draws that image.
        return new BitmapDescriptor();
    }
}
