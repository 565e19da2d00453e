/*
 * Holds one sensor reading and formats its timestamp once into date and time strings. It offers
 * the value parsed as int or float, with 0 when parsing fails, and orders events newest first.
 */
package com.quateria.aicontrol;

import android.os.Build;
import android.text.format.DateFormat;

import java.util.Date;

public class SensorEvent implements Comparable<SensorEvent> {
    private Long eventTimestamp;
    private String strDate;
    private String strTime;
    private String eventVal;
    public SensorEvent(Long timestamp, String value) {
        eventTimestamp = timestamp;
        strDate = android.text.format.DateFormat.format("yyyy/MM/dd", new java.util.Date(timestamp)).toString();
        // Android's DateFormat read the hour letters differently before API 18, so the pattern is
        // chosen by version to show a 24-hour clock.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            strTime = android.text.format.DateFormat.format("kk:mm:ss", new java.util.Date(timestamp)).toString();
        } else {
            strTime = android.text.format.DateFormat.format("HH:mm:ss", new java.util.Date(timestamp)).toString();
        }
        eventVal = value;
    }
    public String getDate(){
        return strDate;
    }
    public String getTime(){
        return strTime;
    }
    public String getEventVal(){
        return eventVal;
    }
    public int getValasInt(){
        int tmpValue=0;
        // A value that is not an integer, such as "12.5" or "on", yields 0, the same as a reading
        // of zero.
        try{
            tmpValue = Integer.parseInt(eventVal);
        }catch (NumberFormatException e){
        }
        return tmpValue;
    }
    public Float getValasFloat(){
        Float tmpValue=0.0f;
        try{
            tmpValue = Float.parseFloat(eventVal);
        }catch (NumberFormatException e){
        }
        return tmpValue;
    }

    @Override
    public int compareTo(SensorEvent compareSensorEvent) {
        // The operands are swapped so larger timestamps sort first: this event at 1000 against one
        // at 2000 returns a positive number, placing this event after the newer one.
        return compareSensorEvent.eventTimestamp.compareTo(eventTimestamp);
    }
}
