package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * What ValidationActivity validates for: the event, session and door chosen.
 */
public class ValidationBundle implements Serializable {
    public Event event;
    public String accessName;
    public Session session;
    public Door door;

    public ValidationBundle(Event event, String accessName, Session session, Door door) {
        this.event = event;
        this.accessName = accessName;
        this.session = session;
        this.door = door;
    }
}
