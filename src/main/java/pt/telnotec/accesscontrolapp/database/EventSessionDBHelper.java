/*
 * Stores, for each event and session pair, the time in ms of the last successful offline-reads
 * sync, in its own SQLite file with one row per pair. get answers 0 for a pair never stored.
 * updateOrInsert overwrites the row of an existing pair, so the table never holds two rows for one
 * pair. Each call opens and closes the database itself.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pt.telnotec.accesscontrolapp.Models.EventSessionDb;

/**
 * When the offline reads of each event and session were last synced.
 */
public class EventSessionDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "event_sessions.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "EventSessions";

    public EventSessionDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key is what makes CONFLICT_REPLACE in updateOrInsert act as an
        // upsert on the (eventId, sessionId) pair.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (eventId INTEGER, sessionId INTEGER, lastSyncOfflineReads INTEGER, PRIMARY KEY (eventId, sessionId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump drops every stored sync time, so every session then counts as never
        // synced.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Never null: a session with no row was never synced (0).
     */
    public EventSessionDb get(int eventId, int sessionId) {
        EventSessionDb eventSessionDb = new EventSessionDb(eventId, sessionId, 0);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"lastSyncOfflineReads"}, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);
        if (cursor.moveToFirst()) {
            // The primary key allows at most one row, so only the first row is read.
            eventSessionDb.lastSyncOfflineReads = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return eventSessionDb;
    }

    public void updateOrInsert(EventSessionDb eventSessionDb) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("eventId", eventSessionDb.eventId);
        values.put("sessionId", eventSessionDb.sessionId);
        values.put("lastSyncOfflineReads", eventSessionDb.lastSyncOfflineReads);
        // A row with the same eventId and sessionId is replaced instead of failing; for example,
        // storing (7, 2, 1000) and then (7, 2, 5000) leaves one row holding 5000.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }
}
