/*
 * Shows the event history of one reed-switch door sensor, chosen by the "sensorIndex" extra into
 * the app's shared mSensorInfo list. onCreate shows a loading dialog and fetches fresh data on a
 * worker thread. NetworkCommunicate replies through mHandler, the reply starts a DB read on
 * another thread, and that thread's MSG_GETEVENTFROMDBDONE brings control back to the UI thread.
 * There reloadData fills the list and the current state, and progressStop closes the dialog. The
 * 1, 7 and 30 day radio buttons set eventDuring and rerun only the DB read. The setup button opens
 * SensorSetupActivity, whose result either closes this screen or refreshes the title.
 */
package com.quateria.aicontrol.Door;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.SensorEvent;
import com.quateria.aicontrol.SensorSetupActivity;

import java.util.Collections;
import java.util.List;

public class DoorInfoActivity extends Activity {
	private final String TAG = "aicontrol";
	/**
	 * Request code that onActivityResult matches to recognise the return from SensorSetupActivity.
	 */
	private final int SETUP_SENSOR = 1;
	private Button btnBack;
	private Button btnSetup;
	private TextView titleTextview, currentTextView;
	private ListView listView;
	private RadioButton rb1day, rb7day, rb30day;
	private DoorInfoAdapter mCurtainsInfoAdapter;
	private AppClass selfApp = null;
	/**
	 * Written by the worker thread and read by reloadData only after MSG_GETEVENTFROMDBDONE, so it
	 * is still null until the first DB read has finished.
	 */
	List<SensorEvent> doorEventList = null;
	/**
	 * Length in days of the history span passed to getEvents. It is read when the DB thread runs,
	 * so it must be set before that thread starts.
	 */
	private int eventDuring;
	private int sensorIndex;
	public String sensorName;
	public String thingID;
	public String thingType; 
	private ProgressDialog progress = null;
	private Handler mHandler;
	private NetworkCommunicate networkcomm;
	/**
	 * Runs on a worker thread. The data comes back through mHandler as MSG_GETSENSORDATAFAIL or
	 * MSG_GETSENSORDATADONE, and either one triggers the DB read.
	 */
	private Runnable getNewSensorData = new Runnable() {
		public void run() {
			networkcomm.getSensorData(thingID, thingType, "RSW");
		}
	};
	/**
	 * Runs on a worker thread and must not touch views; MSG_GETEVENTFROMDBDONE hands the result
	 * back to the UI thread for reloadData.
	 */
	private Runnable getEventDatafromDB = new Runnable() {
		public void run() {
			doorEventList = selfApp.eventTable.getEvents(thingID, thingType, "RSW", eventDuring);
			mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door_info);
		
		listView = (ListView)findViewById(R.id.listView);
		btnSetup = (Button)findViewById(R.id.btnSetSensor);
		btnBack = (Button)findViewById(R.id.btnBack);
		titleTextview = (TextView)findViewById(R.id.titleText);
		currentTextView = (TextView)findViewById(R.id.textCurrentValue);
		rb1day = (RadioButton)findViewById(R.id.rb1day);
		rb7day = (RadioButton)findViewById(R.id.rb7day);
		rb30day = (RadioButton)findViewById(R.id.rb30day);
		
		// 預設資料期間為1天
		eventDuring = 1;
		
		selfApp = (AppClass)getApplicationContext();
		// With no extras in the intent, getExtras returns null and this line throws. A bundle
		// without the key gives index 0.
		sensorIndex = getIntent().getExtras().getInt("sensorIndex");
		thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;
		
        // Created on the UI thread in onCreate, so it is bound to that thread's looper and
        // processMessage can safely update views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm = new NetworkCommunicate(this, mHandler);
		
		// The dialog cannot be cancelled, so it stays up until MSG_GETEVENTFROMDBDONE arrives and
		// progressStop dismisses it.
		progress = ProgressDialog.show(this, "", getString(R.string.str_msg_loading), false, false);
		new Thread(getNewSensorData).start();
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 按下返回時，結束掉 DoorInfoActivity
				finish();
			}
		});
		// rb1day 按下後，顯示1天的歷史資料
		rb1day.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener also fires with false when a button loses its check, so only the
				// newly checked button starts a read.
				if (isChecked) {
					eventDuring = 1;
					progress = ProgressDialog.show(DoorInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
					new Thread(getEventDatafromDB).start();
				}
			}
		});
		// rb7day 按下後，顯示7天的歷史資料
		rb7day.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					progress = ProgressDialog.show(DoorInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
					// Set before the thread starts because getEventDatafromDB reads eventDuring
					// when it runs.
					eventDuring = 7;
					new Thread(getEventDatafromDB).start();
				}
			}
		});
		// rb30day 按下後，顯示30天的歷史資料
		rb30day.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					progress = ProgressDialog.show(DoorInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
					eventDuring = 30;
					new Thread(getEventDatafromDB).start();
				}
			}
		});
		titleTextview.setText(sensorName);
		btnSetup.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// 將sensorIndex的值帶入到下一頁面
				intent.putExtra("sensorIndex", sensorIndex);
				intent.setClass(DoorInfoActivity.this, SensorSetupActivity.class);
				// The result arrives in onActivityResult under SETUP_SENSOR.
				startActivityForResult(intent,SETUP_SENSOR);
            }
		});
	} // end of onCreate



	private void reloadData() {
		if ( !doorEventList.isEmpty() ) {
			// Index 0 after sorting is taken as the current state, so SensorEvent's natural
			// ordering must put the newest event first.
			Collections.sort(doorEventList);
			mCurtainsInfoAdapter = new DoorInfoAdapter(this, doorEventList);
			// The adapter maps value 1 to the first string and 0 to the second, so open is passed
			// first here.
			mCurtainsInfoAdapter.setDisplay( getString(R.string.reedswitch_open), getString(R.string.reedswitch_close) );
			mCurtainsInfoAdapter.notifyDataSetChanged();
			listView.setAdapter(mCurtainsInfoAdapter);
			// 取得最後一筆感測器狀態後，存放至感測器陣列中
			selfApp.mSensorInfo.get(sensorIndex).eventValue.put( "RSW", doorEventList.get(0).getEventVal() );
			// 取得最後一筆感測器狀態後，顯示門目前的狀態
			if ( doorEventList.get(0).getValasInt() == 0 ) {
				currentTextView.setTextColor(getResources().getColor(R.color.sb_gray));
				currentTextView.setText(getString(R.string.reedswitch_close));
			} else {
				currentTextView.setTextColor(getResources().getColor(R.color.sb_gray_highlight));
				currentTextView.setText(getString(R.string.reedswitch_open));
			}
		} else {
			// No event in the chosen span: no rows; the door's state is still the last one shown.
			listView.setAdapter(null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	private void processMessage(Message msg) {
    	switch (msg.what) {
    	// DB查詢完成時，更新畫面
    	case NetworkCommunicate.MSG_GETEVENTFROMDBDONE:
    		reloadData();
    		// Runs after reloadData, so the loading dialog stays up until the list is filled.
    		progressStop();
    		break;
    	// Both sensor-data replies start the same DB reload for the current eventDuring.
    	case NetworkCommunicate.MSG_GETSENSORDATAFAIL:
    		// 到DB查詢過去特定期間的感測器資料
    		new Thread(getEventDatafromDB).start();
    		break;
    	case NetworkCommunicate.MSG_GETSENSORDATADONE:
    		// 到DB查詢過去特定期間的感測器資料
    		new Thread(getEventDatafromDB).start();
    		break;
    	default:
    		break;
    	}
	}
	private void progressStop() {
		// The null check and the reset make a repeated call do nothing.
		if ( progress != null ) {
			progress.dismiss();
			progress = null;
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch( requestCode ) {
		case SETUP_SENSOR:
			switch (resultCode) {
			case RESULT_OK:
				// A confirmed setup closes this screen as well, returning to whatever opened it.
				finish();
				break;
			case RESULT_CANCELED:
			default:
				// Setup may have renamed the sensor in the shared list, so the title is read again
				// from there.
				sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;
				titleTextview.setText(sensorName);
				break;
			}
			break;
		}
	}
	
}
