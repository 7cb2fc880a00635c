/*
 * Tests the sign-in flow up to the validation screen against the local API server, whose data is
 * reloaded before each test. The staff user has one event and lands straight on session and door
 * choice. The manager user has several events and picks one first, and a user without active
 * events sees an alert. The loaded helper waits for the door spinner to fill, and choose sets both
 * spinners and confirms; several tests share these two helpers. Other tests cover sign-out, a
 * rejected token, field errors, a wrong password and a missing network.
 */
package pt.telnotec.accesscontrolapp;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.activities.ChooseAccessActivity;
import pt.telnotec.accesscontrolapp.activities.ChooseEventActivity;
import pt.telnotec.accesscontrolapp.activities.LoginActivity;
import pt.telnotec.accesscontrolapp.activities.ValidationActivity;
import pt.telnotec.accesscontrolapp.utils.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.telnotec.accesscontrolapp.TestSupport.navigate;
import static pt.telnotec.accesscontrolapp.TestSupport.next;
import static pt.telnotec.accesscontrolapp.TestSupport.signIn;
import static pt.telnotec.accesscontrolapp.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIn();
    }

    /** Waits until the sessions and doors of ChooseAccessActivity are loaded. */
    static ChooseAccessActivity loaded(final ChooseAccessActivity chooseAccess) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) chooseAccess.findViewById(R.id.spinner_doors)).getAdapter() != null;
            }
        });
        return chooseAccess;
    }

    /**
     * Position 0 of each spinner is a prompt, so choosing 0 is expected to be refused with a
     * toast.
     */
    static void choose(ChooseAccessActivity chooseAccess, int sessionPosition, int doorPosition) {
        ((Spinner) chooseAccess.findViewById(R.id.spinner_sessions)).setSelection(sessionPosition);
        ((Spinner) chooseAccess.findViewById(R.id.spinner_doors)).setSelection(doorPosition);
        chooseAccess.findViewById(R.id.btn_choose_access).performClick();
    }

    @Test
    public void signInWithOneEventLeadsToItsSessionsAndDoors() throws Exception {
        ChooseAccessActivity chooseAccess = loaded(signIn("staff", "staff123", ChooseAccessActivity.class));

        assertEquals("staff", Preferences.getString(ctx, Preferences.USERNAME, null));
        assertEquals(1, Preferences.getInt(ctx, Preferences.ACCESS_LEVEL, 0));
        // The chosen event travels in the intent extra under the EVENT key.
        assertEquals("Summer Festival", ((Event) chooseAccess.getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name())).eventName);
        // prompt, Day 1, Day 2 and the new session row; prompt and two doors
        assertEquals(4, ((Spinner) chooseAccess.findViewById(R.id.spinner_sessions)).getCount());
        assertEquals(3, ((Spinner) chooseAccess.findViewById(R.id.spinner_doors)).getCount());
    }

    @Test
    public void chooseEventOfSeveral() throws Exception {
        ChooseEventActivity chooseEvent = signIn("manager", "manager123", ChooseEventActivity.class);
        // The event list is the first child of the frame view, and it holds the manager's two
        // events.
        ListView events = (ListView) ((ViewGroup) chooseEvent.findViewById(R.id.frame)).getChildAt(0);
        assertEquals(2, events.getCount());

        // Clicking position 1 picks the second event, whose id is 2.
        events.performItemClick(null, 1, 1);

        ChooseAccessActivity chooseAccess = loaded(next(ChooseAccessActivity.class));
        assertEquals(2, ((Event) chooseAccess.getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
        assertTrue(Preferences.getString(ctx, Preferences.EVENT, "").contains("Autumn Fair"));
        // one session and one door are chosen and locked
        assertFalse(chooseAccess.findViewById(R.id.spinner_sessions).isEnabled());
        // Door position 1 is preselected.
        assertEquals(1, ((Spinner) chooseAccess.findViewById(R.id.spinner_doors)).getSelectedItemPosition());
    }

    @Test
    public void chooseSessionAndDoorOpensValidation() throws Exception {
        ChooseAccessActivity chooseAccess = loaded(signIn("staff", "staff123", ChooseAccessActivity.class));

        choose(chooseAccess, 0, 0);
        assertEquals(ctx.getString(R.string.mustChooseSession), ShadowToast.getTextOfLatestToast());
        // Session 1 with door 0 is refused for the door only, because the session is now valid.
        choose(chooseAccess, 1, 0);
        assertEquals(ctx.getString(R.string.mustChooseDoor), ShadowToast.getTextOfLatestToast());
        choose(chooseAccess, 1, 1);

        ValidationActivity validation = next(ValidationActivity.class);
        ValidationBundle bundle = (ValidationBundle) validation.getIntent().getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        // The access name joins the session name and the door name with " - ".
        assertEquals("Day 1 - Main gate", bundle.accessName);
        // Choosing session position 1 stores session id 10.
        assertEquals(10, Preferences.getInt(ctx, Preferences.CHOSEN_SESSION_ID, -1));
        assertEquals("MAIN", ((TextView) validation.findViewById(R.id.toolbarTextView)).getText().toString());

        // door control: the chosen session is fixed, only the door is chosen
        navigate(validation, R.id.nav_door_control);
        // The door control entry reopens ChooseAccessActivity, which keeps session position 1
        // selected and disables that spinner.
        chooseAccess = loaded(next(ChooseAccessActivity.class));
        Spinner sessions = chooseAccess.findViewById(R.id.spinner_sessions);
        assertEquals(1, sessions.getSelectedItemPosition());
        assertFalse(sessions.isEnabled());
        assertEquals(ctx.getString(R.string.chooseSpinnerDoor), ((TextView) chooseAccess.findViewById(R.id.tv_zone_label)).getText().toString());
        // Door position 2 picks the VIP entrance within the same session.
        choose(chooseAccess, 1, 2);
        bundle = (ValidationBundle) next(ValidationActivity.class).getIntent().getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        assertEquals("Day 1 - VIP entrance", bundle.accessName);
    }

    @Test
    public void newSessionRowAddsASession() throws Exception {
        ChooseAccessActivity chooseAccess = loaded(signIn("staff", "staff123", ChooseAccessActivity.class));

        // Position 3 is the new session row, after the prompt, Day 1 and Day 2.
        choose(chooseAccess, 3, 1);

        ValidationBundle bundle = (ValidationBundle) next(ValidationActivity.class).getIntent().getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        // A session added from this row gets an id of at least 1000000000, and that id is stored
        // as the chosen session.
        assertTrue(bundle.session.sessionId >= 1000000000);
        assertEquals(bundle.session.sessionId, Preferences.getInt(ctx, Preferences.CHOSEN_SESSION_ID, -1));
    }

    @Test
    public void signOutAndRejectedTokenLeadToLogin() throws Exception {
        ChooseAccessActivity chooseAccess = loaded(signIn("staff", "staff123", ChooseAccessActivity.class));
        // Signing out through the drawer returns to LoginActivity.
        navigate(chooseAccess, R.id.nav_login);
        next(LoginActivity.class);

        // An expired token gets rejected, so opening access control starts ChooseAccessActivity
        // and then goes on to LoginActivity.
        Preferences.saveString(ctx, Preferences.ACCESS_TOKEN, "expired");
        navigate(chooseAccess, R.id.nav_access_control);
        next(ChooseAccessActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void signInRefusals() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        assertNotNull(login.getSupportActionBar());
        assertNotNull(login.findViewById(R.id.drawer_layout));

        // Empty fields are checked one at a time, username before password.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(ctx.getString(R.string.error_field_required), username.getError().toString());

        username.setText("staff");
        login.findViewById(R.id.btn_login).performClick();
        // Once the username is filled in, its error is cleared and only the password error
        // remains.
        assertNull(username.getError());
        assertEquals(ctx.getString(R.string.error_field_required), password.getError().toString());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The wrong-password error comes back from the server asynchronously, hence the wait.
        waitFor(() -> password.getError() != null);
        assertEquals(ctx.getString(R.string.error_incorrect_password), password.getError().toString());

        username.setText("idle");
        password.setText("idle123");
        login.findViewById(R.id.btn_login).performClick();
        // A user without active events gets an alert instead of the next screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.user_without_active_events_msg), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // With no active network, the login button shows the no-connection toast right away and
        // makes no request.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(ctx.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
