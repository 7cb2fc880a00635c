/*
 * Holds one row of the offline read counts: a door's name with its entrance and exit totals, all
 * set by the constructor.
 */
package pt.telnotec.accesscontrolapp.Models;

public class OfflineDoorsReadCounts {
    public String doorName;
    public int entrances;
    public int exits;

    public OfflineDoorsReadCounts(String doorName, int entrances, int exits) {
        this.doorName = doorName;
        this.entrances = entrances;
        this.exits = exits;
    }
}
