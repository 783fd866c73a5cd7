/*
 * Stand-in for Google Play services' Maps (not served here): a plain view that lists the markers
 * the app places, with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final TextView mView;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraUpdate mCamera;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(TextView view) {
        mView = view;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        refresh();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        refresh();
    }

    /**
     * The view lists the camera and each visible marker.
     */
    void refresh() {
        StringBuilder text = new StringBuilder();
        if (mCamera != null) {
            text.append(mCamera).append('\n');
        }
        for (Marker marker : mMarkers) {
            if (marker.isVisible()) {
                text.append(marker).append('\n');
            }
        }
        mView.setText(text.toString().trim());
    }

}
