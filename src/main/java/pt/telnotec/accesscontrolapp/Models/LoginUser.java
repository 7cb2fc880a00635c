/*
 * Holds one user's credentials, access level and event, as listed in an event's OfflineConfig.
 */
package pt.telnotec.accesscontrolapp.Models;

public class LoginUser {
    public String username;
    public String password;
    public int accessLevel;
    public int eventId;
}
