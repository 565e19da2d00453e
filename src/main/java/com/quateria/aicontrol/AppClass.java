/*
 * Holds the app-wide state that every screen reaches through the application context: the
 * logged-in account, known gateways, the cached sensor and IR device lists, sensor groups and
 * linked-action rules. Each part is kept in SharedPreferences, with lists stored as JSON. The
 * constructor calls reset() so the collections exist before onCreate, and onCreate then reloads
 * them from storage. onCreate also starts JPush, opens the event table and registers a
 * connectivity receiver. It also starts a timer that every 180 seconds checks whether the first
 * action rule is switched on; if so, it tracks GPS and broadcasts a turn-off-all-lights intent
 * once the phone is more than ALARMDISTANCE metres from homeLocation.
 */
package com.quateria.aicontrol;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quateria.aicontrol.HB1682.IrDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppClass extends Application {

    /**
     * Intent action names shared by the app's screens; of these, only MSG_TURNOFFALLLIGHT is
     * broadcast from this class, by the timer task.
     */
    public static final String MSG_CurtainsInfoChart = "com.quateria.aicontrol.CurtainsInfoChart";
    public static final String MSG_GroundHeaterControl = "com.quateria.aicontrol.GroundHeaterControl";
    public static final String MSG_GroundHeaterInfo = "com.quateria.aicontrol.GroundHeaterInfo";
    public static final String MSG_HumInfoChart = "com.quateria.aicontrol.HumInfoChart";
    public static final String MSG_LampInfo = "com.quateria.aicontrol.LampInfo";
    public static final String MSG_PeopleActiveInfo = "com.quateria.aicontrol.PeopleActiveInfo";
    public static final String MSG_REFRESH_DATA = "com.quateria.aicontrol.REFRESH_DATA";

    public static final String MSG_TEMPERATURE="com.quateria.aicontrol.temperature";
    public static final String MSG_SHOW_DONE = "com.quateria.aicontrol.SHOW_DONE";
    public static final String MSG_SHOW_ADD_SENSOR="com.quateria.aicontrol.SHOW_ADD_SENSOR";
    public static final String MSG_IRTV="com.quateria.aicontrol.IR_TV_Activity";

    public static final String MSG_GET_GATEWAY_LIST="com.quateria.aicontrol.API_GET_GATEWAY_LIST";
    public static final String MSG_GET_SENSOR_LIST="com.quateria.aicontrol.API_GET_SENSOR_LIST";
    public static final String MSG_USER_SET_SUBSCRIBE="com.quateria.aicontrol.USER_SET_SUBSCRIBE";
    public static final String MSG_BACK= "com.quateria.aicontrol.Bakc";
    public static final String MSG_TURNOFFALLLIGHT="MSG_TURNOFFALLLIGHT";

    /**
     * Cached sensor records; activities pass positions in this list around as "sensorIndex", so
     * reordering it changes which sensor an index means.
     */
    public List<SensorInfo> mSensorInfo;

    public HashSet<String> GatewayList;
    public String strGatewayID;
    public String strEmail;
    public String strPass;
    public Boolean boolLogin;
    public String regId;

    public List<IrDevice> mirDeviceList;
    /**
     * Field initializers run before the constructor body, so reset() turns this back to false
     * until loadconfigpreference reads "IRENABLE".
     */
    public Boolean irEnable=true;
    public Boolean sensorNeedUpdate=false;
    public long GatewayLoginTime=0 ;
    public Boolean localGWavaiable=false;
    public String localGWaddr=null;
    public Boolean localLogin=false;
    public ArrayList<ReleateActionList> releateActionLists;

    public EventTable eventTable;
    /**
     * Maps event name to group name to the sensor indices in that group; AddGroup and DeleteGroup
     * keep it free of empty groups and duplicate indices.
     */
    public HashMap<String,HashMap<String,ArrayList<Integer>>> groupMap;

    public Location homeLocation;
    public Location currentLocation;
    /**
     * Compared against Location.distanceTo, which returns metres, so the default trips once the
     * phone is more than 100 m from home.
     */
    public int ALARMDISTANCE=100;

    private LocationManager locationMgr;
    /**
     * Keeps GPS updates from being requested more than once; the timer task flips it as the first
     * action rule's switch changes.
     */
    private Boolean gpsAlreadyStart;
    private NetworkChangeReceiver networkChangeReceiver;
    private Timer actionTimer;

    public AppClass() {
        super();
        // Runs before onCreate, so every list and map field is non-null even if a stored
        // preference is missing.
        reset();
    }

    public void onCreate() {
        super.onCreate();
        // Placeholder only; loadconfigpreference overwrites it with the stored "regId", or "" if
        // none was saved.
        regId = "";
        //jpush init
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Must be created before loadperference, because loadconfigpreference writes the saved
        // latitude and longitude into this object.
        homeLocation=new Location(LocationManager.GPS_PROVIDER);
        loadperference();
        //init event db
        eventTable=new EventTable(getApplicationContext());
        currentLocation=null;
        gpsAlreadyStart=false;
        actionTimer=new Timer();
        if(actionTimer!=null){
            // Delay 0 makes the first check run at once; the task then runs every 180 s on the
            // Timer's own background thread, not the main thread.
            actionTimer.schedule(actionTimerTask,0,180 * 1000);//every 180 seconds
        }
        networkChangeReceiver=new NetworkChangeReceiver();
        // The receiver is registered for the application's whole lifetime; nothing in this class
        // unregisters it.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Clears the account, gateway, sensor, group and action state in memory only; regId,
     * homeLocation, the IR list and the event table are left as they are, and nothing is written
     * to storage.
     */
    public void reset(){
        boolLogin = false;
        strGatewayID = "";
        strEmail = "";
        strPass = "";
        irEnable=false;
        sensorNeedUpdate=false;
        mSensorInfo= new ArrayList<SensorInfo>();
        GatewayList = new HashSet<String>();
        groupMap=new HashMap<>();
        releateActionLists=new ArrayList<ReleateActionList>();


    }
    /**
     * Returns the alarmEnable flag of the first sensor whose ID and type both match, or false when
     * none matches.
     */
    public Boolean getAlarmStatus(String id,String type){
        Boolean tmpbool=false;
        for(int i=0;i<mSensorInfo.size();i++){
            if(mSensorInfo.get(i).thingID.equals(id)&&mSensorInfo.get(i).thingType.equals(type)){
                tmpbool=mSensorInfo.get(i).alarmEnable;
                break;
            }
        }
        return tmpbool;
    }
    public void loadperference() {
        loadconfigpreference();
        loadIRperference();
        loadSensorperference();
    }

    /**
     * Reads the "Preference" store; the action list is stored as a JSON object whose "action"
     * member is the array of ReleateActionList items.
     */
    private void loadconfigpreference(){
        String tmpStr;
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        // Copied into a new set because the set returned by getStringSet must not be modified, and
        // GatewayList is changed in place later.
        GatewayList = new HashSet<String>(settings.getStringSet("GATEWAYLIST", new HashSet<String>()));
        strGatewayID = settings.getString("GATEWAY_ID", "");
        boolLogin = settings.getBoolean("LOGIN", false);
        strEmail = settings.getString("EMAIL", "");
        strPass = settings.getString("PWD", "");
        regId = settings.getString("regId", "");
        irEnable=settings.getBoolean("IRENABLE", false );
        //load home location
        String LAT=settings.getString("LAT","");
        String LONG=settings.getString("LONG","");
        // The home position is applied only when both coordinates were saved; otherwise
        // homeLocation keeps its earlier value.
        if(!LAT.isEmpty()&&!LONG.isEmpty()){
            homeLocation.setLatitude(Double.valueOf(LAT));
            homeLocation.setLongitude(Double.valueOf(LONG));
        }
        //load action list
        tmpStr=settings.getString("action", "");
        if(!tmpStr.isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonObject ActionObjects = (JsonObject) parser.parse(tmpStr);
            Gson gson = new Gson();
            releateActionLists =gson.fromJson(ActionObjects.getAsJsonArray("action").toString(), new TypeToken<List<ReleateActionList>>() {}.getType());
        }else{
            releateActionLists=new ArrayList<ReleateActionList>();
        }
        Log.d("preference", "config:" + strGatewayID + boolLogin.toString() + strEmail + regId);
    }
    /**
     * Loads the IR device list from the "irList" store's JSON wrapper, or starts an empty list
     * when nothing is stored.
     */
    private void loadIRperference(){
        String tmpStr;
        SharedPreferences irlist = getSharedPreferences("irList", 0);
        tmpStr=irlist.getString("irdevice","");
        if(!tmpStr.isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonObject irDeviceObjects = (JsonObject) parser.parse(tmpStr);
            Gson gson = new Gson();
            mirDeviceList=gson.fromJson(irDeviceObjects.getAsJsonArray("irdevice").toString(), new TypeToken<List<IrDevice>>() {}.getType());
        }else{
            mirDeviceList=new ArrayList<IrDevice>();
        }

    }
    /**
     * Unlike the IR loader, this leaves the list built by reset() in place when nothing is stored,
     * so mSensorInfo stays non-null.
     */
    private void loadSensorperference(){
        String tmpStr;
        SharedPreferences Sensorlist = getSharedPreferences("SensorList", 0);
        tmpStr=Sensorlist.getString("sensor","");
        if(!tmpStr.isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonObject sensorObjects = (JsonObject) parser.parse(tmpStr);
            Gson gson = new Gson();
            mSensorInfo=gson.fromJson(sensorObjects.getAsJsonArray("sensor"), new TypeToken<List<SensorInfo>>() {}.getType());
        }
    }
    public void saveIRperference() {
        SharedPreferences irlist = getSharedPreferences("irList", 0);
        JsonObject irDeviceObjects = new JsonObject();
        Gson gson = new Gson();
        // Wrapped under the "irdevice" key to match the shape loadIRperference parses.
        irDeviceObjects.add("irdevice", gson.toJsonTree(mirDeviceList.toArray()));
        String tmpStr = irDeviceObjects.toString();
        irlist.edit().putString("irdevice", tmpStr).apply();
    }
    public void saveSensorperference() {
        SharedPreferences Sensorlist = getSharedPreferences("SensorList", 0);
        JsonObject sensorObjects = new JsonObject();
        Gson gson = new Gson();
        sensorObjects.add("sensor", gson.toJsonTree(mSensorInfo.toArray()));
        String tmpStr = sensorObjects.toString();
        Sensorlist.edit().putString("sensor", tmpStr).apply();
    }
    /**
     * Logs out by dropping only the password and the login flag; the email, gateways and cached
     * lists stay stored.
     */
    public void clearLoginperference(){
        strPass = "";
        boolLogin = false;
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        settings.edit().putBoolean("LOGIN", false).apply();
        settings.edit().putString("PWD", strPass).apply();
    }
    /**
     * Wipes the "Preference" and "SensorList" stores, but not "irList".
     */
    public void clearperference(){
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        settings.edit().clear().apply();
        SharedPreferences Sensorlist = getSharedPreferences("SensorList", 0);
        Sensorlist.edit().clear().apply();
    }
    /**
     * A different email means a different account, so every cached and stored value is discarded
     * before the new email is saved.
     */
    public void changeLoginperference(boolean login,String email,String pass) {
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        if(!strEmail.equals(email)){
            // reset() empties strPass, so the password check below then stores the new password
            // unless it is empty.
            reset();
            clearperference();
            strEmail = email;
            settings.edit().putString("EMAIL", strEmail).apply();
            // clearperference removed the saved regId, and reset() does not touch the field, so it
            // is written back here.
            settings.edit().putString("regId", regId).apply();
        }
        if(!strPass.equals(pass)){
            strPass =pass;
            settings.edit().putString("PWD", strPass).apply();
        }
        if(boolLogin!=login){
            boolLogin = login;
            settings.edit().putBoolean("LOGIN", boolLogin).apply();
        }
    }
    /**
     * Stored as decimal strings, which loadconfigpreference turns back into doubles.
     */
    public void saveHomeLocation(){
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        settings.edit().putString("LAT", Double.toString(homeLocation.getLatitude())).apply();
        settings.edit().putString("LONG", Double.toString(homeLocation.getLongitude())).apply();
    }
    public void changeLoginperference(boolean login) {
        boolLogin=login;
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        settings.edit().putBoolean("LOGIN", boolLogin).apply();
    }
    /**
     * Saves the gateway set and current ID, then sets the JPush tags to one tag per gateway so
     * pushes can be addressed by gateway.
     */
    public void saveGatewayList() {
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        settings.edit().putStringSet("GATEWAYLIST", GatewayList).apply();
        settings.edit().putString("GATEWAY_ID", strGatewayID).apply();
        HashSet<String> tmpSet= new HashSet<String>();
        for(String tmpStr:GatewayList) {
            // Each ID must be a hex number that fits in an int, or Integer.valueOf throws; for
            // example "00A1" becomes 161, then "A1", giving the tag "SBA1".
            String trim0Str=String.format("%X",Integer.valueOf(tmpStr,16));
            tmpSet.add("SB"+trim0Str);
        }
        JPushInterface.setTags(getApplicationContext(), JPushInterface.filterValidTags(tmpSet), null);
    }

    public void removeCurrentGateway(){
        GatewayList.remove(strGatewayID);
        if(GatewayList.isEmpty()){
            strGatewayID="";
        }else{
            // HashSet order is unspecified, so the gateway that becomes current is whichever the
            // iterator yields first.
            strGatewayID=GatewayList.iterator().next();
        }
        saveGatewayList();
    }
    public void saveActionList(){
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        JsonObject ActionObjects = new JsonObject();
        Gson gson = new Gson();
        ActionObjects.add("action", gson.toJsonTree(releateActionLists.toArray()));
        String tmpStr = ActionObjects.toString();
        settings.edit().putString("action", tmpStr).apply();

    }

    /**
     * Adds a sensor index to a group under an event, creating the event's map and the group's list
     * as needed; the entries are taken out and put back.
     */
    public void AddGroup(String eventName,Integer sensorIndex,String groupName){
        HashMap<String,ArrayList<Integer>> tmpMap;
        ArrayList<Integer> tmpList;
        if(groupMap.containsKey(eventName)){
            tmpMap=groupMap.remove(eventName);
        }else{
            tmpMap=new HashMap<>();
        }
        // Covers an event key that is present but mapped to null; such an entry is replaced by a
        // fresh map.
        if(tmpMap!=null){
            if(tmpMap.containsKey(groupName))
                tmpList=tmpMap.remove(groupName);
            else
                tmpList=new ArrayList<>();
        }else{
            tmpMap=new HashMap<>();
            tmpList=new ArrayList<>();
        }
        // Keeps each index at most once per group.
        if(!tmpList.contains(sensorIndex))
            tmpList.add(sensorIndex);
        tmpMap.put(groupName,tmpList);
        groupMap.put(eventName,tmpMap);
    }

    /**
     * Returns true when the group existed under that event, even if the index was not in it;
     * groups and events left empty are dropped from the map.
     */
    public boolean DeleteGroup(String eventName,Integer sensorIndex,String groupName){
        boolean flag=false;
        HashMap<String,ArrayList<Integer>> tmpMap;
        ArrayList<Integer> tmpList;
        if(groupMap.containsKey(eventName)){
            tmpMap=groupMap.remove(eventName);
            if(tmpMap!=null){
                if(tmpMap.containsKey(groupName)){
                    tmpList=tmpMap.remove(groupName);
                    // sensorIndex is an Integer, so this removes the matching value, not the
                    // element at that position.
                    tmpList.remove(sensorIndex);
                    if(!tmpList.isEmpty()){
                        tmpMap.put(groupName,tmpList);
                    }
                    flag=true;
                }
                if(!tmpMap.isEmpty())
                    groupMap.put(eventName,tmpMap);
            }
        }
        return flag;
    }

    /**
     * Only records the latest fix; the timer task reads currentLocation from its own thread.
     */
    LocationListener locationListener = new LocationListener(){

        @Override
        public void onLocationChanged(Location location)
        {
            currentLocation=location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    /**
     * Only the first entry of releateActionLists controls location tracking; an empty list leaves
     * GPS in whatever state it was already in.
     */
    private TimerTask actionTimerTask=new TimerTask(){
        public void run(){
            if(releateActionLists.size()!=0){
                if(releateActionLists.get(0).actionSW){
                    if(!gpsAlreadyStart) {
                        gpsAlreadyStart=true;
                        // Asks for updates at least 500 ms and 5 m apart, delivered on the main
                        // looper because the timer thread has no Looper.
                        locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 5, locationListener, Looper.getMainLooper());
                    }
                    // Until the first fix arrives, currentLocation is null and no broadcast is
                    // sent.
                    if(currentLocation!=null){
                        if(currentLocation.distanceTo(homeLocation)>ALARMDISTANCE){
                            // Sent again on every 180 s run while the phone stays beyond the
                            // distance limit.
                            Intent tmpintent=new Intent();
                            tmpintent.setAction(MSG_TURNOFFALLLIGHT);
                            getApplicationContext().sendBroadcast(tmpintent);
                        }
                    }
                }else{
                    // When the rule is off, GPS updates are stopped once and the guard is cleared
                    // so they can be requested again later.
                    if(gpsAlreadyStart) {
                        gpsAlreadyStart = false;
                        locationMgr.removeUpdates(locationListener);
                    }
                }
            }
        }
    };
}
