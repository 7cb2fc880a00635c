/*
 * Holds an event's sessions and doors, and whether a new session may be added.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.util.List;

public class SessionsDoorsResponse {
    public List<Session> sessions;
    public List<Door> doors;
    public boolean canAddSession;
}
