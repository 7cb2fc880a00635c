/*
 * Carries the fields of one validation request: the event, session and door, the tag that was read
 * and how it was read (tagType, scanType), and details of the terminal. The constructor takes
 * every field in the order they are declared. The boxed Integer fields (state, terminalId,
 * terminalBatteryLevel, eventType) can hold null; the int fields cannot.
 */
package pt.telnotec.accesscontrolapp.Models;

/**
 * The body of a validation request.
 */
public class AccessValidationInfo {
    public int eventId;
    public int sessionId;
    public int doorId;
    public String tagCode;
    public Integer state;
    public int tagType;
    public int scanType;
    public Integer terminalId;
    public String terminalSerialNumber;
    public Integer terminalBatteryLevel;
    public Integer eventType;
    public int appTypeId;

    public AccessValidationInfo(int eventId, int sessionId, int doorId, String tagCode, Integer state, int tagType, int scanType, Integer terminalId, String terminalSerialNumber, Integer terminalBatteryLevel, Integer eventType, int appTypeId) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.doorId = doorId;
        this.tagCode = tagCode;
        this.state = state;
        this.tagType = tagType;
        this.scanType = scanType;
        this.terminalId = terminalId;
        this.terminalSerialNumber = terminalSerialNumber;
        this.terminalBatteryLevel = terminalBatteryLevel;
        this.eventType = eventType;
        this.appTypeId = appTypeId;
    }
}
