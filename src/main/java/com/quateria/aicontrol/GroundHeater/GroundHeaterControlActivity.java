/*
 * Shows and controls one ground heater, chosen by the "sensorIndex" extra. onCreate copies that
 * entry's identity and its last "TMP" and "SW" event values from the application's sensor list,
 * then wires the temperature and power controls. Each press sends the full power and temperature
 * pair through NetworkCommunicate.SetHeater, and the text or icon is redrawn only when that call
 * returns true. SWValue and TEMPValue are the state that every listener reads and that onResume
 * redraws from. Any message sent to the Handler given to NetworkCommunicate runs processMessage on
 * the UI thread.
 */
package com.quateria.aicontrol.GroundHeater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quateria.aicontrol.AppClass;
import com.quateria.aicontrol.NetworkCommunicate;
import com.quateria.aicontrol.R;

public class GroundHeaterControlActivity extends Activity {

	public String thingID;
	public String thingType;
	public String sensorName;

	private String tmpEventValue;
	private String swEventValue;

	private Button btnUp, btnDown, btnBack, btnSetup;
	private ImageView imgSW;

	private TextView txtTemperature, titleTextview;
	/**
	 * Current power flag (0 means off, any other value means on) and target temperature; after
	 * each press the listeners keep TEMPValue within 0 to 40.
	 */
	public int TEMPValue, SWValue;

	private AppClass selfApp = null;
	private ProgressDialog progress = null;
	private NetworkCommunicate networkcomm;
	private Handler mHandler;

	private int sensorIndex;

	private final int SETUP_SENSOR = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ground_heater_control);

		txtTemperature = (TextView) findViewById(R.id.txtTemperature);
		titleTextview = (TextView) findViewById(R.id.titleText);

		btnUp = (Button) findViewById(R.id.btnUp);
		btnDown = (Button) findViewById(R.id.btnDown);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnSetup = (Button) findViewById(R.id.btnSetSensor);

		imgSW = (ImageView) findViewById(R.id.imgSW);

		selfApp = (AppClass) getApplicationContext();

		// create handler for handling background message sent from other thread
		mHandler = new Handler() {
			// Created in onCreate with no explicit Looper, so handleMessage runs on the main
			// thread even when the message is sent from a background thread.
			@Override
			public void handleMessage(Message msg) {
				processMessage(msg);
				super.handleMessage(msg);
			}
		};

		networkcomm = new NetworkCommunicate(this, mHandler);
		Bundle extras = getIntent().getExtras();

		// Bundle.getInt returns 0 when the key is absent, so a missing extra opens the first
		// sensor; getExtras itself returns null when no extras were sent, and this lookup then
		// throws.
		sensorIndex = extras.getInt("sensorIndex");

		thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		sensorName = selfApp.mSensorInfo.get(sensorIndex).sensorName;

		tmpEventValue = "";
		if (selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("TMP")) {
			tmpEventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue
					.get("TMP");
		}

		swEventValue = "";
		if (selfApp.mSensorInfo.get(sensorIndex).eventValue.containsKey("SW")) {
			swEventValue = selfApp.mSensorInfo.get(sensorIndex).eventValue
					.get("SW");
		}

		// Parsing is base 10: "28" gives 28, while an unparsable value such as "on" falls back to
		// off, like an empty one.
		if (swEventValue.isEmpty()) {
			SWValue = 0; // default OFF
		} else {
			try {
				SWValue = Integer.parseInt(swEventValue, 10);
			} catch (NumberFormatException e) {
				SWValue = 0; // default OFF
			}
		}

		// The parsed value is not clamped here, so a stored 55 is shown as 55 until the first
		// press, when Up moves it to 56 and the cap brings it to 40.
		if (tmpEventValue.isEmpty()) {
			TEMPValue = 25; // default 25 degree
		} else {
			try {
				TEMPValue = Integer.parseInt(tmpEventValue, 10);
			} catch (NumberFormatException e) {
				TEMPValue = 25; // default 25 degree
			}
		}

		if (SWValue == 0)
			imgSW.setImageResource(R.mipmap.ir_ico_power_off);
		else
			imgSW.setImageResource(R.mipmap.ir_ico_power_on);

		txtTemperature.setText(Integer.toString(TEMPValue)
				+ getString(R.string.temp_unit));
		titleTextview.setText(sensorName);

		// back button
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		btnUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Presses while the heater is off change nothing and send nothing.
				if (SWValue == 0) // power off
					return;

				// Capped at 40: at 39 a press sends 40, and at 40 a press sends 40 again.
				TEMPValue++;
				if (TEMPValue >= 40)
					TEMPValue = 40;

				boolean ret = networkcomm.SetHeater(sensorIndex, SWValue,
						TEMPValue);
				if (ret)
					txtTemperature.setText(String.valueOf(TEMPValue)
							+ getString(R.string.temp_unit));

			}
		});

		imgSW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command carries the toggled SW value. The flag and icon toggle only after
				// SetHeater returns true.
				boolean ret = networkcomm.SetHeater(sensorIndex, SWValue == 0 ? 1 : 0,
						TEMPValue);
				// Any non-zero SW counts as on, so a stored value of 2 sends 0 and becomes 0 here.
				if (ret) {
					if (SWValue == 0) {
						SWValue = 1;
						imgSW.setImageResource(R.mipmap.ir_ico_power_on);
					} else {
						SWValue = 0;
						imgSW.setImageResource(R.mipmap.ir_ico_power_off);
					}
				}
			}
		});

		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SWValue == 0) // power off
					return;

				// The lower limit is 0, so a press at 0 still sends 0.
				TEMPValue--;
				if (TEMPValue <= 0)
					TEMPValue = 0;

				boolean ret = networkcomm.SetHeater(sensorIndex, SWValue,
						TEMPValue);
				if (ret)
					txtTemperature.setText(String.valueOf(TEMPValue)
							+ getString(R.string.temp_unit));
			}
		});

		// On Wi-Fi, the local gateway probe runs on a new thread only if the app has not already
		// marked the gateway available; off Wi-Fi, the shared flag in AppClass is cleared.
		if (networkcomm.isWiFiConnect()) {
			if (selfApp.localGWavaiable == false)
				new Thread(networkcomm.getLocalAccess).start();
		} else {
			// at internet, no local GW
			selfApp.localGWavaiable = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the power icon from SWValue each time the screen returns to the foreground.
		Log.d("", "SWValue=" + SWValue);
		// set power icon
		if (SWValue == 0)
			imgSW.setImageResource(R.mipmap.ir_ico_power_off);
		else
			imgSW.setImageResource(R.mipmap.ir_ico_power_on);
	}

	private void processMessage(Message msg) {
		switch (msg.what) {
		}// switch(msg.what)
	}

	/**
	 * Dismisses the progress dialog if one is showing and drops the reference, so a second call
	 * does nothing.
	 */
	private void progressStop() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

}
