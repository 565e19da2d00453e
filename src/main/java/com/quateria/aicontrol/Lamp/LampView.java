/*
 * Builds a tile for one lamp in AppClass.mSensorInfo, showing the sensor name and a lamp image.
 * The constructor sets the image's alpha once, from the cached "SW" value and, for thing types
 * containing "DIM", from the cached "DIM" value. The setup button broadcasts AppClass.MSG_LampInfo
 * with the sensor index instead of opening a screen itself.
 */
package com.quateria.aicontrol.Lamp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.R;

public class LampView extends LinearLayout{
	private final String TAG="aicontrol";
	private Context selfContext = null;
	private TextView icontext;
	private Button btnSetup;
	private ImageView LampImg;
	private String thingType, swEventValue, dimEventValue;
    private AppClass selfApp = null;


	public LampView(Context context, Handler mHandler, final int sensorIndex){
		super(context);
		
		selfContext = context;
        selfApp = (AppClass)selfContext.getApplicationContext();

		LayoutInflater.from(context).inflate(R.layout.lamp_view, this);

		icontext = (TextView) findViewById(R.id.iconText);
        icontext.setText(selfApp.mSensorInfo.get(sensorIndex).sensorName);

		LampImg = (ImageView) findViewById(R.id.imgLight);
        // A new BitmapDrawable over a copy of the bitmap is installed, so the alpha set below
        // applies to this tile's own drawable and not to the one loaded with the layout.
        BitmapDrawable oldDrawable = (BitmapDrawable) LampImg.getDrawable();
        Bitmap oldBitmap = oldDrawable.getBitmap();
        Bitmap newBitmap = Bitmap.createBitmap(oldBitmap);
        BitmapDrawable newDrawable = new BitmapDrawable(getResources(), newBitmap);
        LampImg.setImageDrawable(newDrawable);

        thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
        swEventValue = "";
        if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("SW"))
            swEventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("SW");

        // dimEventValue is assigned only here, so it stays null for types without "DIM"; the code
        // below reads it only under the same "DIM" check.
        if(thingType.contains("DIM")) {
            dimEventValue = "";
            if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("DIM"))
                dimEventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("DIM");
        }

        if(!swEventValue.isEmpty()) {
            int tmpValue = 0;
            try {
                // Non-numeric text leaves tmpValue at 0, so the lamp is drawn as off.
                tmpValue = Integer.parseInt(swEventValue, 10);
            } catch (NumberFormatException e) { }

            if (tmpValue != 0) {
                if (thingType.contains("DIM")) {
                    int dimTmpvalue = 0;
                    if(!dimEventValue.isEmpty()) {
                        try {
                            // As with "SW", a non-numeric "DIM" value leaves dimTmpvalue 0.
                            dimTmpvalue = Integer.parseInt(dimEventValue, 10);
                        } catch (NumberFormatException e) { }
                    }
                    // Alpha has a floor of 50, the off level, so a dimmed lamp never looks fainter
                    // than an off one: a "DIM" of "30" or "" gives 50, and "200" gives 200.
                    LampImg.getDrawable().setAlpha(dimTmpvalue <= 50? 50:dimTmpvalue);      //lamp on
                }
                else
                    LampImg.getDrawable().setAlpha(255);      //lamp on
            }
            else
                LampImg.getDrawable().setAlpha(50);      //lamp off
        }
        else
            LampImg.getDrawable().setAlpha(50);      //lamp off

		btnSetup = (Button) findViewById(R.id.btnSetup);
		
		//set button click listener
		btnSetup.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
			    intent.setAction(AppClass.MSG_LampInfo);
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
