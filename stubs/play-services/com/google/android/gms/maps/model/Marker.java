/*
 * Stand-in for Google Play services' Maps (not served here): a plain view that lists the markers
 * the app places, with only the members the app calls.
 */
package com.google.android.gms.maps.model;


public class Marker {

    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public boolean isVisible() {
        return mOptions.mVisible;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    @Override
    public String toString() {
        return (mInfoWindowShown ? "[" + mOptions.mTitle + "]" : mOptions.mTitle) + " " + mOptions.mPosition
                + (mOptions.mIcon != null ? " " + mOptions.mIcon : "");
    }
}
