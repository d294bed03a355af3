// Stand-in for MPAndroidChart's chart data (com.github.mikephil.charting.data.LineData): x labels and lines.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /**
     * Only stores the flag; MPAndroidChart passes it to every data set.
     */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
