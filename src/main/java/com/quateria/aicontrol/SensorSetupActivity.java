/*
 * Shows and edits the settings of one sensor, chosen by the sensorIndex extra as a position in the
 * application's mSensorInfo list. Name, group, alarm-switch and delete requests show a progress
 * dialog, then hand off to NetworkCommunicate. Threshold and alert-name requests are sent without
 * a dialog. Replies come back as messages on mHandler. processMessage dismisses any open dialog,
 * and on DONE replies it copies fresh values from mSensorInfo into the cached fields and the
 * views. The dialogs are built from those cached fields, so they show whatever the last reply
 * loaded.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class SensorSetupActivity extends Activity{

	private Button btnBack;
	private LinearLayout lineName, lineGroup, lineDelete;
	private RelativeLayout lineAlert;
	private TextView viewTxtName, viewTxtGroup;
	private NetworkCommunicate networkcomm;
	/**
	 * Only one progress dialog is tracked at a time; a new request overwrites this reference, and
	 * progressStop sets it back to null after dismissing.
	 */
	private ProgressDialog progress = null;
	private Switch swAlarmEnable;

	/**
	 * Copies of the selected sensor's mSensorInfo entry, taken in onCreate and replaced by DONE
	 * replies; alarmValue holds the threshold as text with a '~' on one side of the number.
	 */
	private String thingType, thingID, groupName, sensorName, alarmValue;
	private int sensorIndex;
	private Handler mHandler;
	private Boolean alarmEnable;
	private AppClass selfApp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_setup);
		// The result stays RESULT_CANCELED unless the sensor is deleted, so the caller only sees
		// RESULT_OK after a delete.
		this.setResult(Activity.RESULT_CANCELED);
		
		selfApp = (AppClass) getApplicationContext();
		// The extras must carry sensorIndex; every mSensorInfo lookup and every network call in
		// this screen uses it, so it must stay a valid position while the screen is open.
		sensorIndex = this.getIntent().getExtras().getInt("sensorIndex");
		thingID = 	 selfApp.mSensorInfo.get(sensorIndex).thingID;
		thingType =  selfApp.mSensorInfo.get(sensorIndex).thingType;
		sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;
		groupName =  selfApp.mSensorInfo.get(sensorIndex).groupName;
		alarmEnable = selfApp.mSensorInfo.get(sensorIndex).alarmEnable;
		alarmValue = selfApp.mSensorInfo.get(sensorIndex).alarmValue;

		
		// Created on the main thread, so NetworkCommunicate's replies run processMessage on the UI
		// thread, where the views may be changed.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				processMessage(msg);
				super.handleMessage(msg);
			}
		};
		networkcomm = new NetworkCommunicate(SensorSetupActivity.this, mHandler);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		lineName = (LinearLayout) findViewById(R.id.line_sensorName);
		lineGroup = (LinearLayout) findViewById(R.id.line_groupName);
		lineDelete = (LinearLayout) findViewById(R.id.line_sensorDelete);
		lineAlert = (RelativeLayout)findViewById(R.id.line_sensorAlert);
		viewTxtName = (TextView)findViewById(R.id.txt_sensorName);
		viewTxtGroup = (TextView)findViewById(R.id.txt_sensorGroup);
		swAlarmEnable = (Switch)findViewById(R.id.swAlarmEnable);
		
		viewTxtName.setText(sensorName);
		viewTxtGroup.setText(groupName);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { 
				SensorSetupActivity.this.finish(); 
			}
		});
		lineName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setSensorNameDialog();
			}
		});
		lineGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setSensorGroupDialog();
			}
		});
		lineDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The reply decides the outcome: MSG_SENSORDELETEDONE finishes with RESULT_OK,
				// MSG_SENSORDELETEFAIL only dismisses the dialog and leaves the screen open.
				progress = ProgressDialog.show(SensorSetupActivity.this, "", getString(R.string.str_msg_loading), false, false);
				networkcomm.deleteSensor(sensorIndex);
			}
		});
		
		// Only types whose string contains one of these four codes get the alarm controls; the
		// match is by substring, so any longer type that contains a code also counts.
		if(thingType.contains("TMP") || thingType.contains("HUM") || thingType.contains("PIR") || thingType.contains("RSW")){
			// The loaded state is applied before the listener is attached, so setting it here does
			// not send a setAlarmEnable request.
			swAlarmEnable.setChecked(alarmEnable);
			swAlarmEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
					// Each toggle sends the new state at once; the dialog stays up until the
					// enable DONE or FAIL reply arrives.
					progress = ProgressDialog.show(SensorSetupActivity.this, "", getString(R.string.str_msg_loading), false, false);
					networkcomm.setAlarmEnable(sensorIndex, isChecked);
				}
			}); 
			lineAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String tmpTitle, strhigh, strlow;
					Integer currentValue = 0;
					boolean radioHighLow = true;  //true 為 high，false為 low
					
					// A leading '~' means a high alarm and anything else a low one; the number is
					// what remains after every '~' is removed. For example "~30" gives high and
					// 30, and "20~" gives low and 20. An empty value or a bare "~" leaves the
					// value at 0 and the choice at high. The remainder must be a plain integer for
					// parseInt.
					if(!alarmValue.isEmpty()){
						byte[] b= alarmValue.getBytes();				
						if(b[0] != (byte)0x7E)  //字串開頭不是 '~'
							radioHighLow = false;
						String strValue = alarmValue.replace("~", "");
						if(!strValue.isEmpty()){
							currentValue = Integer.parseInt(strValue);
						}
					}
					if(thingType.contains("TMP")){
						tmpTitle=getString(R.string.temp_title);
						strhigh=getString(R.string.sensorsetup_alarm_higher);
						strlow=getString(R.string.sensorsetup_alarm_lower);
						// Zero counts as unset, so temperature falls back to 25; a stored "~0"
						// also opens at 25.
						if(currentValue == 0)
							currentValue = 25;
					}
					else if(thingType.contains("HUM")) {
						tmpTitle=getString(R.string.hum_title);
						strhigh=getString(R.string.sensorsetup_alarm_higher);
						strlow=getString(R.string.sensorsetup_alarm_lower);
						if(currentValue == 0)
							currentValue = 50;
					}
					else if(thingType.contains("PIR")) {
						tmpTitle=getString(R.string.pir_title);
						strhigh=getString(R.string.pir_detected);
						strlow=getString(R.string.pir_nodetect);
						// Motion and reed-switch sensors have no numeric level, so the value is
						// fixed at 1 whatever was stored; only the high/low choice carries over.
						currentValue = 1;
					}
					else if(thingType.contains("RSW")) {
						tmpTitle=getString(R.string.reedswitch_title);
						strhigh=getString(R.string.reedswitch_open);
						strlow=getString(R.string.reedswitch_close);
						currentValue = 1;
					}
					else 
						return;
					
					// The parsed direction and value only seed the dialog; nothing is sent until
					// its modify button is pressed.
					setAlertDialog(tmpTitle,strhigh,strlow,currentValue,radioHighLow);
				}
			});
			// Current alarm settings are fetched as the screen opens. MSG_GETSENSORALARMDONE
			// refreshes alarmEnable and alarmValue and dismisses this dialog.
			progress = ProgressDialog.show(SensorSetupActivity.this, "", getString(R.string.str_msg_loading), false, false);
			networkcomm.getSensorAlert(sensorIndex);
		}
		else{  //隱藏警報設定
			// INVISIBLE still reserves the alarm row's space, while the divider line is removed
			// from its parent outright.
			lineAlert.setVisibility(View.INVISIBLE);
			ViewGroup parent = (ViewGroup) findViewById(R.id.buttomline).getParent();
			parent.removeView(findViewById(R.id.buttomline));
		}
		
	}
	
	/**
	 * Every handled reply code dismisses the progress dialog, so none stays on screen. The DONE
	 * replies also read fresh data back from mSensorInfo.
	 */
	private void processMessage(Message msg) {
		switch(msg.what)	{  
		case NetworkCommunicate.MSG_GETSENSORALARMFAIL:
			progressStop();
			break;
		case NetworkCommunicate.MSG_GETSENSORALARMDONE:  // alarm settings loaded
			progressStop();
			// The switch is set to the server's state here, replacing whatever onCreate showed
			// from the cached entry.
			alarmEnable = selfApp.mSensorInfo.get(sensorIndex).alarmEnable;
			alarmValue = selfApp.mSensorInfo.get(sensorIndex).alarmValue;
			swAlarmEnable.setChecked(alarmEnable);
			break;
		case NetworkCommunicate.MSG_THINGUPDATEFAIL:
			progressStop();
			break;
		case NetworkCommunicate.MSG_THINGUPDATEDONE:  // name / group updated
			progressStop();
			sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;
			// Name and group are both reloaded, because both edit dialogs are answered with the
			// same MSG_THINGUPDATEDONE.
			groupName = selfApp.mSensorInfo.get(sensorIndex).groupName;
			viewTxtName.setText(sensorName);
			viewTxtGroup.setText(groupName);
			break;
		case NetworkCommunicate.MSG_SENSORDELETEFAIL:
			progressStop();
			break;
		case NetworkCommunicate.MSG_SENSORDELETEDONE:  // sensor deleted
			progressStop();
			// RESULT_OK is set only on this path, before finish(), so the caller receives it only
			// after a successful delete.
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
		case NetworkCommunicate.MSG_SETSENSORTHRESHOLDFAIL:
			progressStop();
			break;
		case NetworkCommunicate.MSG_SETSENSORTHRESHOLDDONE:
			progressStop();
			// Refreshing alarmValue makes the next alarm dialog open with the newly saved
			// direction and number.
			alarmValue = selfApp.mSensorInfo.get(sensorIndex).alarmValue;
			break;
		case NetworkCommunicate.MSG_SETALARMENABLEFAIL:
			progressStop();
			break;
		case NetworkCommunicate.MSG_SETALARMENABLEDONE:  // alarm switch updated
			progressStop();
			alarmEnable = selfApp.mSensorInfo.get(sensorIndex).alarmEnable;
			break;
		} 
	}
	
	/**
	 * Does nothing when no dialog is open, so every reply case can call it unconditionally.
	 */
	private void progressStop() {
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
	
	
	/**
	 * Uses the same layout as the group editor; the group row is removed from the inflated view so
	 * only the name field shows.
	 */
	public void setSensorNameDialog()
	{
		View contentDialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_sensor_name_group, null);
        AlertDialog.Builder namedialog = new AlertDialog.Builder(this);   
        final EditText  nameEdittext = (EditText)contentDialogView.findViewById(R.id.edtxt_sensorName);
        final RelativeLayout rl_group =(RelativeLayout)contentDialogView.findViewById(R.id.rl_groupName);
        
        namedialog.setCancelable(false); 
		
        nameEdittext.setText(sensorName);
        // Puts the cursor after the current name so typing appends to it.
        nameEdittext.setSelection(sensorName.length());
        namedialog.setTitle(getString(R.string.sensorsetup_title_name)); 
        
        ((ViewGroup)contentDialogView  ).removeView(rl_group);
        
        namedialog.setView(contentDialogView);   
       
        namedialog.setPositiveButton(getString(R.string.str_btn_modify),   
            new DialogInterface.OnClickListener() 
            {  
                public void onClick(DialogInterface dialog, int which) {
                	// An empty name is ignored: the dialog closes with no request and no progress
                	// dialog. A non-empty name is sent as typed, and the label changes only when
                	// MSG_THINGUPDATEDONE arrives.
                	if(!nameEdittext.getText().toString().isEmpty()){
                		String strTmp = nameEdittext.getText().toString();
                		progress = ProgressDialog.show(SensorSetupActivity.this, "", getString(R.string.str_msg_loading), false, false);
                		networkcomm.setSensorName(sensorIndex, strTmp);
                	}
                }
            });  
        namedialog.setNegativeButton(getString(R.string.str_btn_cancel),   
            new DialogInterface.OnClickListener() 
            {  
                public void onClick(DialogInterface dialog, int which) {  
                    // Do nothing 
                }
            });  
        
        AlertDialog alert = namedialog.create();
        alert.show();   
	}
	
	/**
	 * Edits the group through a text field plus a drop-down of existing groups; it reuses the name
	 * dialog's layout with the name field removed instead.
	 */
	public void setSensorGroupDialog()
	{		
		View contentDialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_sensor_name_group, null);
        AlertDialog.Builder groupdialog = new AlertDialog.Builder(this);   
        final EditText  nameEdittext = (EditText)contentDialogView.findViewById(R.id.edtxt_sensorName);
        final EditText  	groupEdittext =(EditText)contentDialogView.findViewById(R.id.edtxt_groupName);  
        
        groupdialog.setCancelable( false );
        
        final ImageView grouListdropdown=(ImageView)contentDialogView.findViewById(R.id.img_groupList);

        final ListPopupWindow lpw= new ListPopupWindow(this);
        lpw.setAnchorView(groupEdittext);
        lpw.setModal(true);
        // Group names are the keys of selfApp.groupMap, sorted alphabetically, and the list is
        // rebuilt each time this dialog opens.
        final ArrayList<String> groupNameList = new ArrayList<String>(selfApp.groupMap.keySet()); // all known group names
        Collections.sort(groupNameList); 
        
        final ArrayAdapter<String> adp=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,groupNameList);
		
        adp.setDropDownViewResource(android.R.layout.simple_list_item_1);
		// Picking an entry overwrites the field and moves the cursor to its end; a name not in the
		// list can still be typed by hand.
		lpw.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,int position, long id){
            	groupEdittext.setText(groupNameList.get(position));
            	groupEdittext.setSelection(groupNameList.get(position).length());
				lpw.dismiss();
            }
        });
	    grouListdropdown.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup opens only from the arrow icon and appears anchored to the group
				// field.
				lpw.show(); 
			}
		});
	    lpw.setAdapter(adp);      
        
		groupEdittext.setText(groupName);
        groupEdittext.setSelection(groupName.length());
        groupdialog.setTitle(getString(R.string.sensorsetup_title_group)); 
        
        ((ViewGroup)contentDialogView  ).removeView(nameEdittext); 
        
        groupdialog.setView(contentDialogView);   
       
        groupdialog.setPositiveButton(getString(R.string.str_btn_modify),   
            new DialogInterface.OnClickListener() 
            {  
                public void onClick(DialogInterface dialog, int which) {
                	// Same rule as the name dialog: an empty group sends nothing, and the label
                	// waits for MSG_THINGUPDATEDONE.
                	if(!groupEdittext.getText().toString().isEmpty()){
                		String strTmp = groupEdittext.getText().toString();
                		progress = ProgressDialog.show(SensorSetupActivity.this, "", getString(R.string.str_msg_loading), false, false);
                		networkcomm.setGroupName(sensorIndex, strTmp);
                	}
                }
            });  
        groupdialog.setNegativeButton(getString(R.string.str_btn_cancel),   
            new DialogInterface.OnClickListener() 
            {  
                public void onClick(DialogInterface dialog, int which) {  
                    // Do nothing 
                }
            });  
        
        AlertDialog alert = groupdialog.create();
        alert.show();   
	}
	
	/**
	 * Builds the threshold dialog from the values the alarm row parsed: alertValue seeds the
	 * slider and both number labels, and radioHighLow picks which radio button starts checked.
	 */
	public void setAlertDialog(String txtType, String strhigh, String strlow, Integer alertValue, boolean radioHighLow ){
        LayoutInflater factory = LayoutInflater.from(this);
        final View contentDialogView = factory.inflate(R.layout.activity_alert_setup, null);
        AlertDialog.Builder alertdialog  = new AlertDialog.Builder(this); 
    
        alertdialog.setTitle(getString(R.string.sensorsetup_title_alarm)); 
        alertdialog.setCancelable( false );
        final EditText  AlertName =(EditText)contentDialogView.findViewById(R.id.edtxt_AlertName);
        AlertName.setText(sensorName+getString(R.string.sensorsetup_alarm_hint));
        TextView txtTitlehigh = (TextView)contentDialogView.findViewById(R.id.txtTitlehigh);
        TextView txtTitlelow = (TextView)contentDialogView.findViewById(R.id.txtTitlelow);
    	final TextView txthigh = (TextView)contentDialogView.findViewById(R.id.txthigh);
    	final TextView txtlow = (TextView)contentDialogView.findViewById(R.id.txtlow);
    	final TextView txtValuehigh = (TextView)contentDialogView.findViewById(R.id.txtValuehigh);
    	final TextView txtValuelow = (TextView)contentDialogView.findViewById(R.id.txtValuelow);
    	final RadioGroup group=(RadioGroup) contentDialogView.findViewById(R.id.rgroup);
    	final RadioButton chkHigh=(RadioButton) contentDialogView.findViewById(R.id.chkHigh);
    	final RadioButton chkLow=(RadioButton) contentDialogView.findViewById(R.id.chkLow); 
    	final SeekBar seekBar = (SeekBar) contentDialogView.findViewById(R.id.seekBar);
   	
    	txtTitlehigh.setText(txtType);
    	txtTitlelow.setText(txtType);
    	txthigh.setText(strhigh);
    	txtlow.setText(strlow);
    	txtValuehigh.setText(alertValue.toString());
    	txtValuelow.setText(alertValue.toString());
    	// The slider listener is attached further down, so this initial setProgress triggers no
    	// callback.
    	seekBar.setProgress(alertValue);
    	if(radioHighLow)
    		chkHigh.setChecked(true);
    	else
    		chkLow.setChecked(true);
        
    	// Motion and reed-switch alarms are on/off only: the slider and numbers are hidden but
    	// still hold 1, which is the value that gets saved.
    	if(thingType.contains("PIR") || thingType.contains("RSW")){
        	seekBar.setVisibility(View.INVISIBLE);
        	txtValuehigh.setVisibility(View.INVISIBLE);
        	txtValuelow.setVisibility(View.INVISIBLE);
    	}
    	
    	alertdialog.setView(contentDialogView);        
        
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		// Holds the last value reported by onProgressChanged. It starts at the slider's value,
    		// so a touch with no movement leaves the labels as they are.
    		int progressCurrent = seekBar.getProgress();
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	txtValuehigh.setText(Integer.toString(progressCurrent));
    			txtValuelow.setText(Integer.toString(progressCurrent));
            }
     
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
    
            }
     
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
            	// Both labels follow the slider while it moves; the high label is the one read
            	// when saving.
            	progressCurrent=progresValue;
            	txtValuehigh.setText(Integer.toString(progressCurrent));
    			txtValuelow.setText(Integer.toString(progressCurrent));
            }
        });
    	               
    	alertdialog.setPositiveButton(getString(R.string.str_btn_modify),   
    			new DialogInterface.OnClickListener() 
           {  
               public void onClick(DialogInterface dialog, int which) {
            	   
            	   String threshold;
            	   // The number comes from the high label, which always mirrors the low one. The
            	   // side of the '~' encodes the choice: high 30 gives "~30" and low 30 gives
            	   // "30~", the same form the alarm row parses.
            	   String setValue = txtValuehigh.getText().toString();
            	   if(chkHigh.isChecked()){
            		   threshold = "~" + setValue;
        		   }else{
            		   threshold =  setValue + "~";
            	   }
            	   
            	   // Two separate requests go out with no progress dialog; alarmValue changes only
            	   // when MSG_SETSENSORTHRESHOLDDONE arrives.
            	   networkcomm.setSensorThreshold(sensorIndex,threshold);
            	   String strAlertTmpName = AlertName.getText().toString();
            	   // An emptied name field falls back to the sensor name plus the default suffix,
            	   // the same text the field starts with.
            	   if(strAlertTmpName.isEmpty())
            		   strAlertTmpName = sensorName+getString(R.string.sensorsetup_alarm_hint);
            	   networkcomm.setAlertName(sensorIndex,strAlertTmpName);
               }
           });  
    	alertdialog.setNegativeButton(getString(R.string.str_btn_cancel),   
    			new DialogInterface.OnClickListener() 
           {  
               public void onClick(DialogInterface dialog, int which) {  
                   // Do nothing 
               }
           });
    	alertdialog.create().show();
	}
}
