/*
 * Lists every stored event in sorted order and lets the user pick one. Tapping a row enables the
 * next button and records the choice in selectedEvent. The button's handler later passes that
 * choice to EventService.makeCurrent, restarts MainActivity as a fresh task and finishes the host
 * activity. The list setup runs only while an activity is attached; without one, the bare layout
 * is returned.
 */
package com.solrodor.walkingchallenge.app.eventselection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.solrodor.model.Event;
import com.solrodor.services.EventService;
import com.solrodor.walkingchallenge.app.MainActivity;
import com.solrodor.walkingchallenge.app.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventSelectionFragment extends Fragment {

    protected static String TAG = "EventSelectionFragment";

    private Button nextButton;
    /**
     * Set only by the list's item click handler and read by the next button's handler, so it stays
     * null until a row is tapped.
     */
    private Event selectedEvent;

    public EventSelectionFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_selection, container);
        FragmentActivity activity = getActivity();

        if (activity != null) {
            List<Event> events = new EventService(activity).getAllEvents();
            // sort by priority desc, startTime asc, title asc
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event e1, Event e2) {
                    int priorityComparison = Integer.compare(e1.getPriority(), e2.getPriority());
                    // Negating turns the ascending integer comparison into descending order. For
                    // priorities 2 and 1 the comparison gives 1, which becomes -1, so the
                    // priority-2 event sorts first.
                    if (priorityComparison != 0) return -priorityComparison;

                    int startTimeComparison = e1.getStartTime().compareTo(e2.getStartTime());
                    if (startTimeComparison != 0) return startTimeComparison;

                    return e1.getTitle().compareToIgnoreCase(e2.getTitle());
                }
            });

            nextButton = (Button)rootView.findViewById(R.id.nextButton);

            // The array adapter shows each event by its toString text in the platform's
            // single-line row layout.
            ArrayAdapter<Event> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, events.toArray(new Event[0]));

            ListView eventList = (ListView)rootView.findViewById(R.id.eventList);
            eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    nextButton.setEnabled(true);

                    // The item is read back from the adapter by position, so it is the event at
                    // that place in the sorted array.
                    selectedEvent = (Event)parent.getItemAtPosition(position);
                }
            });
            eventList.setAdapter(arrayAdapter);

            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EventService eventService = new EventService(getActivity());
                    eventService.makeCurrent(selectedEvent);

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the existing task so MainActivity becomes
                    // its root, and TASK_ON_HOME makes back from it return to the home screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);

                    getActivity().finish();
                }
            });
        }

        return rootView;
    }

}
