/*
 * Lets the user pick a session and a door for the one event passed in the launching intent, then
 * opens ValidationActivity with that choice. onCreate shows the event locked in its spinner and
 * calls getSessionsAndDoors. That method loads sessions and doors from the offline database in the
 * fullCAH flavor or from the server, and hands both lists to getSessionsAndDoorsSuccessful to fill
 * the spinners. The choose button either forwards the picked session and door, or, for a session
 * whose id is 0, calls startNewSession to create one on the server first. Both paths store the
 * session id under Preferences.CHOSEN_SESSION_ID before starting validation.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.DoorsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseAccessActivity extends BaseActivity {

    /**
     * Tag passed to Utils.logToFile to mark log lines from this screen.
     */
    private String FUNCTION = "ChooseAccessActivity";
    private Event selectedEvent;
    /**
     * Session id from the SESSION_ID intent extra, -1 when the extra is absent. Any other value
     * makes getSessionsAndDoorsSuccessful preselect and lock that session, and changes the title
     * set in onResume.
     */
    private Integer selectedSessionId;
    private Button btnChoose;

    private Spinner spinnerEvents;
    private Spinner spinnerSessions;
    private Spinner spinnerDoors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event extra is required; without it the activity finishes before inflating any view.
        selectedEvent = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        selectedSessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1);

        if (selectedEvent == null) {
            finish();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.fragment_choose_access, null, false);

        // Replaces whatever the base activity's frame holds with this screen's layout.
        frame.removeAllViews();
        frame.addView(contentView);

        btnChoose = contentView.findViewById(R.id.btn_choose_access);
        spinnerSessions = contentView.findViewById(R.id.spinner_sessions);
        spinnerDoors = contentView.findViewById(R.id.spinner_doors);
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In the fullCAH flavor nothing can proceed without stored offline configuration,
                // and this is checked again on each click.
                if (BuildConfig.FLAVOR.equals("fullCAH")) {
                    OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(ChooseAccessActivity.this);
                    if (offlineConfigDbHelper.getEvents().size() == 0) {
                        Toast.makeText(ChooseAccessActivity.this, R.string.noOfflineConfig, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Spinner position 0 is treated as no selection, so both spinners must be moved
                // past it before anything happens.
                if (spinnerSessions.getSelectedItemPosition() == 0) {
                    Toast.makeText(ChooseAccessActivity.this, R.string.mustChooseSession, Toast.LENGTH_LONG).show();
                } else if (spinnerDoors.getSelectedItemPosition() == 0) {
                    Toast.makeText(ChooseAccessActivity.this, R.string.mustChooseDoor, Toast.LENGTH_LONG).show();
                } else {
                    Session session = (Session) spinnerSessions.getSelectedItem();
                    // A session with id 0 stands for creating a new session; the validation screen
                    // is then opened only after the server answers in startNewSession.
                    if (session.sessionId == 0) {
                        startNewSession(selectedEvent.eventId);
                        Utils.logToFile(FUNCTION, "Started new session for event: " + selectedEvent.eventName);
                    } else {
                        Door door = (Door) spinnerDoors.getSelectedItem();
                        // The label shown on validation is "sessionName - doorLabel", for example
                        // "Morning - Gate A".
                        StringBuilder name = new StringBuilder();
                        name.append(session.sessionName);
                        name.append(" - ");
                        name.append(door.doorLabel);
                        ValidationBundle validationBundle = new ValidationBundle(selectedEvent, name.toString(), session, door);

                        // Stored so later screens can read the active session id; LoginActivity
                        // resets it to -1 on each login.
                        Preferences.saveInt(ChooseAccessActivity.this, Preferences.CHOSEN_SESSION_ID , validationBundle.session.sessionId);
                        Intent i = new Intent(ChooseAccessActivity.this, ValidationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                        ChooseAccessActivity.this.startActivity(i);
                        Utils.logToFile(FUNCTION, "Access chosen with name: " + name.toString() + " for event: " + selectedEvent.eventName);
                    }
                }
            }
        });

        spinnerEvents = contentView.findViewById(R.id.spinner_events);
        // The event spinner only ever holds the event passed in. Since position 0 is treated as
        // the empty choice, that event sits at position 1, and the spinner is disabled so the
        // event cannot change.
        List<Event> eventsList = new ArrayList<>();
        eventsList.add(selectedEvent);
        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, eventsList);
        spinnerEvents.setAdapter(eventsAdapter);
        spinnerEvents.setSelection(1);
        spinnerEvents.setEnabled(false);

        // Loading starts only after the views exist, because getSessionsAndDoorsSuccessful writes
        // into spinnerSessions and spinnerDoors.
        getSessionsAndDoors(selectedEvent.eventId);
    }

    @Override
    public void onResume(){

        // Set on every resume. A preset session means the screen only asks for a door; otherwise
        // it asks for both session and door. The matching navigation item is checked as well.
        if(selectedSessionId != -1){
            ((TextView)findViewById(R.id.tv_zone_label)).setText(R.string.chooseSpinnerDoor);
            setNavItemChecked(R.id.nav_door_control);
        }else{
            ((TextView)findViewById(R.id.tv_zone_label)).setText(R.string.chooseSessionDoorTitle);
            setNavItemChecked(R.id.nav_access_control);
        }

        super.onResume();
    }

    /**
     * Loads sessions and doors for eventId and passes them to getSessionsAndDoorsSuccessful.
     * Offline it always passes canAddSession as false; online the server's flag is used.
     */
    private void getSessionsAndDoors(Integer eventId) {

        if (BuildConfig.FLAVOR.equals("fullCAH")) {
            OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(ChooseAccessActivity.this);
            if (offlineConfigDbHelper.getEvents().size() == 0) {
                Toast.makeText(ChooseAccessActivity.this, R.string.noOfflineConfig, Toast.LENGTH_LONG).show();
            } else {
                List<Door> doors = offlineConfigDbHelper.getDoorsByEvent(eventId);
                List<Session> sessions = offlineConfigDbHelper.getSessionsByEvent(eventId);
                // If either list is null, the spinners are left without adapters.
                if (doors != null && sessions != null) {
                    List<Session> userSessions = new ArrayList<>();
                    // Both lists are filtered again by event id before they are shown.
                    for (Session s : sessions) {
                        if (s.eventId == eventId) {
                            userSessions.add(s);
                        }
                    }
                    List<Door> userDoors = new ArrayList<>();
                    for (Door dr : doors) {
                        if (dr.eventId == eventId) {
                            userDoors.add(dr);
                        }
                    }
                    getSessionsAndDoorsSuccessful(userSessions, userDoors, false);
                }
            }

        } else {

            // The notice is only shown; the request below is still sent, and a failure ends in
            // onFailure.
            if (!NetworkUtils.checkInternetConnection(this)) {
                NetworkUtils.showNoInternetConnection(this);
            }

            // A non-cancelable dialog blocks the screen until the request ends; every callback
            // path dismisses it first.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_getting_sessions_and_doors));
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

            // Uses the token that LoginActivity saved at login.
            String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

            Call<SessionsDoorsResponse> call = MemoryData.getInstance().getApi().getSessionsAndDoors(authorization, eventId);
            call.enqueue(new Callback<SessionsDoorsResponse>() {
                @Override
                public void onResponse(Call<SessionsDoorsResponse> call, Response<SessionsDoorsResponse> response) {
                    progress.dismiss();
                    if (response.isSuccessful()) {
                        getSessionsAndDoorsSuccessful(response.body().sessions, response.body().doors, response.body().canAddSession);
                    } else {
                        // A 401 sends the user back to login; other failures only show a toast and
                        // leave the spinners without new adapters.
                        if (response.code() == 401) {
                            Utils.gotToLogin(ChooseAccessActivity.this);
                        } else {
                            Toast.makeText(ChooseAccessActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<SessionsDoorsResponse> call, Throwable t) {
                    progress.dismiss();
                    Toast.makeText(ChooseAccessActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Creates a session for eventId on the server and, on success, opens validation with the
     * returned session and the door selected at that moment. Unlike getSessionsAndDoors, it stops
     * at once without a connection.
     */
    private void startNewSession(final Integer eventId) {

        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_starting_new_sesion));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        // The request carries only the event id; the session name and id used afterwards come from
        // the response body.
        Session session = new Session(eventId);

        Call<Session> call = MemoryData.getInstance().getApi().addSession(authorization, session);
        call.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(Call<Session> call, Response<Session> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    // The door is read when the response arrives, so a door changed while waiting
                    // is the one that gets used.
                    Door door = (Door) spinnerDoors.getSelectedItem();
                    StringBuilder name = new StringBuilder();
                    name.append(response.body().sessionName);
                    name.append(" - ");
                    name.append(door.doorLabel);
                    ValidationBundle validationBundle = new ValidationBundle(selectedEvent, name.toString(), response.body(), door);

                    Preferences.saveInt(ChooseAccessActivity.this, Preferences.CHOSEN_SESSION_ID , validationBundle.session.sessionId);
                    Intent i = new Intent(ChooseAccessActivity.this, ValidationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                    ChooseAccessActivity.this.startActivity(i);
                    Utils.logToFile(FUNCTION, "Access chosen with name: " + name.toString() + " for event: " + selectedEvent.eventName);
                } else if (response.code() == 401) {
                    Utils.gotToLogin(ChooseAccessActivity.this);
                } else {
                    Toast.makeText(ChooseAccessActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Session> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(ChooseAccessActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills both spinners, then preselects and locks entries when the choice is already fixed.
     * Session i of the list is selected at position i+1, behind position 0.
     */
    private void getSessionsAndDoorsSuccessful(List<Session> sessions, List<Door> doors, boolean canAddSession) {
        SessionsSpinnerAdapter sessionsSpinnerAdapter = new SessionsSpinnerAdapter(this, sessions, canAddSession);
        spinnerSessions.setAdapter(sessionsSpinnerAdapter);

        if(selectedSessionId != -1){

            // If no session matches the preset id, nothing is selected and the spinner keeps its
            // current enabled state.
            for (int i = 0; i < sessions.size(); i++) {
                // The Integer is unboxed so the comparison is by value.
                if(sessions.get(i).sessionId == selectedSessionId.intValue()){
                    spinnerEvents.setEnabled(false);
                    spinnerSessions.setSelection(i+1);
                    spinnerSessions.setEnabled(false);
                }
            }
        }else {
            // Two cases are treated as a single possible choice and fixed at position 1: exactly
            // one session with no add option, or no sessions while adding is allowed. For example,
            // 0 sessions with canAddSession true selects position 1 and disables the spinner.
            if ((sessions.size() == 1 && !canAddSession) || (sessions.size() == 0 && canAddSession)) {
                spinnerSessions.setSelection(1);
                spinnerSessions.setEnabled(false);
            } else {
                spinnerSessions.setEnabled(true);
            }
        }

        DoorsSpinnerAdapter doorsSpinnerAdapter = new DoorsSpinnerAdapter(this, doors);
        spinnerDoors.setAdapter(doorsSpinnerAdapter);

        // A single door is selected at position 1 and locked; any other count leaves the spinner
        // open for the user.
        if (doors.size() == 1) {
            spinnerDoors.setSelection(1);
            spinnerDoors.setEnabled(false);
        } else {
            spinnerDoors.setEnabled(true);
        }
    }
}
