/*
 * Loads every row of the bundled hotels.csv asset once, in the constructor, and serves them to a
 * ListView while skipping the header row. Each visible row reuses a Cell holder kept in the view's
 * tag and fills in name, address, miles and steps from fixed column positions. Its map button gets
 * a listener that opens that row's URL with an ACTION_VIEW intent through the owning activity.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.walkingchallenge.app.R;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HotelMapAdapter extends BaseAdapter {
    private static final String TAG = "HotelMapAdapter";


    /**
     * Holds the row's child views so that recycled rows skip the findViewById lookups.
     */
    static class Cell {
        public TextView hotelName;
        public TextView hotelAddress;
        public TextView milesView;
        public TextView stepsView;
        public Button mapButton;
    }

    /**
     * Starts empty, so if reading the asset throws, the list stays empty and getCount returns 0.
     */
    private List<String[]> hotels = new ArrayList<>();
    private Activity context ;
    private LayoutInflater inflater;

    public HotelMapAdapter(Activity context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        try {
            CSVReader csvReader = new CSVReader(new InputStreamReader(context.getResources().getAssets().open("hotels.csv")));
            
            // readAll keeps the header as element 0, which is why getCount and getView offset by
            // one.
            hotels = csvReader.readAll();
            csvReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Invalid CSV file", e);
        }
        
    }

    @Override
    public int getCount() {
        // the first CSV row is the header
        return hotels.size() > 0 ? hotels.size() - 1 : 0;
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
        Cell cell = null;
        if (convertView == null) {
            cell = new Cell();

            convertView = this.inflater.inflate(R.layout.hotelmap_row, null);
            cell.hotelName = (TextView) convertView.findViewById(R.id.hotelName);
            cell.hotelAddress = (TextView) convertView.findViewById(R.id.hotelAddress);
            cell.milesView = (TextView) convertView.findViewById(R.id.milesView);
            cell.stepsView = (TextView) convertView.findViewById(R.id.stepsView);
            cell.mapButton = (Button) convertView.findViewById(R.id.mapButton);

            convertView.setTag(cell);
        } else {
            cell = (Cell) convertView.getTag();
        }

        // Position 0 maps to CSV row 1. With a header and three hotels the list size is 4,
        // getCount returns 3, and positions 0 to 2 read rows 1 to 3.
        String[] hotel = hotels.get(position + 1);
        cell.hotelName.setText(hotel[1]);
        cell.hotelAddress.setText(hotel[2]);
        cell.milesView.setText(hotel[4] + " Miles");
        cell.stepsView.setText(hotel[5] + " Steps");
        String url = hotel[6];

        // A new listener is set on every bind and replaces the one left on a recycled button, so
        // the button always opens the URL of the row now shown.
        cell.mapButton.setOnClickListener(new MyOnClickListener(this.context, url));
        return convertView;
    }

    /**
     * Captures the activity along with the URL because starting the intent needs a context.
     */
    static class MyOnClickListener implements View.OnClickListener {
        private String mapUrl;
        private Activity activity;

        public MyOnClickListener(Activity context, String url) {
            mapUrl = url;
            activity = context;
        }

        @Override
        public void onClick(View v) {
            Log.v(TAG, "Opening URL = " + mapUrl);
            Intent locationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            this.activity.startActivity(locationIntent);
        }

    }
}
