/*
 * Builds the list tile for one IR device by inflating the arc layout into this LinearLayout and
 * showing that device's name, looked up by index in the application's shared IR device list.
 */
package com.quateria.aicontrol.IR_ARC;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.R;

public class IR_ARC_View extends LinearLayout {
	private AppClass selfApp=null;
	private Context selfContext=null;
	private final String TAG="aicontrol";
	private TextView icontext;
	private Button btnSetup;
	private ImageView imgAlert;

	/**
	 * The context's application context must be AppClass for the cast to succeed. irIndex must be
	 * a valid position in mirDeviceList, or the name lookup throws.
	 */
	public IR_ARC_View(Context context, Handler mHandler, int irIndex) {
		super(context);
		selfContext=context;
		selfApp=(AppClass)selfContext.getApplicationContext();
		
		LayoutInflater.from(context).inflate(R.layout.arc_layout, this);
		icontext= (TextView) findViewById(R.id.iconText);
		icontext.setText(selfApp.mirDeviceList.get(irIndex).irName);
		btnSetup= (Button)findViewById(R.id.btnSetup);
		imgAlert = (ImageView)findViewById(R.id.imgAlert);
		
		imgAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
				
	}

}
