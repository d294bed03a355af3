// Stand-in for MPAndroidChart's line chart view (com.github.mikephil.charting.charts.LineChart): keeps
// its data and settings and draws plain lines, dots, axes and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Keeps the data, axes and legend it is given and paints them in onDraw; scrolling happens only
 * through moveViewToX and setVisibleXRange. Unlike MPAndroidChart, whose chart is a ViewGroup,
 * this is a plain View.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "Description";
    private String noDataTextDescription;
    private float visibleXRange;
    private float lowestVisibleX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        lowestVisibleX = clampX(lowestVisibleX);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** This chart neither drags, zooms, highlights values nor reports touches, so these settings change nothing. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
    }

    /** Shows this many x steps across the chart (0: all). */
    public void setVisibleXRange(float range) {
        visibleXRange = range;
        lowestVisibleX = clampX(lowestVisibleX);
    }

    /** Scrolls so that x is the left edge, as far as the data reaches. */
    public void moveViewToX(float x) {
        lowestVisibleX = clampX(x);
        invalidate();
    }

    private int xCount() {
        return data == null ? 0 : data.getXVals().size();
    }

    private float shownRange() {
        float all = Math.max(1, xCount() - 1);
        return visibleXRange > 0 ? Math.min(visibleXRange, all) : all;
    }

    private float clampX(float x) {
        return Math.max(0, Math.min(x, Math.max(0, xCount() - 1 - shownRange())));
    }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private boolean hasEntries() {
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                if (!set.getYVals().isEmpty()) return true;
            }
        }
        return false;
    }

    private float maxOf(YAxis.AxisDependency side) {
        float max = 0;
        for (LineDataSet set : data.getDataSets()) {
            if (set.getAxisDependency() != side) continue;
            for (Entry e : set.getYVals()) max = Math.max(max, e.getVal());
        }
        return max > 0 ? max * 1.1f : 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // With no entries this draws only the no-data description, and nothing at all when none
        // was set; MPAndroidChart also shows its own no-data text in this case.
        if (!hasEntries()) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(px(12));
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        float labelHeight = px(xAxis.getTextSize()) * 1.5f;
        float left = px(16), right = getWidth() - px(16), top = px(8), bottom = getHeight() - px(8);
        if (legend.isEnabled()) bottom -= px(legend.getTextSize()) * 1.5f;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= labelHeight; else top += labelHeight;
        }
        float perX = (right - left) / shownRange();

        // x grid lines and labels
        paint.setStrokeWidth(px(1));
        paint.setTextSize(px(xAxis.getTextSize()));
        for (int i = 0; i < xCount(); i++) {
            float x = left + (i - lowestVisibleX) * perX;
            if (x < left - 1 || x > right + 1 || !xAxis.isEnabled()) continue;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled() && i % (xAxis.getSpaceBetweenLabels() + 1) == 0) {
                paint.setColor(xAxis.getTextColor());
                float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + labelHeight * 0.8f : top - labelHeight * 0.3f;
                canvas.drawText(data.getXVals().get(i), x, y, paint);
            }
        }
        drawAxis(canvas, axisLeft, left, top, bottom);
        drawAxis(canvas, axisRight, right, top, bottom);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
            canvas.drawLine(left, y, right, y, paint);
        }

        // the lines, their dots and values
        canvas.save();
        canvas.clipRect(left - px(8), top, right + px(8), bottom);
        for (LineDataSet set : data.getDataSets()) {
            float max = maxOf(set.getAxisDependency());
            float prevX = 0, prevY = 0;
            for (int n = 0; n < set.getYVals().size(); n++) {
                Entry e = set.getYVals().get(n);
                float x = left + (e.getXIndex() - lowestVisibleX) * perX;
                float y = bottom - e.getVal() / max * (bottom - top);
                if (n > 0 && set.getLineWidth() > 0) {
                    paint.setColor(set.getColor());
                    paint.setStrokeWidth(px(set.getLineWidth()));
                    canvas.drawLine(prevX, prevY, x, y, paint);
                }
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, px(set.getCircleSize()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, px(set.getCircleSize()) / 2, paint);
                }
                if (data.isDrawValuesEnabled()) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(px(9));
                    canvas.drawText(String.valueOf(Math.round(e.getVal())), x, y - px(set.getCircleSize() + 3), paint);
                }
                prevX = x;
                prevY = y;
            }
        }
        canvas.restore();

        // legend on the left under the chart, description on the right
        float textY = getHeight() - px(4);
        paint.setTextAlign(Paint.Align.LEFT);
        if (legend.isEnabled()) {
            paint.setTextSize(px(legend.getTextSize()));
            float x = left;
            for (LineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, textY - px(8), x + px(8), textY, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), x + px(12), textY, paint);
                x += px(24) + paint.measureText(set.getLabel());
            }
        }
        if (description != null && !description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.BLACK);
            paint.setTextSize(px(9));
            canvas.drawText(description, right, textY, paint);
        }
    }

    private void drawAxis(Canvas canvas, YAxis axis, float x, float top, float bottom) {
        if (!axis.isEnabled()) return;
        float max = maxOf(axis.getAxisDependency());
        paint.setStrokeWidth(px(1));
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(axis.getGridColor());
            // Always draws four grid lines at quarter heights across the full width, whereas
            // MPAndroidChart spaces its grid lines by the axis label count.
            for (int step = 1; step <= 4; step++) {
                float y = bottom - step * (bottom - top) / 4;
                canvas.drawLine(getPaddingLeft() + px(16), y, getWidth() - px(16), y, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            canvas.drawLine(x, top, x, bottom, paint);
        }
        if (axis.isDrawLabelsEnabled()) {
            paint.setColor(axis.getTextColor());
            paint.setTextSize(px(axis.getTextSize()));
            paint.setTextAlign(axis.getAxisDependency() == YAxis.AxisDependency.LEFT ? Paint.Align.LEFT : Paint.Align.RIGHT);
            // Draws one label, the rounded top of the scale, at the axis top; MPAndroidChart draws
            // a series of evenly spaced value labels along the axis.
            canvas.drawText(String.valueOf(Math.round(max)), x, top + px(axis.getTextSize()), paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
