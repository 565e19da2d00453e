/*
 * Writes and reads sensor events in the table that EventDBHelper creates, using its own copies of
 * the table and column names, which must stay equal to the helper's. insertEvent stores one row
 * per JSON element for a given thing and event type. getLastEventtimeStamp returns the newest
 * stored time for a thing, but no earlier than 30 days ago. getEvents returns a thing's events
 * newest first, either for a span of days or only the latest one.
 */
package com.quateria.aicontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class EventTable {
    //table
    public static final String TABLE_NAME = "eventtable";

    //key word
    public static final String KEY_ID="_id";

    public static final String DATETIME_COLUMN = "datetime";
    public static final String THINGID_COLUMN = "thing_id";
    public static final String THINGTYPE_COLUMN = "thing_type";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_VAL = "event_data";

    /**
     * Opened once per instance through its own helper, separate from the shared connection of
     * EventDBHelper.getDatabase.
     */
    private SQLiteDatabase eventDB;
    public EventTable(Context context){
        eventDB = new EventDBHelper(context).getWritableDatabase();
    }

    public void insertEvent(String thing_id,String thing_type,String event_type,JsonArray eventArray){
        String eventVal;
        Long eventTimeStamp;
        int i;
        JsonObject event_data;
        // Each array element must be a JSON object with "event" and "thingTime"; a missing key
        // makes Gson's get return null and the next call throws, leaving rows from earlier
        // elements already inserted, since each insert stands alone.
        for(i=0;i<eventArray.size();i++) {
            event_data = eventArray.get(i).getAsJsonObject();
            eventVal = event_data.get("event").getAsString();
            eventTimeStamp = event_data.get("thingTime").getAsLong();

            ContentValues eventRaw = new ContentValues();
            eventRaw.put(EventTable.DATETIME_COLUMN, eventTimeStamp);
            eventRaw.put(EventTable.THINGID_COLUMN, thing_id);
            eventRaw.put(EventTable.THINGTYPE_COLUMN, thing_type);
            eventRaw.put(EventTable.EVENT_TYPE, event_type);
            eventRaw.put(EventTable.EVENT_VAL, eventVal);

            eventDB.insert(EventTable.TABLE_NAME, null, eventRaw);
        }

    }

    //取得資料庫中,最後的時間,但最久取一個月
    public Long getLastEventtimeStamp(String thing_id,String thing_type,String event_type){
        String where = THINGID_COLUMN + "=? AND " +
                       THINGTYPE_COLUMN + "=? AND " + EVENT_TYPE + "=?";
        String[] whereArgs = {String.valueOf(thing_id), String.valueOf(thing_type), String.valueOf(event_type)};

        String[] selection = {"max(" + DATETIME_COLUMN+ ") as lastTime"};
        Cursor result = eventDB.query(TABLE_NAME,selection,where,whereArgs,null,null,null);

        result.moveToFirst();
        // 30 days in milliseconds is 2,592,000,000, computed in long because of the 1000l factor.
        long maxLasteventTime = System.currentTimeMillis()- 1000l*60*60*24*30;   //一個月前
        long lastEventTime = result.getLong(0);
        result.close();
        // The newest stored time is returned unless it is -1 or older than 30 days, in which case
        // the time 30 days ago is returned; with now at 3,000,000,000,000 a stored 100,000,000,000
        // yields 2,997,408,000,000.
        if (lastEventTime == -1)
            return  maxLasteventTime;
        else if (lastEventTime < maxLasteventTime)
            return maxLasteventTime;
        else
            return  lastEventTime;
    }

    public List<SensorEvent> getEvents(String thing_id,String thing_type,String event_type,int dayBefore){
        String whenStart = Long.toString(System.currentTimeMillis() - dayBefore*24*60*60*1000L);

        String where = THINGID_COLUMN + "=? AND " +
                        THINGTYPE_COLUMN + "=? AND " + EVENT_TYPE + "=?";
        String[] whereArgs = {String.valueOf(thing_id), String.valueOf(thing_type), String.valueOf(event_type)};

        String limit = null;
        // A positive dayBefore keeps rows newer than that many days, e.g. 2 moves the start
        // 172,800,000 ms back; zero or negative drops the time filter and, with the newest-first
        // order, LIMIT 1 returns only the latest event.
        if(dayBefore>0)
           where = where + " AND datetime>" + whenStart;
        else
        {
           limit = "1";   //recent event
        }

        String[] columnList={DATETIME_COLUMN,EVENT_VAL};
        String orderBy =  " datetime DESC";
        Cursor result = eventDB.query(TABLE_NAME, columnList, where,whereArgs,null,null,orderBy, limit);
        List<SensorEvent> tmpList = new ArrayList<SensorEvent>();

        while(result.moveToNext()){
            // Each row becomes a SensorEvent of its timestamp and event value, in descending time
            // order.
            tmpList.add(new SensorEvent(result.getLong(0),result.getString(1)));
        }
        result.close();
        return tmpList;
    }


}
