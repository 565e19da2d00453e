/*
 * Shows the shared action list from AppClass as ActionItemView rows, adding a default first item
 * when the list is empty. Any row starts a GPS search for the home location. locationListener
 * keeps a window of the last three fixes. When all three lie within 10 m of one another, it saves
 * the newest as AppClass.homeLocation and shows its coordinates on the first row. The back button
 * is ignored, and updates stop on success, after the eleventh fix, or when the activity is
 * destroyed.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ReleateActionActivity extends Activity{
    private AppClass selfApp = null;
    private NetworkCommunicate networkcomm;
    private ProgressDialog progress = null;
    private LinearLayout lnActionGroup;
    private ArrayList<ActionItemView> actionViewList;
    private LocationManager locationMgr;
    private int gpscount;
    /**
     * Sliding window of the last three fixes; gpscount counts how many have arrived in the current
     * search.
     */
    private Location[] currentLocation = new Location[3];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_releate_action);

        selfApp = (AppClass) getApplication();
        networkcomm = new NetworkCommunicate(this);
        lnActionGroup = (LinearLayout) findViewById(R.id.ln_actionGroup);
        actionViewList = new ArrayList<ActionItemView>();
        // Guarantees that index 0 exists, since row 0 is always created and later shows the saved
        // home location.
        if(selfApp.releateActionLists.size() == 0) {
            ReleateActionList tmpList = new ReleateActionList();
            tmpList.actionName = getString(R.string.action_item0);
            selfApp.releateActionLists.add(tmpList);
        }

        ActionItemView tmpView0 = new ActionItemView(this,0);
        actionViewList.add(tmpView0);
        tmpView0.setOnClickListener(setupAction);
        lnActionGroup.addView(tmpView0);
        // Starts at 1 because row 0 was added above; each row receives its list index.
        for(int i=1;i<selfApp.releateActionLists.size();i++){
            ActionItemView tmpView = new ActionItemView(this,i);
            tmpView.setOnClickListener(setupAction);
            actionViewList.add(tmpView);
            lnActionGroup.addView(tmpView);
        }
    }
    public View.OnClickListener setupAction = new View.OnClickListener(){
        public void onClick(View v){
            // Every row, not only the first, opens the home-location dialog.
            getHomeLocation();
        }
    };
    public View.OnClickListener GPSsetupAction = new View.OnClickListener(){
        public void onClick(View v){

        }
    };
    private void getHomeLocation(){

        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
        MyAlertDialog.setTitle(getString(R.string.action_location_title));
        MyAlertDialog.setMessage(getString(R.string.action_location_hint));
        MyAlertDialog.setCancelable(false);

        DialogInterface.OnClickListener OkClick = new
                DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // Resetting the count makes a new search fill the window from scratch.
                        gpscount = 0;
                        progress = ProgressDialog.show(ReleateActionActivity.this,"",getString(R.string.str_msg_searching),false,false);
                        locationMgr = (LocationManager)
                                getSystemService(Context.LOCATION_SERVICE);
                        // With GPS off no fix would ever arrive, so the search ends at once.
                        if (!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            progressStop();
                            Toast.makeText(ReleateActionActivity.this, getString(R.string.action_location_gpsoff), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Updates come at most every 500 ms and only after the device moves at
                        // least 5 m.
                        locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,500,5,locationListener);
                    }
                };
        MyAlertDialog.setNeutralButton(getString(R.string.str_btn_start), OkClick);
        MyAlertDialog.setPositiveButton(getString(R.string.str_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked cancel
                    }
                }
        );
        MyAlertDialog.show();

    }
    LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            Toast.makeText(getBaseContext(),
                    Integer.toString(gpscount) + ":" + location.getLatitude() + "," + location.getLongitude(),
                    Toast.LENGTH_LONG).show();
            // The first two fixes fill slots 0 and 1. From the third on, each new fix goes into
            // slot 2, the three are compared, and the window slides along.
            if (gpscount < 2) {
                currentLocation[gpscount] = location;
            } else {
                currentLocation[2] = location;
                float dis1 = currentLocation[0].distanceTo(currentLocation[1]);
                float dis2 = currentLocation[1].distanceTo(currentLocation[2]);
                float dis3 = currentLocation[2].distanceTo(currentLocation[0]);
                // Example: if the three fixes are 4 m, 6 m and 9 m apart pairwise, the newest is
                // saved; if one pair is 12 m apart, slots 1 and 2 move down and the next fix is
                // tested against them.
                if (Math.abs(dis1) <= 10 && Math.abs(dis2) <= 10 && Math.abs(dis3) <= 10) {
                    selfApp.homeLocation = currentLocation[2];
                    selfApp.saveHomeLocation();
                    locationMgr.removeUpdates(locationListener);
                    progressStop();
                    TextView textDesView = (TextView)actionViewList.get(0).findViewById(R.id.txtActionDes);
                    textDesView.setText(selfApp.homeLocation.getLatitude() + "," + selfApp.homeLocation.getLongitude());
                } else {
                    currentLocation[0] = currentLocation[1];
                    currentLocation[1] = currentLocation[2];
                }
                // Checked on every fix from the third on; at gpscount 10, the eleventh fix,
                // updates stop and the dialog closes even when no stable triple was found.
                if(gpscount >= 10){
                    locationMgr.removeUpdates(locationListener);
                    progressStop();
                }
            }
            gpscount++;
        }


        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };
    private void progressStop(){
        if(progress != null){
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener so no fixes are delivered after the activity is gone.
        if (locationMgr != null)
            locationMgr.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so this screen cannot be left with the back button.
        return;
    }
}
