package com.quateria.aicontrol.GroundHeater;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.R;

/**
 * Tile for one floor heater: name, cached set temperature "TMP" rounded to a whole number, power
 * icon from the cached "SW" value, alarm icon, and a setup button that broadcasts a request to
 * open the heater control screen.
 */
public class GroundHeaterView extends LinearLayout {
    private ImageView imgAlert;
    private ImageView imgSW;
    private Button btnSetup;
    private TextView txtTemp;
    private TextView icontext;

    private AppClass selfApp = null;
    private Context selfContext = null;

    public GroundHeaterView(Context context, Handler mHandler, final int sensorIndex) {
        super(context);

        selfContext = context;
        selfApp = (AppClass) selfContext.getApplicationContext();

        LayoutInflater.from(context).inflate(R.layout.ground_heater_view, this);

        imgAlert = (ImageView) findViewById(R.id.imgAlert);
        imgSW = (ImageView) findViewById(R.id.imgSW);
        btnSetup = (Button) findViewById(R.id.btnSetup);
        txtTemp = (TextView) findViewById(R.id.txtTemp);
        icontext = (TextView) findViewById(R.id.iconText);

        icontext.setText(selfApp.mSensorInfo.get(sensorIndex).sensorName);

        // A missing or empty "TMP" shows "- - " plus the unit, as on the temperature tile.
        String strTmp = "";
        if (selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("TMP")) {
            strTmp = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("TMP");
        }
        if (strTmp.isEmpty()) {
            strTmp = "- - " + context.getString(R.string.temp_unit);
        } else {
            Float eventValue = Float.parseFloat(strTmp);
            strTmp = String.format("%d", Math.round(eventValue)) + context.getString(R.string.temp_unit);
        }
        txtTemp.setText(strTmp);

        // A missing, empty or non-numeric "SW" shows the heater as off.
        int swValue = 0;
        if (selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("SW")) {
            try {
                swValue = Integer.parseInt(selfApp.mSensorInfo.get(sensorIndex).eventValue.get("SW"), 10);
            } catch (NumberFormatException e) { }
        }
        if (swValue != 0)
            imgSW.setImageResource(R.mipmap.ir_ico_power_on);
        else
            imgSW.setImageResource(R.mipmap.ir_ico_power_off);

        if (selfApp.mSensorInfo.get(sensorIndex).alarmEnable == null)
            selfApp.mSensorInfo.get(sensorIndex).alarmEnable = false;

        if (selfApp.mSensorInfo.get(sensorIndex).alarmEnable)
            imgAlert.setImageResource(R.mipmap.gw_ico_alert);
        else
            imgAlert.setImageResource(R.mipmap.gw_ico_alert_off);

        // The tile does not open the control screen itself; a receiver for this action handles
        // "sensorIndex".
        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(AppClass.MSG_GroundHeaterControl);
                intent.putExtra("sensorIndex", sensorIndex);
                selfContext.sendBroadcast(intent);
            }
        });
    }
}
