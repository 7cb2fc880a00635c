/*
 * Builds spinners that open on a prompt row. The constructor inserts a null item before the
 * caller's items. getView labels position 0 with the prompt text and every other position through
 * the subclass's getLabel, and dropdown rows reuse the same view.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A spinner adapter whose position 0 is a prompt row (a null item): item i of the list stands at
 * position i + 1.
 */
public abstract class PromptSpinnerAdapter<T> extends ArrayAdapter<T> {

    private final String prompt;

    public PromptSpinnerAdapter(Context context, int promptRes, List<T> items) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.prompt = context.getString(promptRes);
        // The null has to go first so that position 0 is the prompt; getLabel is never called for
        // it.
        add(null);
        addAll(items);
    }

    protected abstract String getLabel(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused convertView is cast straight to TextView, which works because every row comes
        // from the same single-TextView layout.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        view.setText(position == 0 ? prompt : getLabel(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
