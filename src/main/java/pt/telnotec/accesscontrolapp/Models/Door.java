package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Door implements Serializable {
    public int doorId;
    public int doorIdCMS;
    public int eventId;
    public String doorLabel;
    // #rrggbb, the toolbar colour of the validation screen
    public String doorColor;
    public String doorShortDesc;
}
