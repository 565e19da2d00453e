/*
 * Shows the temperature history of one sensor, chosen by the "sensorIndex" extra, as a line chart
 * with the current reading above it. On create it starts a network refresh of the sensor's TMP
 * data on a worker thread. Whether that refresh succeeds or fails, processMessage starts a second
 * worker that reads events for the chosen span of 1, 7 or 30 days from the app's event table. When
 * the read finishes, the main-thread handler redraws the chart and dismisses the loading dialog.
 * The radio buttons repeat only the table read with a new span, and the setup button opens
 * SensorSetupActivity, whose result either closes this screen or refreshes the title.
 */
package com.quateria.aicontrol.TemperatureView;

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

public class temperatureInfoActivity extends Activity implements OnChartValueSelectedListener {
    private final String TAG = "aicontrol";
    private final int SETUP_SENSOR = 1;
    private AppClass selfApp = null;
    private Button btnBack,btnSetup;
    private RadioButton rb1day,rb7day,rb30day;
    private TextView titleTextview;
    private TextView currentTextView;
    private LineChart mCharts;
    /**
     * Filled by the getEventDatafromDB worker; it stays null until the first table read completes.
     */
    List<SensorEvent> tempEventList = null;
    private Handler mHandler;
    private NetworkCommunicate networkcomm;
    private ProgressDialog progress = null;
    public String  thingID;
    public String  thingType;
    public String  sensorName;
    private int sensorIndex;
    /**
     * Number of days of history passed to eventTable.getEvents. It starts at 1 to match the
     * one-day span, and each radio listener sets it before starting a read.
     */
    private int eventDuring;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_info);
        mCharts = (LineChart) findViewById(R.id.layChart);
        btnBack =  (Button) findViewById(R.id.btnBack);
        btnSetup = (Button) findViewById(R.id.btnSetSensor);
        rb1day = (RadioButton) findViewById(R.id.rb1day);
        rb7day = (RadioButton) findViewById(R.id.rb7day);
        rb30day = (RadioButton) findViewById(R.id.rb30day);
        eventDuring = 1;
        titleTextview = (TextView) findViewById(R.id.titleText);
        currentTextView = (TextView) findViewById(R.id.textCurrentValue);
        selfApp = (AppClass) this.getApplicationContext();

        // The launching intent must carry the "sensorIndex" extra; that int indexes mSensorInfo
        // here and again in onActivityResult.
        sensorIndex = getIntent().getExtras().getInt("sensorIndex");

        thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
        thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
        sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;

        // The handler is created on the main thread, so processMessage, reloadData and the dialog
        // dismissal run on the UI thread even though the messages come from worker threads.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };

        // NetworkCommunicate receives this handler so that it can report the result of
        // getSensorData back as messages.
        networkcomm = new NetworkCommunicate(this, mHandler);

        // The dialog cannot be cancelled and stays up until MSG_GETEVENTFROMDBDONE reaches
        // progressStop.
        progress = ProgressDialog.show(this, "",getString(R.string.str_msg_loading), false, false);
        new Thread(getNewSensorData).start();

        titleTextview.setText(sensorName);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each span listener acts only when isChecked is true, so the button that loses its check
        // during a switch does not start a second load. Example: choosing 7 days sets eventDuring
        // to 7 and reads a week of events from the table without contacting the network.
        rb1day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    eventDuring = 1;
                    progress = ProgressDialog.show(temperatureInfoActivity.this, "",getString(R.string.str_msg_loading), false, false);
                    new Thread(getEventDatafromDB).start();
                }
            }
        });

        rb7day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Both the dialog and the new span are set on the main thread before the
                    // worker starts, so the worker reads the updated eventDuring.
                    progress = ProgressDialog.show(temperatureInfoActivity.this, "",getString(R.string.str_msg_loading), false, false);
                    eventDuring = 7;
                    new Thread(getEventDatafromDB).start();
                }
            }
        });
        rb30day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    progress = ProgressDialog.show(temperatureInfoActivity.this, "",getString(R.string.str_msg_loading), false, false);
                    eventDuring = 30;
                    new Thread(getEventDatafromDB).start();
                }
            }
        });
        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("sensorIndex",sensorIndex);
                intent.setClass( temperatureInfoActivity.this, SensorSetupActivity.class);
                // SETUP_SENSOR lets onActivityResult recognise the result that comes back from the
                // setup screen.
                startActivityForResult(intent, SETUP_SENSOR);
            }
        });

    }

    private void reloadData() {
        // If the table returns no events, the chart and the current value are cleared, so nothing
        // of a previous span stays on screen.
        if (!tempEventList.isEmpty()) {
            // Sorting uses SensorEvent's natural ordering, and the event at index 0 afterwards is
            // treated as the current reading. It is written back as the sensor's shared "TMP"
            // value, which TemperatureView displays, and is shown above the chart.
            Collections.sort(tempEventList);
            selfApp.mSensorInfo.get(sensorIndex).eventValue.put("TMP", tempEventList.get(0).getEventVal());
            currentTextView.setTextColor(getResources().getColor(R.color.sb_gray_highlight));
            currentTextView.setText(tempEventList.get(0).getValasFloat().toString() + getString(R.string.temp_unit));

            String[] strXLabel = new String[tempEventList.size()];
            ArrayList<String> xVals = new ArrayList<String>();
            ArrayList<Entry> yVals = new ArrayList<Entry>();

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
            YAxis leftAxis = mCharts.getAxisLeft();
            XAxis mXAxis = mCharts.getXAxis();
            mXAxis.setSpaceBetweenLabels(2);
            mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            leftAxis.setStartAtZero(false);
            mCharts.setMaxVisibleValueCount(5);
            mCharts.setBackgroundColor(Color.TRANSPARENT);

            // Each event becomes one x label, "date time", and one entry whose x index is its
            // position in the sorted list, which keeps labels and points aligned. Example: the
            // third event gets x index 2 and the label stored at xVals.get(2).
            for (int i = 0; i < tempEventList.size(); i++) {
                String dateString = tempEventList.get(i).getDate() + " " + tempEventList.get(i).getTime();
                xVals.add(dateString);
                yVals.add(new Entry(tempEventList.get(i).getValasFloat(), i));
                strXLabel[i] = dateString;
            }

            LineDataSet set1 = new LineDataSet(yVals,"");
    /* drawing setting slightly complex */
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
            LineData mLeindata = new LineData(xVals, dataSets);
            // Numeric values are not printed on the points; only the line and its fill are drawn.
            mLeindata.setDrawValues(false);
            mCharts.setData(mLeindata);

            // The line animates along the x axis over 1000 ms.
            mCharts.animateX(1000);
            mCharts.invalidate();
        } else {
            currentTextView.setText("");
            mCharts.clear();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    private Runnable getNewSensorData = new Runnable() {
        @Override
        public void run() {
            // The result comes back through mHandler as MSG_GETSENSORDATAFAIL or
            // MSG_GETSENSORDATADONE, and both lead to a table load.
            networkcomm.getSensorData(thingID, thingType, "TMP");
        }
    };

    private Runnable getEventDatafromDB = new Runnable() {
        @Override
        public void run() {
            // This field is written on a worker thread and read in reloadData on the main thread
            // after MSG_GETEVENTFROMDBDONE is handled.
            tempEventList = selfApp.eventTable.getEvents(thingID,thingType,"TMP",eventDuring);
            // 37: events loaded from the local table
            mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETEVENTFROMDBDONE);
        }
    };

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
    /**
     * Message codes not listed here are ignored.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
            // 13/14: sensor data request finished or failed; show stored events either way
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
        }
    }
    /**
     * The null check lets this run when no dialog is showing, and clearing the field marks the
     * dialog as gone.
     */
    private void progressStop() {
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the setup screen closes this one. Any other result, including a cancel,
        // re-reads the name from the shared sensor list and retitles the screen, so a name changed
        // in that list appears here.
        if (requestCode == SETUP_SENSOR){
            switch (resultCode) {
                case RESULT_OK:
                    finish();
                    break;
                default:
                    sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;;
                    titleTextview.setText( sensorName);
                    break;
            }
        }
    }
}
