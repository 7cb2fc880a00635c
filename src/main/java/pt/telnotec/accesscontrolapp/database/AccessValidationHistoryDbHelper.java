/*
 * Stores the validation history in a local SQLite table, one row per validation with event, user,
 * tag, result texts, timestamp and photo. Every method opens the database, does one insert, query
 * or delete, and closes it again. The table also answers whether a read repeats one from the last
 * ten seconds, and it feeds LastReadingsActivity newest first.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import pt.telnotec.accesscontrolapp.Models.AccessValidationHistory;

/**
 * Every validation result shown on this device.
 */
public class AccessValidationHistoryDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "access_validation_history.db";
    /**
     * Raising this runs onUpgrade, which drops the table and all history.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "AccessValidationHistory";

    public AccessValidationHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id breaks ties between rows with the same timestamp when sorting.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, eventId INTEGER, username TEXT, tagCode TEXT, accessName TEXT, state INTEGER, name TEXT, status TEXT, statusMessage TEXT, timestamp INTEGER, photo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep nothing: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertAccessValidationHistory(int eventId, String username, String tagCode, String accessName, Integer state, String name, String status, String statusMessage, long timestamp, String photo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("username", username);
        values.put("tagCode", tagCode);
        values.put("accessName", accessName);
        // A null state or a null string is stored as SQL NULL.
        values.put("state", state);
        values.put("name", name);
        values.put("status", status);
        values.put("statusMessage", statusMessage);
        values.put("timestamp", timestamp);
        values.put("photo", photo);
        // insert returns -1 on failure instead of throwing; the returned row id is not used here.
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Whether the same tag was read with the same state and access name in the 10 seconds before
     * currentDate.
     */
    public boolean isDuplicateWithin10Seconds(String tagCode, Integer state, String accessName, long currentDate) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Example: currentDate 1,000,000 ms matches rows with a timestamp above 990,000, so a read
        // exactly 10 s earlier does not count. String.valueOf turns a null state into the text
        // "null", which no stored state equals.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"id"}, "tagCode = ? AND state = ? AND accessName = ? AND timestamp > ?", new String[]{tagCode, String.valueOf(state), accessName, String.valueOf(currentDate - 10000)}, null, null, null);
        // moveToFirst is true when at least one row matched.
        boolean duplicate = cursor.moveToFirst();
        cursor.close();
        db.close();
        return duplicate;
    }

    /**
     * The event's validations, newest first, without their photos.
     */
    public ArrayList<AccessValidationHistory> getAccessValidationHistoryByEventId(int eventId) {
        ArrayList<AccessValidationHistory> history = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Column indexes below follow this projection. id DESC puts the later-inserted of two rows
        // with equal timestamps first.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"tagCode", "accessName", "state", "name", "statusMessage", "timestamp"}, "eventId = ?", new String[]{String.valueOf(eventId)}, null, null, "timestamp DESC, id DESC");
        while (cursor.moveToNext()) {
            // The photo column is not selected, so each entry gets a null photo.
            history.add(new AccessValidationHistory(null, cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5)));
        }
        cursor.close();
        db.close();
        return history;
    }

    public void deleteAccessValidationHistoryByEventId(int eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes all of the event's rows, whichever user stored them.
        db.delete(TABLE_NAME, "eventId = ?", new String[]{String.valueOf(eventId)});
        db.close();
    }
}
