/*
 * Builds a compact humidity tile for one sensor from the application's shared sensor list. The
 * tile shows the sensor name, the latest "HUM" value rounded to a whole number with the unit, and
 * an alert icon chosen by alarmEnable. Its setup button starts no screen itself; it broadcasts
 * AppClass.MSG_HumInfoChart with the sensor index for a receiver to handle. All values are read
 * once in the constructor, so later changes to the list appear only in a newly built view.
 */
package com.quateria.aicontrol.HumInfo;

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

public class HumInfoView extends LinearLayout{

    private final String TAG = "aicontrol";

    private AppClass    selfApp = null;
    private Context     selfContext = null;

    private ImageView imgAlert;
    private TextView icontext,txtHum;
    private Button btnSetup;

    /**
     * sensorIndex must be a valid position in selfApp.mSensorInfo; it is final so the click
     * listener can capture it.
     */
    public HumInfoView(Context context,Handler mHandler,final int sensorIndex) {
        super(context);

        selfContext  = context;
        selfApp = (AppClass)selfContext.getApplicationContext();

        LayoutInflater.from(context).inflate(R.layout.humidity_info_view, this);

        imgAlert = (ImageView) findViewById(R.id.imgAlert);
        icontext = (TextView) findViewById(R.id.iconText);
        txtHum = (TextView) findViewById(R.id.txtHum);

        icontext.setText(selfApp.mSensorInfo.get(sensorIndex).sensorName);

        // Starting from an empty string means a missing "HUM" key and an empty stored value both
        // produce the "- - " placeholder followed by the unit.
        String strTmp="";
        if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("HUM")){
            strTmp = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("HUM");
        }
        if(strTmp.isEmpty()){
            strTmp = "- - "+context.getString(R.string.hum_unit);
        }else{
            // For example, "47.6" parses to 47.6, Math.round gives 48, and the text becomes "48"
            // plus the unit. A non-numeric string makes parseFloat throw NumberFormatException.
            Float eventValue = Float.parseFloat(strTmp);
            strTmp = String.format("%d", Math.round(eventValue))+context.getString(R.string.hum_unit);
        }

        txtHum.setText(strTmp);

        // The icon reflects alarmEnable as it stands at construction and is not refreshed
        // afterwards.
        if(selfApp.mSensorInfo.get(sensorIndex).alarmEnable){
            imgAlert.setImageResource(R.mipmap.gw_ico_alert);
        }else{
            imgAlert.setImageResource(R.mipmap.gw_ico_alert_off);
        }

        imgAlert.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View arg0) {
            }

        });

        btnSetup = (Button)findViewById(R.id.btnSetup);
        btnSetup.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent();
                // Sends an implicit broadcast carrying only the action and the sensor index, so
                // any registered receiver decides what opens.
                intent.setAction(AppClass.MSG_HumInfoChart);
                intent.putExtra("sensorIndex", sensorIndex);
                selfContext.sendBroadcast(intent);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

}
