/*
 * Shows the home screen as a grid of device tiles and drives the setup chain behind it: login,
 * gateway list, gateway registration, Wi-Fi setup, then agent info and sensor list.
 * NetworkCommunicate results and child-activity results become Handler messages, and
 * processMessage moves through the chain one message at a time. All device data lives on the
 * shared AppClass object, and refreshData reads it to rebuild the grid. Tile taps come back as
 * broadcasts, which mBroadcast turns into detail activities. A Timer repeats the login in the
 * background while the activity lives.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quateria.aicontrol.Curtains.CurtainsView;
import com.quateria.aicontrol.Door.DoorInfoActivity;
import com.quateria.aicontrol.GroundHeater.GroundHeaterControlActivity;
import com.quateria.aicontrol.GroundHeater.GroundHeaterView;
import com.quateria.aicontrol.HB1682.IrDevice;
import com.quateria.aicontrol.HumInfo.HumInfoInfoActivity;
import com.quateria.aicontrol.HumInfo.HumInfoView;
import com.quateria.aicontrol.IR_ARC.IR_ARC_View;
import com.quateria.aicontrol.IR_TV.IR_TV_Activity;
import com.quateria.aicontrol.IR_TV.IR_TV_View;
import com.quateria.aicontrol.Lamp.Activity_Lamp_DIM;
import com.quateria.aicontrol.Lamp.Activity_Lamp_SW;
import com.quateria.aicontrol.Lamp.LampView;
import com.quateria.aicontrol.People.PeopleInfoActivity;
import com.quateria.aicontrol.People.PeopleView;
import com.quateria.aicontrol.Sensor.AddSensorView;
import com.quateria.aicontrol.TemperatureView.TemperatureView;
import com.quateria.aicontrol.TemperatureView.temperatureInfoActivity;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	private NetworkCommunicate networkcomm=null;	
	private Timer loginTimer;
	private TextView loginInfoText;
	private ImageView img_online;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to pick the next
	 * message in the setup chain.
	 */
	private final int ACT_LOGIN=1,SCAN_GATEWAY=2,SET_WIFI=3;
	/**
	 * Application object holding the login flag, credentials, gateway list, sensor list and IR
	 * device list that this screen, the tiles and the detail activities all read by index.
	 */
	private AppClass selfApp=null;
	private SharedPreferences settings;
	private ProgressDialog progress=null;
	private TableLayout tabGateway;
	private Button btnReload;
	private AddSensorView mAddSensorView;
	private AddSensorView mAddSensorView2;
	/**
	 * Replaced on every refreshData call; each row holds up to two tiles.
	 */
	private TableRow[] row;
	/**
	 * Every step of the setup chain arrives here. It is created in onCreate on the main thread, so
	 * processMessage runs on the UI thread and may touch views directly.
	 */
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_main);
		selfApp = ((AppClass) MainActivity.this.getApplication());
		Log.d ("MainActivity" , "onCreate");

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				processMessage(msg);
				super.handleMessage(msg);
			}			
		};
		
		// The helper is given the handler so its results come back as messages. It must exist
		// before the timer task or any handled message uses it.
		networkcomm = new NetworkCommunicate(MainActivity.this,mHandler);
		
		tabGateway = (TableLayout) findViewById(R.id.tabGateway);
		btnReload= (Button) findViewById(R.id.btnReload);
		img_online = (ImageView)findViewById(R.id.img_online);
		loginInfoText = (TextView)findViewById(R.id.loginInfoText);
		
        loginTimer = new java.util.Timer();

        
    	// Every action goes to the same receiver, which tells them apart by action string. The
    	// permission argument accepts broadcasts only from senders holding the JPush message
    	// permission.
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_TEMPERATURE), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_REFRESH_DATA), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_CurtainsInfoChart), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_PeopleActiveInfo), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_HumInfoChart), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_GroundHeaterControl), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_LampInfo), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_IRTV), Manifest.permission.JPUSH_MESSAGE, null);
    	registerReceiver(mBroadcast, new IntentFilter(AppClass.MSG_TURNOFFALLLIGHT), Manifest.permission.JPUSH_MESSAGE, null);
    	// Makes the first MSG_GATEWAYLISTDOWN fetch the sensor list from the network instead of
    	// drawing a cached one.
    	selfApp.sensorNeedUpdate =true;
    	
		// Re-login every three minutes while logged in
		if (selfApp.boolLogin && loginTimer!=null) {
			// The initial delay of 0 starts a login at once; the period is 1*60*1000*3 = 180000
			// ms. The timer is only scheduled if the user was already logged in when the activity
			// was created.
			loginTimer.schedule(loginTimerTask, 0, 1 * 60 * 1000 * 3);
		}
		btnReload.setOnClickListener(new View.OnClickListener() {    		
    		public void onClick(View view) {
    			// Setting the flag makes the chain skip the cached sensor list and request it
    			// again.
    			selfApp.sensorNeedUpdate =true;
    			// MSG_LOGINOK restarts the chain from the gateway check, so a reload also refetches
    			// the gateway list when it is empty.
    			mHandler.sendEmptyMessage(NetworkCommunicate.MSG_LOGINOK);
    		}
    	});
	}
	
	@Override
	public void onPause() {
		// Dismisses any loading dialog so it does not stay attached to a window that is leaving
		// the screen. The reference is cleared, so later progressStop calls do nothing.
		progressStop();
		super.onPause();
	}
	
	public void onDestroy() {
    	unregisterReceiver(mBroadcast);
    	// Cancelling the timer stops its task from calling Login after the activity is gone.
    	loginTimer.cancel();
    	super.onDestroy();
    }
	public void onStop() {
		Log.d ("MainActivity" , "onStop");
		
		super.onStop();		
	}
	
	public void onResume(){
    	super.onResume();
    	Log.d ("onResume" , "onResume:"+selfApp.boolLogin);
    	// onResume also runs on return from every child screen, so each return redraws the grid
    	// from cached data. When not logged in it opens the login screen, whose result lands in
    	// onActivityResult.
    	if (selfApp.boolLogin) {
			refreshData();
    	} else {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			startActivityForResult(intent, ACT_LOGIN);			
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login OK restarts the chain. RESULT_FIRST_USER from login goes to gateway registration,
		// and registration OK goes to Wi-Fi setup, after which Wi-Fi OK restarts the chain. Any
		// other result from login or registration closes this activity; any other Wi-Fi result
		// does nothing.
		switch(requestCode){
			case ACT_LOGIN:
				switch (resultCode){
					case Activity.RESULT_OK:		
						mHandler.sendEmptyMessage(NetworkCommunicate.MSG_LOGINOK);
						break;
						
					case Activity.RESULT_FIRST_USER:
						mHandler.sendEmptyMessage(NetworkCommunicate.MSG_SCANGATEWAY);
						break;					
						
					default:
						finish();
						break;
				}
				break;
			case SCAN_GATEWAY:
				switch(resultCode){
					case Activity.RESULT_OK:		
						mHandler.sendEmptyMessage(NetworkCommunicate.MSG_SETWIFI);		
						break;
						
					default :
						finish();
						break;						
				}
				break;
			case SET_WIFI:
				switch(resultCode){
					case Activity.RESULT_OK:		
						mHandler.sendEmptyMessage(NetworkCommunicate.MSG_LOGINOK);
						break;
						
					default:
						break;
				}
				break;
		}
	}

	private void progressStop(){
		if (progress!=null) {
		    progress.dismiss ();
		    progress = null;
		}
	}
	
	/**
	 * Runs on the Timer's own thread, not the UI thread, and starts a login only when both stored
	 * credentials are non-empty.
	 */
	private TimerTask loginTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (!selfApp.strEmail.isEmpty() && !selfApp.strPass.isEmpty()) {
        		networkcomm.Login(selfApp.strEmail, selfApp.strPass);
			}
		}
	};	

	/**
	 * Handles login done, gateway list ready, data ready, open gateway registration, open Wi-Fi
	 * setup, thing list and gateway login time. The two failures only close the dialog.
	 */
	private void processMessage(Message msg) {
		String tmpStr = "";
		Bundle b;
		switch (msg.what){
			case NetworkCommunicate.MSG_LOGINOK:
				progressStop();
				Log.d ("Login" , "successful");

				// An empty cached gateway list triggers a fetch, and the reply comes back as
				// MSG_GATEWAYLISTDOWN. Otherwise MSG_GATEWAYLISTDOWN is sent straight away.
				if (selfApp.GatewayList.isEmpty() ) {
					progress = ProgressDialog.show(this, "", getString(R.string.str_msg_loading),false, false);
					networkcomm.getGatewayList();
				} else {
					mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GATEWAYLISTDOWN);
				}
				break;
			case NetworkCommunicate.MSG_LOGINFAIL:
				progressStop();
				break;
			// Reached after a login, after a gateway-list fetch, or from the reload button via
			// MSG_LOGINOK.
			case NetworkCommunicate.MSG_GATEWAYLISTDOWN:				
				progressStop();
				// An empty list even after the fetch means no gateway is registered, so the
				// registration screen opens.
				if (selfApp.GatewayList.isEmpty()) { 
					mHandler.sendEmptyMessage(NetworkCommunicate.MSG_SCANGATEWAY);
				} else {
					// The IR check is requested on each pass until the thing-list reply sets
					// irEnable.
					if (!selfApp.irEnable) {
						networkcomm.checkIRthing();
					}
					// A non-empty cached sensor list is drawn directly unless sensorNeedUpdate
					// asks for a refetch. Otherwise agent info and the sensor list are both
					// requested, and the flag is cleared so the next pass uses the cache.
					if (selfApp.mSensorInfo.size()>0 && !selfApp.sensorNeedUpdate) {
						refreshData();
					} else {						
						progress = ProgressDialog.show(MainActivity.this, "", getString(R.string.str_msg_loading),false, false);
						networkcomm.GetAgentInfo();
						networkcomm.getSensorList();
						selfApp.sensorNeedUpdate = false;
					}
				}
				
				break;
			case NetworkCommunicate.MSG_SENSORLISTDOWN:
				progressStop();					
				refreshData();				
				break;				
				
			case NetworkCommunicate.MSG_SCANGATEWAY: 
				Log.d ("SCAN GATEWAY" , "SCAN Gateway Message");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, RegisterActivity.class);
				// The registration result comes back to onActivityResult under SCAN_GATEWAY.
				startActivityForResult(intent, SCAN_GATEWAY);
				break;
			case NetworkCommunicate.MSG_SETWIFI: 
				Intent it_wifi = new Intent();
				it_wifi.setClass(MainActivity.this, WifiSettingActivity.class);
				startActivityForResult(it_wifi, SET_WIFI);
				break;
				
			case NetworkCommunicate.MSG_LISTTHINGSTATUSFAIL:
		        progressStop();  
				break;
			case NetworkCommunicate.MSG_LISTTHINGSTATUSDONE:
		        progressStop();
		        b = (Bundle)msg.obj;
		        tmpStr = b.getString("thingList","");
		        // The reply carries a JSON array of things under "thingList". A missing or empty
		        // string leaves irEnable unchanged.
		        if (tmpStr !=null && !tmpStr.isEmpty()){
		        	JsonArray thingList = (JsonArray)new JsonParser().parse(tmpStr); 
		            
		        	int irBinding=0;
		        	Boolean irExistFlag=false;
		            // Any thing whose thing_type contains "IR" marks IR as present. irBinding
		            // keeps the isBinded value of the last such entry; entries with isBinded 1
		            // then 0 give 0.
		            for (int i = 0 ; i < thingList.size(); i++){
		                JsonObject info = thingList.get(i).getAsJsonObject();        
		                if (info.get("thing_type").getAsString().contains("IR")){
		                	irExistFlag=true;
		                	irBinding = info.get("isBinded").getAsInt();
		                }		                
		            }
		            if(irExistFlag){
		            	selfApp.irEnable =true;
		            	// An unbound IR thing is bound to the current gateway under the id
		            	// "IR-01".
		            	if (irBinding==0){
		            		networkcomm.bindThingtoAgent(selfApp.strGatewayID, "IR-01");
		            	}
		            } else {
		            	selfApp.irEnable =false;
		            }		            
				}		        
				break;
			case NetworkCommunicate.MSG_GetAgentInfoOK:
				String agentLoginMsg ="";				
				// GatewayLoginTime is read as milliseconds since the epoch. Zero means no login
				// time is known, shown as "N/A" with the offline icon.
				if (selfApp.GatewayLoginTime==0){
					agentLoginMsg = "N/A";
					img_online.setImageResource(R.mipmap.ico_gw_offline);					
				} else {
					long tmpCurrentTime = System.currentTimeMillis();
					// Gateway counts as offline when its last login is older than ten minutes
					if(tmpCurrentTime - selfApp.GatewayLoginTime >600*1000){
						img_online.setImageResource(R.mipmap.ico_gw_offline);
					} else {
						img_online.setImageResource(R.mipmap.ico_gw_online);
					}
					agentLoginMsg = DateFormat.format("yyyy/MM/dd HH:mm:ss",new Date(selfApp.GatewayLoginTime)).toString();
				}
				loginInfoText.setText(agentLoginMsg);
				break;
		}
	}
	
	/**
	 * Changes only the first sensor matching both id and type, then redraws the grid. No match
	 * changes nothing and draws nothing.
	 */
	private void setAlarmEnable (String thingID, String thingType, boolean alarmEnable) {
		for (int i=0; i <selfApp.mSensorInfo.size(); i++) {
			if (selfApp.mSensorInfo.get(i).thingID.equals(thingID) && selfApp.mSensorInfo.get(i).thingType.equals(thingType)) {
				Log.d ("","設定 "+thingID+"="+alarmEnable);
				selfApp.mSensorInfo.get(i).alarmEnable = alarmEnable;
				refreshData();
				break;
			}			
		}		
	}
	
    /**
     * Clears the table and lays out sensor tiles, then IR tiles, then the add-sensor tile, filling
     * rows two at a time in that order. Each tile receives its list index and the handler so its
     * taps can be sent on.
     */
    private void refreshData() {
		tabGateway.removeAllViews();
		int intSensorTotal = selfApp.mSensorInfo.size();
		int intIRTotal = selfApp.mirDeviceList.size();
		int intTotal = intSensorTotal + intIRTotal;
		// Two tiles per row, plus one extra row for the add-sensor tile
		int intRow=intTotal/2;
		int intRowIndex=0;
		if(intTotal%2 == 1){
			intRow=intRow+1;
		}
		// Row count example: 4 tiles give 4/2 = 2 rows, no odd tile, plus one = 3. 5 tiles give 2,
		// rounded up to 3, plus one = 4.
		intRow++;
		row = new TableRow[intRow];
		
		
		for (int k = 0; k < intRow; k++) {
			row[k] = new TableRow(getApplicationContext());
			row[k].setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
			row[k].setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		for (int i =0 ; i<intSensorTotal; i++) {
			SensorInfo sensor = selfApp.mSensorInfo.get(i);
			// The part of thingType before the first "-" picks the tile class. A missing name is
			// filled from a string resource and written back to the shared SensorInfo, so it
			// persists into later draws and the detail screens.
			String[] mType = sensor.thingType.split("-");
			Log.d("","Refresh:m.alarmEnable="+sensor.alarmEnable+",ID="+selfApp.mSensorInfo.get(i).thingID);
			if (mType[0].equals("TMP")) {
				if(sensor.sensorName ==null){
					sensor.sensorName=getString(R.string.temp_title);
				}
				TemperatureView mTemperatureView = new TemperatureView(this	,mHandler,i);
				mTemperatureView.setPadding(10, 10, 10, 0);				
				row[intRowIndex].addView(mTemperatureView);
			}
			if (mType[0].equals("HUM")) {
				if(sensor.sensorName ==null){
					sensor.sensorName=getString(R.string.hum_title);
				}
				HumInfoView mHumInfoView = new HumInfoView(this	,mHandler,i);
				mHumInfoView.setPadding(10, 10, 10, 0);				
				row[intRowIndex].addView(mHumInfoView);
			}
			if (mType[0].equals("RSW")) {
				if(sensor.sensorName ==null){
					sensor.sensorName=getString(R.string.reedswitch_title);
				}
				CurtainsView mCurtainsView = new CurtainsView(this,mHandler,i);
				mCurtainsView.setPadding(10, 10, 10, 0);
				
				row[intRowIndex].addView(mCurtainsView);
			}
			if (mType[0].equals("HEAT")) {
				if(sensor.sensorName ==null){
					sensor.sensorName=getString(R.string.heater_title);
				}
				GroundHeaterView mGroundHeaterView = new GroundHeaterView(this,mHandler,i);
				mGroundHeaterView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mGroundHeaterView);
			}
			// All three lamp kinds share LampView and differ only in the default name.
			if (mType[0].equals("SW") || mType[0].equals("DIM") || mType[0].equals("RGB")) {
				if(sensor.sensorName ==null){
					if (mType[0].equals("SW")){
						sensor.sensorName=getString(R.string.lamp_sw_title);
					} else if (mType[0].equals("DIM")){
						sensor.sensorName=getString(R.string.lamp_dim_title);
					} else if (mType[0].equals("RGB")){
						sensor.sensorName=getString(R.string.lamp_RGB_title);
					} else {
						sensor.sensorName=getString(R.string.lamp_title);
					}
				}
				LampView mLampView = new LampView(this,mHandler,i);
				mLampView.setPadding(10, 10, 10, 0);
				
				row[intRowIndex].addView(mLampView);
			}
			if (mType[0].equals("PIR")) {
				if(sensor.sensorName ==null){
					sensor.sensorName=getString(R.string.pir_title);
				}
				PeopleView mPeopleActiveView = new PeopleView(this,mHandler,i);
				mPeopleActiveView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mPeopleActiveView);
			}
			
			// The row advances after every second sensor, whether or not that sensor's type
			// produced a tile.
			if ((i+1)%2==0){
				intRowIndex++;
			}
		}
		
		for (int i =0 ; i<intIRTotal; i++) {
			// irType is used as an index into this table. Only CTV, ATV and ARC produce a tile
			// here.
			String[] irType={"ATV","CTV","ARC","STB","DVB","AUX","DVD","OTHER"};
			IrDevice irDevice = selfApp.mirDeviceList.get(i);
			String mType = irType[selfApp.mirDeviceList.get(i).irType];
			if (mType.equals("CTV") || mType.equals("ATV")) {
				if(irDevice.irName ==null){ 
					irDevice.irName=getString(R.string.tv_title);
				}

				IR_TV_View mTvView = new IR_TV_View(this ,mHandler ,i);
				mTvView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mTvView);
			}
			if (mType.equals("ARC") ) {				
				if(irDevice.irName ==null){ 
					irDevice.irName=getString(R.string.arc_title);
				}
				IR_ARC_View mArcView = new IR_ARC_View(this ,mHandler ,i);
				mArcView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mArcView);
			}


			// Adding intSensorTotal continues the pairing across both lists. With 3 sensors, the
			// first IR tile fills the second cell of row 1, and the index then moves to row 2.
			if ((i+intSensorTotal+1)%2==0){
				intRowIndex++;
			}
		}
		
		mAddSensorView = new AddSensorView(getApplicationContext());
		mAddSensorView.setPadding(10, 10, 10, 0);
		// Invisible placeholder that keeps the add-sensor tile at half width
		mAddSensorView2 = new AddSensorView(getApplicationContext());
		mAddSensorView2.setPadding(10, 10, 10, 0);
		
		row[intRowIndex].addView(mAddSensorView);
		// When the tiles fill their rows evenly, or there are none, the add tile would sit alone.
		// An invisible twin takes the second cell so the add tile keeps the same width as the
		// others.
		if (intTotal%2==0 || intRow ==1) {
			row[intRowIndex].addView(mAddSensorView2);
			mAddSensorView2.setVisibility(View.INVISIBLE);
		}

		for (int j = 0; j < intRow; j++) {
			tabGateway.addView(row[j]);
		}
		
		// Opened without a request code, so adding a thing leads back through onResume, which
		// redraws from cached data.
		mAddSensorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
    			intent.setClass(MainActivity.this, AddThingTabActivity.class);
    			startActivity(intent);
			}
		});
	}
	
    private BroadcastReceiver mBroadcast = new BroadcastReceiver(){
    	@Override
        public void onReceive (Context mContext, Intent mIntent){
            // Each action is tested separately. The extras carry the tapped tile's index into the
            // shared lists, and it is passed unchanged to the detail activity.
            String action = mIntent.getAction();
            Bundle b;
            int sensorIndex;
            if (AppClass.MSG_REFRESH_DATA.equals(action)) {            	
            	refreshData();
            }
            if (AppClass.MSG_TEMPERATURE.equals(action)) {      
	            b = mIntent.getExtras();
	            sensorIndex = b.getInt("sensorIndex");
	            Intent intent = new Intent();
	            intent.putExtra("sensorIndex", sensorIndex);
	            intent.setClass(MainActivity.this, temperatureInfoActivity.class);
	            startActivity(intent);
            }
            if (AppClass.MSG_CurtainsInfoChart.equals(action)) {   
	            b = mIntent.getExtras();
	            sensorIndex = b.getInt("sensorIndex");
	            Intent intent = new Intent();
	            intent.putExtra("sensorIndex", sensorIndex);
	            intent.setClass(MainActivity.this, DoorInfoActivity.class);
	            startActivity(intent);
            }
            if (AppClass.MSG_GroundHeaterControl.equals(action)) {
	            b = mIntent.getExtras();
	            sensorIndex = b.getInt("sensorIndex");
	            Intent intent = new Intent();
	            intent.putExtra("sensorIndex", sensorIndex);
	            intent.setClass(MainActivity.this, GroundHeaterControlActivity.class);
	            startActivity(intent);
            }
            if (AppClass.MSG_LampInfo.equals(action)) {
	            b = mIntent.getExtras();
	            sensorIndex = b.getInt("sensorIndex");
	            Intent intent = new Intent();
	            intent.putExtra("sensorIndex", sensorIndex);
	            // The index is checked before it is used to read the lamp's type; an out-of-range
	            // index opens nothing.
	            if (sensorIndex < 0 || sensorIndex >= selfApp.mSensorInfo.size()) {
	            	return;
	            }
	            String thingType=selfApp.mSensorInfo.get(sensorIndex).thingType;
	            // These are substring tests in the order SW, DIM, RGB, so a type containing "SW"
	            // always gets the switch screen. Any type matching none of them also falls back to
	            // it.
	            if (thingType.contains("SW")){
	            	intent.setClass(MainActivity.this, Activity_Lamp_SW.class);
	            }else if (thingType.contains("DIM")) {
			    	intent.setClass(MainActivity.this, Activity_Lamp_DIM.class);
			    } else if (thingType.contains("RGB")){
			    	intent.setClass(MainActivity.this, ColorPickerActivity.class);
	            } else {
	            	intent.setClass(MainActivity.this, Activity_Lamp_SW.class);
	            }
	            startActivity(intent);
	            
            }
            if (AppClass.MSG_PeopleActiveInfo.equals(action)) {
	            b = mIntent.getExtras();
	            sensorIndex = b.getInt("sensorIndex");
	            Intent intent = new Intent();
	            intent.putExtra("sensorIndex", sensorIndex);
	            intent.setClass(MainActivity.this, PeopleInfoActivity.class);
	            startActivity(intent);
	            
            }
            if (AppClass.MSG_HumInfoChart.equals(action)) {
	            b = mIntent.getExtras();
	            sensorIndex = b.getInt("sensorIndex");
	            Intent intent = new Intent();
	            intent.putExtra("sensorIndex", sensorIndex);
	            intent.setClass(MainActivity.this, HumInfoInfoActivity.class);
	            startActivity(intent);
	            
            }
            if (AppClass.MSG_IRTV.equals(action)) {
  	            b = mIntent.getExtras();
  	            // IR tiles use the extra key "irIndex" instead of "sensorIndex", and the same key
  	            // is passed on.
  	            sensorIndex = b.getInt("irIndex");
  	            Intent intent = new Intent();
  	            intent.putExtra("irIndex", sensorIndex);
  	            intent.setClass(MainActivity.this, IR_TV_Activity.class);
  	            startActivity(intent);
  	            
            }            
            if (AppClass.MSG_TURNOFFALLLIGHT.equals(action)) {   
            	// Sends 0 as the level for all lights at once.
            	networkcomm.setAllLight(0);
            }
       }
    };

}
