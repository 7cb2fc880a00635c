/*
 * Holds what a login returns: the token, the user's access level and their events.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.util.List;

public class LoginResult {
    public String token;
    public int accessLevel;
    public List<Event> eventsList;
}
