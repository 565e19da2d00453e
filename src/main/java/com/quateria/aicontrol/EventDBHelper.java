/*
 * Opens the app's SQLite event store and creates its single events table, whose columns hold a
 * timestamp, a thing id, a thing type, an event type and an optional event value. Callers either
 * use the static getDatabase, which keeps one shared open connection, or build a helper and open
 * it themselves.
 */
package com.quateria.aicontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "eventdata.db";
    public static final int VERSION = 1;

    // Table
    public static final String TABLE_NAME = "eventtable";

    // key word
    public static final String KEY_ID = "_id";
    public static final String DATETIME_COLUMN = "datetime";
    public static final String THINGID_COLUMN = "thing_id";
    public static final String THINGTYPE_COLUMN = "thing_type";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_VAL = "event_data";

    /**
     * Shared connection handed out by getDatabase; it is replaced whenever it is null or has been
     * closed.
     */
    private static SQLiteDatabase database; // 資料庫物件

    // 建構子
    public EventDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    // 其他類別需要透過此方法取得資料庫物件 ,變成以Singleton 方式繼承，只會有一個DB instance
    public static SQLiteDatabase getDatabase(Context context) {
        // A closed connection is reopened through a fresh helper, so a caller that closed the
        // shared object still gets a usable one on the next call.
        if(database == null || !database.isOpen()){
           database = new EventDBHelper(context).getWritableDatabase();
        }

        return database;
    }

    // 建立應用程式需要的資料表格
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The event value is the only nullable column; _id is filled by AUTOINCREMENT.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE "+TABLE_NAME+" ("+
                    EventDBHelper.KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    EventDBHelper.DATETIME_COLUMN+" TIMESTAMP NOT NULL, "+
                    EventDBHelper.THINGID_COLUMN+" TEXT NOT NULL, "+
                    EventDBHelper.THINGTYPE_COLUMN+" TEXT NOT NULL, "+
                    EventDBHelper.EVENT_TYPE+" TEXT NOT NULL, "+
                    EventDBHelper.EVENT_VAL+" TEXT)";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored events: the table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
        onCreate(db);
    }


}
