/*
 * Drives a TV remote screen of 33 image buttons for one IR device chosen by the "irIndex" extra.
 * Each button carries a key number as its tag. Pressing a button dims its icon. Releasing it
 * restores the icon, asks IrOperation for that key's command bytes, hex-encodes them and sends the
 * text through NetworkCommunicate.sendIrRaw. The setup button opens IRSetupActivity for the same
 * index, and a RESULT_OK reply closes this screen. A ViewPager holds the button pages, and two dot
 * images follow the selected page.
 */
package com.quateria.aicontrol.IR_TV;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.HB1682.IrOperation;
import com.quateria.aicontrol.HB1682.WizardPagerAdapter;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.IRSetupActivity;
import com.quateria.aicontrol.SensorSetupActivity;

public class IR_TV_Activity extends Activity {
	/**
	 * Request code that onActivityResult matches to recognise the reply from IRSetupActivity.
	 */
	private final int SETUP_IR=1;
	private AppClass selfApp=null;
	private ProgressDialog progress=null;
	private TextView titleText;
	private Button btnBack;
	private Button btnSetup;   
	
	private int irIndex;
	private String irName;
	private String groupName;
	private short DeviceNo;
	private Handler mHandler;
	private NetworkCommunicate networkcomm;

	private ViewPager view_pager;
	private ImageView img_pagecontrol1,img_pagecontrol2;
	
	public ImageButton[] btn;
	/**
	 * Sizes the button array and bounds the tagging loop, so it must equal the number of
	 * findViewById assignments below.
	 */
	private int button_count=33;
	public View.OnTouchListener touch;
	private IrOperation iroperation=null;
	
		public IR_TV_Activity()
	{
	}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_atv_controller);
		
			selfApp=(AppClass)getApplicationContext();
			// Created on the main thread inside onCreate, so replies posted by NetworkCommunicate
			// reach processMessage on the UI thread.
			mHandler=new Handler(){
				@Override
				public void handleMessage(Message msg){
					processMessage(msg);
					super.handleMessage(msg);
				}
			};
			networkcomm=new NetworkCommunicate(this, mHandler);
			
			// The launching intent must carry "irIndex". The entry at that index supplies the
			// title, group, device number and the IrOperation used to build key commands.
			irIndex=getIntent().getExtras().getInt("irIndex");
			irName=selfApp.mirDeviceList.get(irIndex).irName;
			groupName=selfApp.mirDeviceList.get(irIndex).groupName;
			DeviceNo=selfApp.mirDeviceList.get(irIndex).DeviceNo;
		
			// One IrOperation per screen, bound to this device entry; the touch listener asks it
			// for the bytes of each key.
			iroperation=new IrOperation(selfApp.mirDeviceList.get(irIndex));
			
			btnBack=(Button)findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {					
					finish();
				}
			});
			
			btnSetup= (Button)findViewById(R.id.btnSetSensor);
			btnSetup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Passes the same index so the setup screen edits this device's entry.
					intent.putExtra("irIndex", irIndex);
					intent.setClass(IR_TV_Activity.this, IRSetupActivity.class);
					startActivityForResult(intent, SETUP_IR); 	
				}
			});
			
			titleText=(TextView)findViewById(R.id.titleText);
			titleText.setText(irName);
         
		    //this code is used for the key event 
			touch=new TouchListenerProc();
					
			// Position i holds the button whose key number is i+1. For example, btn[0] (mute)
			// sends key 1 and btn[31] (button_0) sends key 32.
			btn=new ImageButton[button_count];
			btn[0]=(ImageButton)findViewById(R.id.button_mute);
			btn[1]=(ImageButton)findViewById(R.id.button_power);
			btn[2]=(ImageButton)findViewById(R.id.button_menu);
			btn[3]=(ImageButton)findViewById(R.id.button_up);
			btn[4]=(ImageButton)findViewById(R.id.button_avtv);
			btn[5]=(ImageButton)findViewById(R.id.button_left);
			btn[6]=(ImageButton)findViewById(R.id.button_ok);
			btn[7]=(ImageButton)findViewById(R.id.button_right);
			btn[8]=(ImageButton)findViewById(R.id.button_pingxian);
			btn[9]=(ImageButton)findViewById(R.id.button_down);
			btn[10]=(ImageButton)findViewById(R.id.button_wangfan);
			btn[11]=(ImageButton)findViewById(R.id.button_vol_up);
			btn[12]=(ImageButton)findViewById(R.id.button_zhishi);
			btn[13]=(ImageButton)findViewById(R.id.button_ch_up);
			btn[14]=(ImageButton)findViewById(R.id.button_vol_dn);
			btn[15]=(ImageButton)findViewById(R.id.button_zhengchang);
			btn[16]=(ImageButton)findViewById(R.id.button_ch_dn);
			btn[17]=(ImageButton)findViewById(R.id.button_liyin);
			btn[18]=(ImageButton)findViewById(R.id.button_banyin);
			btn[19]=(ImageButton)findViewById(R.id.button_pip);
			btn[20]=(ImageButton)findViewById(R.id.button_sleep);
			btn[21]=(ImageButton)findViewById(R.id.button_1);
			btn[22]=(ImageButton)findViewById(R.id.button_2);
			btn[23]=(ImageButton)findViewById(R.id.button_3);
			btn[24]=(ImageButton)findViewById(R.id.button_4);
			btn[25]=(ImageButton)findViewById(R.id.button_5);
			btn[26]=(ImageButton)findViewById(R.id.button_6);
			btn[27]=(ImageButton)findViewById(R.id.button_7);
			btn[28]=(ImageButton)findViewById(R.id.button_8);
			btn[29]=(ImageButton)findViewById(R.id.button_9);
			btn[30]=(ImageButton)findViewById(R.id.button_qiehuan);
			btn[31]=(ImageButton)findViewById(R.id.button_0);
			btn[32]=(ImageButton)findViewById(R.id.button_bili);
	        
 	        // The key is stored as a boxed Byte because onTouch casts the tag back to Byte, and an
 	        // Integer tag would fail that cast. A byte counter is enough because 33 is below 127.
 	        for (byte i=0;i<button_count;i++){
			btn[i].setOnTouchListener(touch);
			btn[i].setTag((byte)(i+1));
		}
	        
		WizardPagerAdapter adapter = new WizardPagerAdapter();
		view_pager = (ViewPager) findViewById(R.id.pager);
		view_pager.setAdapter(adapter);
		
		img_pagecontrol1 =(ImageView) findViewById(R.id.img_pagecontrol1);
		img_pagecontrol2 =(ImageView) findViewById(R.id.img_pagecontrol2);
	
		view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Page 0 lights the first dot, and any other page index lights the second.
				if(arg0==0){
					img_pagecontrol1.setImageResource(R.mipmap.pagedot_active);
					img_pagecontrol2.setImageResource(R.mipmap.pagedot);
				}else{
					img_pagecontrol1.setImageResource(R.mipmap.pagedot);
					img_pagecontrol2.setImageResource(R.mipmap.pagedot_active);
				}
			}
		});
		
			//网络通信网络
			if(networkcomm.isWiFiConnect())//WIFI通信
			{
				// Starts the local gateway lookup only when the shared flag says none is known
				// yet. Off WiFi, the flag is cleared instead.
				if(!selfApp.localGWavaiable){	
					new Thread(networkcomm.getLocalAccess).start();
				}
			}else{
				selfApp.localGWavaiable=false; //异常情况
			}
		}
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from IR setup means the device was deleted, so this screen closes too.
		if (requestCode == SETUP_IR && resultCode == RESULT_OK)
			finish();
	}

	private void processMessage(Message msg){
	}
		
	private void progressStop(){
		if(progress!=null){
			progress.dismiss();
			progress=null;
		}
	}


	/**
	 * Shared by all 33 buttons. The tag of the touched view tells which key to send.
	 */
	class TouchListenerProc implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			byte buttonKey=(Byte)v.getTag();
			
			ImageButton btn=(ImageButton)findViewById(v.getId());
			// CANCEL falls through to the same path as UP, so a touch that is cancelled still
			// restores the icon and sends the command.
			switch(event.getAction()){
				case MotionEvent.ACTION_UP:		//松开
				case MotionEvent.ACTION_CANCEL:
					btn.getDrawable().setAlpha(255);
					btn.invalidate();
					
					Byte IrByteData[]=iroperation.BuildIrCom(buttonKey);
				String strrawCMD= new String();
				// Each byte becomes two uppercase hex digits, with negative values shown unsigned.
				// For example, bytes 0x1A and 0x05 give "1A05", and -1 gives "FF".
				for (int i=0;i<IrByteData.length;i++){
					strrawCMD=strrawCMD+String.format("%02X",IrByteData[i]);
				}
				networkcomm.sendIrRaw(strrawCMD);
					break;
				case MotionEvent.ACTION_DOWN:	//按下
					// Alpha 80 out of 255 dims the icon while the finger is down.
					btn.getDrawable().setAlpha(80);
					btn.invalidate();
					break;
				
			}

			// Returning false leaves the event to the button's own handling.
			return false;
		}
	}
		 
}
