// Stand-in for MPAndroidChart's x axis (com.github.mikephil.charting.components.XAxis).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private int spaceBetweenLabels = 4;
    private XAxisPosition position = XAxisPosition.TOP;

    /** How many labels are skipped between two drawn ones. */
    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    public void setSpaceBetweenLabels(int spaceCharacters) {
        spaceBetweenLabels = spaceCharacters;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public enum XAxisPosition {
        TOP, BOTTOM
    }
}
