package pt.telnotec.accesscontrolapp.Models;

public class EventSessionDb {
    public int eventId;
    public int sessionId;
    // epoch ms of the last offline reads sync, 0 = never synced
    public long lastSyncOfflineReads;

    public EventSessionDb(int eventId, int sessionId, long lastSyncOfflineReads) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.lastSyncOfflineReads = lastSyncOfflineReads;
    }
}
