/*
 * Wraps the events in an ArrayList, which is Serializable whatever List the caller gave, so
 * ChooseEventActivity can read them from one intent extra.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventListBundle implements Serializable {
    public ArrayList<Event> eventsList;

    public EventListBundle(List<Event> eventsList) {
        this.eventsList = new ArrayList<>(eventsList);
    }
}
