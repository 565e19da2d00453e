/*
 * Scans a QR code, or takes a typed 8-character ID, and asks NetworkCommunicate to bind that ID to
 * the user. It finishes with RESULT_OK when the bind succeeds and with RESULT_CANCELED from the
 * back button. setCamera opens the camera with the shared currentZoom and hands it to a
 * ZBarScannerView that decodes QR codes only. Zoom buttons, rejected codes and failed binds all
 * restart it through stopCamera, setCamera(false) and startCamera. Network replies arrive as
 * messages on mHandler and go to processMessage, which closes the progress dialog opened before
 * each bind.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class RegisterActivity extends Activity implements ZBarScannerView.ResultHandler {
    /**
     * Bundle keys; only the flash and auto-focus ones are written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";

    private boolean mFlash;
    private boolean mAutoFocus;
    private ArrayList<Integer> mSelectedIndices;
    private Button btnBack;
    private ZBarScannerView mScannerView;

    private Camera mcamera;
    private Camera.Parameters parameters;
    /**
     * The range is read from the camera only when setCamera runs with resetflag true; the zoom
     * buttons keep currentZoom within 0..maxZoom, and setCamera applies it to each newly opened
     * camera.
     */
    private int maxZoom;
    private int currentZoom;
    private FrameLayout preview;

    private Button zoomIn;
    private Button zoomOut;

    private Button manualInput;

    private AppClass selfApp = null;
    private Handler mHandler = null;
    private NetworkCommunicate networkcomm = null;
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        preview = (FrameLayout) findViewById(R.id.cameraPreview);
        zoomIn = (Button) findViewById(R.id.zoomIn);
        zoomOut = (Button) findViewById(R.id.zoomOut);
        manualInput = (Button) findViewById(R.id.manualInput);
        maxZoom = 0;
        currentZoom = 0;

        mScannerView = new ZBarScannerView(this);
        preview.addView(mScannerView);

        // Restored state wins; a fresh start uses flash off and auto-focus on.
        if(savedInstanceState != null) {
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

        selfApp = (AppClass) getApplication();
        // Created on the UI thread, so replies posted by NetworkCommunicate are handled there and
        // may touch views and finish the activity.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm = new NetworkCommunicate(this,mHandler);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the caller tell a cancel from a completed bind, which sets RESULT_OK in
                // processMessage.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up one level, and at the top it clamps back without a restart: with
                // maxZoom 30 and currentZoom 30 the press gives 31, clamps to 30 and nothing else
                // happens; from 29 it becomes 30 and the camera reopens at that zoom.
                currentZoom++;
                if (currentZoom > maxZoom) {
                    currentZoom = maxZoom;
                } else {
                    mScannerView.stopCamera();
                    if(setCamera(false)) {
                        mScannerView.startCamera(mcamera);
                    }
                }
            }
        });
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below 0 it clamps and skips the restart; otherwise the camera reopens at the new
                // level.
                currentZoom--;
                if (currentZoom < 0 ) {
                    currentZoom = 0;
                } else {
                    mScannerView.stopCamera();
                    if(setCamera(false)) {
                        mScannerView.startCamera(mcamera);
                    }
                }
            }
        });
        manualInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manualInputDialog();
            }
        });
    }
    private void manualInputDialog() {
        AlertDialog.Builder manualInputdialog = new AlertDialog.Builder(this);
        manualInputdialog.setTitle(getString(R.string.btn_manual_input));
        manualInputdialog.setCancelable(false);
        final EditText edtxtEnoceanID = new EditText(this);
        edtxtEnoceanID.setInputType(InputType.TYPE_CLASS_TEXT);
        edtxtEnoceanID.setHint("Enocean ID");
        manualInputdialog.setView(edtxtEnoceanID);
        manualInputdialog.setPositiveButton(getString(R.string.str_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String gateway_id = edtxtEnoceanID.getText().toString();
                // Only exactly 8 characters pass, the same length handleResult extracts from a QR
                // code; anything else shows the format error, and the dialog closes without a
                // request.
                if (!gateway_id.isEmpty() && gateway_id.length() == 8) {
                    // The non-cancelable progress dialog is shown before the request so that
                    // processMessage has a dialog to dismiss when the reply arrives.
                    progress = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.str_msg_loading), false, false);
                    networkcomm.bindAgentToUser(gateway_id);
                } else {
                    Toast.makeText(RegisterActivity.this, getString(R.string.enoceanid_msg_formatwrong), Toast.LENGTH_LONG).show();
                }
            }
        });
        manualInputdialog.setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
			/* User clicked Cancel */
            }
        });
        AlertDialog alertdialog = manualInputdialog.create();
        alertdialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
        state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Camera","StartCam");
        // With resetflag true, setCamera re-reads the zoom range and centres the zoom, so every
        // resume starts at the middle level; if opening fails, the scanner is not started.
        if(setCamera(true)){
            mScannerView.startCamera(mcamera);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mScannerView!=null) {
            mScannerView.stopCamera();           // Stop camera on pause
            // Drops the reference so that onResume opens a fresh camera.
            mcamera = null;
        }
    }


    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // mScannerView already exists when onCreate calls this.
        formats.add(BarcodeFormat.QRCODE);
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    @Override
    public void handleResult(Result result) {
        String strContent = result.getContents();
        // Accepts only a 31-character string with ':' at indexes 2 and 22 and ';' at 19. When
        // index 19 holds the only ';', the second piece of the split spans indexes 20 to 30. The
        // text after its ':' at 22 then runs from 23 to 30, an 8-character ID that matches the
        // manual-input rule.
        if( strContent.length()==31 &&
            strContent.charAt(2) == ':' &&
            strContent.charAt(22) == ':' &&
            strContent.charAt(19) == ';') {
            String tmpstr[]=strContent.split(";");
            String gateway_id = tmpstr[1].split(":")[1];
            System.out.println("Gateway_ID="+gateway_id);

            // Scanning pauses after a match and restarts only when the bind fails, through
            // MSG_SCANGATEWAYFAIL.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
            progress = ProgressDialog.show(this,"",getString(R.string.str_msg_loading),false,false);
            networkcomm.bindAgentToUser(gateway_id);
        } else {
            // A rejected code restarts the camera at the current zoom so scanning continues.
            Toast.makeText(this, getString(R.string.qrcode_msg_formatwrong), Toast.LENGTH_SHORT).show();
            mScannerView.stopCamera();
            if (setCamera(false)) {
                mScannerView.startCamera(mcamera);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void processMessage(Message msg){
        switch(msg.what) {
            // Both codes come from NetworkCommunicate through mHandler; any other code
            // is ignored.
            case NetworkCommunicate.MSG_SCANGATEWAYDONE: //Bind agent to user succeeded
                progressStop();
                setResult(RESULT_OK);
                finish();
                break;
            case NetworkCommunicate.MSG_SCANGATEWAYFAIL: //Bind agent to user failed, restart scanning
                progressStop();
                mScannerView.stopCamera();
                if(setCamera(false)) {
                    mScannerView.startCamera(mcamera);
                }
                break;
        }
    }

    /**
     * Opens a new camera and applies currentZoom before the caller passes it to startCamera. With
     * resetflag true it re-reads the range and sets the midpoint by integer division: maxZoom 30
     * gives 15, and 5 gives 2. With resetflag false it keeps the level set by the buttons. Without
     * zoom support it disables both buttons and resets the values to 0.
     */
    private boolean setCamera(boolean resetflag){
        mcamera = null;
        try {
            mcamera = Camera.open();
            parameters = mcamera.getParameters();
            if(parameters.isZoomSupported()) {
                zoomIn.setEnabled(true);
                zoomOut.setEnabled(true);

                if (resetflag){
                    maxZoom = parameters.getMaxZoom();
                    currentZoom = Math.round(maxZoom / 2);
                }
                parameters.setZoom(currentZoom);
                mcamera.setParameters(parameters);
            }else{
                maxZoom = 0;
                currentZoom = 0;
                zoomIn.setEnabled(false);
                zoomOut.setEnabled(false);
            }

            return true;
        } catch( Exception ex ) {
            Log.e( getString(R.string.app_name), "failed to open Camera");
            ex.printStackTrace();
        }
        return false;
    }

    private void progressStop(){
        // The null check makes a repeat call do nothing.
        if(progress != null){
            progress.dismiss();
            progress = null;
        }

    }
}
