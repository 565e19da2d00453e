/*
 * Builds a tile for one motion sensor in AppClass.mSensorInfo, showing its name, an alert icon
 * chosen by alarmEnable and a people icon. The constructor chooses the people icon once, from the
 * cached "PIR" value. The setup button broadcasts AppClass.MSG_PeopleActiveInfo with the sensor
 * index, and the receiver decides what happens next.
 */
package com.quateria.aicontrol.People;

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

public class PeopleView extends LinearLayout{
	private final String TAG="aicontrol";
	private Context selfContext = null;
	private TextView icontext;
	private Button btnSetup;
	private ImageView imgAlert, imgPeople;
    private AppClass selfApp = null;
    private String eventValue;


	public PeopleView(Context context, Handler mHandler, final int sensorIndex){
		super(context);
		
		selfContext = context;		

        selfApp = (AppClass)selfContext.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.people_view, this);

		icontext = (TextView) findViewById(R.id.iconText);
        icontext.setText(selfApp.mSensorInfo.get(sensorIndex).sensorName);

		btnSetup = (Button) findViewById(R.id.btnSetup);
		imgAlert = (ImageView) findViewById(R.id.imgAlert);
		imgPeople = (ImageView) findViewById(R.id.img_people);

        // The alert icon shows alarmEnable as read at construction; nothing in this class updates
        // it later.
        if(selfApp.mSensorInfo.get(sensorIndex).alarmEnable)
            imgAlert.setImageResource(R.mipmap.gw_ico_alert);
        else
            imgAlert.setImageResource(R.mipmap.gw_ico_alert_off);

        imgAlert.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        eventValue = "";
        // This is the value PeopleInfoActivity caches; if the key is missing the value stays empty
        // and the off icon is shown.
        if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("PIR"))
            eventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("PIR");

        if(!eventValue.isEmpty()) {
            // Parsed as hexadecimal, unlike the base-10 parsing in the lamp classes: "0" gives the
            // off icon, while "1", "a" or "10" (16) give the people icon.
            int tmpValue = Integer.parseInt(eventValue,  16);
            if (tmpValue != 0)
                imgPeople.setImageResource(R.mipmap.gw_ico_people);
            else
                imgPeople.setImageResource(R.mipmap.gw_ico_people_off);
        }
        else
            imgPeople.setImageResource(R.mipmap.gw_ico_people_off);

		btnSetup.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {				
			    Intent intent = new Intent();
			    intent.setAction(AppClass.MSG_PeopleActiveInfo);
			    intent.putExtra("sensorIndex", sensorIndex);			    
			    // The tile opens nothing itself; the sensor index travels in the "sensorIndex"
			    // extra.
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
