/*
 * Shows one switchable lamp, picked by the "sensorIndex" extra from AppClass.mSensorInfo, as an
 * image drawn at alpha 255 when on and alpha 50 when off, and lets the user switch it. On start a
 * modal dialog opens and a worker thread asks NetworkCommunicate for "SW" data. Either reply
 * starts a database read, whose MSG_GETEVENTFROMDBDONE, handled on the main thread through
 * mHandler, applies the stored value and closes the dialog. ON and OFF call SetLampSW and change
 * SWValue and the image only when it returns true. Setup opens SensorSetupActivity, whose result
 * either closes this screen or refreshes the title.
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
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.SensorEvent;
import com.quateria.aicontrol.SensorSetupActivity;

import java.util.List;

public class Activity_Lamp_SW extends Activity{
	private ImageView LampImg;
	private Button btnON, btnOFF, btnBack, btnSetup;

	private TextView titleTextview;
    public String thingID, thingType, sensorName;

    private String eventValue;
	/**
	 * Last known switch state: 0 means off and any other value means on. It is set from the stored
	 * "SW" event or from a successful ON/OFF request, and onResume applies it to the image again.
	 */
	public int SWValue;
	private int sensorIndex;
	/**
	 * Request code that onActivityResult matches to recognise the return from SensorSetupActivity.
	 */
	private final int SETUP_SENSOR = 1;

    private Handler mHandler;
    private NetworkCommunicate networkcomm;
    private AppClass selfApp = null;
    
    private ProgressDialog progress = null;
    List<SensorEvent> swEventList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lamp_sw);
		
		titleTextview = (TextView) findViewById(R.id.titleText);		
		LampImg = (ImageView) findViewById(R.id.imgLight);
		btnBack = (Button) findViewById(R.id.btnBack);		
		btnSetup = (Button) findViewById(R.id.btnSetSensor);		
		btnON = (Button) findViewById(R.id.btnON);
		btnOFF = (Button) findViewById(R.id.btnOFF);

        // A new BitmapDrawable over a copy of the layout's bitmap is installed, so the setAlpha
        // calls in this class act on a drawable created here rather than on the one loaded with
        // the layout.
        BitmapDrawable oldDrawable = (BitmapDrawable) LampImg.getDrawable();
        Bitmap oldBitmap = oldDrawable.getBitmap();
        Bitmap newBitmap = Bitmap.createBitmap(oldBitmap);
        BitmapDrawable newDrawable = new BitmapDrawable(getResources(), newBitmap);
        LampImg.setImageDrawable(newDrawable);

		selfApp = (AppClass) getApplicationContext();
        //create handler
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };

        networkcomm = new NetworkCommunicate(this, mHandler);

        // getInt returns 0 when the key is absent, so a caller that omits "sensorIndex" gets entry
        // 0.
        sensorIndex = getIntent().getExtras().getInt("sensorIndex");

        thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
        thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
        sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;

        eventValue = "";
        // The cached value draws the first state before fresh data arrives; if the key is missing
        // the value stays empty.
        if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("SW"))
            eventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue.get("SW");

        // Empty or non-numeric text counts as off: "1" gives 1 (on), while "" or "on" gives 0.
        if(eventValue.isEmpty())
            SWValue = 0;
        else {
            try {
                SWValue = Integer.parseInt(eventValue);
            } catch (NumberFormatException e) {
                SWValue = 0;
            }
        }

		//set back button
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//set title text
		titleTextview.setText(sensorName);
		
		if(SWValue != 0)
			LampImg.getDrawable().setAlpha(255);
		else
			LampImg.getDrawable().setAlpha(50);        //lamp off

		//set ON button click listener
		btnON.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The dialog is not cancelable and is dismissed only by progressStop on
                // MSG_GETEVENTFROMDBDONE or MSG_SETLAMPDONE; if neither arrives it stays up.
                progress = ProgressDialog.show(Activity_Lamp_SW.this, "",
                        getString(R.string.str_msg_loading), false, false);
                // SWValue and the image change only when SetLampSW returns true; on false they
                // keep the previous state.
                if(networkcomm.SetLampSW(sensorIndex, 1)) {
                    SWValue = 1;
                    LampImg.getDrawable().setAlpha(255);        //lamp on
                }
			}
		});

		//set OFF button click listener
		btnOFF.setOnClickListener(new Button.OnClickListener() {
			@Override 
			public void onClick(View arg0) {
                progress = ProgressDialog.show(Activity_Lamp_SW.this, "",
                        getString(R.string.str_msg_loading), false, false);
				// Same as ON with value 0; alpha 50 keeps the lamp faintly visible instead of
				// hiding it.
				if(networkcomm.SetLampSW(sensorIndex, 0)) {
                    SWValue = 0;
                    LampImg.getDrawable().setAlpha(50);     //lamp off
				}
			}
		});

		//set setup button click listener
		btnSetup.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("sensorIndex", sensorIndex);
				intent.setClass(Activity_Lamp_SW.this, SensorSetupActivity.class);
				startActivityForResult(intent, SETUP_SENSOR);
			}
		});

        // Closed by progressStop once the database read that follows the sensor-data reply reports
        // MSG_GETEVENTFROMDBDONE.
        progress = ProgressDialog.show(this, "",
                getString(R.string.str_msg_loading), false, false);
        (new Thread(getNewSensorData)).start();

        // With Wi-Fi, a local gateway connection is tried in the background only if AppClass does
        // not already mark one available; without Wi-Fi that flag is set to false.
        if(networkcomm.isWiFiConnect()) {
            if(!selfApp.localGWavaiable) {
                (new Thread(networkcomm.getLocalAccess)).start();           //try to connect local GW
            }
        }
        else
            selfApp.localGWavaiable = false;
	}

    @Override
    public void onResume() {
        super.onResume();

		// Applies the alpha from SWValue again whenever the screen returns to the foreground, for
		// example after setup closes without RESULT_OK.
		if(SWValue != 0)
			LampImg.getDrawable().setAlpha(255);
		else
			LampImg.getDrawable().setAlpha(50);        //lamp off
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case SETUP_SENSOR:
				switch(resultCode) {
                    // RESULT_OK from setup closes this screen as well; any other result keeps it
                    // and reads the sensor name from mSensorInfo again for the title.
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

    /**
     * Both sensor-data replies start a database read, which posts MSG_GETEVENTFROMDBDONE when
     * done; that applies the data and closes the dialog; MSG_SETLAMPDONE only closes the dialog.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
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

            // The click handler already set SWValue and the image, so this case only closes the
            // dialog.
            case NetworkCommunicate.MSG_SETLAMPDONE:
                progressStop();
                break;

            default:
                break;
        }
    }

    private void progressStop(){
        // Setting the field to null makes a second call, or a call with no dialog shown, do
        // nothing.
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
            // Runs off the main thread; processMessage treats MSG_GETSENSORDATADONE and
            // MSG_GETSENSORDATAFAIL alike, so stored events are still read when the request fails.
            networkcomm.getSensorData(thingID, thingType, "SW");
        }
    };

    /**
     * Runs on a worker thread; swEventList is written here and read by reloadData on the main
     * thread after MSG_GETEVENTFROMDBDONE.
     */
    private Runnable getEventDatafromDB = new Runnable(){
        public void run() {
            swEventList = selfApp.eventTable.getEvents(thingID, thingType, "SW", 0);
            mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);
        }
    };

    private void reloadData(){
        // Only the element at index 0 is used; an empty list leaves SWValue, the image and the
        // cached value unchanged.
        if (!swEventList.isEmpty()) {
            eventValue = swEventList.get(0).getEventVal();
            // Writing the value back into mSensorInfo lets later reads of "SW", in onCreate here
            // or in LampView, start from it.
            selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW", eventValue);
            if(eventValue.isEmpty())
                SWValue = 0;
            else {
                try {
                    SWValue = Integer.parseInt(eventValue);
                } catch (NumberFormatException e) {
                    SWValue = 0;
                }
            }

            if(SWValue != 0)
                LampImg.getDrawable().setAlpha(255);
            else
                LampImg.getDrawable().setAlpha(50);        //lamp off
        }
    }
}
