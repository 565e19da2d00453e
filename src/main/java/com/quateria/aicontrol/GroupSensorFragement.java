/*
 * Builds the page for one device group as a table of tiles, two per row. refreshData looks the
 * group up in the application's groupMap, takes its list of sensor indexes and its list of IR
 * device indexes, and creates one view per entry, chosen by the sensor's type prefix or the IR
 * device's type code; each tile view receives the shared handler and the index it shows. Null
 * names on the shared SensorInfo and IrDevice objects are filled with a default title before the
 * view is made. The table is rebuilt from scratch each time the fragment's activity is created or
 * the fragment resumes.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quateria.aicontrol.Curtains.CurtainsView;
import com.quateria.aicontrol.GroundHeater.GroundHeaterView;
import com.quateria.aicontrol.HB1682.IrDevice;
import com.quateria.aicontrol.HumInfo.HumInfoView;
import com.quateria.aicontrol.IR_ARC.IR_ARC_View;
import com.quateria.aicontrol.IR_TV.IR_TV_View;
import com.quateria.aicontrol.Lamp.LampView;
import com.quateria.aicontrol.People.PeopleView;
import com.quateria.aicontrol.Sensor.AddSensorView;
import com.quateria.aicontrol.TemperatureView.TemperatureView;

import java.util.ArrayList;

public class GroupSensorFragement extends Fragment 
{
	private TableLayout tableList;
	private TableRow row[];
	private String groupName;
		
	public final int MESSAGE_SEARCH_PROGRESS = 1;
	public final int MESSAGE_SEARCH_STOP = 2;
	private AppClass selfApp=null;

	/**
	 * Passed to every tile view; it accepts the two search message codes but takes no action for
	 * either.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {


			switch (msg.what) {
			case MESSAGE_SEARCH_PROGRESS:

				break;
			case MESSAGE_SEARCH_STOP:

				break;
			}
		}
	};


	
	@Override
	  public void onAttach(Activity activity) {
	    super.onAttach(activity);
  
	  }  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	    View v = inflater.inflate(R.layout.fragement_group_sensor, container, false);
	    tableList =(TableLayout)v.findViewById(R.id.tableList);

		selfApp = (AppClass) getActivity().getApplication();
		// Set by the pager adapter that creates this fragment; refreshData needs it to find the
		// group.
		groupName = getArguments().getString("groupName");

	    return  v;
	}
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
		refreshData();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Fragment","onResume");
		// Rebuilding on resume picks up devices or names changed while the page was hidden.
		refreshData();

	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
	}

	private void refreshData(){
		// Clearing first keeps repeated refreshes from stacking a second copy of every row.
		tableList.removeAllViews();
		int i, intRow, intSensorTotal,intIRTotal;
		int intRowIndex;
		SensorInfo sensor;
		IrDevice tmpIR;
		String mType[];
		String irType[]={"ATV","CTV","ARC","STB","DVB","AUX","DVD","OTHER"};
		ArrayList<Integer> tmpSensorList = selfApp.groupMap.get(groupName).get(NetworkCommunicate.GROUP_INDEX_Sensor);  //null exception
		ArrayList<Integer> tmpIRList = selfApp.groupMap.get(groupName).get(NetworkCommunicate.GROUP_INDEX_IR);  //null exception
		intSensorTotal = 0;intIRTotal=0;
		if(tmpSensorList != null)intSensorTotal=tmpSensorList.size();
		if(tmpIRList != null)intIRTotal=tmpIRList.size();

		intRow=(intSensorTotal+intIRTotal)/2;
		intRowIndex=0;

		// An odd total needs one more row: 5 items give 5/2 = 2 plus 1, so 3 rows.
		if((intSensorTotal+intIRTotal)%2==1)
				intRow=intRow + 1;

		row = new TableRow[intRow];
		for (i=0;i<intRow;i++)
		{
			row[i] = new TableRow(getActivity());
			row[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT));
			row[i].setGravity(Gravity.CENTER_HORIZONTAL);
		}

		for (i=0;i<intSensorTotal;i++)
		{
			int sensorIndex =  tmpSensorList.get(i);
			sensor = selfApp.mSensorInfo.get(sensorIndex);
			// Only the text before the first '-' of thingType selects the view; a prefix matching
			// no branch adds no view but still counts toward filling the row.
			mType = sensor.thingType.split("-");


			Log.d("","Refresh:m.alarmEnable="+sensor.alarmEnable+",ID="+selfApp.mSensorInfo.get(sensorIndex).thingID);

			if (mType[0].equals("TMP"))
			{
				if(sensor.sensorName==null){
					// The default title is written onto the shared SensorInfo, so other code
					// reading this object sees it too.
					sensor.sensorName=getString(R.string.temp_title);
				}
				TemperatureView mTemperatureView = new TemperatureView(getActivity(),mHandler,sensorIndex);
			    mTemperatureView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mTemperatureView);
			}
			if (mType[0].equals("HUM"))
			{
				if(sensor.sensorName==null) 	{
					sensor.sensorName=getString(R.string.hum_title);
				}
				HumInfoView mHumInfoView = new HumInfoView(getActivity(),mHandler,sensorIndex);
				mHumInfoView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mHumInfoView);
			}
			if (mType[0].equals("RSW"))
			{
				if(sensor.sensorName==null){
					sensor.sensorName=getString(R.string.reedswitch_title);
				}
				CurtainsView mCurtainsView = new CurtainsView(getActivity(), mHandler, sensorIndex);
				mCurtainsView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mCurtainsView);
			}
			if (mType[0].equals("HEAT"))
			{
				if(sensor.sensorName==null){
					sensor.sensorName=getString(R.string.heater_title);
				}
				GroundHeaterView mGroundHeaterView = new GroundHeaterView(getActivity(), mHandler, sensorIndex);
				mGroundHeaterView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mGroundHeaterView);
			}
			if (mType[0].equals("SW") || mType[0].equals("DIM") || mType[0].equals("RGB"))
			{
				if(sensor.sensorName==null){
					if (mType[0].equals("SW")) {
						sensor.sensorName = getString(R.string.lamp_sw_title);
					}
					else if (mType[0].equals("DIM")) {
						sensor.sensorName = getString(R.string.lamp_dim_title);
					}
					else if (mType[0].equals("RGB")) {
						sensor.sensorName = getString(R.string.lamp_RGB_title);
					}
					else {
						sensor.sensorName = getString(R.string.lamp_title);
					}
				}
				LampView mLampView = new LampView(getActivity(), mHandler, sensorIndex);
				mLampView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mLampView);
			}
			if (mType[0].equals("PIR"))
			{
				if(sensor.sensorName==null){
					sensor.sensorName=getString(R.string.pir_title);
				}
				PeopleView mPeopleActiveView = new PeopleView(getActivity(),mHandler,sensorIndex);
				mPeopleActiveView.setPadding(10,10,10,0);
				row[intRowIndex].addView(mPeopleActiveView);
			}

			// Every second sensor advances to the next row, so sensors 0 and 1 share row 0.
			if(((i+1)%2)==0)
				intRowIndex++;

		}

		for(i=0;i<intIRTotal;i++)
		{
			int irIndex=tmpIRList.get(i);
			tmpIR=selfApp.mirDeviceList.get(irIndex);

			String strType;


			// irType indexes the eight names above, so it must be 0 to 7; only CTV, ATV and ARC
			// get a view.
			strType=irType[tmpIR.irType];

			if(strType.equals("CTV") || strType.equals("ATV"))
			{
				if(tmpIR.irName==null){
					tmpIR.irName=getString(R.string.tv_title);
				}
				IR_TV_View mTvView = new IR_TV_View(getActivity(), mHandler,irIndex);
				mTvView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mTvView);
			}
			if(strType.equals("ARC"))
			{
				if(tmpIR.irName==null){
					tmpIR.irName=getString(R.string.arc_title);
				}
				IR_ARC_View mArcView = new IR_ARC_View(getActivity(), mHandler, irIndex);
				mArcView.setPadding(10, 10, 10, 0);
				row[intRowIndex].addView(mArcView);
			}

			// IR devices continue the pairing after the sensors: with 3 sensors, the first IR
			// device lands beside the third sensor in row 1 and then advances to row 2.
			if(((i+intSensorTotal+1)%2)==0)
			{
				intRowIndex++;
			}

		}

		// invisible placeholder keeps the last single item at half width
		AddSensorView mAddSensorView2 = new AddSensorView(getActivity());
		// An odd total leaves intRowIndex on the last, half-filled row, which gets the invisible
		// view as its second cell.
		if((intSensorTotal+intIRTotal)%2 ==1) {
            row[intRowIndex].addView(mAddSensorView2);
			mAddSensorView2.setVisibility(View.INVISIBLE);
        }

		// Rows are attached only after every view is placed, in order from row 0.
		for (i=0;i<intRow;i++)
		{
			tableList.addView(row[i]);
		}

	}
}
