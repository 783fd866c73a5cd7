/*
 * Stand-in for Google Play services' Maps (not served here): a plain view that lists the markers
 * the app places, with only the members the app calls.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
