/*
 * Describes a session of an event and whether reentry is allowed. The constructors set only the
 * ids, leaving sessionName null and reentry false, and Session(eventId) leaves sessionId 0.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Session implements Serializable {
    public int sessionId;
    public String sessionName;
    public int eventId;
    public boolean reentry;

    public Session(int eventId) {
        this.eventId = eventId;
    }

    public Session(int eventId, int sessionId) {
        this.eventId = eventId;
        this.sessionId = sessionId;
    }
}
