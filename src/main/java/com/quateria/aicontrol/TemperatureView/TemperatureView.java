/*
 * Builds a small tile for one temperature sensor from the application's shared sensor list. It
 * shows the sensor name, the latest "TMP" reading rounded to a whole number, and an alert icon
 * that reflects the alarm flag. Tapping the setup button broadcasts MSG_TEMPERATURE carrying the
 * sensor's index, so the receiver of that action decides what happens next.
 */
package com.quateria.aicontrol.TemperatureView;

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

public class TemperatureView  extends LinearLayout {
    private ImageView imgAlert;
    private Button btnSetup;
    private TextView txtTemp;
    private TextView icontext;

    private final String TAG = "aicontrol";
    private AppClass selfApp = null;
    private Context selfContext = null;


    /**
     * sensorIndex must be a valid position in selfApp.mSensorInfo, because every lookup below uses
     * it directly; the Handler argument is not stored or used.
     */
    public TemperatureView(Context context, Handler mHandler, final int sensorIndex) {
        super(context);

        selfContext = context;
        selfApp = (AppClass) selfContext.getApplicationContext();

        LayoutInflater.from(context).inflate(R.layout.temperature_view_layout, this);

        imgAlert =  (ImageView) findViewById(R.id.imgAlert);
        btnSetup = (Button)findViewById(R.id.btnSetup);
        txtTemp = (TextView)findViewById(R.id.txtTemp);
        icontext = (TextView)findViewById(R.id.iconText);

        icontext.setText(selfApp.mSensorInfo.get(sensorIndex).sensorName);
        String strTmp = "";
        if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("TMP")) {
            strTmp = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("TMP");
        }
        // A missing key and an empty stored value both end here and show a placeholder instead of
        // a number. Example: "21.6" parses to 21.6f, Math.round gives the int 22, and the tile
        // reads "22" followed by the temp_unit string.
        if (strTmp.isEmpty()) {
            strTmp = "- - " + context.getString(R.string.temp_unit);
        } else {
            Float eventValue = Float.parseFloat(strTmp);
            strTmp = String.format("%d", Math.round(eventValue)) + context.getString(R.string.temp_unit) ;
        }
        txtTemp.setText(strTmp);

        // A null alarm flag is set to false and written back into the shared sensor entry, so the
        // unboxing in the next check cannot throw and later readers of that entry also see false.
        if(selfApp.mSensorInfo.get(sensorIndex).alarmEnable == null)
            selfApp.mSensorInfo.get(sensorIndex).alarmEnable = false;

        if(selfApp.mSensorInfo.get(sensorIndex).alarmEnable)
            imgAlert.setImageResource(R.mipmap.gw_ico_alert);
        else
            imgAlert.setImageResource(R.mipmap.gw_ico_alert_off);

        imgAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(AppClass.MSG_TEMPERATURE);
                // The index is the only payload; a receiver has to look the sensor up again in
                // mSensorInfo by that position.
                intent.putExtra("sensorIndex",sensorIndex);
                selfContext.sendBroadcast(intent);
            }
        });
    }

    protected void onLayout(boolean changed, int l, int t, int r,
                            int b) {
        super.onLayout(changed, l, t, r, b);
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

}
