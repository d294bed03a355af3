/*
 * Inflates the hotel layout and attaches a HotelMapAdapter, built from the host activity, to its
 * list; the adapter does all the CSV loading and row binding, so this fragment holds no data of
 * its own.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrodor.walkingchallenge.app.R;

/**
 * Fragment showing the list of hotels.
 */
public class HotelMapActivityFragment extends Fragment {
    private static final String TAG = "HotelMapActivityFragment";

    private ListView listView;
    private HotelMapAdapter adapter = null;

    public HotelMapActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hotel_map, container, false);

        listView = (ListView)rootView.findViewById(R.id.hotelList);
        // A new adapter is made each time the view is created, so the CSV asset is read again
        // whenever the view is rebuilt.
        adapter = new HotelMapAdapter(getActivity());
        listView.setAdapter(adapter);

        return rootView;
    }
}
