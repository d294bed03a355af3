/*
 * Shows the daily step history in a list, building a HistoryAdapter from StepsBlockService's
 * per-day sums after normalize. The host activity must implement HistoryListFragmentDelegate; it
 * is captured in onAttach, told ready once the list is set up, and dropped in onDetach. refresh
 * rebuilds the adapter from freshly read sums and needs onCreateView to have run first so that
 * listView exists.
 */
package com.solrodor.walkingchallenge.app.history;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HistoryListFragment.HistoryListFragmentDelegate} interface
 * to handle interaction events.
 */
public class HistoryListFragment extends Fragment {

    public interface HistoryListFragmentDelegate {
        void ready(HistoryListFragment fragment);
    }

    private HistoryListFragmentDelegate delegate;

    private ListView listView;
    private HistoryAdapter adapter = null;

    public HistoryListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        StepsBlockService service = new StepsBlockService(getActivity());
        adapter = new HistoryAdapter(getActivity(), service.getStepSumsByDay().normalize());

        listView = (ListView)rootView.findViewById(R.id.steplist);
        listView.setAdapter(adapter);

        if (delegate != null) {
            // Called last, so the host sees a list that already has its adapter.
            delegate.ready(this);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface makes attaching fail right away with a
            // ClassCastException.
            delegate = (HistoryListFragmentDelegate)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    public void refresh() {
        StepsBlockService service = new StepsBlockService(getActivity());
        adapter = new HistoryAdapter(getActivity(), service.getStepSumsByDay().normalize());

        // Swapping in a new adapter, rather than updating the old one, makes the list read every
        // day again from the new sums.
        listView.setAdapter(adapter);
    }

}
