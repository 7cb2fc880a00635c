/*
 * Keeps a second SQLite store of OfflineValidRead objects, with the same columns and key as
 * AccessRecordDBHelper but in its own database file and table. Records arrive one at a time
 * through insertRecord and are read back per event and session through fixed column positions. The
 * same event and session filter drives CSV export and deletion. Each method gets the database from
 * the helper and closes it on its normal path. There are no update methods, so a stored row
 * changes only by being replaced through an insert.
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
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class LocalAccessRecordDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "local_access_records.db";
    /**
     * A higher version makes onUpgrade drop LocalAccessRecords and every row in it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "LocalAccessRecords";

    public LocalAccessRecordDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getAllRecords reads these columns by position (0 = barcode, 12 = synced), so adding or
        // moving a column means changing the cursor indices below.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (barcode TEXT, eventId INTEGER, sessionId INTEGER, doorId INTEGER, doorIdCMS INTEGER, IdsessaoSector INTEGER, nin INTEGER, Dtin INTEGER, nout INTEGER, DtOut INTEGER, IdBilheteEstado INTEGER, doorName TEXT, synced INTEGER, PRIMARY KEY (barcode, eventId, sessionId))";
        db.execSQL(CREATE_TABLE);

        // Create indexes
        db.execSQL("CREATE INDEX idx_event_session ON " + TABLE_NAME + " (eventId, sessionId);");
        // Unlike AccessRecordDBHelper, there is no index on synced alone.
        db.execSQL("CREATE INDEX idx_event_session_synced ON " + TABLE_NAME + " (eventId, sessionId, synced);");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs on every open, before onCreate or onUpgrade.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Writes one row and closes the database on each call, so every insert opens it again. REPLACE
     * overwrites the row with the same barcode in this event and session.
     */
    public void insertRecord(OfflineValidRead record, Integer eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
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
        // eventId comes from the parameter, not the record, while sessionId comes from the record.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Returns an empty list when nothing matches. Column 1 (eventId) is not read back into the
     * objects.
     */
    public List<OfflineValidRead> getAllRecords(int eventId, int sessionId) {
        List<OfflineValidRead> recordList = new ArrayList<>();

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
                recordList.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordList;
    }

    /**
     * Removes all rows of that event and session, synced or not, and leaves other sessions
     * untouched.
     */
    public void deleteRecordsByEventAndSession(int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)});
        db.close();
    }

    /**
     * Writes into the same Exports folder as AccessRecordDBHelper.exportToCSV, so passing the same
     * file name overwrites the other helper's export.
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
            file.createNewFile();

            FileWriter writer = new FileWriter(file);
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);

            // No rows means no header either: the file is left empty and the method still returns
            // true.
            if (cursor != null && cursor.moveToFirst()) {
                String[] columnNames = cursor.getColumnNames();
                writer.append(TextUtils.join(",", columnNames));
                writer.append("\n");

                do {
                    List<String> values = new ArrayList<>();
                    for (String columnName : columnNames) {
                        int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                        // Integer columns come back as decimal text, and a NULL column passes null
                        // to Utils.csvValue.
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
}
