/*
 * Robolectric tests of the ticket-validation flow, from sign-in to the result screen. Each test
 * signs in as staff and picks a session and door on the choose-access spinners. It then sends a
 * code in one of several ways: the reader field's Enter key, the manual field with its tag-type
 * dialog, a camera result, an NFC intent, a scanner broadcast or an inserted ticket. Each test
 * then inspects the ValidationResultActivity that next(...) hands back. The server keeps entrance
 * and exit state for each session, so within a test the order of validations decides which status
 * each code gets.
 */
package pt.telnotec.accesscontrolapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.activities.ChooseAccessActivity;
import pt.telnotec.accesscontrolapp.activities.InsertTicketActivity;
import pt.telnotec.accesscontrolapp.activities.LastReadingsActivity;
import pt.telnotec.accesscontrolapp.activities.LoginActivity;
import pt.telnotec.accesscontrolapp.activities.ValidationActivity;
import pt.telnotec.accesscontrolapp.activities.ValidationResultActivity;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.network.StatusCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.telnotec.accesscontrolapp.SignInTest.choose;
import static pt.telnotec.accesscontrolapp.SignInTest.loaded;
import static pt.telnotec.accesscontrolapp.TestSupport.dialog;
import static pt.telnotec.accesscontrolapp.TestSupport.next;
import static pt.telnotec.accesscontrolapp.TestSupport.signIn;
import static pt.telnotec.accesscontrolapp.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    /**
     * Assertions compare against text resolved from string resources rather than literals. The
     * same context also opens the local history database and sends the scanner broadcast.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test. The unreachable-server test later undoes it with
        // TestSupport.stopStandIn.
        TestSupport.startStandIn();
    }

    /** Signs in as staff and chooses the session and door at these spinner positions. */
    private ValidationActivity validation(int sessionPosition, int doorPosition) throws Exception {
        // The positions are spinner indices, so validation(1, 1) picks the second session and the
        // second door offered.
        choose(loaded(signIn("staff", "staff123", ChooseAccessActivity.class)), sessionPosition, doorPosition);
        // next(...) hands back the activity started after choosing, which is the validation
        // screen.
        return next(ValidationActivity.class);
    }

    private static void enter(EditText field, String code) {
        field.setText(code);
        // Only a key-down event is sent and no key-up follows, so these tests depend on the field
        // reacting to Enter on key down.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String status(Activity result) {
        return ((TextView) result.findViewById(R.id.tv_permission_status)).getText().toString();
    }

    private static int statusBackground(Activity result) {
        // The background is compared by the resource id it was created from, so assertions name
        // R.drawable constants instead of comparing pixels.
        return shadowOf(result.findViewById(R.id.tv_permission_status).getBackground()).getCreatedFromResId();
    }

    private static int photo(Activity result) {
        return shadowOf(((ImageView) result.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a button of the dialog shown; its listener runs from the main looper. */
    static void click(int button) throws Exception {
        dialog().getButton(button).performClick();
        // Without draining the main looper here, the listener would not have run yet. Callers such
        // as switchToExits would then check the toggle before the dialog's choice took effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readerFieldValidatesAndResultScreenShowsTheHolder() throws Exception {
        ValidationActivity validation = validation(1, 1);

        // T1001 is accepted at session 1, door 1, and belongs to Ana Silva with the Staff profile.
        enter(validation.findViewById(R.id.et_reader_code_search), "T1001");

        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.access_entrance_acepted), status(result));
        assertEquals(R.drawable.status_validated_ok_background, statusBackground(result));
        assertEquals("Ana Silva", ((TextView) result.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Staff", ((TextView) result.findViewById(R.id.tv_profile)).getText().toString());
        assertTrue(((ImageView) result.findViewById(R.id.iv_photo)).getDrawable() instanceof BitmapDrawable);
        // Each validation is also stored in the local history under the event id, here 1. The
        // first stored row carries the code exactly as entered.
        assertEquals("T1001", new AccessValidationHistoryDbHelper(ctx).getAccessValidationHistoryByEventId(1).get(0).tagCode);

        // The Ok button closes the result screen, and isFinishing confirms it.
        result.findViewById(R.id.btn_Ok).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void manualFieldAndSearchIconAskTheTagType() throws Exception {
        ValidationActivity validation = validation(1, 1);
        EditText manual = validation.findViewById(R.id.et_code_search_manual);

        manual.setText("T1001");
        // A search action on the manual field does not validate at once. It opens a list dialog
        // asking for the tag type, and validation starts only after an item is picked.
        manual.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(ctx.getString(R.string.access_entrance_acepted), status(next(ValidationResultActivity.class)));

        manual.setText("T1002");
        validation.findViewById(R.id.iv_search).performClick();
        // The search icon opens the same tag-type dialog.
        dialog().getListView().performItemClick(null, 0, 0);
        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.access_entrance_not_allowed), status(result));
        // The picked list position travels to the result screen as the tagType extra: position 0
        // gives tagType 0. T1002 is refused because its sector does not include this door.
        assertEquals(0, result.getIntent().getIntExtra("tagType", -1));
    }

    @Test
    public void cameraScanIsValidated() throws Exception {
        ValidationActivity validation = validation(1, 1);

        validation.findViewById(R.id.fab).performClick();
        // This takes the camera request from the activity's own record of started activities. The
        // assertion below then drains the same request from the application's record.
        Intent scan = shadowOf(validation).getNextStartedActivityForResult().intent;
        // the application's list holds the camera too; next(...) is left only the result screen
        assertEquals(scan.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        assertEquals("pt.telnotec.accesscontrolapp.activities.CaptureActivityPortrait", scan.getComponent().getClassName());
        // This delivers a result as if the scanner screen had returned the code under SCAN_RESULT.
        shadowOf(validation).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T1001"));

        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.access_entrance_acepted), status(result));
        // A code from the camera marks the result screen with readFromCamera = true.
        assertTrue(result.getIntent().getBooleanExtra("readFromCamera", false));
    }

    @Test
    public void nfcTagIsValidatedByItsId() throws Exception {
        ValidationActivity validation = validation(1, 1);

        // onNewIntent is called directly with a discovered-tag intent. The tag is validated by its
        // ID bytes, not by its content.
        validation.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}));

        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals("Nuno Reis", ((TextView) result.findViewById(R.id.tv_name)).getText().toString());
        // The four ID bytes 0x04, 0xA1, 0xB2, 0xC3 become two uppercase hex digits each, giving
        // "04A1B2C3", the code that identifies Nuno Reis.
        assertEquals("04A1B2C3", result.getIntent().getStringExtra("tag_code"));
    }

    @Test
    public void hardwareScannerAndResultScreenFieldValidate() throws Exception {
        validation(1, 1);

        // The app picks up the hardware scanner through this broadcast action, reading the code
        // from the SCAN_BARCODE1 extra.
        ctx.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "T1001"));
        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.access_entrance_acepted), status(result));

        // The result screen has its own code field. Entering T1001 again in the same session,
        // while it counts as inside, gives the repeated-entrance status.
        enter(result.findViewById(R.id.et_code_search), "T1001");
        assertEquals(ctx.getString(R.string.access_entrance_repeated), status(next(ValidationResultActivity.class)));
    }

    @Test
    public void statusesOfTheServerRules() throws Exception {
        ValidationActivity validation = validation(1, 1);
        EditText reader = validation.findViewById(R.id.et_reader_code_search);
        // Each row pairs with codes[i] by index and holds the expected status text and background.
        // For example, at i = 3 code 04A1B2C3 is accepted with the green background. At i = 4 the
        // same code is sent again and gets the warning background for a repeated entrance.
        int[][] entrances = {
                // unknown, disabled, sector without this door, accepted, entrance while inside
                {R.string.user_not_found, R.drawable.status_error_background},
                {R.string.access_user_deactivated, R.drawable.status_error_background},
                {R.string.access_entrance_not_allowed, R.drawable.status_error_background},
                {R.string.access_entrance_acepted, R.drawable.status_validated_ok_background},
                {R.string.access_entrance_repeated, R.drawable.status_warning_background}};
        String[] codes = {"X0000", "T1003", "T1002", "04A1B2C3", "04A1B2C3"};
        for (int i = 0; i < codes.length; i++) {
            enter(reader, codes[i]);
            ValidationResultActivity result = next(ValidationResultActivity.class);
            // codes[i] is the assertion message, so a failure names the code that broke.
            assertEquals(codes[i], ctx.getString(entrances[i][0]), status(result));
            assertEquals(codes[i], entrances[i][1], statusBackground(result));
        }

        // exits: without an entrance, accepted, while outside
        switchToExits(validation);
        enter(reader, "T1001");
        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.access_exit_without_entrance), status(result));
        // A refused exit shows the error icon in place of the photo. The accepted exit below shows
        // the default photo, since the code has no photo of its own.
        assertEquals(R.drawable.icon_error, photo(result));
        enter(reader, "04A1B2C3");
        result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.access_exit_acepted), status(result));
        assertEquals(R.drawable.photo_default, photo(result));
        enter(reader, "04A1B2C3");
        assertEquals(ctx.getString(R.string.access_exit_repeated), status(next(ValidationResultActivity.class)));
    }

    private void switchToExits(ValidationActivity validation) throws Exception {
        ToggleButton toggle = validation.findViewById(R.id.toggleInOut);
        // Tapping the toggle only asks for confirmation. Choosing negative leaves it checked, and
        // only the positive choice unchecks it, which is the exit direction the asserts rely on.
        toggle.performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(toggle.isChecked());
    }

    @Test
    public void unreachableServerShowsTheGenericErrorAndTheScreenClosesByItself() throws Exception {
        ValidationActivity validation = validation(1, 1);
        // The server is stopped only after the choose-access screen has loaded. Sign-in therefore
        // works and only the validation request fails.
        TestSupport.stopStandIn();

        enter(validation.findViewById(R.id.et_reader_code_search), "T1001");

        ValidationResultActivity result = next(ValidationResultActivity.class);
        assertEquals(ctx.getString(R.string.generic_error_reading), status(result));
        assertEquals(R.drawable.status_error_background, statusBackground(result));
        // The result screen stays open at first and closes by itself once the main looper's clock
        // has moved 5 seconds.
        assertFalse(result.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(result.isFinishing());
    }

    @Test
    public void terminateNewSessionReturnsToChooseAccess() throws Exception {
        // Session position 3 is one for which the validation screen shows the terminate-session
        // button.
        ValidationActivity validation = validation(3, 1);
        View terminate = validation.findViewById(R.id.btn_terminate_session);
        assertEquals(View.VISIBLE, terminate.getVisibility());

        terminate.performClick();
        // Confirming ends the session and returns to choose-access, which reloads its list. The
        // ended session is no longer in it, so the spinner holds 4 entries.
        click(DialogInterface.BUTTON_POSITIVE);

        ChooseAccessActivity chooseAccess = loaded(next(ChooseAccessActivity.class));
        // the ended session is no longer offered
        assertEquals(4, ((Spinner) chooseAccess.findViewById(R.id.spinner_sessions)).getCount());
    }

    @Test
    public void lastReadingsListTheEventsValidationsNewestFirst() throws Exception {
        ValidationActivity validation = validation(1, 1);
        // Both codes are validated on the same validation screen. Each call to next(...) takes the
        // result screen that was opened, so later calls see only the screens that follow.
        enter(validation.findViewById(R.id.et_reader_code_search), "T1001");
        next(ValidationResultActivity.class);
        enter(validation.findViewById(R.id.et_reader_code_search), "T1003");
        next(ValidationResultActivity.class);

        validation.findViewById(R.id.show_last_readings).performClick();

        LastReadingsActivity lastReadings = next(LastReadingsActivity.class);
        // The readings list is the first child the activity places into its frame.
        ListView list = (ListView) ((ViewGroup) lastReadings.findViewById(R.id.frame)).getChildAt(0);
        assertEquals(2, list.getCount());
        // The latest validation, T1003, comes first and the earlier T1001 second.
        assertTrue(list.getItemAtPosition(0).toString().contains("T1003"));
        assertTrue(list.getItemAtPosition(1).toString().contains("T1001"));
    }

    @Test
    public void insertedTicketIsAccepted() throws Exception {
        ValidationActivity validation = validation(1, 1);
        validation.findViewById(R.id.ib_insert_tickets).performClick();
        InsertTicketActivity insertTicket = next(InsertTicketActivity.class);
        EditText code = insertTicket.findViewById(R.id.et_ticket_code);

        // An empty code is rejected on the spot with the required-field error on the field itself.
        insertTicket.findViewById(R.id.btn_insert_ticket).performClick();
        assertEquals(ctx.getString(R.string.error_field_required), code.getError().toString());

        code.setText("N5000");
        insertTicket.findViewById(R.id.btn_insert_ticket).performClick();
        // Inserting runs asynchronously, so the test polls until the confirmation toast appears
        // before going on.
        waitFor(() -> ctx.getString(R.string.ticketInserted).equals(ShadowToast.getTextOfLatestToast()));

        enter(validation.findViewById(R.id.et_reader_code_search), "N5000");
        // The newly inserted ticket N5000 is accepted on the same session and door.
        assertEquals(ctx.getString(R.string.access_entrance_acepted), status(next(ValidationResultActivity.class)));
    }

    @Test
    public void resultScreenOfStatusesThatTheServerMaySend() throws Exception {
        // LoginActivity only serves as the context that launches the result screen directly. No
        // server call is made in this test.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        Object[][] cases = {
                // status, led, text, background
                {"99", null, ctx.getString(R.string.generic_error_reading), R.drawable.status_error_background},
                {StatusCodes.WARNING_USER_NOT_REGISTERED.getCode(), null, ctx.getString(R.string.access_entrance_acepted_user_not_registered), R.drawable.status_not_registered_background},
                {StatusCodes.TELNOTEC_SERVICE_CA_RESULT.getCode(), 4, "Welcome", R.drawable.status_blue_background},
                {StatusCodes.OFFLINE_VALID_ACCESS.getCode(), 2, "Welcome", R.drawable.status_validated_ok_background}};
        for (Object[] c : cases) {
            // Column 0 becomes the status code and column 1 the led value, and every case sends
            // "Welcome" as its text. The unknown status "99" falls back to the generic error. The
            // TELNOTEC_SERVICE_CA_RESULT and OFFLINE_VALID_ACCESS rows show the text the server
            // sent, on a blue and a green background respectively.
            AccessValidationResult accessValidationResult = new AccessValidationResult("Ana Silva", null, null, null, null, (String) c[0], null, (Integer) c[1], "Welcome", null, null);
            ValidationResultActivity.newInstance(login, accessValidationResult, "T1001", 1, Enums.TagType.BARCODE, false, new Event(), new Session(1, 10), new Door(), "Day 1 - Main gate");
            ValidationResultActivity result = next(ValidationResultActivity.class);
            assertEquals(c[2], status(result));
            assertEquals(c[3], statusBackground(result));
        }
    }
}
