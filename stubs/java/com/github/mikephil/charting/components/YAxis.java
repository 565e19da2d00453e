// Stand-in for the MPAndroidChart charting library's YAxis: settings only, ignored here (the chart
// always scales the line to its own value range).
package com.github.mikephil.charting.components;

public class YAxis {
    public void setEnabled(boolean enabled) {
    }

    public void setStartAtZero(boolean startAtZero) {
    }
}
