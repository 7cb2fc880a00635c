/*
 * Holds the answer to one validation: who the holder is, the ticket state and status, which beep
 * and LED to use, and the texts and colours to show. It has two constructors: a full one that
 * leaves profileLabel, colorBack and colorText null, and a copy constructor that can drop the
 * photo.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class AccessValidationResult implements Serializable {
    public String name;
    public String photo;
    public Integer type;
    public String siTicketId;
    public String ticketState;
    public String status;
    public Integer beepTypeId;
    public Integer ledTypeId;
    public String message;
    public String extraText;
    public String extraText2;
    public String profileLabel;
    public String colorBack;
    public String colorText;

    /**
     * Sets eleven of the fourteen fields; profileLabel, colorBack and colorText stay null until
     * something assigns them.
     */
    public AccessValidationResult(String name, String photo, Integer type, String siTicketId, String ticketState, String status, Integer beepTypeId, Integer ledTypeId, String message, String extraText, String extraText2) {
        this.name = name;
        this.photo = photo;
        this.type = type;
        this.siTicketId = siTicketId;
        this.ticketState = ticketState;
        this.status = status;
        this.beepTypeId = beepTypeId;
        this.ledTypeId = ledTypeId;
        this.message = message;
        this.extraText = extraText;
        this.extraText2 = extraText2;
    }

    /**
     * A copy to log, without the photo unless asked for. A null result gives an empty copy.
     */
    public AccessValidationResult(AccessValidationResult from, boolean withPhoto) {
        // A null source leaves every field at null, so callers get an object instead of null.
        if (from != null) {
            name = from.name;
            // With withPhoto false the copy has no photo. With withPhoto true the same String
            // reference is shared, not duplicated.
            photo = withPhoto ? from.photo : null;
            type = from.type;
            siTicketId = from.siTicketId;
            ticketState = from.ticketState;
            status = from.status;
            beepTypeId = from.beepTypeId;
            ledTypeId = from.ledTypeId;
            message = from.message;
            extraText = from.extraText;
            extraText2 = from.extraText2;
            profileLabel = from.profileLabel;
            colorBack = from.colorBack;
            colorText = from.colorText;
        }
    }
}
