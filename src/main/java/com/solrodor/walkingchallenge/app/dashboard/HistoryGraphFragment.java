/*
 * Draws a line chart of daily step totals, one point per entry, and repeats the highlighted day as
 * a separately colored dot. The host activity must implement HistoryGraphFragmentDelegate; it gets
 * ready after the view state is restored, and onTap on each single tap. setStepSums replaces the
 * data and highlights the last day, and highlightAndShow moves the highlight and scrolls to it.
 * Both rebuild the chart through updateChartData, which does nothing until onCreateView has
 * created the chart.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ThemeableFragment;

import java.util.ArrayList;

public class HistoryGraphFragment extends ThemeableFragment
{
    private static final String TAG = HistoryGraphFragment.class.getSimpleName();
    private View rootView;
    private LineChart chart;
    private StepSums stepSums = new StepSums();
    private HistoryGraphFragmentDelegate delegate;
    /**
     * Position of the highlighted day within stepSums, not a chart x index; updateChartData adds
     * the left padding to it.
     */
    private int highlightIndex = 0;
    private int highlightColor;
    private int axisColor;
    private int dataColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_graph, container, false);

        // Without an activity the theme and resources can't be read, so the chart stays unset and
        // later data updates are skipped.
        if ( getActivity() == null )
        {
            return rootView;
        }

        // setup colors
        highlightColor = getCurrentTheme().getSecondaryColorId();
        dataColor = getResources().getColor( R.color.heka_darkgray_color );
        axisColor = getResources().getColor( R.color.heka_lightgray_color );

        chart = (LineChart)rootView.findViewById(R.id.chart);

        // disable the description
        chart.setDescription( "" );
        chart.setNoDataTextDescription("No step data");

        // x axis
        XAxis xaxis = chart.getXAxis();
        xaxis.setTextSize( 12.f );
        xaxis.setTextColor(dataColor);
        xaxis.setDrawGridLines( true );
        xaxis.setGridColor( axisColor );
        xaxis.setAxisLineColor( axisColor );
        xaxis.setDrawAxisLine( true );
        xaxis.setSpaceBetweenLabels( 1 );
        chart.getXAxis().setPosition( XAxis.XAxisPosition.BOTTOM );

        // y axis (left)
        YAxis yaxis = chart.getAxisLeft();
        yaxis.setTextColor( axisColor );
        yaxis.setDrawAxisLine( true );
        yaxis.setAxisLineColor( axisColor );
        yaxis.setDrawGridLines( false );
        yaxis.setDrawLabels( false );
        yaxis.setEnabled( true );

        // Data is loaded here, once the chart exists, so any sums set before this point are drawn
        // now.
        updateChartData();

        // y axis (right)
        chart.getAxisRight().setEnabled( false );

        // legend
        chart.getLegend().setEnabled( false );

        // interaction
        chart.setDragEnabled( true );
        chart.setScaleXEnabled( false );
        chart.setScaleYEnabled( true );
        chart.setPinchZoom( false );
        chart.setDoubleTapToZoomEnabled( false );
        chart.setHighlightEnabled( false );
        chart.setHighlightPerDragEnabled( false );

        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent me) { }

            @Override
            public void onChartDoubleTapped(MotionEvent me) { }

            @Override
            public void onChartSingleTapped(MotionEvent me)
            {
                if ( delegate != null ) delegate.onTap( HistoryGraphFragment.this );
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) { }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) { }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) { }
        });

        return rootView;
    }

    /**
     * The ready call comes here rather than in onCreateView, so the delegate runs once the view
     * and its restored state are in place.
     */
    @Override
    public void onViewStateRestored (Bundle savedInstanceState)
    {
        super.onViewStateRestored( savedInstanceState );

        if ( delegate != null )
        {
            delegate.ready( this );
        }
    }

    /**
     * Example: with 10 days the highlight index becomes 9, the last day.
     */
    public void setStepSums( StepSums sums )
    {
        stepSums = sums;

        // last visible date is the highlighted date
        highlightIndex = sums.size() - 1;

        updateChartData();
    }

    /**
     * Needs the chart from onCreateView. Example: for index 9 the view's left edge moves to x 5,
     * so the highlighted point falls inside the visible window rather than at its left edge.
     */
    public void highlightAndShow( int index )
    {
        Log.i( TAG, "highlightAndShow " + index );
        highlightIndex = index;

        // keep the visible range at 7, allow for a slight variance in case the correct
        // value is actually 6.9999999
        chart.setVisibleXRange( 6.0001f );
        updateChartData();
        chart.moveViewToX( index - 4 );
    }

    /**
     * Rebuilds both data sets from stepSums on every call and replaces the chart's data; no other
     * method sets the chart's data.
     */
    private void updateChartData()
    {
        if ( chart == null )
        {
            // the chart hasn't been initialized yet
            return;
        }

        int numDays = stepSums.size();

        // for less than 7 days we need to put some placeholders in place
        // for the empty days
        StepSums sums = stepSums;
        if ( sums.size() < 7 )
        {
            sums = StepSums.last7DaysPlaceholders();
        }

        ArrayList<String> xVals = labelValues( sums );

        ArrayList<Entry> yVals = new ArrayList< Entry >();
        ArrayList<Entry> highlightVals = new ArrayList< Entry >();

        // pad on the left when there are fewer than 7 days
        int i = numDays < 7 ? 7 - numDays : 0;

        int actualIndex = i + highlightIndex;
        // Values come from stepSums, not the placeholder set, so placeholder days get a label but
        // no point.
        for ( Integer stepSum : stepSums.values() )
        {
            // At most one entry matches, so the highlight set holds one point, or none when the
            // index is out of range.
            if (i == actualIndex)
            {
                highlightVals.add( new Entry( stepSum, i ) );
            }

            yVals.add( new Entry( stepSum, i ) );
            i++;
        }

        // plot a graph line and a colored dot on the highlighted day
        LineDataSet set1 = new LineDataSet( yVals, "Step Counts" );
        {
            set1.setAxisDependency( YAxis.AxisDependency.LEFT );
            set1.setColor( dataColor );
            set1.setCircleColor( dataColor );
            set1.setLineWidth( 2.f );
            set1.setCircleSize( 5.f );
            set1.setFillColor( dataColor );
            set1.setDrawCircleHole( false );
        }

        // A zero line width leaves only the dot of the highlighted day visible.
        LineDataSet set2 = new LineDataSet( highlightVals, "Step Count Highlight" );
        {
            set2.setAxisDependency( YAxis.AxisDependency.LEFT );
            set2.setColor( highlightColor );
            set2.setCircleColor( highlightColor );
            set2.setLineWidth( 0.f );
            set2.setCircleSize( 5.f );
            set2.setFillColor( highlightColor );
            set2.setHighLightColor( highlightColor );
            set2.setDrawCircleHole( false );
        }

        ArrayList< LineDataSet > dataSets = new ArrayList< LineDataSet >();
        dataSets.add( set1 );
        dataSets.add( set2 );

        LineData data = new LineData( xVals, dataSets );
        data.setDrawValues( false );
        chart.setData(data);

        // zoom the view to only show the last 7 days
        chart.setVisibleXRange(6.0001f);

        chart.invalidate();
    }

    /**
     * Builds one x label per date in key order, using each date's getDay value as the text.
     */
    private ArrayList< String > labelValues( StepSums sums )
    {
        ArrayList< String > labels = new ArrayList< String >();
        for ( LocalDate date : sums.keySet() )
        {
            labels.add( String.valueOf( date.getDay() ) );
        }

        return labels;
    }

    /**
     * Binds the host as the delegate; it fails at attach time with a ClassCastException if the
     * host doesn't implement HistoryGraphFragmentDelegate.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        try {
            Log.d( TAG, "Attaching fragment" );
            delegate = (HistoryGraphFragmentDelegate)activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString()
                    + " must implement OnFragmentInteractionListener" );
        }
    }

    /**
     * Clearing the delegate stops taps and ready calls from reaching an activity the fragment has
     * left.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    public interface HistoryGraphFragmentDelegate
    {
        void ready( HistoryGraphFragment fragment );
        void onTap( HistoryGraphFragment fragment );
    }
}
