/*
 * Scans a device's QR code with a ZBar camera view, or takes its 8-character ID typed by hand, and
 * asks the server which of the device's sensor types are still unbound. setCamera reopens the
 * camera and applies the zoom held in currentZoom. The zoom buttons, a rejected code and each
 * failed lookup stop the scanner and restart it through setCamera so scanning resumes. The lookup
 * reply arrives on mHandler and is handled in processMessage, which starts AddSensorDetailActivity
 * with the device ID and the list of unbound types. A progress dialog covers each lookup until the
 * reply dismisses it.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class AddSensorFragment extends Fragment implements ZBarScannerView.ResultHandler {
	private Handler mHandler;
	private ZBarScannerView mScannerView;
	private FrameLayout preview;
	private Camera mcamera;
	private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private NetworkCommunicate networkcomm;
    private AppClass selfApp=null;
    private Camera.Parameters parameters;
    private Button zoomIn;
    private Button zoomOut;
    private Button manualInput;
    /**
     * Highest zoom step reported by the camera; read only when setCamera runs with resetflag true,
     * and 0 when zoom is unsupported.
     */
    private int maxZoom;
    /**
     * Zoom step applied on every setCamera call; the zoom buttons keep it within 0..maxZoom.
     */
    private int currentZoom;
    private ProgressDialog progress = null;
    
    private boolean mFlash;
    private boolean mAutoFocus;
    
    public AddSensorFragment() {
        // Required empty public constructor
    }
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);
	}
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.fragment_add_sensor, container, false);
    	preview = (FrameLayout)v.findViewById(R.id.SensorcameraPreview);        
    	
        zoomIn  = (Button)v.findViewById(R.id.zoomIn);
        zoomOut = (Button)v.findViewById(R.id.zoomOut);
        manualInput = (Button)v.findViewById(R.id.manualInput);
        maxZoom = 0;
        currentZoom = 0;
        mScannerView = new ZBarScannerView(getActivity());    // Programmatically initialize the scanner view
        preview.addView(mScannerView);
        // Flash and autofocus survive recreation through onSaveInstanceState; a fresh start uses
        // flash off and autofocus on.
        if (savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
        } else {
            mFlash = false;
            mAutoFocus = true;
        }
        setupFormats();
	    mScannerView.setResultHandler(this);
	    mScannerView.setFlash(mFlash);
	    mScannerView.setAutoFocus(mAutoFocus);
	    
	    selfApp = (AppClass) getActivity().getApplication();
	    // Handler for network message
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
            	processMessage(msg);
            	super.handleMessage(msg);
            }
        };
        // For network communication
        networkcomm = new NetworkCommunicate(getActivity(), mHandler);
        
        zoomIn.setOnClickListener( new Button.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				// Clamped at maxZoom; at the limit the camera keeps running unchanged, otherwise
				// it is restarted so setCamera applies the new step.
				currentZoom++;
				if(currentZoom > maxZoom)
					currentZoom = maxZoom;
				else{
			        mScannerView.stopCamera();
			        if(setCamera(false))
			        	mScannerView.startCamera(mcamera);
				}
			}
        });
        
        zoomOut.setOnClickListener( new Button.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				// Clamped at 0, with the same restart rule as zooming in.
				currentZoom--;
				if(currentZoom < 0)
					currentZoom = 0;
				else{
			        mScannerView.stopCamera();
			        if(setCamera(false))
			        	mScannerView.startCamera(mcamera);
				}
			}
        });
        
        manualInput.setOnClickListener( new Button.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				manualInputDialog();				
			}
        });
    	return v;
    }
    
    private void manualInputDialog(){
    	AlertDialog.Builder manualInputdialog = new AlertDialog.Builder(getActivity());
        manualInputdialog.setTitle(getString(R.string.btn_manual_input));
        manualInputdialog.setCancelable(false);
        final EditText edtxtEnoceanID = new EditText(getActivity());
        edtxtEnoceanID.setInputType(InputType.TYPE_CLASS_TEXT);
        edtxtEnoceanID.setHint("Enocean ID");
        manualInputdialog.setView(edtxtEnoceanID);
        
        //設定Positive按鈕資料
        manualInputdialog.setPositiveButton(getString(R.string.str_btn_ok), new DialogInterface.OnClickListener() {
           @Override
        public void onClick(DialogInterface dialog, int which) {
        	   String sensor_id = edtxtEnoceanID.getText().toString();
        	   // Only an ID of exactly 8 characters is looked up, the same length that a scanned
        	   // code yields.
        	   if(!sensor_id.isEmpty() && sensor_id.length() == 8){
        		   progress = ProgressDialog.show(getActivity(), "", getString(R.string.str_msg_loading), false, false);
        		   networkcomm.checkThingbinding(sensor_id);
        	   }
        	   else{
        		   Toast.makeText(getActivity(), getString(R.string.enoceanid_msg_formatwrong),Toast.LENGTH_LONG).show();
        	   }
        }
        });
        
        //設定Negative按鈕資料
       manualInputdialog.setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
           @Override
        public void onClick(DialogInterface dialog, int which) {
         }
        });	      
        //透過create()方法建構出AlertDialog並且顯示出來
        AlertDialog alertdialog = manualInputdialog.create();
        alertdialog.show();
       
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
    	// Calls setCamera with resetflag true, so each resume re-reads maxZoom and starts again at
    	// the middle zoom step.
    	super.onResume();
	    // Start camera on resume
    	if(setCamera(true))
    		mScannerView.startCamera(mcamera);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	if(mScannerView != null)
    		mScannerView.stopCamera();           // Stop camera on pause
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
    }
    
    /**
     * Limits recognition to QR codes; it must run after mScannerView is created, or the null check
     * skips it.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QRCODE);
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }
    
    @Override
    public void handleResult(Result result) {
		// For a 31-character code with ';' at index 19, the part after ';' has 11 characters.
		// Splitting that part on ':' leaves the 8 characters from index 23 as the sensor ID.
		String strContent = result.getContents();
		// Expected form: XX:XXXXXXXXXXXXXXXX;XX:XXXXXXXX (sensor ID after the last colon)
		// 確認 字串長度是否31 , 第3個字元是冒號 , 第23個字元為冒號 , 第20個字元為分號
		if(strContent.length() != 31 || strContent.charAt(2) != ':' ||
		   strContent.charAt(22) != ':' || strContent.charAt(19) != ';'){
			Toast.makeText(getActivity(), getString(R.string.qrcode_msg_formatwrong),Toast.LENGTH_SHORT).show();
			// Restarting the camera lets scanning continue after a rejected code.
			mScannerView.stopCamera();
	        if(setCamera(false))
	        	mScannerView.startCamera(mcamera);
			return;
		}
		
		String []tmpstr = strContent.split(";");
        String sensor_id = tmpstr[1].split(":")[1];
        System.out.println("SENSOR_ID="+sensor_id);
        // Vibrate for 200 milliseconds
        Vibrator myVibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        myVibrator.vibrate(200);
        progress = ProgressDialog.show(getActivity(), "", getString(R.string.str_msg_loading), false, false);
        networkcomm.checkThingbinding(sensor_id);
    }
    
    /**
     * Opens the default camera into mcamera and returns true on success, or false if opening or
     * configuring throws. With zoom support, resetflag true sets maxZoom and starts at half of it
     * by integer division (maxZoom 31 gives step 15); otherwise the stored currentZoom is reused.
     * Without zoom support, both zoom buttons are disabled and both steps reset to 0.
     */
    private boolean setCamera(boolean resetflag){
    	boolean ret = false;
    	mcamera = null;
    	try {
    		mcamera = Camera.open();
			parameters = mcamera.getParameters();
			if(parameters.isZoomSupported())
			{
				zoomIn.setEnabled(true);
    	        zoomOut.setEnabled(true);
    	        if(resetflag){
    	        	maxZoom = parameters.getMaxZoom();
    	        	currentZoom = Math.round(maxZoom/2);
    	        }
				parameters.setZoom(currentZoom);
	            mcamera.setParameters(parameters);
			}
    	    else{
    	    	maxZoom = 0;
    	    	currentZoom = 0;
    	    	zoomIn.setEnabled(false);
    	        zoomOut.setEnabled(false);
    	    }
			ret = true;
		} catch (Exception ex) {
			// report failure to open Camera
			Log.e(getString(R.string.app_name), "failed to open Camera");
			ex.printStackTrace();
		}
    	return ret;
    }
    
    private void processMessage(Message msg) {
        switch(msg.what)
        {
        // The lookup failed; the scanner restarts so another code can be tried.
        case NetworkCommunicate.MSG_LISTTHINGSTATUSFAIL:
        	progressStop();
        	mScannerView.stopCamera();
	        if(setCamera(false))
	        	mScannerView.startCamera(mcamera);
			Toast.makeText(getActivity(), getString(R.string.addsensor_sensor_devicenotfound), Toast.LENGTH_SHORT).show();
			break;
        case NetworkCommunicate.MSG_LISTTHINGSTATUSDONE:
			{
			progressStop();
			Bundle b = (Bundle) msg.obj;
			String tmpStr = b.getString("thingList");
			String thingID = b.getString("thingID");
			if(tmpStr == null || tmpStr.isEmpty())
			{
				Toast.makeText(getActivity(), getString(R.string.addsensor_sensor_devicenotfound), Toast.LENGTH_SHORT).show();
				mScannerView.stopCamera();
		        if(setCamera(false))
		        	mScannerView.startCamera(mcamera);
			}
			else
			{
				// Each element is an object with isBinded and thing_type, and only types with
				// isBinded 0 are kept; e.g. [{TMP-1, 0}, {HUM-1, 1}] yields [TMP-1].
				JsonArray thingList = (JsonArray) new JsonParser().parse(tmpStr);
				ArrayList<String> thingTypeList = new ArrayList<String>();
				for (int i=0; i<thingList.size() ; i++){
					JsonObject info = thingList.get(i).getAsJsonObject();
		        	
		        	if(info.get("isBinded").getAsInt() == 0){
		        		thingTypeList.add(info.get("thing_type").getAsString());
		        	}
				}
				// Every type is already bound, so a duplicate message is shown and scanning
				// resumes instead of opening the detail screen.
				if(thingTypeList.size() == 0)
				{
					Toast.makeText(getActivity(), getString(R.string.addsensor_sensor_duplicate), Toast.LENGTH_SHORT).show();
					mScannerView.stopCamera();
			        if(setCamera(false))
			        	mScannerView.startCamera(mcamera);
			        break;
				}
	            try {
		            Intent intent = new Intent();
		            intent.putExtra("thingID", thingID);
		            intent.putStringArrayListExtra("thingTypeList", thingTypeList);
		            intent.setClass(getActivity(), AddSensorDetailActivity.class);
		            // Request code 1; the detail activity answers with RESULT_OK after its last
		            // type, or RESULT_CANCELED otherwise.
		            startActivityForResult(intent,1);
	            } catch (Exception e) {
	            	
	            }
			}	
		}
        	break;
        }
    }
    
  	/**
  	 * Dismisses the lookup's progress dialog if one is showing; clearing the field makes a second
  	 * call do nothing.
  	 */
  	private void progressStop() {
  		// close progress dialog
  		if(progress != null) {
  			progress.dismiss();
  			progress = null;
  		}
  	}
}
