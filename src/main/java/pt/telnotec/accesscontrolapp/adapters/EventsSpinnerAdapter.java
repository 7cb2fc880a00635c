/*
 * Shows events in a spinner under the event prompt, labelled by eventName. Event i of the list
 * sits at position i + 1.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;

public class EventsSpinnerAdapter extends PromptSpinnerAdapter<Event> {

    public EventsSpinnerAdapter(Context context, List<Event> events) {
        super(context, R.string.chooseSpinnerEvent, events);
    }

    @Override
    protected String getLabel(Event event) {
        return event.eventName;
    }
}
