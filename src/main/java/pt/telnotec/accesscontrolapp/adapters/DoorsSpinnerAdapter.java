/*
 * Shows doors in a spinner under the door prompt, labelled by doorLabel. Door i of the list sits
 * at position i + 1.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.R;

public class DoorsSpinnerAdapter extends PromptSpinnerAdapter<Door> {

    public DoorsSpinnerAdapter(Context context, List<Door> doors) {
        super(context, R.string.chooseSpinnerDoor, doors);
    }

    @Override
    protected String getLabel(Door door) {
        return door.doorLabel;
    }
}
