/*
 * Holds one validation as shown in the device history. AccessValidationHistoryDbHelper builds
 * these from its table with photo left null, and LastReadingsActivity turns timestamp, tagCode,
 * name, accessName and statusMessage into one list row.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class AccessValidationHistory implements Serializable {
    public String photo;
    public String tagCode;
    public String accessName;
    public Integer state;
    public String name;
    public String statusMessage;
    public long timestamp;

    public AccessValidationHistory(String photo, String tagCode, String accessName, Integer state, String name, String statusMessage, long timestamp) {
        this.photo = photo;
        this.tagCode = tagCode;
        this.accessName = accessName;
        this.state = state;
        this.name = name;
        this.statusMessage = statusMessage;
        this.timestamp = timestamp;
    }
}
