package com.quateria.aicontrol;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Every field starts non-null (empty strings, empty map, false), so callers can read them without
 * null checks.
 */
public class SensorInfo implements Serializable {
    public String thingID;                                //thingID
    public String thingType;                              //Sensor Type (Motion Sensor、Switch、Get Sensor…)
    public String sensorName;                             //Sensor Name
    public String groupName;                              //Group Name
    /**
     * Key and value types are String. The comment calls it an event log, but the code does not
     * show what the keys hold.
     */
    public HashMap<String, String> eventValue;            //Sensor Event Log
    public String alarmValue;                             //Alarm Value
    public Boolean alarmEnable;                           //Alarm Switch
    public SensorInfo(){
        thingID = "";
        thingType = "";
        sensorName = "";
        groupName = "";
        eventValue = new HashMap<String,String>();
        alarmValue = "";
        alarmEnable = false;
    }
}
