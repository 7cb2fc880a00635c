/*
 * Keeps a local copy of the tickets of each event session so that barcodes can be looked up
 * without a network call. insertTicketsBulk writes a batch inside one transaction, replacing any
 * ticket already stored under the same barcode, event and session. getTicketByBarcode then finds
 * one ticket by that same triple. Each call opens and closes the database.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.OfflineTicket;

/**
 * The tickets of each session, as the offline sync fetched them.
 */
public class TicketDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tickets.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Tickets";

    public TicketDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is the triple, so one barcode can exist in several sessions, but only once per
        // session.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (barcode TEXT, eventId INTEGER, sessionId INTEGER, IdsessaoSector INTEGER, IdBilheteEstado INTEGER, validationText TEXT, PRIMARY KEY (barcode, eventId, sessionId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertTicketsBulk(List<OfflineTicket> tickets) {
        SQLiteDatabase db = this.getWritableDatabase();
        // One transaction covers the whole batch, so its rows become visible together; if an
        // insert throws, endTransaction runs without setTransactionSuccessful and every row of the
        // batch is rolled back.
        db.beginTransaction();
        try {
            for (OfflineTicket ticket : tickets) {
                ContentValues values = new ContentValues();
                values.put("barcode", ticket.barcode);
                values.put("eventId", ticket.eventId);
                values.put("sessionId", ticket.sessionId);
                values.put("IdsessaoSector", ticket.IdsessaoSector);
                values.put("IdBilheteEstado", ticket.IdBilheteEstado);
                values.put("validationText", ticket.validationText);
                // Re-syncing a session replaces each stored ticket with its newest state and
                // sector instead of failing on the key.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closing in finally runs on both the commit path and the rollback path.
            db.close();
        }
    }

    /**
     * Returns null when the session has no ticket with this barcode.
     */
    public OfflineTicket getTicketByBarcode(String barcode, int eventId, int sessionId) {
        OfflineTicket ticket = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"IdsessaoSector", "IdBilheteEstado", "validationText"}, "barcode = ? AND eventId = ? AND sessionId = ?", new String[]{barcode, String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);
        if (cursor.moveToFirst()) {
            // The key fields come from the arguments and the rest from the row, since the query
            // selects only the three non-key columns.
            ticket = new OfflineTicket(barcode, eventId, sessionId);
            ticket.IdsessaoSector = cursor.getInt(0);
            ticket.IdBilheteEstado = cursor.getInt(1);
            ticket.validationText = cursor.getString(2);
        }
        cursor.close();
        db.close();
        return ticket;
    }
}
