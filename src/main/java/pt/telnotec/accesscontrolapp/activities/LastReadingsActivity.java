/*
 * Lists the event's validations stored on this device in the base frame. Each becomes one text
 * row, in the newest-first order the database helper returns.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.AccessValidationHistory;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;

/**
 * The event's validations on this device, newest first.
 */
public class LastReadingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives -1, and the query then returns only rows stored with that id.
        int eventId = getIntent().getIntExtra(EnumBundleKeys.EVENT_ID.name(), -1);
        // timestamp is in epoch milliseconds and is formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> readings = new ArrayList<>();
        for (AccessValidationHistory reading : new AccessValidationHistoryDbHelper(this).getAccessValidationHistoryByEventId(eventId)) {
            // Each row has two lines: time, tag code and name, then the access name and status
            // message.
            readings.add(sdf.format(reading.timestamp) + "  " + reading.tagCode + "  " + reading.name + "\n" + reading.accessName + ": " + reading.statusMessage);
        }

        ListView lvReadings = new ListView(this);
        lvReadings.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, readings));
        frame.removeAllViews();
        frame.addView(lvReadings);
    }
}
