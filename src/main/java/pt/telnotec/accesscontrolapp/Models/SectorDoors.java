/*
 * Links a sector id to a door id. isDoorOfSector scans a list of such links in order and returns
 * at the first match.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.util.List;

/**
 * One door that a sector's tickets may use.
 */
public class SectorDoors {
    public int IdsessaoSector;
    public int doorId;

    /**
     * An empty list gives false. A null list throws, and a null door throws once an entry matches
     * the sector.
     */
    public static boolean isDoorOfSector(List<SectorDoors> sectorDoors, int IdsessaoSector, Door door) {
        for (SectorDoors sectorDoor : sectorDoors) {
            if (sectorDoor.IdsessaoSector == IdsessaoSector && sectorDoor.doorId == door.doorId) {
                return true;
            }
        }
        return false;
    }
}
