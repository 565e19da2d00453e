package com.quateria.aicontrol.Sensor;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quateria.aicontrol.R;

/**
 * The "add" tile placed after the sensor and IR tiles; the screen that places it sets its click
 * listener. A hidden one also serves as a filler that keeps a lone last tile at half width.
 */
public class AddSensorView extends LinearLayout {

    public AddSensorView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.add_sensor_view, this);
    }
}
