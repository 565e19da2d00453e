/*
 * Account settings screen: it shows the signed-in e-mail, opens the password and Wi-Fi screens,
 * logs out, and removes the gateway. Gateway removal is a loop driven by messages. removeAllSensor
 * sends one delete, and the reply reaches processMessage through mHandler, which calls
 * removeAllSensor again. Once mSensorInfo is empty the gateway is unbound, cleared locally, and
 * the user is logged out to MainActivity.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SetupActivity extends Activity {

	private LinearLayout layGateway,
			lnChangePWD, lnSetupWIFI, lnLogout,line_GWRemove;
	private TextView edUsername; 
	private NetworkCommunicate networkcomm;
	/**
	 * Counts consecutive sensor-delete failures; set to 0 when removal starts and after each
	 * successful delete.
	 */
	private int failCount;
	private ProgressDialog progress;
	private Handler mHandler;
	private AppClass selfApp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);	
	    progress = null;
		selfApp = (AppClass)getApplication();
		edUsername = (TextView) findViewById(R.id.edEMail);
		edUsername.setText(selfApp.strEmail);
		mHandler	=	new Handler(){
			public void handleMessage(Message msg){
				processMessage(msg);
				super.handleMessage(msg);
			}
		};
		networkcomm = new NetworkCommunicate(SetupActivity.this, mHandler);	
		lnLogout = (LinearLayout) findViewById(R.id.line_Logout);
		lnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The screen is closed after MainActivity starts, so it does not remain behind the
				// login flow.
				networkcomm.Logout();
				Intent intent = new Intent();
				intent.setClass(SetupActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		lnChangePWD = (LinearLayout) findViewById(R.id.line_ChangePWD);
		lnChangePWD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetupActivity.this, ChangePasswordActivity.class);
				startActivity(intent);
			}
		});
		lnSetupWIFI = (LinearLayout) findViewById(R.id.line_WifiSetting);
		lnSetupWIFI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetupActivity.this, WifiSettingActivity.class);
				startActivity(intent);
			}  
		});
		line_GWRemove = (LinearLayout) findViewById(R.id.line_GWRemove);
		line_GWRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(SetupActivity.this);
				confirmDialog.setTitle(getString(R.string.setup_gwremove_title));
				confirmDialog.setMessage(getString(R.string.setup_gwremove_msg));	
				confirmDialog.setCancelable(false);
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						progress = ProgressDialog.show(SetupActivity.this, "", getString(R.string.sensorsetup_title_delete), false, false);
						failCount = 0;
						removeAllSensor();
					}
				};
				DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {   
					}
				};
				// OK sits on the neutral button and Cancel on the positive one; only OK starts the
				// removal.
				confirmDialog.setNeutralButton(getString(R.string.str_btn_ok), OkClick);
				confirmDialog.setPositiveButton(getString(R.string.str_btn_cancel), cancelClick);
				confirmDialog.show();
			}
		});
		
	}
	
	/**
	 * Overriding without calling super means the back key never closes this screen.
	 */
	@Override
	public void onBackPressed() { 
		//Do nothing
	}
	
	// Deletes sensors one at a time (last first), then unbinds the gateway
	private void removeAllSensor() {
		if(selfApp.mSensorInfo.isEmpty()==false){
			// Five failures in a row end the loop with a toast and leave the gateway bound. A
			// success in between resets the count, so fail, fail, done starts the count again from
			// 0.
			if(failCount >= 5){
				Toast.makeText(this, getString(R.string.net_msg_networkfail), Toast.LENGTH_LONG).show();
				progressStop();	
				return;
			}else{	
				// The last index is recomputed from the current size on each pass, so the loop
				// advances only as mSensorInfo shrinks.
				networkcomm.deleteSensor(selfApp.mSensorInfo.size()-1);
			}
		} else {
			// The gateway is unbound only after the sensor list is empty. MSG_UNBINDAGENTDONE then
			// clears it locally and logs out.
			networkcomm.unbindAgent();
		}
	}
	private void progressStop() {
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
	private void processMessage(Message msg) {
		switch(msg.what)
		{
		case NetworkCommunicate.MSG_SENSORDELETEFAIL:  // sensor delete failed
			failCount++;
			removeAllSensor(); 
			break;
		case NetworkCommunicate.MSG_SENSORDELETEDONE:  // sensor deleted
			failCount = 0;
			removeAllSensor();  
			break;
		// An unbind failure only closes the progress dialog; the gateway stays, and the user
		// remains on this screen.
		case NetworkCommunicate.MSG_UNBINDAGENTFAIL:
			progressStop();
			break; 
		case NetworkCommunicate.MSG_UNBINDAGENTDONE:  // gateway unbound
			progressStop();
			selfApp.removeCurrentGateway();
			networkcomm.Logout();
			Intent intent = new Intent();
			intent.setClass(SetupActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
}
