/*
 * Holds the credentials and login type sent to log in; the constructor sets all three public
 * fields.
 */
package pt.telnotec.accesscontrolapp.Models;

public class LoginInfo {
    public String username;
    public String password;
    public String type;

    public LoginInfo(String username, String password, String type) {
        this.username = username;
        this.password = password;
        this.type = type;
    }
}
