/*
 * Runs the access-validation screen: it takes a ValidationBundle from the launching intent and
 * builds the UI from the event flags, session id, door and build flavor. Codes arrive from five
 * paths: the hardware-reader text field, the scanner broadcast that feeds that same field, the
 * manual search field, the camera scan result and NFC tag intents. Each path ends in
 * ValidationUtils.validateAccess with the shared event, session, door and access name, plus the
 * in/out direction read from the toggle. onResume and onPause pair up the scanner receiver, NFC
 * foreground dispatch and, in the fullCAH flavor, the repeating offline-sync task, so each
 * registration is undone when the screen leaves the foreground.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nxp.nfcliblite.NxpNfcLibLite;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppFeatures;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventSessionDb;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.NFCReadCallback;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;
import pt.telnotec.accesscontrolapp.utils.ValidationUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen where codes are checked for one event session at one door; most setup happens once in
 * onCreate, and the lifecycle callbacks re-arm the input sources each time the screen returns.
 */
public class ValidationActivity extends BaseActivity {

    private View contentView;
    private FloatingActionButton cameraButton;
    /**
     * Set only when the event controls wristbands, so every lifecycle use checks it for null
     * first.
     */
    private NxpNfcLibLite libInstance;
    private EditText etReaderSearchCode;
    private EditText etSearchCodeManual;
    private ImageView ivSearch;
    private ToggleButton toggleInOut;
    /**
     * Committed entry/exit direction; the on-screen toggle is moved to a new value only after the
     * user confirms the change in a dialog, and this field follows.
     */
    private boolean toggleInOutState = true;
    /**
     * Context for every validation call (event, session, door, access name); without it the
     * activity finishes at once.
     */
    private ValidationBundle validationBundle;
    private Button btnTerminateSession;
    private TextView tvOfflineLastDateSynced;
    private ImageButton ibSessionInfo;
    private ImageButton ibTicketInfo;
    private ImageButton ibInsertTickets;
    private ImageButton ibLastReadings;
    private TextView tvScreenTitle;
    private TextView tvActionLabel;

    private String FUNCTION = "ValidationActivity";

    // Utils.hashPassword of the lower-cased password of the session and ticket information
    private static final String INFO_PASSWORD_HASH = "84nqplPculv81HAUQt/kHw==:9LRLGAxdJCXfuNF0Rf/54x5LY/WqdMC7Eh3vee9J2wE=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle is required: when it is absent the activity finishes and returns before any view
        // or listener is set up, so later code can dereference it freely.
        validationBundle = (ValidationBundle)getIntent().getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        if (validationBundle == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Color.parseColor throws IllegalArgumentException for an unknown colour string; the catch
        // keeps the default toolbar colour and title instead of crashing the screen.
        if (validationBundle.door != null) {
            try {
                if (validationBundle.door.doorColor != null) {
                    toolbar.setBackgroundColor(Color.parseColor(validationBundle.door.doorColor));
                }
                if (validationBundle.door.doorShortDesc != null) {
                    TextView toolbarTextView = toolbar.findViewById(R.id.toolbarTextView);
                    toolbarTextView.setText(validationBundle.door.doorShortDesc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Last-readings button is always shown and opens the readings list for this event's id.
        ibLastReadings = toolbar.findViewById(R.id.show_last_readings);
        ibLastReadings.setVisibility(View.VISIBLE);
        ibLastReadings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ValidationActivity.this, LastReadingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT_ID.name(), validationBundle.event.eventId);
                startActivity(i);
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then placed into the base activity's frame after the frame
        // is emptied, so only this layout is shown there.
        contentView = layoutInflater.inflate(R.layout.fragment_validation,null,false);

        frame.removeAllViews();
        frame.addView(contentView);

        // NFC library is registered only for wristband events; otherwise libInstance stays null
        // and no NFC dispatch is ever started.
        if (validationBundle.event.controlWristbands) {
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        TextView tvAccessDesc = contentView.findViewById(R.id.tv_access_desc);
        if (tvAccessDesc != null) {
            tvAccessDesc.setText(validationBundle.accessName);
        }

        tvOfflineLastDateSynced = contentView.findViewById(R.id.tv_offline_last_date_synced);

        ibSessionInfo = contentView.findViewById(R.id.ib_session_info);
        ibSessionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both info buttons open the same password prompt; the typed text is lower-cased
                // with Locale.ROOT before being checked against INFO_PASSWORD_HASH, so the check
                // ignores letter case regardless of device locale.
                final AlertDialogBuilder alertDialogBuilder = getBlockedAccessDialog(ValidationActivity.this);
                alertDialogBuilder.alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On a match the session info screen opens for this session id; on a
                        // mismatch a toast is shown and the navigation item is unchecked.
                        if (Utils.passwordMatches(alertDialogBuilder.input.getText().toString().toLowerCase(Locale.ROOT), INFO_PASSWORD_HASH)) {
                            Intent i = new Intent(ValidationActivity.this, SessionInfoCaValidationActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra(EnumBundleKeys.SESSION_ID.name(), validationBundle.session.sessionId);
                            startActivity(i);
                        } else {
                            Toast.makeText(ValidationActivity.this, R.string.access_blocked_wrong_password_msg, Toast.LENGTH_LONG).show();
                            removeCheckedFromNavItem(R.id.nav_session_info);
                        }
                    }
                });
                // Cancelling the prompt (back or outside tap) also unchecks the navigation item,
                // the same as a wrong password.
                alertDialogBuilder.alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        removeCheckedFromNavItem(R.id.nav_session_info);
                    }
                });

                alertDialogBuilder.alert.show();
            }
        });

        ibInsertTickets = contentView.findViewById(R.id.ib_insert_tickets);
        // Insert-tickets button is shown only when the event allows ticket insertion; the Event
        // passed on is rebuilt with Gson from the JSON stored in Preferences, not taken from the
        // bundle.
        if (validationBundle.event.canInsertTicket) {
            ibInsertTickets.setVisibility(View.VISIBLE);
            ibInsertTickets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ValidationActivity.this, InsertTicketActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.EVENT.name(), new Gson().fromJson(Preferences.getString(ValidationActivity.this, Preferences.EVENT, ""), Event.class));
                    i.putExtra(EnumBundleKeys.SESSION_ID.name(), validationBundle.session.sessionId);
                    startActivity(i);
                }
            });
        } else {
            ibInsertTickets.setVisibility(View.GONE);
        }

        ibTicketInfo = contentView.findViewById(R.id.ib_ticket_info);
        ibTicketInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same password flow as the session-info button, but on success it opens the
                // ticket info screen with the stored Event.
                final AlertDialogBuilder alertDialogBuilder = getBlockedAccessDialog(ValidationActivity.this);
                alertDialogBuilder.alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (Utils.passwordMatches(alertDialogBuilder.input.getText().toString().toLowerCase(Locale.ROOT), INFO_PASSWORD_HASH)) {
                            Intent i = new Intent(ValidationActivity.this, TicketInfoActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra(EnumBundleKeys.EVENT.name(), new Gson().fromJson(Preferences.getString(ValidationActivity.this, Preferences.EVENT, ""), Event.class));
                            startActivity(i);
                        } else {
                            Toast.makeText(ValidationActivity.this, R.string.access_blocked_wrong_password_msg, Toast.LENGTH_LONG).show();
                            removeCheckedFromNavItem(R.id.nav_session_info);
                        }
                    }
                });
                alertDialogBuilder.alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        removeCheckedFromNavItem(R.id.nav_session_info);
                    }
                });

                alertDialogBuilder.alert.show();
            }
        });

        // In the fullCAH flavor with no internet connection, the session info, insert-tickets and
        // ticket info buttons are all hidden.
        if (BuildConfig.FLAVOR.equals("fullCAH") && !NetworkUtils.checkInternetConnection(this)) {
            ibSessionInfo.setVisibility(View.GONE);
            ibInsertTickets.setVisibility(View.GONE);
            ibTicketInfo.setVisibility(View.GONE);
        }

        ibSessionInfo.setVisibility(View.GONE);
        ibTicketInfo.setVisibility(View.GONE);

        tvScreenTitle = contentView.findViewById(R.id.tv_screen_title);
        btnTerminateSession = contentView.findViewById(R.id.btn_terminate_session);
        toggleInOut = contentView.findViewById(R.id.toggleInOut);
        etReaderSearchCode = contentView.findViewById(R.id.et_reader_code_search);
        etSearchCodeManual = contentView.findViewById(R.id.et_code_search_manual);
        ivSearch = contentView.findViewById(R.id.iv_search);
        tvActionLabel = contentView.findViewById(R.id.tv_action_label);

        // Field for the hardware reader: a search action or an Enter key-down with text present
        // validates the code as a scanned BARCODE, then clears the field for the next read.
        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (etReaderSearchCode.getText().length() > 0) {
                    // The key-up of the same Enter press finds the field already cleared, so it
                    // falls through and returns false without a second validation.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || (
                            event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // Direction is passed as 1 when the toggle is checked and 0 when it is
                        // not; the final false marks a non-camera read.
                        ValidationUtils.validateAccess(ValidationActivity.this, validationBundle.event, etReaderSearchCode.getText().toString(), validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.SCAN, Enums.TagType.BARCODE, false);
                        etReaderSearchCode.setText("");
                        return true;
                    }
                }

                return false;
            }
        });

        // Manual field only reacts to the IME search action, not to a raw Enter key, and only when
        // it has text.
        etSearchCodeManual.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (etSearchCodeManual.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchManualTag();
                        return true;
                    }
                }
                return false;
            }
        });

        // Search icon does the same as the IME search action, ignoring taps while the manual field
        // is empty.
        ivSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (etSearchCodeManual.getText().length() != 0) {
                    searchManualTag();
                }
            }
        });

        // Listener is removed before the initial setChecked so restoring the committed state
        // cannot open the confirmation dialog.
        toggleInOut.setOnCheckedChangeListener(null);
        toggleInOut.setChecked(toggleInOutState);
        toggleInOut.setOnCheckedChangeListener(
                new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 final boolean isChecked) {
                        // Returning early here lets programmatic setChecked calls that land on the
                        // committed state pass silently; this stops the revert below and the
                        // dialog buttons from re-entering this dialog.
                        if (toggleInOutState == isChecked) {
                            return;
                        }
                        // Reverts the toggle at once so the new direction is not in effect while
                        // the dialog is open; this nested change event sees the committed state
                        // and returns early.
                        toggleInOut.setChecked(!isChecked);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ValidationActivity.this);
                        builder.setCancelable(false);

                        String state;

                        if (isChecked) {
                            state = getString(R.string.switch_on_plural);
                        } else {
                            state = getString(R.string.switch_off_plural);
                        }

                        builder.setTitle(getString(R.string.switch_in_out_title))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(getString(R.string.switch_in_out_msg) + " " + state + "?")
                                .setPositiveButton(getString(R.string.switch_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Commits the state first, so the setChecked on the next
                                        // line fires an event that matches toggleInOutState and is
                                        // ignored.
                                        toggleInOutState = isChecked;
                                        toggleInOut.setChecked(isChecked);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(R.string.switch_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Toggle already shows !isChecked from the earlier revert,
                                        // so this call changes nothing and the committed direction
                                        // is kept.
                                        toggleInOut.setChecked(!isChecked);
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });

        // One integrator is created per screen; the camera button launches the portrait capture
        // activity, and the result comes back in onActivityResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);
        cameraButton = contentView.findViewById(R.id.fab);

        // Camera scanning is offered only for accreditation (barcode) events; otherwise the button
        // is hidden.
        if (validationBundle.event.controlAccreditations) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    integrator.setCaptureActivity(CaptureActivityPortrait.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
                }
            });
            cameraButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        // Session ids of 1000000000 or more show a terminate-session button in place of the
        // direction toggle; lower ids keep the toggle.
        if (validationBundle.session.sessionId >= 1000000000) {
            btnTerminateSession.setVisibility(View.VISIBLE);
            toggleInOut.setVisibility(View.GONE);
            btnTerminateSession.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Terminating asks for confirmation in a dialog that cannot be cancelled; only
                    // Yes calls terminateSession.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ValidationActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.switch_in_out_title))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.terminate_session_msg))
                            .setPositiveButton(getString(R.string.switch_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    terminateSession();
                                }
                            })
                            .setNegativeButton(getString(R.string.switch_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        } else {
            btnTerminateSession.setVisibility(View.GONE);
            toggleInOut.setVisibility(View.VISIBLE);
        }

        // Action hint follows the two event flags: both on gives the combined label, one on gives
        // the barcode-only or NFC-only label, and neither clears the text.
        if (validationBundle.event.controlAccreditations && validationBundle.event.controlWristbands) {
            tvActionLabel.setText(R.string.actionLabel);
        } else if (validationBundle.event.controlAccreditations) {
            tvActionLabel.setText(R.string.actionLabel_only_barcode);
        } else if (validationBundle.event.controlWristbands) {
            tvActionLabel.setText(R.string.actionLabel_only_nfc);
        } else {
            tvActionLabel.setText("");
        }

        // Last offline-sync date is shown only in the fullCAH flavor, and onResume refreshes it
        // again.
        if (BuildConfig.FLAVOR.equals("fullCAH")) {
            setTvLastUpdateDate();
        }

    }

    /**
     * Reads the stored event-session record for this event and session ids and shows its last
     * offline-reads sync time in the label, formatted as year-month-day and 24-hour time.
     */
    private void setTvLastUpdateDate() {

        // Label may be missing from the inflated layout, in which case nothing is read or shown.
        if(tvOfflineLastDateSynced == null) return;

        tvOfflineLastDateSynced.setVisibility(View.VISIBLE);

        SimpleDateFormat sdfLastDateSynced = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(ValidationActivity.this);
        EventSessionDb eventSessionDb = eventSessionDbHelper.get(validationBundle.event.eventId, validationBundle.session.sessionId);

        String lastDateSynced = sdfLastDateSynced.format(eventSessionDb.lastSyncOfflineReads);

        tvOfflineLastDateSynced.setText(getString(R.string.ticketsLastSyncedDate,lastDateSynced));
    }

    /**
     * Validates the manual code as MANUAL, with a tag type based on which types the event
     * controls; the keyboard is hidden first so the result stays visible.
     */
    private void searchManualTag() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearchCodeManual.getWindowToken(), 0);
        // When both types are allowed the user picks from the tag_type list: position 0 validates
        // as NFC and any other position as BARCODE.
        if (validationBundle.event.controlAccreditations && validationBundle.event.controlWristbands) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_tag_type)
                    .setItems(R.array.tag_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            if (position == 0) {
                                ValidationUtils.validateAccess(ValidationActivity.this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.MANUAL, Enums.TagType.NFC, false);
                            } else {
                                ValidationUtils.validateAccess(ValidationActivity.this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.MANUAL, Enums.TagType.BARCODE, false);
                            }
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (validationBundle.event.controlAccreditations) {
            ValidationUtils.validateAccess(this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.MANUAL, Enums.TagType.BARCODE, false);
        } else if (validationBundle.event.controlWristbands) {
            ValidationUtils.validateAccess(this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.MANUAL, Enums.TagType.NFC, false);
        } else {
            Toast.makeText(this, R.string.error_event_config_no_access_type, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends the current session on the server and, on success in the FULL app-features build,
     * returns to access selection for the same event.
     */
    private void terminateSession() {
        // Without a connection the request is not sent at all; only the no-internet notice is
        // shown.
        if (!NetworkUtils.checkInternetConnection(ValidationActivity.this)) {
            NetworkUtils.showNoInternetConnection(ValidationActivity.this);
            return;
        }

        // Non-cancellable progress blocks further input until the call finishes; both onResponse
        // and onFailure dismiss it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_ending_session));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        // Bearer header is built from the access token saved in Preferences.
        String authorization = "Bearer " + Preferences.getString(ValidationActivity.this, Preferences.ACCESS_TOKEN, "");

        Session session = new Session(validationBundle.event.eventId, validationBundle.session.sessionId);
        Call<Session> call = MemoryData.getInstance().getApi().endSession(authorization, session);
        call.enqueue(new retrofit2.Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                progress.dismiss();

                // Success in other app-features builds leaves the user on this screen; a 401 sends
                // the user to login, and any other error code shows the same toast as a network
                // failure.
                if (response.isSuccessful()) {
                    if (BuildConfig.APP_FEATURES == EnumAppFeatures.FULL) {
                        Intent i = new Intent(ValidationActivity.this, ChooseAccessActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EnumBundleKeys.EVENT.name(), validationBundle.event);
                        startActivity(i);
                    }
                } else if (response.code() == 401) {
                    Utils.gotToLogin(ValidationActivity.this);
                } else {
                    Toast.makeText(ValidationActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                progress.dismiss();
                Toast.makeText(ValidationActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Re-arms the input sources that onPause released; each registration here has a matching
     * removal there.
     */
    @Override
    public void onResume() {
        Utils.logMessage("onResume");

        // fullCAH flavor refreshes the sync label now and starts the offline sync task on the
        // main-thread handler.
        if (BuildConfig.FLAVOR.equals("fullCAH")) {
            setTvLastUpdateDate();
            updateOfflineTicketsCountsHandler.post(updateOfflineTicketsCountsTask);
        }

        // ACTIVATE_TAG builds hide the direction toggle row and retitle the screen as tag
        // activation; other builds mark the access-control navigation item.
        if (BuildConfig.APP_FEATURES == EnumAppFeatures.ACTIVATE_TAG) {
            contentView.findViewById(R.id.ll_toggle).setVisibility(View.GONE);
            tvScreenTitle.setText(getString(R.string.nav_item_activate_tag));
            setNavItemChecked(R.id.nav_activate_tag);
        } else {
            setNavItemChecked(R.id.nav_access_control);
        }

        // NFC library is registered again and foreground dispatch restarted, since onPause stops
        // dispatch.
        if (libInstance != null) {
            libInstance.registerActivity(this);
            libInstance.startForeGroundDispatch();
        }

        super.onResume();
        // Both fields start empty, and focus goes to the reader field so keyboard-wedge scanner
        // input lands there.
        etSearchCodeManual.setText("");
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();
        // Scanner broadcast receiver is registered on every resume and unregistered in onPause,
        // keeping the two calls balanced.
        IntentFilter filter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");

        if (libInstance != null) {
            libInstance.stopForeGroundDispatch();
        }

        super.onPause();
        if (BuildConfig.FLAVOR.equals("fullCAH")) {
            updateOfflineTicketsCountsHandler.removeCallbacks(updateOfflineTicketsCountsTask);
        }

        unregisterReceiver(scanReceiver);
    }

    /**
     * Handles scanner broadcasts by writing the SCAN_BARCODE1 extra into the reader field and
     * sending a synthetic Enter press, so the reader field's listener validates and clears it.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("nlscan.action.SCANNER_RESULT".equals(intent.getAction())) {
                String code = intent.getStringExtra("SCAN_BARCODE1");
                etReaderSearchCode.setText(code);
                // Key-down triggers the validation; the key-up arrives after the field is cleared
                // and is ignored.
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        }
    };

    /**
     * QR Code read activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that are not from the scanner, and those go
        // to the base class.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled, so nothing is validated; a camera read
            // passes true as the last argument, unlike every other path.
            if (result.getContents() != null) {
                ValidationUtils.validateAccess(ValidationActivity.this, validationBundle.event, result.getContents(), validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.SCAN, Enums.TagType.BARCODE, true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * NFC Tag read.
     */
    @Override
    public void onNewIntent(Intent intent) {

        // Tag intent is filtered through NFCReadCallback with the NFC library instance; a tag read
        // there gives its uid, which is validated as a scanned NFC tag.
        NFCReadCallback.filterTagRead(ValidationActivity.this, libInstance, intent, new NFCReadCallback.OnNfcTagReadClickListener() {
            @Override
            public void onNfcTagRead(String uid) {
                Utils.logMessage("Tag read: uid=" + uid);
                ValidationUtils.validateAccess(ValidationActivity.this, validationBundle.event, uid, validationBundle.session, validationBundle.door, validationBundle.accessName, toggleInOut.isChecked() ? 1 : 0, Enums.ScanType.SCAN, Enums.TagType.NFC, false);
            }
        });

        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("onKeyDown", "keyCode: " + keyCode);
        etReaderSearchCode.requestFocus();
        return false;
    }

    /**
     * Handler on the main looper drives the offline sync task; onPause removes its pending
     * callbacks.
     */
    private final Handler updateOfflineTicketsCountsHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run passes itself and the handler to OfflineUtils.runLooper, and when the task
     * completes the listener refreshes the last-sync label.
     */
    private final Runnable updateOfflineTicketsCountsTask = new Runnable() {

        public void run() {
            OfflineUtils.OnTaskCompleted listener = new OfflineUtils.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String response) {
                    setTvLastUpdateDate();
                }
            };
            OfflineUtils.runLooper(ValidationActivity.this, validationBundle.event.eventId, validationBundle.session.sessionId, listener, this, updateOfflineTicketsCountsHandler);
        }

    };
}
