/*
 * Stand-in for Google Play services' Maps (not served here): a plain view that lists the markers
 * the app places, with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setBackgroundColor(0xFFD5E8D4);
        view.setTextColor(0xFF000000);
        view.setPadding(16, 16, 16, 16);
        mMap = new GoogleMap(view);
        return view;
    }

    /**
     * @return the map, or null before the view exists
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
