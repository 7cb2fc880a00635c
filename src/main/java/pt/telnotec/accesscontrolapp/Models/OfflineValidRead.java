/*
 * Records the reads of one ticket in a session at a door. Comparing the times Dtin and DtOut tells
 * whether the holder is inside, and synced marks whether the record has been sent. Sector checks
 * go through SectorDoors.isDoorOfSector, as in OfflineTicket.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.util.List;

/**
 * The entrances and exits of one ticket in a session.
 */
public class OfflineValidRead {
    public String barcode;
    public int sessionId;
    public int doorId;
    public int doorIdCMS;
    public int IdsessaoSector;
    public int nin;
    public long Dtin;
    public int nout;
    public long DtOut;
    public String doorName;
    public int IdBilheteEstado;
    public boolean synced;

    /**
     * Leaves every field at its default: 0, null or false.
     */
    public OfflineValidRead() {
    }

    public OfflineValidRead(String barcode, int sessionId, int doorId, int doorIdCMS, int IdsessaoSector, int nin, long Dtin, int nout, long DtOut, String doorName, int IdBilheteEstado, boolean synced) {
        this.barcode = barcode;
        this.sessionId = sessionId;
        this.doorId = doorId;
        this.doorIdCMS = doorIdCMS;
        this.IdsessaoSector = IdsessaoSector;
        this.nin = nin;
        this.Dtin = Dtin;
        this.nout = nout;
        this.DtOut = DtOut;
        this.doorName = doorName;
        this.IdBilheteEstado = IdBilheteEstado;
        this.synced = synced;
    }

    /**
     * 1 when the last read was an entrance (inside), 0 otherwise (outside).
     */
    public int getCurrentState() {
        // Ties count as outside. With Dtin equal to DtOut, including both 0, the state is 0.
        // Example: Dtin 5000 and DtOut 3000 give 1.
        return Dtin > DtOut ? 1 : 0;
    }

    /**
     * True only when a SectorDoors entry pairs this record's IdsessaoSector with door.doorId.
     */
    public boolean isAValidTicketForSectorDoor(List<SectorDoors> sectorDoors, Door door) {
        return SectorDoors.isDoorOfSector(sectorDoors, IdsessaoSector, door);
    }
}
