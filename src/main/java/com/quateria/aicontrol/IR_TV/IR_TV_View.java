/*
 * Builds the list tile for one IR TV device: it inflates the TV layout, shows the device name from
 * the shared IR device list, and on setup click broadcasts the AppClass.MSG_IRTV action carrying
 * the index. A receiver elsewhere can then act on that device. The index must be valid in
 * mirDeviceList.
 */
package com.quateria.aicontrol.IR_TV;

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

public class IR_TV_View extends LinearLayout {
	private AppClass selfApp=null;
	private Context selfContext=null;
	private final String TAG="aicontrol";
	private TextView icontext;
	private Button btnSetup;
	private ImageView imgAlert;

	public IR_TV_View(Context context, Handler mHandler, int irIndex) {
		super(context);
		selfContext=context;
		selfApp=(AppClass)selfContext.getApplicationContext();
		
		LayoutInflater.from(context).inflate(R.layout.tv_layout, this);
		icontext= (TextView) findViewById(R.id.iconText);
		icontext.setText(selfApp.mirDeviceList.get(irIndex).irName);
		btnSetup= (Button)findViewById(R.id.btnSetup);
		imgAlert = (ImageView)findViewById(R.id.imgAlert);
		
		btnSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tile opens nothing itself. The broadcast carries "irIndex" so the receiver
				// knows which device was chosen.
				Intent intent = new Intent();
				intent.setAction(AppClass.MSG_IRTV); 
				intent.putExtra("irIndex", irIndex);
				selfContext.sendBroadcast(intent);  
			}
		});
				
	}

}
