/*
 * Fills the scan result screen from an AnalyzeQRResponse passed in the hosting activity's intent
 * under the key "Response". onCreateView looks up the views and hides the giveaway view when the
 * theme turns it off. Only when a response is present does it build a message from the booster and
 * operation codes and show the step total, rank, distance, tickets and progress toward a
 * 76,000-step goal. The Done button leaves through the activity's back handling.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.helpers.Formatters;
import com.solrodor.model.User;
import com.solrodor.model.rest.AnalyzeQRResponse;
import com.solrodor.services.ThemeService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

import java.text.DecimalFormat;

public class ScanQRResponseActivityFragment extends Fragment {

    private final static String TAG = ScanQRResponseActivityFragment.class.getSimpleName();

    private TextView congratulations;
    private TextView header;
    private TextView totalSteps;
    private TextView totalMiles;
    private Button doneButton;
    private TextView rank;
    private TextView tickets;
    private TextView exceeded;

    private AnalyzeQRResponse response;

    public ScanQRResponseActivityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This is read again on each view creation. The cast fails if the extra holds another
        // Serializable type, and a missing extra leaves the response null, so only the view
        // lookups, branding and Done button run.
        response = (AnalyzeQRResponse) getActivity().getIntent().getSerializableExtra("Response");

        View view = inflater.inflate(R.layout.fragment_scan_qrresponse, container, false);

        congratulations = (TextView) view.findViewById(R.id.congratulations);
        header = (TextView) view.findViewById(R.id.header);
        totalSteps = (TextView) view.findViewById(R.id.totalStepsValue);
        totalMiles = (TextView) view.findViewById(R.id.distanceValue);
        rank = (TextView) view.findViewById(R.id.standingValue);
        tickets = (TextView) view.findViewById(R.id.ticketsValue);
        exceeded = (TextView) view.findViewById(R.id.exceeded);
        doneButton = (Button) view.findViewById(R.id.done_button);

        handleBranding(view);

        if (response != null) {
            int stepsBoost = response.getBooster();
            Log.v(TAG, "received boost " + stepsBoost);

            String congrats = "";

            // The booster picks the first message: a positive boost reports the amount, and -1
            // marks the final stats and also retitles the header. Zero or any other negative value
            // gets the once-per-day notice.
            if (stepsBoost > 0) {
                congrats = "Congratulations, your step count for today has been boosted by " +
                        Formatters.stepsFormatter().format(stepsBoost) + " steps.";
            } else if (stepsBoost == -1) {
                congrats = "Thank you for participating in the Walking Challenge.";
                header.setText("Your Final Walking Challenge Stats are:");
            } else {
                congrats = "Sorry. You get only one step booster per day.";
            }

            int total = response.getRank().total;
            int myRank = response.getRank().rank;
             totalSteps.setText(Formatters.stepsFormatter().format(total));
            rank.setText("" + myRank);
            UserService userService = new UserService(getActivity());
            User user = userService.getCurrentUser();
            if (user != null){
                DecimalFormat df = new DecimalFormat("#0.00");
                if(user.isMetric()) {
                    // Distance is derived from the step total. For 4400 steps the metric branch
                    // gives 4400 × 1609.34 / 2200000 ≈ 3.22 Kilometers, and the other branch gives
                    // 4400 / 2200 = 2.00 Miles. With no current user the distance view keeps its
                    // layout text.
                    float kilometers = total * 1609.34f / 2200000f;
                    totalMiles.setText(df.format(kilometers) + " Kilometers");
                } else {
                    float miles = (float) total / 2200f;
                    totalMiles.setText(df.format(miles) + " Miles");
                }
            }

            // Operation codes 1 to 3 replace the booster message; any other value leaves it as
            // chosen above.
            switch (response.getOperation()){
                case 1:
                    congrats = "Congratulations, your scan was successful";
                    break;
                case 2:
                    congrats = "Only one code scan be granted at a time, try again later";
                    break;
                case 3:
                    congrats = "You have reached the max scans for this code today";
                    break;
            }
            congratulations.setText(congrats);

            // The plural applies only above one: 1 gives "1 ticket", 3 gives "3 tickets".
            tickets.setText(response.getTickets() + " ticket" + (response.getTickets() > 1? "s" : ""));

            // Progress against the goal: a total of 70000 shows the remaining 6000 steps, while
            // 80000 shows the exceeded message.
            if( total > 76000) {
                exceeded.setText("You exceeded the Walking Challenge goal of 76K steps! Thank you" );
            } else {
                exceeded.setText("Only " + Formatters.stepsFormatter().format( 76000 - total ) + " away from the Walking Challenge goal of 76K steps." );
            }
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    /**
     * Returns early when no activity is attached, because ThemeService is built from it.
     */
    private void handleBranding(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        //Hide giveaway entries view if we haven't enabled it
        if(!new ThemeService(activity).getCurrentTheme().showGiveAwayEntries()) {
            view.findViewById(R.id.giveAwayEntries).setVisibility(View.GONE);
        }
    }
}
