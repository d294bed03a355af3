// Stand-in for MPAndroidChart's y axis (com.github.mikephil.charting.components.YAxis).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private final AxisDependency side;

    /**
     * MPAndroidChart also offers YAxis() defaulting LEFT.
     */
    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
