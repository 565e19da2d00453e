/*
 * Shows the humidity history of one sensor. On creation it asks the network layer for fresh "HUM"
 * data off the main thread. Whichever reply arrives through mHandler starts a database read of
 * events for the chosen number of days. When that read signals completion, reloadData sorts the
 * events, stores the first one as the sensor's current value in the shared application sensor
 * list, charts them all and closes the loading dialog. The 1-, 7- and 30-day radio buttons skip
 * the network step and only re-read the database with the new span.
 */
package com.quateria.aicontrol.HumInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.SensorEvent;
import com.quateria.aicontrol.SensorSetupActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HumInfoInfoActivity extends Activity implements OnChartValueSelectedListener {

    private final String TAG = "aicontrol";

    private AppClass selfApp = null;

    private Button btnBack,btnSetup;
    private TextView titleTextview,currentTextView;

    private LineChart mCharts;

    private Handler mHandler;
    private NetworkCommunicate networkcomm;
    private ProgressDialog progress;
    /**
     * Request code for the setup screen; onActivityResult acts only on results that carry this
     * code.
     */
    private final int SETUP_SENSOR = 1;
    /**
     * sensorIndex selects the entry in selfApp.mSensorInfo for the whole screen; eventDuring is
     * the span in days handed to eventTable.getEvents, and each read takes whatever value it holds
     * when the worker runs.
     */
    private int sensorIndex,eventDuring;
    public String thingID,sensorName,thingType;
    private RadioButton rb1day,rb7day,rb30day;
    /**
     * Written by a worker thread in getEventDatafromDB and read on the main thread in reloadData
     * after MSG_GETEVENTFROMDBDONE; stays null until the first database read finishes.
     */
    List<SensorEvent> humEventList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hum_info_info);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnSetup = (Button) findViewById(R.id.btnSetSensor);
        mCharts = (LineChart) findViewById(R.id.layChart);
        rb1day = (RadioButton) findViewById(R.id.rb1day);
        rb7day = (RadioButton) findViewById(R.id.rb7day);
        rb30day = (RadioButton) findViewById(R.id.rb30day);
        // Default span of one day, so the first database read after the network reply covers one
        // day.
        eventDuring =1;
        titleTextview = (TextView) findViewById(R.id.titleText);
        currentTextView=(TextView) findViewById(R.id.textCurrentValue);

        selfApp = (AppClass)getApplicationContext();

        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a launch without "sensorIndex" shows
        // the first sensor in the list.
        sensorIndex = bundle.getInt("sensorIndex");

        // Identity fields are read once here and reused by both the network request and every
        // database query.
        thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
        thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
        sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;

        // Created on the main thread, so the handler runs on the main looper and processMessage
        // may touch views directly.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };

        // Handing mHandler to NetworkCommunicate is what routes its replies back into
        // processMessage.
        networkcomm = new NetworkCommunicate(HumInfoInfoActivity.this, mHandler);

        // The dialog is not cancelable and only closes when MSG_GETEVENTFROMDBDONE arrives, so the
        // screen stays blocked until a database read completes.
        progress = ProgressDialog.show(HumInfoInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
        new Thread(getNewSensorData).start();

        titleTextview.setText(sensorName);

        btnBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                HumInfoInfoActivity.this.finish();
            }
        });

        // Checking a new button also unchecks the previous one, which fires a call with isChecked
        // false; the guard ignores it, so each switch starts exactly one read.
        rb1day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    eventDuring = 1;
                    progress = ProgressDialog.show(HumInfoInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
                    new Thread(getEventDatafromDB).start();
                }
            }
        });
        rb7day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    progress = ProgressDialog.show(HumInfoInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
                    eventDuring = 7;
                    new Thread(getEventDatafromDB).start();
                }
            }
        });

        rb30day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    progress = ProgressDialog.show(HumInfoInfoActivity.this, "", getString(R.string.str_msg_loading), false, false);
                    eventDuring = 30;
                    new Thread(getEventDatafromDB).start();
                }
            }
        });

        // Passes the same sensorIndex on, so the setup screen edits the entry shown here; the
        // outcome is handled in onActivityResult under SETUP_SENSOR.
        btnSetup.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("sensorIndex", sensorIndex);
                intent.setClass(HumInfoInfoActivity.this, SensorSetupActivity.class);
                startActivityForResult(intent, SETUP_SENSOR);
            }
        });
    }

    /**
     * Runs on the main thread after MSG_GETEVENTFROMDBDONE and relies on the worker having already
     * assigned humEventList.
     */
    private void reloadData(){
        // An empty result clears the current value and the chart, so nothing of a previous span
        // stays on screen.
        if(!humEventList.isEmpty()){
            Collections.sort(humEventList);
            // Stores the raw string of the first sorted event under "HUM" in the shared sensor
            // entry, which is the value HumInfoView reads to show the latest humidity.
            selfApp.mSensorInfo.get(sensorIndex).eventValue.put("HUM",humEventList.get(0).getEventVal());
            currentTextView.setTextColor(getResources().getColor(R.color.sb_gray_highlight));
            // For example, an event whose float value is 55.5 is shown as "55.5" followed by the
            // hum_unit string.
            currentTextView.setText(humEventList.get(0).getValasFloat().toString()+getString(R.string.hum_unit));

            //Set Line Chart
            String[] strXLabel = new String[humEventList.size()];
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<Entry> yVals = new ArrayList<>();
            // chart attribute
            mCharts.setDrawGridBackground(false);
            mCharts.setMaxVisibleValueCount(15);
            mCharts.setHighlightEnabled(true);
            mCharts.setHighlightIndicatorEnabled(true);
            mCharts.setTouchEnabled(true);
            mCharts.setDragEnabled(true);
            mCharts.setScaleEnabled(true);
            mCharts.setPinchZoom(false);
            mCharts.setDescription("");
            mCharts.setNoDataText(getString(R.string.str_nodata));
            mCharts.setHardwareAccelerationEnabled(true);
            mCharts.getAxisRight().setEnabled(false);
            YAxis leftAxis=mCharts.getAxisLeft();
            XAxis mXAxis = mCharts.getXAxis();
            mXAxis.setSpaceBetweenLabels(2);
            mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // The left axis is not pinned to zero, so a narrow humidity range such as 50 to 60
            // fills the chart height.
            leftAxis.setStartAtZero(false);
            mCharts.setMaxVisibleValueCount(5);
            mCharts.setBackgroundColor(Color.TRANSPARENT);
            // set data
            for (int i = 0; i < humEventList.size(); i++) {
                String dateString = humEventList.get(i).getDate()+" "+humEventList.get(i).getTime();
                xVals.add(dateString);
                yVals.add(new Entry(humEventList.get(i).getValasFloat(), i));
                strXLabel[i] = dateString;
            }

            LineDataSet set1 = new LineDataSet(yVals, "");
            set1.setDrawCubic(true);
            set1.setCubicIntensity(0.2f);
            set1.setDrawFilled(true);
            set1.setDrawCircles(false);
            set1.setLineWidth(2f);
            set1.setCircleSize(2f);
            set1.setHighLightColor(getResources().getColor(R.color.sb_gray_highlight));
            set1.setColor(getResources().getColor(R.color.sb_chart_line));
            set1.setFillColor(getResources().getColor(R.color.sb_chart_fill));
            ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
            dataSets.add(set1);
            // The label list and the data set must have matching positions, which the loop above
            // guarantees. setDrawValues(false) hides the number printed at each point.
            LineData mLeindata = new LineData(xVals, dataSets);
            mLeindata.setDrawValues(false);
            mCharts.setData(mLeindata);
            // Draws the line from left to right over 1000 ms; invalidate then forces a redraw with
            // the new data.
            mCharts.animateX(1000);
            mCharts.invalidate();
        } else {
            currentTextView.setText("");
            mCharts.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    private void processMessage(Message msg) {
        // Both sensor-data replies lead to a database read; MSG_GETEVENTFROMDBDONE marks that
        // read as finished. Without a sensor-data reply the loading dialog never closes.
        switch (msg.what) {
            // A failed network request still reads the local event table, so previously stored
            // readings are shown.
            case NetworkCommunicate.MSG_GETSENSORDATAFAIL:

                new Thread(getEventDatafromDB).start();
                break;
            case NetworkCommunicate.MSG_GETSENSORDATADONE:
                new Thread(getEventDatafromDB).start();
                break;
            case NetworkCommunicate.MSG_GETEVENTFROMDBDONE:
                // The chart and value are updated before the dialog closes, so the user never sees
                // the previous data unblocked.
                reloadData();
                progressStop();
                break;
        }
    }
    /**
     * Clearing the reference makes a second call a no-op.
     */
    private void progressStop() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK closes this screen as well. Any other result re-reads the name from the shared
        // sensor list, so a rename made there shows in the title.
        if (requestCode == SETUP_SENSOR) {
            switch( resultCode ) {
                case RESULT_OK:
                    finish();
                    break;
                default:
                    sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;
                    titleTextview.setText(sensorName);
                    break;
            }
        }
    }

    private Runnable getNewSensorData = new Runnable() {
        @Override
        public void run() {
            // Called off the main thread; the result is expected to come back through mHandler as
            // MSG_GETSENSORDATAFAIL or MSG_GETSENSORDATADONE, which then starts the database read.
            networkcomm.getSensorData(thingID,thingType,"HUM");
        }
    };

    /**
     * Runs on a worker thread and reports back only through the handler, so reloadData and the
     * view updates stay on the main thread.
     */
    private Runnable getEventDatafromDB = new Runnable() {
        @Override
        public void run() {
            // Reads the "HUM" events for this thing over the last eventDuring days from the
            // application's event table.
            humEventList = selfApp.eventTable.getEvents(thingID,thingType,"HUM",eventDuring);
            mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);
        }
    };

}
