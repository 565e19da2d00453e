/*
 * Lets the user pick a gateway access point found by a Wi-Fi scan and reads which network the
 * phone is on now. It then joins the gateway's open network and hands that SSID and a typed
 * password to NetworkCommunicate, and afterwards switches back to the earlier network. onCreate
 * starts a scan, and mBroadcast filters the results into a popup list and then starts the
 * getCurrentWifi thread. The worker runnables report only through mHandler, so processMessage does
 * all UI work on the main thread. The configure button is enabled only once both GWSSIDFlag and
 * APSSIDFlag are true.
 */
package com.quateria.aicontrol;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WifiSettingActivity extends AppCompatActivity {

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main looper.
     * Messages from worker threads, and from networkcomm, which is given this handler, therefore
     * run processMessage on the UI thread.
     */
    private Handler mHandler;
    private NetworkCommunicate networkcomm;
    TextView textSsid,textPwd;
    Button btnCfgWifi,btnBack,btnBack2;
    WifiManager wifiManager;
    WifiConfiguration wifiConfig;
    String wifiSsid,wifiPwd;
    ArrayList<String> apSSIDList;
    /**
     * A scan result is offered as a gateway only if its SSID contains this substring.
     */
    String SSID_Filter = "Quateria_";
    TextView wifiSsid_gw;
    /**
     * Set once a scan has produced at least one gateway SSID; APSSIDFlag below is set once the
     * current network's SSID has been read.
     */
    Boolean GWSSIDFlag =false;
    Boolean APSSIDFlag =false;
    ArrayAdapter<String> adp;
    ListPopupWindow lpw;
    private ProgressDialog progress = null;
    /**
     * A snapshot of saved networks, taken on the configure click before connectWiFi changes
     * networks; connectOriginalWifi searches it to rejoin the earlier network.
     */
    List<WifiConfiguration> CurrentWiFiConfig;
    String tmpWifiSsid;
    int connSsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);

        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                WifiSettingActivity.this.processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm = new NetworkCommunicate(this,mHandler);

        textSsid = (TextView) findViewById(R.id.wifiSsid);
        wifiSsid_gw = (TextView) findViewById(R.id.wifiSsid_gw);
        textPwd = (TextView) findViewById(R.id.wifiPassword);
        btnCfgWifi = (Button) findViewById(R.id.btnCfgWifi);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack2 = (Button) findViewById(R.id.btnBack2);

        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on here if needed, because the scan started below and the later
        // connection both need the radio.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this,getString(R.string.wifi_msg_enableWiFi),Toast.LENGTH_LONG ).show();
            wifiManager.setWifiEnabled(true);
        }

        // The receiver is registered before startScan so the scan-complete broadcast is caught;
        // the loading dialog stays until the receiver calls progressStop.
        this.registerReceiver(mBroadcast, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        progress = ProgressDialog.show(this, "",getString(R.string.str_msg_loading), false, false);
        wifiManager.startScan();

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnCfgWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password stops here with a toast; otherwise the saved-network list is
                // captured on the UI thread before connectWiFi runs in the background.
                if (textPwd.getText().toString().isEmpty()) {
                    Toast.makeText(WifiSettingActivity.this,getString(R.string.wifi_msg_missingPWD),Toast.LENGTH_SHORT ).show();
                }
                else
                {
                    Toast.makeText(WifiSettingActivity.this,getString(R.string.wifi_msg_connectgateway),Toast.LENGTH_SHORT ).show();
                    progress = ProgressDialog.show(WifiSettingActivity.this, "",getString(R.string.str_msg_loading), false, false);
                    CurrentWiFiConfig =wifiManager.getConfiguredNetworks();
                    new Thread(connectWiFi).start();
                }
            }
        });

        wifiSsid_gw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful scan the popup already exists and is simply shown; otherwise
                // the receiver, which unregistered itself after the last scan, is registered again
                // and a new scan starts.
                if(GWSSIDFlag)
                    lpw.show();
                else {
                    WifiSettingActivity.this.registerReceiver(mBroadcast, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    progress = ProgressDialog.show(WifiSettingActivity.this, "",getString(R.string.str_msg_loading), false, false);
                    wifiManager.startScan();
                }
            }
        });

        textSsid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current network is read again only if an earlier attempt failed.
                if(!APSSIDFlag) {
                    progress = ProgressDialog.show(WifiSettingActivity.this, "",getString(R.string.str_msg_loading), false, false);
                    new Thread(getCurrentWifi).start();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver unregisters itself once it has read a scan; before that it is still here.
        try {
            unregisterReceiver(mBroadcast);
        } catch (IllegalArgumentException e) { }
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            // Once gateways have been found, further broadcasts are ignored; each broadcast that
            // is handled ends by unregistering this receiver.
            if(!GWSSIDFlag) {
                progressStop();

                //collect gateway SSIDs from the scan results
                apSSIDList = new ArrayList<String>();
                List<ScanResult> results = wifiManager.getScanResults();
                int size = results.size();
                for (int i = 0; i < size; i++) {
                    String tmpSSID = results.get(i).SSID;
                    // Hidden networks report an empty SSID and are skipped; quotes are stripped
                    // from the matching names before they are listed.
                    if (!tmpSSID.isEmpty())
                    {
                        if(tmpSSID.contains(SSID_Filter)) {
                            apSSIDList.add(tmpSSID.replace("\"",""));
                        }
                    }
                }
                // With no gateway found, the field is cleared and the button disabled; tapping the
                // field starts a new scan.
                if (apSSIDList.isEmpty()) {
                    Toast.makeText(WifiSettingActivity.this, getString(R.string.wifi_msg_missingGW), Toast.LENGTH_SHORT).show();
                    wifiSsid_gw.setText("");
                    GWSSIDFlag = false;
                    btnCfgWifi.setEnabled(false);
                } else {
                    lpw = new ListPopupWindow(WifiSettingActivity.this);
                    lpw.setAnchorView(wifiSsid_gw);
                    lpw.setModal(true);
                    adp = new ArrayAdapter<String>(WifiSettingActivity.this, android.R.layout.simple_list_item_1, apSSIDList);
                    adp.setDropDownViewResource(android.R.layout.simple_list_item_1);
                    lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            wifiSsid_gw.setText(apSSIDList.get(position));
                            lpw.dismiss();
                        }
                    });
                    lpw.setAdapter(adp);
                    // The first gateway found is preselected, so the button can work without the
                    // user opening the popup.
                    wifiSsid_gw.setText(apSSIDList.get(0));
                    GWSSIDFlag = true;
                }
                // Scan handling leads straight into reading the current network if that is still
                // unknown; if it is already known, the button is enabled when a gateway is also
                // chosen.
                if(!APSSIDFlag) {
                    progress = ProgressDialog.show(WifiSettingActivity.this, "", getString(R.string.str_msg_loading), false, false);
                    new Thread(getCurrentWifi).start();
                }
                else
                {
                   if(GWSSIDFlag)
                       btnCfgWifi.setEnabled(true);
                }
                // After this, a new scan needs an explicit registerReceiver call; onDestroy
                // tolerates the receiver already being gone.
                unregisterReceiver(mBroadcast);
            }
        }
    };

    /**
     * Polls up to 60 times, one second apart, until the supplicant state is COMPLETED, then stores
     * the unquoted SSID and sets APSSIDFlag. It always sends the done message, and processMessage
     * uses APSSIDFlag to tell success from timeout.
     */
    private Runnable getCurrentWifi = new Runnable() {
        @Override
        public void run() {
            wifiSsid = "";
            for(int i=0;i<60;i++) {
                try {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    SupplicantState supState=wifiInfo.getSupplicantState();
                    if(supState== SupplicantState.COMPLETED)
                    {
                        wifiSsid = wifiInfo.getSSID().replace("\"","");
                        APSSIDFlag =true;
                        break;
                    }
                    else
                    {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupted sleep advances the counter a second time, so each
                            // interruption costs two attempts.
                            i++;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the query is logged, and the next attempt starts at once
                    // without the one-second wait.
                    e.printStackTrace();
                }
            }
            mHandler.sendEmptyMessage(NetworkCommunicate.MSG_GETCURRENTWIFIDONE);
        }
    };

    /**
     * Builds an open-network configuration for the chosen gateway SSID and enables it with all
     * other networks disabled. It then polls for up to 60 seconds until the phone reports that
     * SSID together with an address in the expected range, and sends either the failure or the
     * success message.
     */
    private Runnable connectWiFi = new Runnable() {
        @Override
        public void run() {
            wifiManager.setWifiEnabled(true);
            //****************connect AP****************************//
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.allowedKeyManagement.clear();
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedGroupCiphers.clear();
            wifiConfiguration.allowedPairwiseCiphers.clear();
            wifiConfiguration.allowedProtocols.clear();

            String GWWiFiSSID = wifiSsid_gw.getText().toString();
            // WifiConfiguration needs a plain-text SSID wrapped in double quotes; the check below
            // strips them again to compare.
            wifiConfiguration.SSID = "\"" + GWWiFiSSID + "\"";
            // KeyMgmt.NONE makes this an open network, so no password is set for the gateway
            // itself.
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int wifiId = wifiManager.addNetwork(wifiConfiguration);
            wifiManager.updateNetwork(wifiConfiguration);
            // Passing true disables every other saved network so the phone attaches to the
            // gateway; connectOriginalWifi later enables the earlier one again.
            wifiManager.enableNetwork(wifiId, true);

            boolean connQuateria=false;
            for(int i=0;i<60;i++)
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The manager is fetched again on each pass before reading connection info.
                wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

                //Check whether the gateway network is connected
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(wifiInfo.getSSID() != null) {
                    tmpWifiSsid = wifiInfo.getSSID().replace("\"", "");
                    if(tmpWifiSsid.equals(GWWiFiSSID)) {
                        String tmpIP = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                        Log.d("setwifi", "IP:" + tmpIP);
                        if (tmpIP.contains("10.10.10.")) {
                            connQuateria=true;
                            break;
                        }
                    }
                }
            }

            // Reached either through the break or after all 60 one-second attempts without a
            // match.
            if(!connQuateria)
                mHandler.sendEmptyMessage(NetworkCommunicate.MSG_SETWIFIFAIL);
            else {
                Log.d("setwifi", "Connect Quateria");
                mHandler.sendEmptyMessage(NetworkCommunicate.MSG_SETWI_CONN_QUATERIA);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wifi_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Searches the snapshot for the saved network whose unquoted SSID equals the SSID shown in
     * textSsid, then re-applies and enables it with the others disabled. If no entry matches,
     * nothing changes.
     */
    private void connectOriginalWifi()
    {
        for(int i=0;i<CurrentWiFiConfig.size();i++)
        {
            if(CurrentWiFiConfig.get(i).SSID.replace("\"","").equals(textSsid.getText().toString()))
            {
                // updateNetwork returns the network id that enableNetwork needs.
                int wifiId = wifiManager.updateNetwork(CurrentWiFiConfig.get(i));
                wifiManager.enableNetwork(wifiId, true);
                break;
            }
        }

    }
    private void processMessage(Message msg)
    {
        // Runs on the main thread, so the dialog, toasts and views can be touched here.
        switch(msg.what)
        {
            case NetworkCommunicate.MSG_SETWIFIDONE:
                // On completion the earlier network is rejoined first, then the dialog closes and
                // RESULT_OK is returned.
                connectOriginalWifi();
                progressStop();
                Toast.makeText(WifiSettingActivity.this, getString(R.string.wifi_msg_setOK), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;

            case NetworkCommunicate.MSG_SETWI_CONN_QUATERIA:
                Log.d("setwifi", "setwifiToGateway");
                // The gateway is now reachable, so the displayed SSID and typed password are
                // passed on; the loading dialog stays up until a later done or fail message.
                wifiSsid = textSsid.getText().toString();
                networkcomm.setwifiToGateway(wifiSsid,textPwd.getText().toString());
                break;

            case NetworkCommunicate.MSG_SETWIFIFAIL://fail
                // On failure the earlier network is rejoined and the screen stays open so the user
                // can try again.
                connectOriginalWifi();
                progressStop();
                Toast.makeText(WifiSettingActivity.this, getString(R.string.wifi_msg_setfail), Toast.LENGTH_SHORT).show();
                break;

            case NetworkCommunicate.MSG_GETCURRENTWIFIDONE:
                progressStop();
                // If the read timed out, the SSID is cleared and the button disabled, and tapping
                // the SSID field retries. Otherwise the SSID is shown and built into the password
                // hint.
                if(!APSSIDFlag) {
                    Toast.makeText(WifiSettingActivity.this, getString(R.string.wifi_msg_getfail), Toast.LENGTH_SHORT).show();
                    textSsid.setText("");
                    btnCfgWifi.setEnabled(false);
                }
                else {
                    textSsid.setText(wifiSsid);
                    textPwd.setHint(getString(R.string.wifi_inputpw_hint1) + wifiSsid + getString(R.string.wifi_inputpw_hint2));
                    if(GWSSIDFlag)
                        btnCfgWifi.setEnabled(true);
                }
                break;

            default:
                break;
        }
    }


    /**
     * The null check makes repeated calls harmless, and any exception from dismiss is ignored
     * while the field is still cleared.
     */
    private void progressStop() {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception e) {

            }
            progress = null;
        }
    }
}
