/*
 * Shows the events passed in as an EventListBundle in a plain list inside the base frame. Tapping
 * one saves it as JSON under Preferences.EVENT, the value BaseActivity's drawer reads back. It
 * then opens ChooseAccessActivity with the event as an extra. Without the bundle the screen closes
 * at once.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.utils.Preferences;

/**
 * Lists the user's events; the one picked is saved and its sessions and doors are chosen next.
 */
public class ChooseEventActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventListBundle eventListBundle = (EventListBundle) getIntent().getSerializableExtra(EnumBundleKeys.EVENT_LIST.name());
        if (eventListBundle == null) {
            // Returning after finish keeps onCreate from building the list from null.
            finish();
            return;
        }
        final List<Event> events = eventListBundle.eventsList;
        List<String> eventNames = new ArrayList<>();
        // Names are added in list order, so a tapped position indexes events directly.
        for (Event event : events) {
            eventNames.add(event.eventName);
        }

        ListView lvEvents = new ListView(this);
        lvEvents.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, eventNames));
        lvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event event = events.get(position);
                Preferences.saveString(ChooseEventActivity.this, Preferences.EVENT, new Gson().toJson(event));

                Intent i = new Intent(ChooseEventActivity.this, ChooseAccessActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT.name(), event);
                startActivity(i);
            }
        });

        // Replaces whatever the frame held with the list.
        frame.removeAllViews();
        frame.addView(lvEvents);
    }
}
