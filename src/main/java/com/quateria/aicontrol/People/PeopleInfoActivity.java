/*
 * Shows motion ("PIR") history for the sensor chosen by the "sensorIndex" extra: a detected /
 * not-detected text and a list of detection events over 1, 7 or 30 days. On start a modal dialog
 * opens and a worker thread asks for fresh "PIR" data. Either reply starts a database read
 * covering eventDuring days. Its MSG_GETEVENTFROMDBDONE, handled on the main thread, rebuilds the
 * list and the text and closes the dialog. Each radio button sets eventDuring, opens the dialog
 * and repeats only the database read. Setup opens SensorSetupActivity: RESULT_OK closes this
 * screen, and any other result refreshes the title.
 */
package com.quateria.aicontrol.People;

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
import com.quateria.aicontrol.Door.DoorInfoAdapter;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.SensorEvent;
import com.quateria.aicontrol.SensorSetupActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleInfoActivity extends Activity{
	private TextView titleTextview;
	private Button btnSetup, btnBack;
	private TextView currentTextView;
	private ListView listView;
	private DoorInfoAdapter eventAdapter;
    private RadioButton rb1day, rb7day, rb30day;

	private int sensorIndex;
    public String thingID, thingType, sensorName;
	
	private final String TAG="aicontrol";
	private final int SETUP_SENSOR = 1;

    private Handler mHandler = null;
    private NetworkCommunicate networkcomm;
    private AppClass selfApp = null;
    
    List<SensorEvent> pirEventList = null;
    private ProgressDialog progress = null;

    /**
     * Number of days of events that getEventDatafromDB reads: 1, 7 or 30.
     */
    private int eventDuring;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_people_info);
		
		listView = (ListView) findViewById(R.id.listView);

		currentTextView = (TextView) findViewById(R.id.textCurrentValue);
		titleTextview = (TextView) findViewById(R.id.titleText);		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnSetup = (Button) findViewById(R.id.btnSetSensor);		
		rb1day = (RadioButton) findViewById(R.id.rb1day);
		rb7day = (RadioButton) findViewById(R.id.rb7day);
		rb30day = (RadioButton) findViewById(R.id.rb30day);

        // No radio button starts the first database read, so that read uses this value.
        eventDuring = 1;        //default: 1 day

		selfApp = (AppClass)getApplicationContext();
		
		//get sensor thingID and name
        sensorIndex = getIntent().getExtras().getInt("sensorIndex");
        // getInt returns 0 if the "sensorIndex" extra is missing, which selects entry 0.
        thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
        thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
        sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;

        //create handler for process message
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };
        //create network communicator using this handler
        networkcomm = new NetworkCommunicate(this, mHandler);

        // Asks for fresh "PIR" data in the background; either sensor-data reply then triggers the
        // database read that closes the dialog.
        progress = ProgressDialog.show(this, "",
                getString(R.string.str_msg_loading), false, false);
        (new Thread(getNewSensorData)).start();

		//set title text
		titleTextview.setText(sensorName);		
		
		//set back button
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		//set day range listeners
		rb1day.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the newly checked button acts; the button losing its check also gets a
				// callback, with isChecked false, and ignores it.
				if(isChecked) {
					eventDuring = 1;
                	progress = ProgressDialog.show(PeopleInfoActivity.this, "",
							getString(R.string.str_msg_loading), false, false);
					(new Thread(getEventDatafromDB)).start();
				}
			}
		});

		rb7day.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
                	progress = ProgressDialog.show(PeopleInfoActivity.this, "",
							getString(R.string.str_msg_loading), false, false);
					// eventDuring must be set before the thread starts, because the Runnable reads
					// it when it runs; setting it after the dialog here, and before it in rb1day,
					// has the same effect.
					eventDuring = 7;
					(new Thread(getEventDatafromDB)).start();
				}
			}
		});

		rb30day.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
                	progress = ProgressDialog.show(PeopleInfoActivity.this, "",
							getString(R.string.str_msg_loading), false, false);
					eventDuring = 30;
					(new Thread(getEventDatafromDB)).start();
				}
			}
		});

		//set setup button click listener
		btnSetup.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("sensorIndex", sensorIndex);
				intent.setClass(PeopleInfoActivity.this, SensorSetupActivity.class);
				// The result returns through onActivityResult with SETUP_SENSOR.
				PeopleInfoActivity.this.startActivityForResult(intent, SETUP_SENSOR);
			}
		});
	}

    @Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case SETUP_SENSOR:
				switch(resultCode) {
                    // RESULT_OK closes this screen as well; any other result only reads the sensor
                    // name again for the title.
                    case Activity.RESULT_OK:
                        this.finish();
                        break;
					default:
						sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;
                        titleTextview.setText(sensorName);
						break;
				}
				break;
		}
	}

    private void processMessage(Message msg) {
        switch (msg.what) {
            // A failed request still leads to a database read, so stored events are shown and the
            // dialog is closed.
            case NetworkCommunicate.MSG_GETSENSORDATAFAIL:
                (new Thread(getEventDatafromDB)).start();
                break;

            case NetworkCommunicate.MSG_GETSENSORDATADONE:
                (new Thread(getEventDatafromDB)).start();
                break;

            case NetworkCommunicate.MSG_GETEVENTFROMDBDONE:
                reloadData();
                progressStop();
                break;

            default:
                break;
        }
    }

    private void progressStop(){
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /*
     Thread that asks for the latest sensor data
     */
    private Runnable getNewSensorData = new Runnable(){
        public void run() {
            // Runs off the main thread; processMessage continues on either MSG_GETSENSORDATADONE
            // or MSG_GETSENSORDATAFAIL.
            networkcomm.getSensorData(thingID, thingType, "PIR");
        }
    };

    /**
     * Runs on a worker thread; eventDuring selects how many days of "PIR" events are read and
     * pirEventList is handed to the main thread via MSG_GETEVENTFROMDBDONE.
     */
    private Runnable getEventDatafromDB = new Runnable(){
        public void run() {
            pirEventList = selfApp.eventTable.getEvents(thingID, thingType, "PIR", eventDuring);
            mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);
        }
    };

    /**
     * An empty list clears the rows and leaves the text, which is still the last state known.
     */
    private void reloadData(){
        if (!pirEventList.isEmpty()) {
            // Sorted by SensorEvent's own ordering; after sorting, the first element is taken as
            // the current state for both the cache and the text below.
            Collections.sort(pirEventList);
            List<SensorEvent> removeNOPEOPLE_List = new ArrayList<>();
            // Cached in mSensorInfo under "PIR", where PeopleView reads it to pick its icon.
            selfApp.mSensorInfo.get(sensorIndex).eventValue.put("PIR", pirEventList.get(0).getEventVal());
            for (int i = 0; i < pirEventList.size(); i++) {
                // Only events with value 1 are listed: for values 1, 0, 1 the list gets two rows.
                // The current-state text below still comes from the unfiltered first element.
                if (pirEventList.get(i).getValasInt() == 1) {
                    removeNOPEOPLE_List.add(pirEventList.get(i));
                }
            }
            // A new adapter is built on each reload; setDisplay passes the labels for the two
            // states.
            eventAdapter = new DoorInfoAdapter(this, removeNOPEOPLE_List);
            eventAdapter.setDisplay(this.getString(R.string.pir_detected), this.getString(R.string.pir_nodetect));
            eventAdapter.notifyDataSetChanged();
            listView.setAdapter(eventAdapter);

            // Value 0 shows "not detected" in gray; any other value shows "detected" in the
            // highlight color.
            if (pirEventList.get(0).getValasInt() == 0) {
                currentTextView.setTextColor(getResources().getColor(R.color.sb_gray));
                currentTextView.setText(this.getString(R.string.pir_nodetect));
            } else {
                currentTextView.setTextColor(getResources().getColor(R.color.sb_gray_highlight));
                currentTextView.setText(this.getString(R.string.pir_detected));
            }
        } else {
            listView.setAdapter(null);
        }
    }
}
