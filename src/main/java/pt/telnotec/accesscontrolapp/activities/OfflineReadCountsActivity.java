/*
 * Shows the offline access reads stored on the device for the event passed in the intent, for one
 * chosen session, and lets the operator export, sync or delete them. Startup fetches the event's
 * offline configuration from the API, then fills the session spinner from the stored
 * configuration. Each spinner selection runs LoadDataTask, which totals reads per door off the
 * main thread and hands the totals to showData. showData fills the counters and the door list,
 * then re-attaches the button handlers so they act on the session just loaded. Deleting and
 * syncing both end by running LoadDataTask again, so the screen follows the new database state.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventSessionDb;
import pt.telnotec.accesscontrolapp.Models.OfflineConfig;
import pt.telnotec.accesscontrolapp.Models.OfflineDoorsReadCounts;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.database.LocalAccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineReadCountsActivity extends BaseActivity {

    /**
     * Tag passed to Utils.logToFile when a sync is refused because one is already running.
     */
    private String FUNCTION = "OfflineReadCountsActivity";

    // Utils.hashPassword of the lower-cased passwords, so the passwords are not in the app
    private static final String ADMIN_PASSWORD_HASH = "mRe9uYB2iis0ecAOKHWNMQ==:gYZ50kujfLRyU6CGlXTDSOIK9c3+1b6l7MhGTmxQrh8=";
    /**
     * Checked with Utils.passwordMatches against the lower-cased input. The operator hash guards a
     * full sync and small deletes; the admin hash guards deletes of more than 10 reads.
     */
    private static final String OPERATOR_PASSWORD_HASH = "hjQJkh9ssrQQ8++lx9mqoA==:njN3r0094WMc8SY+x+kXvSXqv8Nwm/5i0IAgxYXxKqo=";

    /**
     * Read from the intent extra. Every query and export file name on this screen is keyed by its
     * eventId.
     */
    private Event selectedEvent;

    private Spinner spinnerSessions;
    private TextView tvLocalDbTicketCount, tvTicketCount, tvTicketEntrancesCount, tvTicketExitsCount,
            tvTicketSynced, tvTicketLastSynced;
    private ListView lvDoorsCount;
    private Button btnDeleteRecords, btnExportReads, btnSyncReads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an event there is nothing to query, so the activity closes before any view is
        // set up.
        selectedEvent = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        if (selectedEvent == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fragment_offline_read_counts, null, false);

        // This screen's layout replaces whatever the shared content frame held.
        frame.removeAllViews();
        frame.addView(contentView);

        btnDeleteRecords = findViewById(R.id.btn_delete_last_records);
        btnExportReads = findViewById(R.id.btn_export_local_records);
        btnSyncReads = findViewById(R.id.btn_sync_reads);

        tvLocalDbTicketCount = findViewById(R.id.tv_local_db_ticket_count);
        tvTicketCount = findViewById(R.id.tv_ticket_count);
        tvTicketEntrancesCount = findViewById(R.id.tv_ticket_entrances_count);
        tvTicketExitsCount = findViewById(R.id.tv_ticket_exits_count);
        tvTicketSynced = findViewById(R.id.tv_ticket_synced);
        tvTicketLastSynced = findViewById(R.id.tv_ticket_date_last_synced);
        lvDoorsCount = findViewById(R.id.lv_counts_per_door);

        spinnerSessions = contentView.findViewById(R.id.spinner_sessions);

        // Each selection starts a fresh load for the newly selected session, including selections
        // made by setSelection in getSessions.
        spinnerSessions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                new LoadDataTask().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView tvEventDesc = findViewById(R.id.tv_event_desc);
        tvEventDesc.setText(selectedEvent.eventName);

        // Sessions are filled in only after the API call returns or fails, so the spinner is empty
        // until then.
        getOfflineConfig(selectedEvent.eventId);

        ActionBar actionbar = getSupportActionBar();
        // Swaps the drawer toggle for a back arrow and locks the drawer shut. The arrow unchecks
        // this screen's nav item before finishing, undoing the check made in onResume.
        if (actionbar != null) {
            toggle.setDrawerIndicatorEnabled(false);
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCheckedFromNavItem(R.id.nav_offline_read_counts);
                    finish();
                }
            });
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Called on the main thread from LoadDataTask.onPostExecute with the totals it computed. The
     * button listeners below capture the helpers and the session. Each call replaces the previous
     * listeners, so after every reload the buttons act on that load's session and counts.
     * offlineValidReads is not used here.
     */
    private void showData(final AccessRecordDBHelper accessRecordDBHelper,
                          final LocalAccessRecordDBHelper localAccessRecordDBHelper, final Session selectedSession,
                          HashMap<Integer, OfflineDoorsReadCounts> doorCounts, List<OfflineValidRead> offlineValidReads,
                          int entrancesCount, int exitsCount, int syncedCount, int localDbReads, String lastDateSynced) {
        // The buttons are made visible only here, after a load succeeded for a session with a
        // positive id.
        btnSyncReads.setVisibility(View.VISIBLE);
        btnExportReads.setVisibility(View.VISIBLE);
        btnDeleteRecords.setVisibility(View.VISIBLE);

        tvLocalDbTicketCount.setText(getString(R.string.ticketsValidReadsLocalAll, localDbReads));
        // The overall total is entrances plus exits summed over read records. For example, 7
        // entrances and 5 exits show 12.
        tvTicketCount.setText(getString(R.string.ticketsValidReadsAll, entrancesCount + exitsCount));
        tvTicketEntrancesCount.setText(getString(R.string.ticketsValidReadsEntrances, entrancesCount));
        tvTicketExitsCount.setText(getString(R.string.ticketsValidReadsExits, exitsCount));
        tvTicketSynced.setText(getString(R.string.ticketsValidReadsSynced, syncedCount));
        tvTicketLastSynced.setText(getString(R.string.ticketsLastSyncedDate, lastDateSynced));

        // Copying the map values gives the adapter index access. Row order follows the HashMap and
        // is not sorted by door.
        List<OfflineDoorsReadCounts> doorList = new ArrayList<>(doorCounts.values());
        lvDoorsCount.setAdapter(new DoorCountsAdapter(this, doorList));

        // A stronger password is required once more than 10 reads would be deleted
        final String pass;
        // The tier is fixed when showData runs, so it reflects the counts of the last load and not
        // reads added since. For example, 6 entrances and 5 exits give 11, so only the admin
        // password unlocks the delete.
        if (entrancesCount + exitsCount > 10) {
            pass = ADMIN_PASSWORD_HASH;
        } else {
            pass = OPERATOR_PASSWORD_HASH;
        }
        btnDeleteRecords.setEnabled(true);
        btnDeleteRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blocked-access dialog supplies a text input. The delete runs only when its
                // OK button is pressed and the typed text matches the chosen hash.
                final AlertDialogBuilder alertDialogBuilder = BaseActivity.getBlockedAccessDialog(OfflineReadCountsActivity.this);
                alertDialogBuilder.alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = alertDialogBuilder.input.getText().toString();
                        // Lower-casing with Locale.ROOT keeps the result independent of the device
                        // language before the hash comparison.
                        if (Utils.passwordMatches(value.toLowerCase(Locale.ROOT), pass)) {
                            // Reads are removed from both the full and the local record tables,
                            // for this event and session only.
                            accessRecordDBHelper.deleteRecordsByEventAndSession(selectedEvent.eventId, selectedSession.sessionId);
                            localAccessRecordDBHelper.deleteRecordsByEventAndSession(selectedEvent.eventId, selectedSession.sessionId);

                            EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(OfflineReadCountsActivity.this);
                            EventSessionDb eventSessionDb = eventSessionDbHelper.get(selectedEvent.eventId, selectedSession.sessionId);
                            // The sync task is later built with this stored value as its last-sync
                            // time, so a delete resets it to 0. The counters then show the epoch
                            // start as the last sync date.
                            eventSessionDb.lastSyncOfflineReads = 0;
                            eventSessionDbHelper.updateOrInsert(eventSessionDb);

                            AccessValidationHistoryDbHelper accessValidationHistoryDbHelper = new AccessValidationHistoryDbHelper(OfflineReadCountsActivity.this);
                            // Validation history is cleared for the whole event, across all its
                            // sessions, not only the selected one.
                            accessValidationHistoryDbHelper.deleteAccessValidationHistoryByEventId(selectedEvent.eventId);

                            String folderPath = Environment.getExternalStorageDirectory() + "/BlueCAfullCAO/Exports/";
                            File file = new File(folderPath);
                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            // The names are built the same way as the export file names below, so
                            // a delete also removes this session's files of those names in this
                            // folder.
                            File localAccessRecordsFile = new File(file, "local_access_records_" + selectedEvent.eventId + "_" + selectedSession.sessionId + ".txt");
                            if (localAccessRecordsFile.exists()) {
                                localAccessRecordsFile.delete();
                            }

                            File allAccessRecordsFile = new File(file, "all_access_records_" + selectedEvent.eventId + "_" + selectedSession.sessionId + ".txt");
                            if (allAccessRecordsFile.exists()) {
                                allAccessRecordsFile.delete();
                            }

                            // Reloads so the counters drop to match the emptied tables.
                            new LoadDataTask().execute();
                        } else {
                            // A wrong password leaves all data untouched.
                            Toast.makeText(OfflineReadCountsActivity.this, R.string.access_blocked_wrong_password_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialogBuilder.alert.show();
            }
        });

        // Position 0 picks the local-only table and position 1 the full table, matching the which
        // test in the handler.
        final CharSequence[] exportOptions = new CharSequence[]{
                getString(R.string.exportLocalReadsOption),
                getString(R.string.exportAllReadsOption)};
        btnExportReads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder exportBuilder = new AlertDialog.Builder(OfflineReadCountsActivity.this);
                exportBuilder.setTitle(getString(R.string.buttonExportReads))
                        .setItems(exportOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                boolean success;
                                if (which == 0) {
                                    LocalAccessRecordDBHelper localDbHelper = new LocalAccessRecordDBHelper(OfflineReadCountsActivity.this);
                                    String fileName = "local_access_records_" + selectedEvent.eventId + "_" + selectedSession.sessionId + ".txt";
                                    // exportToCSV returns whether the export worked, and that
                                    // boolean alone picks the toast. The export runs inside the
                                    // dialog callback on the main thread.
                                    success = localDbHelper.exportToCSV(selectedEvent.eventId, selectedSession.sessionId, fileName);
                                } else {
                                    AccessRecordDBHelper allDbHelper = new AccessRecordDBHelper(OfflineReadCountsActivity.this);
                                    String fileName = "all_access_records_" + selectedEvent.eventId + "_" + selectedSession.sessionId + ".txt";
                                    success = allDbHelper.exportToCSV(selectedEvent.eventId, selectedSession.sessionId, fileName);
                                }
                                if (success) {
                                    Toast.makeText(OfflineReadCountsActivity.this, "Export successful", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(OfflineReadCountsActivity.this, "Export failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                exportBuilder.show();
            }
        });

        // Position 0 syncs all reads behind the operator password. Position 1 needs no password
        // and passes false instead of true as the task's last flag.
        final CharSequence[] syncOptions = new CharSequence[]{
                getString(R.string.syncReadsOptionAll),
                getString(R.string.syncReadsOptionOnlyUnsynced)};
        btnSyncReads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder syncBuilder = new AlertDialog.Builder(OfflineReadCountsActivity.this);
                syncBuilder.setTitle(getString(R.string.buttonSyncReads))
                        .setItems(syncOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Whichever option runs, the task calls back when done and the
                                // screen reloads its counts.
                                final OfflineUtils.OnTaskCompleted onTaskCompletedListener = new OfflineUtils.OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(String result) {
                                        new LoadDataTask().execute();
                                    }
                                };

                                // Taken when the option is chosen, then passed to the task
                                // together with the session's stored last-sync time.
                                final long currentDate = Calendar.getInstance().getTimeInMillis();
                                EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(OfflineReadCountsActivity.this);
                                final EventSessionDb eventSessionDb = eventSessionDbHelper.get(selectedEvent.eventId, selectedSession.sessionId);

                                if (which == 0) {
                                    // The password prompt is the same dialog the delete uses, but
                                    // here it always checks against the operator hash, whatever
                                    // the read count.
                                    final AlertDialogBuilder alertDialogBuilder = BaseActivity.getBlockedAccessDialog(OfflineReadCountsActivity.this);
                                    alertDialogBuilder.alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String value = alertDialogBuilder.input.getText().toString();
                                            if (Utils.passwordMatches(value.toLowerCase(Locale.ROOT), OPERATOR_PASSWORD_HASH)) {
                                                // OfflineUtils holds one shared task reference. A
                                                // new task starts only if there is none or the
                                                // previous one has finished, so this screen cannot
                                                // start a second sync while one is running.
                                                if (OfflineUtils.updateOfflineTicketsCountsTask != null && OfflineUtils.updateOfflineTicketsCountsTask.getStatus() != AsyncTask.Status.FINISHED) {
                                                    Toast.makeText(OfflineReadCountsActivity.this, "Update Offline Tickets already running...", Toast.LENGTH_LONG).show();
                                                    Utils.logToFile(FUNCTION, "Update Offline Tickets already running...");
                                                } else {
                                                    OfflineUtils.updateOfflineTicketsCountsTask = new OfflineUtils.UpdateOfflineTicketsCountsTask(OfflineReadCountsActivity.this,
                                                            selectedEvent.eventId, selectedSession.sessionId,
                                                            currentDate, eventSessionDb.lastSyncOfflineReads,
                                                            onTaskCompletedListener, true, true, true);
                                                    OfflineUtils.updateOfflineTicketsCountsTask.execute();
                                                }
                                            } else {
                                                Toast.makeText(OfflineReadCountsActivity.this, R.string.access_blocked_wrong_password_msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    alertDialogBuilder.alert.show();
                                } else {
                                    // Applies the same single-task guard as the password path.
                                    if (OfflineUtils.updateOfflineTicketsCountsTask != null && OfflineUtils.updateOfflineTicketsCountsTask.getStatus() != AsyncTask.Status.FINISHED) {
                                        Toast.makeText(OfflineReadCountsActivity.this, "Update Offline Tickets already running...", Toast.LENGTH_LONG).show();
                                        Utils.logToFile(FUNCTION, "Update Offline Tickets already running...");
                                    } else {
                                        OfflineUtils.updateOfflineTicketsCountsTask = new OfflineUtils.UpdateOfflineTicketsCountsTask(OfflineReadCountsActivity.this,
                                                selectedEvent.eventId, selectedSession.sessionId,
                                                currentDate, eventSessionDb.lastSyncOfflineReads,
                                                onTaskCompletedListener, true, true, false);
                                        OfflineUtils.updateOfflineTicketsCountsTask.execute();
                                    }
                                }
                            }
                        });
                syncBuilder.show();
            }
        });
    }

    @Override
    public void onResume() {
        Utils.logMessage("onResume");

        // Marks this screen in the navigation drawer. The back arrow clears the mark again.
        setNavItemChecked(R.id.nav_offline_read_counts);

        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");

        super.onPause();
    }

    /**
     * Stores the event's offline configuration that the API sends, then lists its sessions. The
     * stored one is used when the API does not answer.
     */
    private void getOfflineConfig(final int selectedEventId) {
        // An empty token is sent when none is stored. A rejected call still reaches getSessions
        // through the callbacks below.
        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        MemoryData.getInstance().getApi().getOfflineConfig(authorization, selectedEventId).enqueue(new Callback<OfflineConfig>() {
            @Override
            public void onResponse(Call<OfflineConfig> call, Response<OfflineConfig> response) {
                // A non-successful HTTP response is not saved. Like a network failure in
                // onFailure, it still leads on to getSessions.
                if (response.isSuccessful()) {
                    new OfflineConfigDbHelper(OfflineReadCountsActivity.this).saveOfflineConfig(selectedEvent, response.body());
                }
                getSessions(selectedEventId);
            }

            @Override
            public void onFailure(Call<OfflineConfig> call, Throwable t) {
                getSessions(selectedEventId);
            }
        });
    }

    /**
     * Fills the spinner from the sessions stored in the offline config table, so it works with
     * whatever configuration was saved last.
     */
    private void getSessions(int selectedEventId) {
        // Get all sessions
        OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(OfflineReadCountsActivity.this);
        List<Session> offlineSessions = offlineConfigDbHelper.getSessionsByEvent(selectedEventId);

        // With no stored sessions the spinner gets no adapter and no load ever starts. The
        // counters then stay as the layout defines them.
        if (offlineSessions == null || offlineSessions.size() == 0) {
            return;
        }

        // Get user sessions
        List<Session> userSessions = new ArrayList<>();
        // Keeps only the sessions whose eventId matches, in stored order.
        for (Session session : offlineSessions) {
            if (session.eventId == selectedEventId) {
                userSessions.add(session);
            }
        }
        // Setup spinner
        SessionsSpinnerAdapter spinnerAdapter = new SessionsSpinnerAdapter(this, userSessions, false);
        spinnerSessions.setAdapter(spinnerAdapter);

        // Restore selected session
        int sessionId = Preferences.getInt(this, Preferences.CHOSEN_SESSION_ID, -1);

        // Spinner positions here are list indexes plus one: 1 for a single session, and i + 1
        // below. With exactly one session the spinner is also locked so the choice cannot change.
        if (userSessions.size() == 1) {
            spinnerSessions.setSelection(1);
            spinnerSessions.setEnabled(false);
        } else if (sessionId != -1) {
            spinnerSessions.setEnabled(true);
            // The loop does not break, so if an id repeats, the last match wins. When no session
            // matches, the spinner keeps its default selection.
            for (int i = 0; i < offlineSessions.size(); i++) {
                if (offlineSessions.get(i).sessionId == sessionId) {
                    spinnerSessions.setSelection(i + 1);
                }
            }
        }
    }

    /**
     * Builds one row per door showing its total, entrances and exits, taken from the counts of the
     * last load.
     */
    private class DoorCountsAdapter extends ArrayAdapter<OfflineDoorsReadCounts> {
        Context ctx;
        List<OfflineDoorsReadCounts> offlineDoorsReadCountsList;

        public DoorCountsAdapter(Context ctx, List<OfflineDoorsReadCounts> offlineDoorsReadCountsList) {
            super(ctx, R.layout.lv_item_door_counts, offlineDoorsReadCountsList);
            this.ctx = ctx;
            this.offlineDoorsReadCountsList = offlineDoorsReadCountsList;
        }

        @Override
        public int getCount() {
            return offlineDoorsReadCountsList.size();
        }

        @Override
        public OfflineDoorsReadCounts getItem(int position) {
            return offlineDoorsReadCountsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so rows have no stable identity across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View row;
            // Recycled rows are reused. Every text view is set again below, so no stale values
            // remain.
            if (convertView == null) {
                row = inflater.inflate(R.layout.lv_item_door_counts, parent, false);
            } else {
                row = convertView;
            }

            OfflineDoorsReadCounts reading = offlineDoorsReadCountsList.get(position);

            TextView tvDoorName = row.findViewById(R.id.tv_door_name);
            tvDoorName.setText(reading.doorName);
            TextView tvTotal = row.findViewById(R.id.tv_door_total_count);
            // The door total is that door's entrances plus exits, using the same format strings as
            // the screen-wide counters.
            tvTotal.setText(getString(R.string.ticketsValidReadsAll, reading.entrances + reading.exits));
            TextView tvEntrances = row.findViewById(R.id.tv_door_entrances_count);
            tvEntrances.setText(getString(R.string.ticketsValidReadsEntrances, reading.entrances));
            TextView tvExits = row.findViewById(R.id.tv_door_exits_count);
            tvExits.setText(getString(R.string.ticketsValidReadsExits, reading.exits));

            return row;
        }
    }

    /**
     * Runs the aggregation for the spinner's current session. The counts start at 0 in each
     * instance, and an AsyncTask runs only once, so every reload creates a new task.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private AccessRecordDBHelper accessRecordDBHelper;
        private LocalAccessRecordDBHelper localAccessRecordDBHelper;

        private Session selectedSession;
        private String lastDateSynced;
        private HashMap<Integer, OfflineDoorsReadCounts> doorCounts;
        private List<OfflineValidRead> offlineValidReads;
        private int entrancesCount = 0, exitsCount = 0, syncedCount = 0, localDbReads = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(OfflineReadCountsActivity.this);
            progressDialog.setMessage(getString(R.string.loading_reading_data_from_db));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Read on the main thread before the work starts, because the spinner must not be
            // touched from the background thread.
            selectedSession = (Session) spinnerSessions.getSelectedItem();
            accessRecordDBHelper = new AccessRecordDBHelper(OfflineReadCountsActivity.this);
            localAccessRecordDBHelper = new LocalAccessRecordDBHelper(OfflineReadCountsActivity.this);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A missing selection, or a session id of 0 or less, yields false, and onPostExecute
            // then shows nothing.
            if (selectedSession != null && selectedSession.sessionId > 0) {
                doorCounts = new HashMap<>();

                // Fetched from the full records table. The local table is only counted below.
                offlineValidReads = accessRecordDBHelper.getAllRecords(selectedEvent.eventId, selectedSession.sessionId);

                if (offlineValidReads != null) {
                    for (OfflineValidRead read : offlineValidReads) {
                        // Totals are keyed by doorId, and the first read of a door supplies its
                        // name. For example, door 3 reads with nin/nout of 2/0 and 1/1 give door 3
                        // three entrances and one exit. They also add 3 and 1 to the overall
                        // totals.
                        OfflineDoorsReadCounts doorData = doorCounts.get(read.doorId);
                        if (doorData == null) {
                            doorData = new OfflineDoorsReadCounts(read.doorName, 0, 0);
                        }
                        doorData.entrances = doorData.entrances + read.nin;
                        entrancesCount += read.nin;
                        doorData.exits = doorData.exits + read.nout;
                        exitsCount += read.nout;
                        // Synced counts read records, not entrances or exits, so a record with nin
                        // 2 adds only 1 here.
                        if (read.synced) {
                            syncedCount++;
                        }
                        // The put is needed for a new door. For an existing door it stores the
                        // same object again.
                        doorCounts.put(read.doorId, doorData);
                    }
                }

                EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(OfflineReadCountsActivity.this);
                EventSessionDb eventSessionDb = eventSessionDbHelper.get(selectedEvent.eventId, selectedSession.sessionId);
                // Formats the stored last-sync milliseconds in the device's default time zone.
                // After a delete the value is 0, so the screen shows the epoch start in that zone.
                SimpleDateFormat sdfLastDateSynced = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                lastDateSynced = sdfLastDateSynced.format(eventSessionDb.lastSyncOfflineReads);

                final List<OfflineValidRead> localReads = localAccessRecordDBHelper.getAllRecords(selectedEvent.eventId, selectedSession.sessionId);
                // Only the number of local records is shown; their content is not used.
                localDbReads = localReads.size();

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed in every case, so even a failed load releases the non-cancelable dialog.
            progressDialog.dismiss();

            if (success) {
                showData(accessRecordDBHelper, localAccessRecordDBHelper, selectedSession, doorCounts, offlineValidReads,
                        entrancesCount, exitsCount, syncedCount, localDbReads, lastDateSynced);
            }
        }
    }
}
