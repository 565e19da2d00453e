/*
 * Lets the user view and set the color of one RGB lamp, picked by the "sensorIndex" extra, an
 * index into AppClass.mSensorInfo. The picker first shows the cached "RGB" value. A worker thread
 * then asks NetworkCommunicate for fresh sensor data, and on either outcome another thread reads
 * the event table; the main thread then shows that value and caches it back. OK sends the chosen
 * color, Cancel sends black, and the setup button opens SensorSetupActivity. Long operations show
 * a blocking progress dialog that the matching result message dismisses.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class ColorPickerActivity extends Activity  {
    //title bar
    private TextView titleTextview;
    private Button btnBack;
    private final int SETUP_SENSOR=1;
    private Button btnSetup;
    //main UI
    private ColorPicker colorPicker;
    private Button btnOK, btnCancel;

    private NetworkCommunicate networkcomm;
    private Handler mHandler;
    private AppClass selfApp=null;
    private ProgressDialog progress=null;
    //page value
    private int sensorIndex;
    private String thingID;
    private String thingType;
    private String sensorName;
    private String eventValue;
    private int intRGBValue;
    /**
     * Filled by the event-table thread and read on the main thread only after the done message
     * arrives through mHandler.
     */
    List<SensorEvent> rgbEventList=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_color_picker);
        titleTextview            = (TextView)findViewById(R.id.titleText);
        colorPicker             = (ColorPicker) findViewById(R.id.colorPicker);
        btnOK                   = (Button) findViewById(R.id.btnOK);
        btnCancel               = (Button) findViewById(R.id.btnCancel);
        btnBack                  = (Button) findViewById(R.id.btnBack);
        btnSetup                  = (Button) findViewById(R.id.btnSetSensor);
        //object
        selfApp=(AppClass)getApplication();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm=new NetworkCommunicate(this,mHandler);
        //get the bundle data
        Bundle bundle=getIntent().getExtras();
        // Bundle.getInt returns 0 when the extra is missing, so the first sensor would be shown.
        sensorIndex =bundle.getInt("sensorIndex");
        thingID             =selfApp.mSensorInfo.get(sensorIndex).thingID;
        thingType           =selfApp.mSensorInfo.get(sensorIndex).thingType;
        sensorName          =selfApp.mSensorInfo.get(sensorIndex).sensorName;
        eventValue ="";
        //get rgb value
        if(selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("RGB")){
            eventValue=selfApp.mSensorInfo.get(sensorIndex).eventValue.get("RGB");
        }
        intRGBValue =0;
        // Only a six-digit hex string is parsed; for example "FF8000" gives 0xFF8000 = 16744448.
        // Any other value leaves the picker at 0.
        if(!eventValue.isEmpty()&&eventValue.length()==6){
            try{
                intRGBValue =Integer.parseInt(eventValue,16);
            }catch(NumberFormatException e){
                intRGBValue=0;
            }
        }
        //set value
        colorPicker.setColor(intRGBValue);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        titleTextview.setText(sensorName);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets the lamp to black (off) instead of closing the screen; the dialog
                // waits for MSG_SETLAMPDONE.
                progress = ProgressDialog.show(ColorPickerActivity.this, "", getString(R.string.str_msg_loading), false, false);
                colorPicker.setColor(Color.BLACK);
                networkcomm.SetLampRGB(sensorIndex,colorPicker.getColor());
            }
        });
        btnSetup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent it=new Intent();
                it.putExtra("sensorIndex" ,sensorIndex);
                it.setClass(ColorPickerActivity.this,SensorSetupActivity.class);
                // The request code lets onActivityResult tell this result apart from others.
                startActivityForResult(it,SETUP_SENSOR);
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = ProgressDialog.show(ColorPickerActivity.this, "", getString(R.string.str_msg_loading), false, false);
                networkcomm.SetLampRGB(sensorIndex,colorPicker.getColor());
            }
        });
        // Kept up until the event-table read finishes, which follows both a successful and a
        // failed fetch.
        progress = ProgressDialog.show(this, "", getString(R.string.str_msg_loading), false, false);
        new Thread(getNewSensorData).start();
        // A local gateway probe is started only on Wi-Fi and only if none is known yet; off Wi-Fi
        // the flag is cleared.
        if(networkcomm.isWiFiConnect()) {
            if (!selfApp.localGWavaiable)
                new Thread(networkcomm.getLocalAccess).start();
        }else{
            selfApp.localGWavaiable=false;
        }
    }


    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode ==SETUP_SENSOR) {
            switch (resultCode) {
                case RESULT_OK:
                    // RESULT_OK from the setup screen closes this one as well.
                    finish();
                    break;
                default:
                    // Any other result may mean the sensor was renamed, so the title is refreshed
                    // from the shared cache.
                    sensorName=selfApp.mSensorInfo.get(sensorIndex).sensorName;
                    titleTextview.setText(sensorName);
                    break;
            }
        }
    }



    private void processMessage(Message msg){
        switch (msg.what){
            // The fetch outcome is not used directly; both cases fall back to whatever the event
            // table holds.
            case NetworkCommunicate.MSG_GETSENSORDATAFAIL:
                new Thread(getEventDatafromDB).start();
                break;
            case NetworkCommunicate.MSG_GETSENSORDATADONE:
                new Thread(getEventDatafromDB).start();
                break;
            case NetworkCommunicate.MSG_GETEVENTFROMDBDONE:
                reloadData();
                progressStop();
                break;
            case NetworkCommunicate.MSG_SETLAMPDONE:
                progressStop();
                break;
        }
    }

    private void progressStop(){
        if(progress!=null) {
            progress.dismiss();
            progress=null;
        }
    }


    private Runnable getNewSensorData = new Runnable(){
        @Override
        public void run(){
            networkcomm.getSensorData(thingID,thingType,"RGB");
        }
    };
    private Runnable getEventDatafromDB=new Runnable(){
        @Override
        public void run() {
            // Runs off the main thread, then posts to mHandler so reloadData reads the list on the
            // UI thread.
            rgbEventList=selfApp.eventTable.getEvents(thingID,thingType,"RGB",0);
            mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);
        }
    };


    private void reloadData(){
        // An empty result keeps the value shown at startup.
        if (!rgbEventList.isEmpty()) {
            eventValue = rgbEventList.get(0).getEventVal();
            // The cache is updated even when the string is not six characters, but the picker then
            // keeps its previous color.
            selfApp.mSensorInfo.get(sensorIndex).eventValue.put("RGB", eventValue);

            if (!eventValue.isEmpty() && eventValue.length() == 6) {
                try {
                    intRGBValue = Integer.parseInt(eventValue, 16);
                } catch (NumberFormatException e) {
                    intRGBValue = 0;
                }
            }
            colorPicker.setColor(intRGBValue);
        }
    }
}
