/*
 * Walks the user through binding each unbound sensor type of one device, one type at a time. The
 * device ID and type list come from the launching intent. typeIndex picks the current type:
 * updateSensorView shows it and Next binds it through NetworkCommunicate. Replies arrive on
 * mHandler and go to processMessage. A successful bind appends a SensorInfo to the application's
 * shared mSensorInfo list and opens the name-and-group dialog, while a failed bind, Cancel and
 * both THINGUPDATE replies call addNextSensor. Once the index passes the end, or Back is pressed,
 * updateAgentThing is sent for the device if anything was bound, and the activity finishes.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class AddSensorDetailActivity extends Activity {
	private Handler mHandler;
	private TextView txtSensorID;
	private Button btnBack;
	private Button btnNext;
	private ImageView imgSensorType;
	private String strTitle;
	private NetworkCommunicate networkcomm;
	
	private String thingID;
	private ArrayList<String> thingTypeList;
	/**
	 * Position in thingTypeList of the type being shown and bound; only addNextSensor advances it.
	 */
	private int typeIndex;
	private AppClass selfApp = null;
	private SensorInfo newSensor;
	private String sensorName;
    private String groupName;
    /**
     * Index of the most recently bound sensor in selfApp.mSensorInfo, passed to setSensorNameGroup
     * when its name and group are set.
     */
    private int currentSensorIndex;
    private ProgressDialog progress = null;
    /**
     * Set once any type has been bound; makes Back and the last step call updateAgentThing for the
     * device.
     */
    private boolean SensorUpdate = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sensor_detail);
        
        selfApp = (AppClass) getApplication();
        
        // Handler for network message
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
            	processMessage(msg);
            	super.handleMessage(msg);
            }
        };
        
        // For network communication
        networkcomm = new NetworkCommunicate(AddSensorDetailActivity.this, mHandler);
        currentSensorIndex=0;
        txtSensorID = (TextView)findViewById(R.id.txtSensorID);
        imgSensorType = (ImageView)findViewById(R.id.imageView16);
        // Preset so that leaving by any path other than finishing the last type reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        
        Bundle b = this.getIntent().getExtras();
    	thingID = b.getString("thingID");
        thingTypeList = b.getStringArrayList("thingTypeList");
        
        // An empty list leaves nothing to bind, so the activity closes at once; the return skips
        // the view setup that reads element 0.
        if(thingTypeList.size() == 0){
        	setResult(RESULT_CANCELED);
            AddSensorDetailActivity.this.finish();
            return;
        }
	    
	   	typeIndex = 0;
	   	Log.d("ADD", thingID+"-"+thingTypeList.get(0));
	    
        btnBack = (Button) findViewById(R.id.btnBack);
        btnNext = (Button) findViewById(R.id.btnNext);
        
        btnBack.setOnClickListener(new Button.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) {
				// If some types were already bound, the device is still updated before leaving,
				// even though the result is RESULT_CANCELED.
				if(SensorUpdate){
					networkcomm.updateAgentThing(thingID,thingTypeList.get(0));
				}
				setResult(RESULT_CANCELED);
				AddSensorDetailActivity.this.finish();
			}
        });
          
        btnNext.setOnClickListener(new Button.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) {
				// Binds only the type on screen; the reply comes back to processMessage, which
				// either asks for a name or moves on.
				networkcomm.bindThingtoAgent(thingID,thingTypeList.get(typeIndex));
			}
        });
        updateSensorView();
	}
	
	/**
	 * With list [TMP-1, HUM-1] and typeIndex 1, the index becomes 2, reaches the end, and the
	 * activity finishes with RESULT_OK; otherwise the view is redrawn for the new type.
	 */
	private void addNextSensor(){
		typeIndex++;
    	if(typeIndex>=thingTypeList.size()){
    		if(SensorUpdate){
    			// updateAgentThing always receives the first type in the list, whichever types
    			// were actually bound.
    			networkcomm.updateAgentThing(thingID,thingTypeList.get(0));
    		}
    		setResult(RESULT_OK);
            AddSensorDetailActivity.this.finish();
    	}
    	else{
    		updateSensorView();
    	}
	}
	
	/**
	 * Builds the modal name-and-group dialog for the sensor just bound. The name starts as the
	 * on-screen title. The group starts as the first of the sorted selfApp.groupMap keys, or a
	 * default string when there are none. The drop-down icon opens a list popup of those keys,
	 * anchored to the group field.
	 */
	public void setSensorDeviceNameGroupDialog(){
	    LayoutInflater contentInflater = LayoutInflater.from(AddSensorDetailActivity.this);
        View contentDialogView= contentInflater.inflate(R.layout.dialog_sensor_name_group, null);
        
	    AlertDialog.Builder namedialog = new AlertDialog.Builder(AddSensorDetailActivity.this);
	    final EditText nameEdittext = (EditText) contentDialogView.findViewById(R.id.edtxt_sensorName);
	    final EditText groupEdittext = (EditText) contentDialogView.findViewById(R.id.edtxt_groupName);
	    namedialog.setCancelable(false);
	    
	    //=============Group Name List popup===================
	    final ImageView grouListdropdown = (ImageView) contentDialogView.findViewById(R.id.img_groupList);
	    final ListPopupWindow lpw = new ListPopupWindow(AddSensorDetailActivity.this);
		lpw.setAnchorView(groupEdittext);//設置要對齊的view
		lpw.setModal(true);
		final ArrayList<String> groupNameList = new ArrayList<String>(selfApp.groupMap.keySet());
	    Collections.sort(groupNameList);
	    ArrayAdapter<String> adp = new ArrayAdapter<String>(AddSensorDetailActivity.this, android.R.layout.simple_list_item_1, groupNameList);
	    adp.setDropDownViewResource(android.R.layout.simple_list_item_1);
	    
	    lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		groupEdittext.setText(groupNameList.get(position));
				// Puts the cursor at the end of the chosen group so typing appends to it.
				groupEdittext.setSelection(groupNameList.get(position).length());
	    		lpw.dismiss();
			}});
	    	
	    grouListdropdown.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
		    lpw.show();
	      }
	    });
	    
	    lpw.setAdapter(adp);
	    
	    nameEdittext.setText(txtSensorID.getText().toString());
	    String strTmpgroupName = getString(R.string.addsensor_default_group);
	    if(groupNameList != null && !groupNameList.isEmpty())
	    	strTmpgroupName = groupNameList.get(0);
	    groupEdittext.setText(strTmpgroupName);
	    groupEdittext.setSelection(strTmpgroupName.length());
	    
        //設定Dialog標題
	    namedialog.setTitle(getString(R.string.addsensor_input_nameANDgroup));
	    //導入佈局
	    namedialog.setView(contentDialogView);
	    //設定Positive按鈕資料
	    namedialog.setPositiveButton(getString(R.string.str_btn_set), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	   
        	  // An empty name or group sends nothing and the dialog opens again, so the bound
        	  // sensor still gets a name or is skipped with Cancel.
        	  if(!nameEdittext.getText().toString().isEmpty() && !groupEdittext.getText().toString().isEmpty()){
        		  sensorName = nameEdittext.getText().toString();
        		  groupName = groupEdittext.getText().toString();
        		  networkcomm.setSensorNameGroup(currentSensorIndex,sensorName,groupName);
        	  }
        	  else
        		  setSensorDeviceNameGroupDialog();
           }
        });

	    //設定Negative按鈕資料
	    namedialog.setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	  // Skipping the name leaves the bound sensor in mSensorInfo and moves on to the next
        	  // type.
        	  addNextSensor();
           }
        });
      
        //透過create()方法建構出AlertDialog並且顯示出來
        AlertDialog alert = namedialog.create();
        alert.show();
	}
	
	@Override
    public void onResume()
    {
       super.onResume();
    }
	
	// Update Sensor Detail UI
	private void updateSensorView(){
	    // A type string is a code, optionally followed by '-' and a channel; e.g. "PIR-2" gives
	    // code PIR and channel 2, shown as the PIR title followed by "-2".
	    String []tmpstr = thingTypeList.get(typeIndex).split("-");
	    String strChannel = null;
	    String strType = tmpstr[0];
	    if(tmpstr.length >= 2){
	    	strChannel = tmpstr[1];
	    }
	    if(strType.equals("TMP")){
	  		imgSensorType.setImageResource(R.mipmap.gw_sensor_temp);
			strTitle = getString(R.string.temp_title);
		}
	    else if(strType.equals("HUM")){
            imgSensorType.setImageResource(R.mipmap.gw_sensor_hum);
            strTitle = getString(R.string.hum_title);
        }
	    else if(strType.equals("RSW")){
	    	imgSensorType.setImageResource(R.mipmap.gw_sensor_door);
			strTitle = getString(R.string.reedswitch_title);
		}
	    else if(strType.equals("PIR")){
	  		// PIR
	  		imgSensorType.setImageResource(R.mipmap.gw_sensor_people);
			strTitle = getString(R.string.pir_title);
		}
		else if(strType.equals("HEAT"))
		{
			imgSensorType.setImageResource(R.mipmap.gw_sensor_gh);
			strTitle = getString(R.string.heater_title);
		}
		else if(strType.equals("SW"))
		{
			// SW, DIM and RGB share the light icon and differ only in their title.
			imgSensorType.setImageResource(R.mipmap.gw_sensor_light);
			strTitle = getString(R.string.lamp_sw_title);
		}
		else if(strType.equals("DIM"))
		{
			imgSensorType.setImageResource(R.mipmap.gw_sensor_light);
			strTitle = getString(R.string.lamp_dim_title);
		}
		else if(strType.equals("RGB")){
			imgSensorType.setImageResource(R.mipmap.gw_sensor_light);
			strTitle = getString(R.string.lamp_RGB_title);
		}
		
		txtSensorID.setText(strTitle + "-" + strChannel);
	}
	
	private void processMessage(Message msg) {
        switch(msg.what)
        {
        // Both update outcomes move on to the next type, so a failed update does not stop the walk
        // through the list.
        case NetworkCommunicate.MSG_THINGUPDATEFAIL:
        	progressStop();
        	addNextSensor();
        	break;
        case NetworkCommunicate.MSG_THINGUPDATEDONE:
        	progressStop();
        	addNextSensor();
        	break;
        case NetworkCommunicate.MSG_BINDTHINGTOAGENTFAIL:// 感測器加入失敗
			progressStop();
			Toast.makeText(AddSensorDetailActivity.this, getString(R.string.addsensor_sensor_addfail), Toast.LENGTH_SHORT).show();
			addNextSensor();
			break;
        case NetworkCommunicate.MSG_BINDTHINGTOAGENTDONE:// sensor bound: register it and ask for its name and group
			progressStop();
			// The new record holds only the ID and type; its index in the shared list goes to
			// setSensorNameGroup, and sensorNeedUpdate marks the app-wide list as changed.
			newSensor = new SensorInfo();
	    	newSensor.thingID = thingID;
	    	newSensor.thingType = thingTypeList.get(typeIndex);
			selfApp.mSensorInfo.add(newSensor);
			currentSensorIndex = selfApp.mSensorInfo.indexOf(newSensor);
			SensorUpdate = true;
			selfApp.sensorNeedUpdate = true;
			setSensorDeviceNameGroupDialog();
			break;
        }		
    }
	
	private void progressStop() {
		// close progress dialog
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
}
