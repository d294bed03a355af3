// Stand-in for MPAndroidChart's legend (com.github.mikephil.charting.components.Legend): the data set
// labels with their colours, under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
