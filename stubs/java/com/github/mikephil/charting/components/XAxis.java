// Stand-in for the MPAndroidChart charting library's XAxis: label settings only, ignored here.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    public void setSpaceBetweenLabels(int spaces) {
    }

    public void setPosition(XAxisPosition pos) {
    }
}
