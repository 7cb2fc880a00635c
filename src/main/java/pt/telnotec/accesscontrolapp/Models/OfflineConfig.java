package pt.telnotec.accesscontrolapp.Models;

import java.util.List;

/**
 * An event's configuration for working offline, as the API sends it.
 */
public class OfflineConfig {
    public List<Session> sessions;
    public List<Door> doors;
    public List<SectorDoors> sectorDoors;
    public List<LoginUser> loginUsers;
}
