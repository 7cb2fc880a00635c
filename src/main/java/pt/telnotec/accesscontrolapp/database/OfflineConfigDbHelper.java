/*
 * Caches each event's offline configuration as Gson JSON in a SQLite table keyed by eventId, with
 * the Event object stored beside it in its own JSON column. saveOfflineConfig hashes every login
 * user's password before writing and replaces any earlier row for that event. Readers either list
 * the stored events or load one event's configuration and return one of its lists, and each list
 * getter reads and parses the whole config row again. Passwords come back as "salt:hash" strings,
 * to be checked with Utils.passwordMatches rather than compared directly.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.Models.OfflineConfig;
import pt.telnotec.accesscontrolapp.Models.SectorDoors;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.utils.Utils;

/**
 * Keeps each event's offline configuration, as the API sent it but with only a hash of each user's
 * password, in one row per event.
 */
public class OfflineConfigDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "offline_config.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "OfflineConfig";

    private final Gson gson = new Gson();

    public OfflineConfigDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both event and config are whole objects serialized to JSON text; eventId is the only
        // queried column, and as the primary key it keeps at most one row per event.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (eventId INTEGER PRIMARY KEY, event TEXT, config TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping on upgrade discards every cached configuration until it is saved again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Replaces the stored configuration of the event.
     */
    public void saveOfflineConfig(Event event, OfflineConfig config) {
        if (config.loginUsers != null) {
            for (LoginUser loginUser : config.loginUsers) {
                // The hash is written into the caller's LoginUser objects, so after this call the
                // passed config holds hashed passwords; each call draws a new random salt.
                loginUser.password = Utils.hashPassword(loginUser.password);
            }
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("eventId", event.eventId);
        values.put("event", gson.toJson(event));
        values.put("config", gson.toJson(config));
        // CONFLICT_REPLACE on the eventId key makes a second save for the same event overwrite the
        // first.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public List<Event> getEvents() {
        return getEvents(null, null);
    }

    public List<Event> getEventsByEventId(int eventId) {
        // Returns either an empty list or a list of one event, since eventId is the primary key.
        return getEvents("eventId = ?", new String[]{String.valueOf(eventId)});
    }

    private List<Event> getEvents(String selection, String[] selectionArgs) {
        List<Event> events = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // A null selection with null arguments selects every row, which is how getEvents() lists
        // all events.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"event"}, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            events.add(gson.fromJson(cursor.getString(0), Event.class));
        }
        cursor.close();
        db.close();
        return events;
    }

    /**
     * An empty configuration when none is stored for the event.
     */
    private OfflineConfig getOfflineConfig(int eventId) {
        OfflineConfig config = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"config"}, "eventId = ?", new String[]{String.valueOf(eventId)}, null, null, null);
        if (cursor.moveToFirst()) {
            config = gson.fromJson(cursor.getString(0), OfflineConfig.class);
        }
        cursor.close();
        db.close();
        // The no-row case gets these empty lists, so for an event never saved the getters below
        // return empty lists rather than failing on a null config.
        if (config == null) {
            config = new OfflineConfig();
            config.sessions = new ArrayList<>();
            config.doors = new ArrayList<>();
            config.sectorDoors = new ArrayList<>();
            config.loginUsers = new ArrayList<>();
        }
        return config;
    }

    public List<Session> getSessionsByEvent(int eventId) {
        return getOfflineConfig(eventId).sessions;
    }

    public List<Door> getDoorsByEvent(int eventId) {
        return getOfflineConfig(eventId).doors;
    }

    public List<LoginUser> getLoginUsersByEvent(int eventId) {
        return getOfflineConfig(eventId).loginUsers;
    }

    public List<SectorDoors> getSectorDoors(int eventId) {
        return getOfflineConfig(eventId).sectorDoors;
    }
}
