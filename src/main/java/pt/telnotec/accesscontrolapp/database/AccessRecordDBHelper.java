/*
 * Persists OfflineValidRead objects in a SQLite table keyed by barcode, event id and session id.
 * Bulk inserts, bulk updates and synced-flag updates each run inside a single transaction. Reads
 * filter by event and session and rebuild objects from fixed column positions, returning a list, a
 * barcode map or a single row. The same filter drives CSV export to external storage and deletion.
 * The methods get the database from the helper and close it on their normal path, so each call
 * reopens the file. On writes the event id always comes from the caller's parameter, and reads
 * never copy the eventId column back into the objects.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class AccessRecordDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "access_records.db";
    /**
     * Raising this value makes onUpgrade drop the table, losing every stored row, including
     * unsynced ones.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "AccessRecords";

    /**
     * Nothing is opened here; SQLiteOpenHelper creates the file and runs onCreate on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public AccessRecordDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Reads below go by column position in this order (0 = barcode, 1 = eventId, 12 = synced),
        // so adding or moving a column means changing every cursor index. The key is barcode
        // with event and session.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (barcode TEXT, eventId INTEGER, sessionId INTEGER, doorId INTEGER, doorIdCMS INTEGER, IdsessaoSector INTEGER, nin INTEGER, Dtin INTEGER, nout INTEGER, DtOut INTEGER, IdBilheteEstado INTEGER, doorName TEXT, synced INTEGER, PRIMARY KEY (barcode, eventId, sessionId))";
        db.execSQL(CREATE_TABLE);

        // Create indexes
        db.execSQL("CREATE INDEX idx_event_session ON " + TABLE_NAME + " (eventId, sessionId);");
        db.execSQL("CREATE INDEX idx_synced ON " + TABLE_NAME + " (synced);");
        // The composite index covers queries filtering on event, session and synced together; the
        // queries shown here filter only on event and session, or add barcode.
        db.execSQL("CREATE INDEX idx_event_session_synced ON " + TABLE_NAME + " (eventId, sessionId, synced);");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate or onUpgrade, so write-ahead logging is
        // on for each connection and readers can proceed while a write transaction is open.
        super.onConfigure(db);
        // Enable write-ahead logging
        db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every stored record, synced or not, before recreating an empty table and its
        // indexes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * All rows go in one transaction, so if any insert throws, endTransaction runs without
     * setTransactionSuccessful and the whole batch is rolled back. An empty list commits nothing.
     * Every row gets the eventId parameter, so a batch always lands in one event, while sessionId
     * comes from each record.
     */
    public void insertRecordsBulk(List<OfflineValidRead> records, int eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (OfflineValidRead record : records) {
                insertRecordDb(db, record, eventId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closing here means the next call on this helper opens the database again.
            db.close();
        }
    }

    private void insertRecordDb(SQLiteDatabase db, OfflineValidRead record, Integer eventId) {
        ContentValues values = new ContentValues();
        values.put("barcode", record.barcode);
        values.put("eventId", eventId);
        values.put("sessionId", record.sessionId);
        values.put("doorId", record.doorId);
        values.put("doorIdCMS", record.doorIdCMS);
        values.put("IdsessaoSector", record.IdsessaoSector);
        values.put("nin", record.nin);
        values.put("Dtin", record.Dtin);
        values.put("nout", record.nout);
        values.put("DtOut", record.DtOut);
        values.put("IdBilheteEstado", record.IdBilheteEstado);
        values.put("doorName", record.doorName);
        values.put("synced", record.synced ? 1 : 0);
        // REPLACE removes the row with the same barcode in this event and session before
        // inserting.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rewrites existing rows in one transaction. A record whose barcode, event and session match
     * no row changes nothing and, unlike insertRecordsBulk, is not inserted.
     */
    public void updateRecordsBulk(List<OfflineValidRead> records, int eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (OfflineValidRead record : records) {
                updateRecordDb(db, record, eventId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Barcode is left out of the values and used only in the WHERE clause, and eventId and
     * sessionId are set to the same values they are matched on, so the key of a row never changes
     * here. Example: a record with barcode A1 and session 3, with eventId 7, touches only row (A1,
     * 7, 3).
     */
    private void updateRecordDb(SQLiteDatabase db, OfflineValidRead record, Integer eventId) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("sessionId", record.sessionId);
        values.put("doorId", record.doorId);
        values.put("doorIdCMS", record.doorIdCMS);
        values.put("IdsessaoSector", record.IdsessaoSector);
        values.put("nin", record.nin);
        values.put("Dtin", record.Dtin);
        values.put("nout", record.nout);
        values.put("DtOut", record.DtOut);
        values.put("IdBilheteEstado", record.IdBilheteEstado);
        values.put("doorName", record.doorName);
        values.put("synced", record.synced ? 1 : 0);
        db.update(TABLE_NAME, values, "barcode = ? AND eventId = ? AND sessionId = ?", new String[]{record.barcode, String.valueOf(eventId), String.valueOf(record.sessionId)});
    }

    /**
     * Sets only the synced column for each barcode of one event and session, and barcodes with no
     * row are skipped without error. All updates share one transaction, so the batch commits or
     * rolls back together.
     */
    public void updateSyncedStatusBulk(List<String> barcodes, int eventId, int sessionId, boolean synced) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues serves every barcode, since only the WHERE arguments change per
            // row.
            ContentValues values = new ContentValues();
            values.put("synced", synced ? 1 : 0);
            for (String barcode : barcodes) {
                db.update(TABLE_NAME, values, "barcode = ? AND eventId = ? AND sessionId = ?", new String[]{barcode, String.valueOf(eventId), String.valueOf(sessionId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns an empty list, never null, when the event and session have no rows.
     */
    public List<OfflineValidRead> getAllRecords(int eventId, int sessionId) {
        List<OfflineValidRead> recordList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Null columns selects every column in table order, which the fixed indices below depend
        // on.
        Cursor cursor = db.query(TABLE_NAME, null, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                OfflineValidRead record = new OfflineValidRead();
                record.barcode = cursor.getString(0);
                // Index 1 (eventId) is skipped, so the returned object gets no event id from this
                // row.
                record.sessionId = cursor.getInt(2);
                record.doorId = cursor.getInt(3);
                record.doorIdCMS = cursor.getInt(4);
                record.IdsessaoSector = cursor.getInt(5);
                record.nin = cursor.getInt(6);
                record.Dtin = cursor.getLong(7);
                record.nout = cursor.getInt(8);
                record.DtOut = cursor.getLong(9);
                record.IdBilheteEstado = cursor.getInt(10);
                record.doorName = cursor.getString(11);
                // Any stored value other than 1 reads as false.
                record.synced = cursor.getInt(12) == 1;
                recordList.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordList;
    }

    /**
     * Keyed by barcode. Because barcode, event and session are the primary key, no row overwrites
     * another in the map.
     */
    public HashMap<String, OfflineValidRead> getAllRecordsInHashMap(int eventId, int sessionId) {
        HashMap<String, OfflineValidRead> recordList = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                OfflineValidRead record = new OfflineValidRead();
                record.barcode = cursor.getString(0);
                record.sessionId = cursor.getInt(2);
                record.doorId = cursor.getInt(3);
                record.doorIdCMS = cursor.getInt(4);
                record.IdsessaoSector = cursor.getInt(5);
                record.nin = cursor.getInt(6);
                record.Dtin = cursor.getLong(7);
                record.nout = cursor.getInt(8);
                record.DtOut = cursor.getLong(9);
                record.IdBilheteEstado = cursor.getInt(10);
                record.doorName = cursor.getString(11);
                record.synced = cursor.getInt(12) == 1;
                recordList.put(record.barcode, record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordList;
    }

    /**
     * Returns null when no row matches. The primary key allows at most one match, so only the
     * first row is read.
     */
    public OfflineValidRead getRecordByBarcode(String barcode, int eventId, int sessionId) {
        SQLiteDatabase db = this.getReadableDatabase();
        OfflineValidRead record = null;

        Cursor cursor = db.query(
                TABLE_NAME,
                null, // all columns
                "barcode = ? AND eventId = ? AND sessionId = ?",
                new String[]{barcode, String.valueOf(eventId), String.valueOf(sessionId)},
                null,
                null,
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                record = new OfflineValidRead();
                record.barcode = cursor.getString(0);
                record.sessionId = cursor.getInt(2);
                record.doorId = cursor.getInt(3);
                record.doorIdCMS = cursor.getInt(4);
                record.IdsessaoSector = cursor.getInt(5);
                record.nin = cursor.getInt(6);
                record.Dtin = cursor.getLong(7);
                record.nout = cursor.getInt(8);
                record.DtOut = cursor.getLong(9);
                record.IdBilheteEstado = cursor.getInt(10);
                record.doorName = cursor.getString(11);
                record.synced = cursor.getInt(12) == 1;
            }
            cursor.close();
        }
        db.close();
        return record;
    }

    /**
     * Writes the rows of one event and session to csvFileName in the BlueCAfullCAO/Exports folder
     * under the external storage root. An existing file of that name is overwritten, because
     * FileWriter truncates it. Returns true after writing and false only on IOException.
     */
    public boolean exportToCSV(int eventId, int sessionId, String csvFileName) {
        String downloadFolderPath = Environment.getExternalStorageDirectory().getPath();
        downloadFolderPath += "/BlueCAfullCAO/Exports";

        File directory = new File(downloadFolderPath);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory, csvFileName);

        try {
            // createNewFile does nothing when the file already exists; the FileWriter below
            // empties it either way.
            file.createNewFile();

            FileWriter writer = new FileWriter(file);
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);

            // The header is written only when a row exists, so an empty result leaves an empty
            // file and still returns true.
            if (cursor != null && cursor.moveToFirst()) {
                String[] columnNames = cursor.getColumnNames();
                // Column names are joined as they are, without passing through Utils.csvValue like
                // the values.
                writer.append(TextUtils.join(",", columnNames));
                writer.append("\n");

                do {
                    List<String> values = new ArrayList<>();
                    for (String columnName : columnNames) {
                        int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                        // getString returns integer columns as decimal text (synced 1 becomes
                        // "1"), and a SQL NULL passes null to Utils.csvValue.
                        String value = cursor.getString(columnIndex);
                        values.add(Utils.csvValue(value));
                    }
                    writer.append(TextUtils.join(",", values));
                    writer.append("\n");
                } while (cursor.moveToNext());
            }
            cursor.close();

            writer.flush();
            writer.close();
            db.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every row of that event and session in one statement, whatever its synced state;
     * other sessions of the same event stay.
     */
    public void deleteRecordsByEventAndSession(int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)});
        db.close();
    }
}
