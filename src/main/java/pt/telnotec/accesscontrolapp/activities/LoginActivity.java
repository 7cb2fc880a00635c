/*
 * Signs the user in and routes them on according to how many events the account may enter. Both
 * the button and the keyboard action run validateFields and then login. When there is no
 * connection and the flavor is fullCAH, login checks the credentials against the offline
 * configuration database; otherwise it posts them to the server. Each successful path ends in
 * loginSuccessful, which writes the username, token, access level and event data to Preferences
 * before opening ChooseEventActivity or ChooseAccessActivity.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login Activity with the logic of the login menu
 */
public class LoginActivity extends BaseActivity {

    /**
     * Tag for Utils.logToFile entries from this screen.
     */
    private String FUNCTION = "LoginActivity";

    private EditText mPasswordView;
    private AutoCompleteTextView usernameView;

    private Button btLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.fragment_login, null, false);

        frame.removeAllViews();
        frame.addView(contentView);


        usernameView = contentView.findViewById(R.id.username);

        mPasswordView = contentView.findViewById(R.id.password);

        btLogin = contentView.findViewById(R.id.btn_login);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Runs for the R.id.login IME action or IME_NULL (an Enter key press). The event
                // is consumed even when validation fails, so the keyboard takes no further action.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    if(validateFields()){
                        login();
                    }

                    return true;
                }
                return false;
            }
        });

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateFields()){
                    login();
                }

            }
        });

    }

    @Override
    public void onResume(){

        // Marks the login item in the navigation before the base class resumes.
        setNavItemChecked(R.id.nav_login);

        super.onResume();
    }

    /**
     * Checks that the username and the password are filled in
     * @return boolean
     */
    private boolean validateFields() {
        // Clears errors from a previous attempt so only the current problem is shown.
        usernameView.setError(null);
        mPasswordView.setError(null);

        // Only the first empty field gets the error and focus; an all-blank form flags the
        // username alone.
        if (TextUtils.isEmpty(usernameView.getText().toString())) {
            usernameView.setError(getString(R.string.error_field_required));
            usernameView.requestFocus();
        } else if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Logs the user in. Without a connection the offline config is checked first,
     * otherwise the credentials are sent to the server
     */
    private void login() {
        // Hides the keyboard attached to the password field's window before any result is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

        final String username = usernameView.getText().toString();
        final String password = mPasswordView.getText().toString();

        // Offline login is only possible in the fullCAH flavor with stored events; otherwise a
        // missing connection shows a notice and stops here.
        if (!NetworkUtils.checkInternetConnection(this)) {
            OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(this);
            List<Event> events = offlineConfigDbHelper.getEvents();
            if (BuildConfig.FLAVOR.equals("fullCAH") && events != null && events.size() != 0) {

                LoginUser loginUser = null;

                List<Event> userEvents = new ArrayList<>();

                // Every event's users are scanned. The username is compared case-insensitively and
                // the password goes through Utils.passwordMatches. A user matching in two events
                // adds both events, and loginUser keeps the last match, whose accessLevel is the
                // one used.
                for (Event e : events) {

                    List<LoginUser> lstLoginUser = offlineConfigDbHelper.getLoginUsersByEvent(e.eventId);
                    for (LoginUser lu : lstLoginUser) {
                        if (username.toLowerCase().equals(lu.username.toLowerCase()) && Utils.passwordMatches(password, lu.password)) {

                            if (e.eventId == lu.eventId) {
                                userEvents.add(e);
                            }

                            loginUser = lu;
                        }
                    }
                }

                // With no match, execution falls through to the server request below even without
                // a connection, and its failure then shows the incorrect-password error.
                if (loginUser != null) {
                    Utils.logToFile(FUNCTION, "Login in offline success for user: " + username);
                    // A fixed token string is stored in place of a server token.
                    loginSuccessful(username, "offlineToken", loginUser.accessLevel, userEvents);
                    return;
                }
            } else {
                NetworkUtils.showNoInternetConnection(this);
                return;
            }
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_logging_the_user));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The value "app" is sent in the LoginInfo body together with the credentials.
        Call<LoginResult> call = MemoryData.getInstance().getApi().login(new LoginInfo(username, password, "app"));
        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    Utils.logToFile(FUNCTION, "Login success for user: " + username);
                    loginSuccessful(username, response.body().token, response.body().accessLevel, response.body().eventsList);
                } else {
                    // Any unsuccessful HTTP response is shown as a wrong password, whatever its
                    // status code.
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                // Network failures are shown to the user the same way as rejected credentials.
                Utils.logToFile(FUNCTION, "Login failure for user: " + username);
                progress.dismiss();
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        });
    }

    /**
     * This function will only be called if it is found User and password.
     * @param username The username which user enter
     * @param token The token which the server returns
     * @param accessLevel The access level of the user
     * @param eventsList List of events that the  user can get in
     */
    private void loginSuccessful(String username, String token, int accessLevel, List<Event> eventsList) {
        // The username and a session id reset to -1 are saved before the event check, so they are
        // stored even when the account has no events.
        Preferences.saveString(LoginActivity.this, Preferences.USERNAME, username);
        Preferences.saveInt(LoginActivity.this, Preferences.CHOSEN_SESSION_ID, -1);
        if (eventsList != null && eventsList.size() != 0) {

            // A null token keeps whatever token was stored before.
            if (token != null) {
                Preferences.saveString(LoginActivity.this, Preferences.ACCESS_TOKEN, token);
            }
            Preferences.saveInt(LoginActivity.this, Preferences.ACCESS_LEVEL, accessLevel);

            Intent i;
            // Several events go to ChooseEventActivity, with the list saved as JSON in Preferences
            // and also passed as an extra. Exactly one event skips that screen: it is saved as
            // JSON and passed as the EVENT extra that ChooseAccessActivity requires. No SESSION_ID
            // extra is set, so that screen starts without a preset session.
            if (eventsList.size() > 1) {
                Gson gson = new Gson();
                String json = gson.toJson(new EventListBundle(eventsList));
                Preferences.saveString(LoginActivity.this, Preferences.EVENT_LIST, json);

                i = new Intent(LoginActivity.this, ChooseEventActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), new EventListBundle(eventsList));
                startActivity(i);
            } else {
                Gson gson = new Gson();
                String json = gson.toJson(eventsList.get(0));
                Preferences.saveString(LoginActivity.this, Preferences.EVENT, json);

                i = new Intent(LoginActivity.this, ChooseAccessActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT.name(), eventsList.get(0));
                startActivity(i);
            }
        } else {
            // With no events the user stays on the login screen behind a dialog whose only button
            // dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.nav_item_login))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.user_without_active_events_msg))
                    .setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
}
