// Stand-in for the MPAndroidChart charting library's Highlight: the selected point passed to
// OnChartValueSelectedListener; nothing of it is read.
package com.github.mikephil.charting.utils;

public class Highlight {
}
