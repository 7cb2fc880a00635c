/*
 * Lets the user type a ticket code and add it to the event's session through the API. onCreate
 * reads the event and session id from the intent, inflates the form into the base frame and wires
 * the button to insertTicket. insertTicket checks the input and the connection, shows a blocking
 * progress dialog and sends the request asynchronously. The callback dismisses the dialog and
 * reports success, a rejected login or an error.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds a ticket with the code typed to the event's session.
 */
public class InsertTicketActivity extends BaseActivity {

    /**
     * Tag written into each log line.
     */
    private String FUNCTION = "InsertTicketActivity";
    private Event selectedEvent;
    private int sessionId;
    private EditText etTicketCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedEvent = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        // -1 when the extra is absent. It is sent as is, because only the event is checked.
        sessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1);
        // Without an event the screen closes before any view is built.
        if (selectedEvent == null) {
            finish();
            return;
        }

        View contentView = getLayoutInflater().inflate(R.layout.fragment_insert_ticket, null, false);
        frame.removeAllViews();
        frame.addView(contentView);

        etTicketCode = contentView.findViewById(R.id.et_ticket_code);
        contentView.findViewById(R.id.btn_insert_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertTicket();
            }
        });
    }

    private void insertTicket() {
        // Trimmed, so a code of only spaces counts as empty and is refused.
        final String code = etTicketCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            etTicketCode.setError(getString(R.string.error_field_required));
            return;
        }
        // Checked before the dialog appears, so tapping without a connection shows the
        // no-connection message rather than a spinner.
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_inserting_ticket));
        // Both cancel routes are off, so the dialog stays until a callback dismisses it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The saved token goes into a Bearer authorization header.
        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        // The new OfflineTicket carries only the code, event id and session id; its other fields
        // stay at their defaults.
        Call<OfflineTicket> call = MemoryData.getInstance().getApi().insertTicket(authorization, new OfflineTicket(code, selectedEvent.eventId, sessionId));
        call.enqueue(new Callback<OfflineTicket>() {
            @Override
            public void onResponse(Call<OfflineTicket> call, Response<OfflineTicket> response) {
                // Each callback dismisses the dialog first, so no outcome leaves it on screen.
                progress.dismiss();
                if (response.isSuccessful()) {
                    Utils.logToFile(FUNCTION, "Ticket inserted: " + code);
                    Toast.makeText(InsertTicketActivity.this, R.string.ticketInserted, Toast.LENGTH_LONG).show();
                    // Clearing the field readies the form for the next code.
                    etTicketCode.setText("");
                } else if (response.code() == 401) {
                    Utils.gotToLogin(InsertTicketActivity.this);
                } else {
                    Toast.makeText(InsertTicketActivity.this, R.string.errorInsertingTicket, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<OfflineTicket> call, Throwable t) {
                // A network failure or a response that cannot be read lands here and shows the
                // same error as a refused insert.
                progress.dismiss();
                Toast.makeText(InsertTicketActivity.this, R.string.errorInsertingTicket, Toast.LENGTH_LONG).show();
            }
        });
    }
}
