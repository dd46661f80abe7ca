/*
 * Stores pending telemetry events and the device id in a SQLite file, with one shared helper per
 * process. The events table keeps each event's JSON text under an integer rowid, and the ids table
 * keeps the generated device id. The writable database is opened once in the constructor and
 * reused by every method.
 */
package app.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class TelemetryDatabase extends SQLiteOpenHelper {

    private static TelemetryDatabase instance;
    private SQLiteDatabase database;

    private TelemetryDatabase(Context context) {
        super(context, "pellatro_telemetry.db", null, 5);
        database = getWritableDatabase();
    }

    /**
     * The context passed on the first call is the one kept, and later calls ignore their argument.
     */
    public static TelemetryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TelemetryDatabase(context);
        }
        return instance;
    }

    /**
     * Walks every row and keeps the last one seen, returning null when the table is empty.
     */
    public String getUniqueId() {
        String uniqId = null;
        Cursor cursor = database.rawQuery("SELECT * FROM ids", null);
        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                uniqId = cursor.getString(cursor.getColumnIndex("uniq_id"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uniqId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table events (" +
                "rowid integer primary key," +
                "event" +
                ")");
        db.execSQL("create table ids (uniq_id)");
    }

    /**
     * Any version change drops both tables and recreates them. Queued events and the stored device
     * id are lost, so Telemetry generates a new id on its next start.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS ids");
        db.execSQL("create table events (" +
                "rowid integer primary key," +
                "event" +
                ")");
        db.execSQL("create table ids (uniq_id)");
    }

    public void saveUniqueId(String uuid) {
        ContentValues values = new ContentValues();
        values.put("uniq_id", uuid);
        database.insertWithOnConflict("ids", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveEvent(TelemetryEvent event) {
        ContentValues values = new ContentValues();
        values.put("event", event.toJsonString());
        // The rowid is not set here, so SQLite assigns a new one and every call adds a row.
        database.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<EventRecord> getEvents() {
        Cursor cursor = database.rawQuery("SELECT * FROM events", null);
        if (cursor != null && cursor.getCount() != 0) {
            List<EventRecord> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                EventRecord eventRecord = new EventRecord(cursor.getInt(cursor.getColumnIndex("rowid")), cursor.getString(cursor.getColumnIndex("event")));
                list.add(eventRecord);
            }
            cursor.close();
            return list;
        }
        if (cursor != null) {
            cursor.close();
        }
        return new ArrayList<>();
    }

    /**
     * Deletes one row per statement, and a record whose rowid is already gone changes nothing.
     */
    public void deleteEvents(List<EventRecord> events) {
        for (EventRecord e : events) {
            String delete = "delete from events where rowid = " + e.getRowId();
            database.execSQL(delete);
        }
    }
}
