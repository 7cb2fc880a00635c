/*
 * Describes one event as listed after login. It is Serializable, so activities pass it as an
 * intent extra, and it is also saved as JSON in preferences.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Event implements Serializable {
    public int eventId;
    public String eventName;
    public boolean controlWristbands;
    public boolean controlAccreditations;
    public boolean canInsertTicket;
    public String photo;
}
