/*
 * Binds a per-day StepSums to list rows, newest day first. Each row shows the date, the step
 * count, and the distance in kilometers or miles according to the current user's metric setting.
 * Rows reuse a Cell holder kept in the view tag, and the user is looked up again on every bind.
 */
package com.solrodor.walkingchallenge.app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrodor.helpers.DistanceHelpers;
import com.solrodor.helpers.Formatters;
import com.solrodor.model.User;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Supplies the row count and, through getDateAtIndex and get, each row's date and step total;
     * the adapter never changes it.
     */
    private StepSums sums;

    static class Cell {
        public TextView dateView;
        public TextView stepsView;
        public TextView milesView;
    }

    public HistoryAdapter(Context context, StepSums sums) {
        this.context = context;
        this.sums = sums;
        this.inflater = (LayoutInflater)this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return sums.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // newest day first
        LocalDate ld = sums.getDateAtIndex(sums.size() - position - 1);

        Cell cell = null;
        if (convertView == null) {
            cell = new Cell();

            convertView = this.inflater.inflate(R.layout.history_row, null);
            cell.dateView = (TextView) convertView.findViewById(R.id.historydate);
            cell.stepsView = (TextView) convertView
                    .findViewById(R.id.historystepcount);
            cell.milesView = (TextView) convertView
                    .findViewById(R.id.historymiles);

            convertView.setTag(cell);
        } else {
            cell = (Cell) convertView.getTag();
        }

        // Formats as abbreviated month and two-digit day, which is then upper-cased for display.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        cell.dateView.setText(sdf.format(ld.getDateValue()).toUpperCase());

        // The day's total is cut to an int, and the same value feeds both the steps text and the
        // distance conversion.
        int steps = sums.get(ld).intValue();
        cell.stepsView.setText(Formatters.stepsFormatter().format(steps) + " Steps");

        // distance is only shown when a user is available
        UserService userService = new UserService(this.context);
        // Because the user is fetched on every bind, a change to the unit setting appears the next
        // time a row is bound.
        User user = userService.getCurrentUser();
        if (user != null) {
            DecimalFormat distanceFormatter = Formatters.distanceFormatter();
            if (user.isMetric()) {
                cell.milesView.setText(distanceFormatter.format(DistanceHelpers.stepsToKilometers(steps)) + " Kilometers");
            } else {
                cell.milesView.setText(distanceFormatter.format(DistanceHelpers.stepsToMiles(steps)) + " Miles");
            }
        }

        return convertView;

    }
}
