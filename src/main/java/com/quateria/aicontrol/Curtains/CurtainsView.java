/*
 * Builds the tile for one sensor, taken from the app's shared mSensorInfo list at sensorIndex. It
 * shows the sensor's name, an alarm icon for whether the alarm is enabled, and an open or closed
 * door icon from the sensor's "RSW" event value. All of this is read once in the constructor, so a
 * later change in mSensorInfo shows only in a tile built afterwards. The setup button sends a
 * broadcast carrying sensorIndex, and a receiver elsewhere opens the history screen.
 */
package com.quateria.aicontrol.Curtains;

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

public class CurtainsView extends LinearLayout {
	private final String TAG = "aicontrol";
	private AppClass selfApp = null;
	private Context selfContext = null;
	private ImageView imgAlert;
	private ImageView imgDoor;
	private TextView icontext;
	private Button btnSetup;
	private String eventValue;
	
	/**
	 * sensorIndex must be a valid position in selfApp.mSensorInfo, because every lookup below
	 * indexes it directly.
	 */
	public CurtainsView(Context context, Handler mHandler, final int sensorIndex) {
		super(context);
		selfContext = context;
		selfApp = (AppClass)(selfContext.getApplicationContext());
		
		LayoutInflater.from(context).inflate(R.layout.curtains_layout, this);
		
		imgAlert = (ImageView)findViewById(R.id.imgAlert);
		imgDoor = (ImageView)findViewById(R.id.img_door);
		icontext = (TextView)findViewById(R.id.iconText);
		
		icontext.setText(selfApp.mSensorInfo.get(sensorIndex).sensorName);
		if ( selfApp.mSensorInfo.get(sensorIndex).alarmEnable ) {
			imgAlert.setImageResource(R.mipmap.gw_ico_alert);
		} else {
			imgAlert.setImageResource(R.mipmap.gw_ico_alert_off);
		}
		imgAlert.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
			}
		});
		
		// Starts empty so that a sensor with no "RSW" entry falls through to the closed-door icon.
		eventValue = "";
		if ( selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("RSW") ) {
			eventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("RSW");
		}
		if ( !eventValue.isEmpty() ) {
			int tmpValue = 0;
			try {
				// The value is read as hex, so "1A" parses to 26, which is nonzero, and the
				// open-door icon is shown.
				tmpValue = Integer.parseInt(eventValue, 16);
			} catch (NumberFormatException e) {}
			
			// A string that fails to parse leaves tmpValue at 0 and shows the closed icon, the
			// same as "0" does.
			if ( tmpValue != 0 ) {
				imgDoor.setImageResource(R.mipmap.gw_ico_door);
			} else {
				imgDoor.setImageResource(R.mipmap.gw_ico_door_off);
			}
		} else {
			imgDoor.setImageResource(R.mipmap.gw_ico_door_off);
		}
		
		btnSetup = (Button)findViewById(R.id.btnSetup);
		btnSetup.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 按下設定紐時，以廣播通知顯示此感測器歷史資料紀錄
				Intent intent = new Intent();
				intent.setAction(AppClass.MSG_CurtainsInfoChart);
				// sensorIndex is final so the listener can capture it, and the receiver uses it to
				// find the same entry in mSensorInfo.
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
