/*
 * Stand-in for Google Play services' Maps (not served here): a plain view that lists the markers
 * the app places, with only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate("Caméra : " + bounds);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate("Zoom : " + zoom);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate("Centre : " + latLng);
    }
}
