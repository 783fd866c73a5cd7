/*
 * Stand-in for Google Play services' Maps (not served here): a plain view that lists the markers
 * the app places, with only the members the app calls.
 */
package com.google.android.gms.maps;

public class CameraUpdate {

    private final String mDescription;

    CameraUpdate(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
