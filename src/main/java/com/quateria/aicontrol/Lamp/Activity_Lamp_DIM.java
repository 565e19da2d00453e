/*
 * Controls one dimmable lamp sensor picked by the "sensorIndex" extra. The switch state (SW) and
 * level (DIM) are first read from the sensor's cached eventValue map, then shown on a 0–255 seek
 * bar and as the lamp image's alpha. Tapping the image toggles SW, and releasing the seek bar
 * sends both values through SetLampDIM; each send keeps a progress dialog open until
 * MSG_SETLAMPDONE. On start the screen asks the network for fresh SW and DIM data. Each reply
 * starts a background read of the stored events, and reloadData applies them to the screen and
 * writes them back to the shared map.
 */
package com.quateria.aicontrol.Lamp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.SensorEvent;
import com.quateria.aicontrol.SensorSetupActivity;

import java.util.List;

public class Activity_Lamp_DIM extends Activity {
	    /**
	     * Request code matched in onActivityResult for the reply from SensorSetupActivity.
	     */
	    private final int SETUP_SENSOR=1;
	    private AppClass selfApp=null;    
	    private ProgressDialog progress=null; 
	    private TextView titleTextview;
	    private ImageView LampImg;
	    private Button btnBack;
	    private Button btnSetup;
	    private SeekBar DIMseekbar;
	    
	    /**
	     * Zero means off and any other value means on. DIMValue runs 0–255, the same range as the
	     * seek bar and drawable alpha.
	     */
	    public int SWValue;
	    private int DIMValue;
	    
	    private int sensorIndex;
	    public String thingID;
	    public String thingType;
	    public String sensorName;
	    private String swEventValue;
	    private String dimEventValue;
	    /**
	     * Filled on a worker thread by getEventDatafromDB. They are read on the UI thread only
	     * after MSG_GETEVENTFROMDBDONE arrives.
	     */
	    List<SensorEvent> swEventList=null;//有关灯状态事件检索
	    List<SensorEvent> dimEventList=null;//有关灯状态事件检索
	    
	    private Handler mHandler;	
		private NetworkCommunicate networkcomm;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_lamp_dim);
			titleTextview=(TextView)findViewById(R.id.titleText);
			DIMseekbar=(SeekBar)findViewById(R.id.DIMseekBar);
			LampImg =(ImageView) findViewById(R.id.imgLight);
			btnBack=(Button)findViewById(R.id.btnBack);
			btnSetup= (Button)findViewById(R.id.btnSetSensor);
			// Copy the bitmap so alpha changes apply to this view's own drawable
			BitmapDrawable oldDrawable = (BitmapDrawable) LampImg.getDrawable();
			Bitmap oldBitmap = oldDrawable.getBitmap();
			Bitmap newBitMap = Bitmap.createBitmap(oldBitmap);
			BitmapDrawable newDrawable = new BitmapDrawable(getResources(), newBitMap);
			LampImg.setImageDrawable(newDrawable);
			selfApp=(AppClass)getApplicationContext();
			mHandler=new Handler(){
				@Override
				public void handleMessage(Message msg){
					processMessage(msg);
					super.handleMessage(msg);
				}
			};
			networkcomm=new NetworkCommunicate(this, mHandler);
			// The launching intent must carry "sensorIndex", which selects the entry in
			// selfApp.mSensorInfo.
			sensorIndex=getIntent().getExtras().getInt("sensorIndex");
			thingID=selfApp.mSensorInfo.get(sensorIndex).thingID;
			thingType=selfApp.mSensorInfo.get(sensorIndex).thingType;
			sensorName=selfApp.mSensorInfo.get(sensorIndex).sensorName;
			
            // A missing key or empty text gives 0, and so does text that is not a base-10 integer,
            // such as "on".
            swEventValue="";
            if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("SW")){
            	swEventValue=selfApp.mSensorInfo.get(sensorIndex).eventValue.get("SW");
			}
            
            if(swEventValue.isEmpty()){
            	SWValue=0;
			}else{
				try
				 {
					SWValue = Integer.parseInt(swEventValue,10);
				 }catch (NumberFormatException e)
				 {
					 SWValue=0;
				 }
			}

            dimEventValue="";
            if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("DIM")){
            	dimEventValue=selfApp.mSensorInfo.get(sensorIndex).eventValue.get("DIM");
			}
            
            if(dimEventValue.isEmpty()){
            	DIMValue=0;
			}else{
				try
				 {
					DIMValue = Integer.parseInt(dimEventValue,10);
				 }catch (NumberFormatException e)
				 {
					 DIMValue=0;
				 }
			}
			// Alpha never drops below 50. DIM 30 shows as 50, DIM 200 shows as 200, and off always
			// shows as 50.
			if(SWValue!=0){
				LampImg.getDrawable().setAlpha(DIMValue > 50 ? DIMValue : 50);
			}else{
				LampImg.getDrawable().setAlpha(50);//透明度为80%
			}
			
			// The maximum of 255 matches the alpha range, so the bar's value is used directly as
			// the alpha.
			DIMseekbar.setMax(255);
			DIMseekbar.setProgress(DIMValue);
			btnBack.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {					
					finish();
				}
			});
			
			titleTextview.setText(sensorName);
			
					LampImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The dialog is not cancelable and stays until MSG_SETLAMPDONE. The
							// toggle keeps DIMValue, so switching on restores the last level.
							progress=ProgressDialog.show(Activity_Lamp_DIM.this,"",getString(R.string.str_msg_loading), false, false);
							if(SWValue==0){
								SWValue=1;
								LampImg.getDrawable().setAlpha(DIMValue > 50 ? DIMValue : 50);
								networkcomm.SetLampDIM(sensorIndex, SWValue, DIMValue);
							}else{
								SWValue=0;
								 LampImg.getDrawable().setAlpha(50);
								networkcomm.SetLampDIM(sensorIndex, SWValue , DIMValue);
								}
						}
					});
			
			DIMseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()    
			  {    
			      @Override
			      public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)   
			      {                
			    	  // Only the user's own moves count here; reloadData moves the bar to the
			    	  // stored level and keeps the stored SW.
			    	  if(!fromUser)
			    		  return;
			    	  // Dragging to 0 switches off, and any other level switches on. For example,
			    	  // 120 gives SW 1 and alpha 120.
			    	  DIMValue=progress;
			    	  if(DIMValue!=0){
			    		SWValue=1;
						LampImg.getDrawable().setAlpha(DIMValue > 50 ? DIMValue : 50);
			    	 	}else{
			    	 		SWValue=0; 
			    	 		LampImg.getDrawable().setAlpha(50);
			    	 	}
				      }    
			      @Override
			      public void onStartTrackingTouch(SeekBar seekbar) {}    
			    
			      @Override
			      public void onStopTrackingTouch(SeekBar seekbar)
			      {       
			    	  // The command goes out once, when the drag ends, rather than on every
			    	  // progress change.
			    	  progress=ProgressDialog.show(Activity_Lamp_DIM.this,"",getString(R.string.str_msg_loading), false, false);
    	 			  networkcomm.SetLampDIM(sensorIndex, SWValue, DIMValue);
			      }    
			  });    

			btnSetup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("sensorIndex", sensorIndex);
					intent.setClass(Activity_Lamp_DIM.this, SensorSetupActivity.class);
					startActivityForResult(intent, SETUP_SENSOR); 	
				}
			});
			
			//重新读取得到当前设备状态
			progress=ProgressDialog.show(this,"",getString(R.string.str_msg_loading), false, false);
			// The dialog opened just above is closed in processMessage when the event reload
			// finishes.
			new Thread(getNewSensorData).start();
			//网络通信网络
			if(networkcomm.isWiFiConnect())//WIFI通信
			{
				if(!selfApp.localGWavaiable){	
					new Thread(networkcomm.getLocalAccess).start();
				}
			}else{
				selfApp.localGWavaiable=false; //异常情况
			}
		}
	    
		@Override
		public void onResume(){
			super.onResume();
			// Reapplies the alpha when the screen returns, using the same floor of 50.
			if(SWValue!=0){
				LampImg.getDrawable().setAlpha(DIMValue>50?DIMValue:50);
			}else{
				LampImg.getDrawable().setAlpha(50);
				}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode){
				case SETUP_SENSOR:
					switch(resultCode){
						case RESULT_OK:  //从Sensor setup返回
							finish();
							break;
						// Any other result re-reads the name, which may have been changed in
						// setup.
						default: 
							sensorName=selfApp.mSensorInfo.get(sensorIndex).sensorName;
							titleTextview.setText(sensorName);
							break;
					}
					break;
			}

		}
		
		private Runnable getNewSensorData=new Runnable(){
			@Override
			public void run(){
				// Two separate requests. Each reply starts its own database read in
				// processMessage, so getEventDatafromDB can run twice.
				networkcomm.getSensorData(thingID,thingType,"SW"); //得到最新状态模块状态
				networkcomm.getSensorData(thingID,thingType,"DIM");								
			}
		};
		/**
		 * Both sensor-data replies trigger a reload of stored events; MSG_GETEVENTFROMDBDONE is
		 * posted by getEventDatafromDB once both lists are read.
		 */
		private void processMessage(Message msg){
			switch(msg.what){
				// A failed fetch also reloads from the database, so the stored events are still
				// shown.
				case NetworkCommunicate.MSG_GETSENSORDATAFAIL:
				case NetworkCommunicate.MSG_GETSENSORDATADONE:
					new Thread(getEventDatafromDB).start();
					break;
				case NetworkCommunicate.MSG_SETLAMPDONE:
					progressStop();			
					break;
				case NetworkCommunicate.MSG_GETEVENTFROMDBDONE: // event data loaded from the database
					reloadData();
					progressStop();		
					break;	
			}
		}
		
		private void progressStop(){
			if(progress!=null){
				progress.dismiss();
				progress=null;
			}
		}
		
		private Runnable getEventDatafromDB=new Runnable(){
			@Override
			public void run(){
				// reloadData treats the first element of each list as the current value.
				swEventList=selfApp.eventTable.getEvents(thingID, thingType, "SW",0);
				dimEventList=selfApp.eventTable.getEvents(thingID, thingType, "DIM",0);
				mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);	
			}
		};
		
		private void reloadData(){
			// If either list is empty, the values from onCreate stay as they are; the caller still
			// dismisses the dialog.
			if(swEventList.isEmpty())return;
			if(dimEventList.isEmpty())return;
			//更新事件值
			swEventValue=swEventList.get(0).getEventVal();
			dimEventValue=dimEventList.get(0).getEventVal();
			// Writing back to the shared map means later screens and the next onCreate start from
			// these values.
			selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",swEventValue);
			selfApp.mSensorInfo.get(sensorIndex).eventValue.put("DIM",dimEventValue);
			 
			try
			 {
				 SWValue = Integer.parseInt(swEventValue,10);
			 }catch (NumberFormatException e)
			 {
				 SWValue=0;
			 }
			 
			try
			 {
				DIMValue = Integer.parseInt(dimEventValue,10);
			 }catch (NumberFormatException e)
			 {
				DIMValue=0;
			 }
			DIMseekbar.setProgress(DIMValue);
			
						if(SWValue!=0){

							LampImg.getDrawable().setAlpha(DIMValue>50?DIMValue:50);
						}else{
							LampImg.getDrawable().setAlpha(50);
							}
			        
		}
}
