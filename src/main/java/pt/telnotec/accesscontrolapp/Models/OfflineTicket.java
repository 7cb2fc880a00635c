/*
 * Holds a ticket for offline checks. It is also the request body InsertTicketActivity sends, built
 * with only barcode, eventId and sessionId.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.util.List;

public class OfflineTicket {
    public String barcode;
    public int eventId;
    public int sessionId;
    public int IdsessaoSector;
    public int IdBilheteEstado;
    public String validationText;

    public OfflineTicket(String barcode, int eventId, int sessionId) {
        this.barcode = barcode;
        this.eventId = eventId;
        this.sessionId = sessionId;
    }

    /**
     * The ticket may pass only when some SectorDoors pair links its IdsessaoSector to the door's
     * doorId.
     */
    public boolean isAValidTicketForSectorDoor(List<SectorDoors> sectorDoors, Door door) {
        return SectorDoors.isDoorOfSector(sectorDoors, IdsessaoSector, door);
    }
}
