/* Stand-in for the maps camera move (see MapView). */
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
