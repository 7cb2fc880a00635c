/*
 * Tests the offline read counts screen and the offline sync task against the local API server.
 * Each test first runs setUp, which reloads the server data, clears the static sync task, signs in
 * as the staff user and stores session id 10 as chosen. Tests then open the screen from the
 * drawer, or run the sync task directly through sync. Results are checked in three places: the
 * texts the screen shows, the local database helpers, and the reads the server returns. The pick
 * and typePassword helpers answer the dialogs the screen opens, and waitFor idles the main looper
 * until work on other threads has ended.
 */
package pt.telnotec.accesscontrolapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.activities.ChooseAccessActivity;
import pt.telnotec.accesscontrolapp.activities.OfflineReadCountsActivity;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.database.LocalAccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.network.TelnotecACApi;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.telnotec.accesscontrolapp.TestSupport.dialog;
import static pt.telnotec.accesscontrolapp.TestSupport.navigate;
import static pt.telnotec.accesscontrolapp.TestSupport.next;
import static pt.telnotec.accesscontrolapp.TestSupport.signIn;
import static pt.telnotec.accesscontrolapp.TestSupport.waitFor;

/**
 * Robolectric simulates activities, dialogs, toasts and the main looper in the JVM, so nothing
 * runs on the main thread until a test idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineReadCountsTest {

    /**
     * The operator password passes the sync-all check and, in exportThenDelete, the delete check.
     * In passwordsGuardSyncOfAllReadsAndDelete the delete refuses it and takes the admin one
     * instead.
     */
    private static final String OPERATOR_PASSWORD = "OPERATOR_PASSWORD_PLACEHOLDER";
    private static final String ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shared by the tests for direct inserts and lookups of the offline reads table, always for
     * event 1 and session 10 unless a read says otherwise.
     */
    private final AccessRecordDBHelper records = new AccessRecordDBHelper(ctx);
    private ChooseAccessActivity chooseAccess;
    /**
     * Built from the token that signIn left in the preferences, so the direct API calls below are
     * made as the signed-in user.
     */
    private String authorization;

    @Before
    public void setUp() throws Exception {
        // Reloading the server data for each test keeps reads validated by one test out of another
        // test's server counts.
        TestSupport.startStandIn();
        // a task that an earlier test left unfinished stays in this static field, which a new app process would not hold
        OfflineUtils.updateOfflineTicketsCountsTask = null;
        // signIn only returns once ChooseAccessActivity has started, so the staff user must reach
        // that screen directly.
        chooseAccess = signIn("staff", "staff123", ChooseAccessActivity.class);
        authorization = "Bearer " + Preferences.getString(ctx, Preferences.ACCESS_TOKEN, "");
        // as after choosing Day 1 for validation
        Preferences.saveInt(ctx, Preferences.CHOSEN_SESSION_ID, 10);
    }

    /** Validates online through the API, as the validation screen does. */
    private void validateOnline(String code, int state) throws Exception {
        // execute() runs the call synchronously on the test thread, so the server already holds
        // the read when the next step starts. The first test validates with states 1, 1 and 0 and
        // later sees 2 entrances and 1 exit.
        api().validateIntegratedAccess(authorization, new AccessValidationInfo(1, 10, 100, code, state, 1, 0, 0, "", 0, 1, 1)).execute();
    }

    private static TelnotecACApi api() {
        return MemoryData.getInstance().getApi();
    }

    private List<String> serverBarcodes() throws Exception {
        List<String> barcodes = new ArrayList<>();
        // Syncing an empty list uploads nothing, so the body is just the reads the server holds
        // for event 1 and session 10.
        for (OfflineValidRead read : api().syncOfflineReads(authorization, 1, 10, 0, new ArrayList<OfflineValidRead>()).execute().body()) {
            barcodes.add(read.barcode);
        }
        return barcodes;
    }

    private OfflineReadCountsActivity openReadCounts() throws Exception {
        // The drawer item starts the screen, and next builds it from the started intent.
        navigate(chooseAccess, R.id.nav_offline_read_counts);
        final OfflineReadCountsActivity readCounts = next(OfflineReadCountsActivity.class);
        // The sync button shows once the screen has finished its opening load. Tests press it
        // right after this, so they must not press it earlier.
        waitFor(() -> readCounts.findViewById(R.id.btn_sync_reads).getVisibility() == View.VISIBLE);
        return readCounts;
    }

    private static String text(OfflineReadCountsActivity readCounts, int id) {
        return ((TextView) readCounts.findViewById(id)).getText().toString();
    }

    private static void pick(int position) throws Exception {
        // The position is passed as both position and id. Idling afterwards lets the click
        // handler, and any dialog it opens, run before the caller goes on.
        dialog().getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typePassword(String password) throws Exception {
        AlertDialog dialog = dialog();
        // The list works as a breadth-first queue: children are appended while i walks forward, so
        // every view under the decor view is visited once, and each EditText found gets the
        // password.
        List<View> views = new ArrayList<>(Arrays.asList(dialog.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(password);
            } else if (views.get(i) instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
        }
        // The positive button submits the password, and idling runs its check so the toast or the
        // follow-up work has started by the time the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sync(long lastSync, boolean allReads) throws Exception {
        // A one-element array lets the callback hand back its result. The wait below ends as soon
        // as any non-null string arrives.
        final String[] result = new String[1];
        // The task runs for event 1 and session 10. The 5000 passed here is what syncMergeRules
        // finds stored as the session's last sync time afterwards.
        new OfflineUtils.UpdateOfflineTicketsCountsTask(ctx, 1, 10, 5000, lastSync, new OfflineUtils.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String r) {
                result[0] = r;
            }
        }, false, false, allReads).execute();
        // Blocks until the task reports completion, so assertions after sync see the finished
        // merge.
        waitFor(() -> result[0] != null);
    }

    @Test
    public void openingFetchesTheConfigurationAndSyncShowsTheOnlineReads() throws Exception {
        // With session 11 chosen, the screen preselects position 2 of its session spinner, after
        // the prompt and Day 1.
        Preferences.saveInt(ctx, Preferences.CHOSEN_SESSION_ID, 11);
        validateOnline("T1001", 1);
        validateOnline("04A1B2C3", 1);
        validateOnline("04A1B2C3", 0);

        final OfflineReadCountsActivity readCounts = openReadCounts();
        // Opening the screen stored the event's two sessions in the offline configuration.
        assertEquals(2, new OfflineConfigDbHelper(ctx).getSessionsByEvent(1).size());
        // a user's password is not kept as it is
        LoginUser user = new OfflineConfigDbHelper(ctx).getLoginUsersByEvent(1).get(0);
        assertNotEquals(user.username + "123", user.password);
        Spinner sessions = readCounts.findViewById(R.id.spinner_sessions);
        assertEquals(2, sessions.getSelectedItemPosition());
        // Changing the selection starts a new load with a dialog of its own. Keeping the old
        // dialog lets the wait below tell the new one apart from it.
        Dialog loaded = ShadowDialog.getLatestDialog();
        sessions.setSelection(1);
        // sync takes the session of the last load, which shows the same counts: wait for that load to end
        waitFor(() -> ShadowDialog.getLatestDialog() != loaded && !ShadowDialog.getLatestDialog().isShowing());
        // No reads are stored locally yet, so the total is 0 before the sync.
        assertEquals(ctx.getString(R.string.ticketsValidReadsAll, 0), text(readCounts, R.id.tv_ticket_count));

        readCounts.findViewById(R.id.btn_sync_reads).performClick();
        // Option 1 of the sync dialog goes ahead without asking for a password, unlike option 0 in
        // passwordsGuardSyncOfAllReadsAndDelete.
        pick(1);

        // The three online validations give 2 entrances and 1 exit. The synced count is 2,
        // matching one record per barcode, because 04A1B2C3 was read twice.
        waitFor(() -> text(readCounts, R.id.tv_ticket_entrances_count).equals(ctx.getString(R.string.ticketsValidReadsEntrances, 2)));
        assertEquals(ctx.getString(R.string.ticketsValidReadsExits, 1), text(readCounts, R.id.tv_ticket_exits_count));
        assertEquals(ctx.getString(R.string.ticketsValidReadsSynced, 2), text(readCounts, R.id.tv_ticket_synced));
        assertEquals(1, ((ListView) readCounts.findViewById(R.id.lv_counts_per_door)).getCount());
        // The sync also stored the event's tickets locally, including T1002, which was never
        // validated.
        assertNotNull(new TicketDatabaseHelper(ctx).getTicketByBarcode("T1002", 1, 10));
        // A completed sync stamps the session with a non-zero last sync time.
        assertTrue(new EventSessionDBHelper(ctx).get(1, 10).lastSyncOfflineReads > 0);

        // the stored configuration is used when the server does not answer
        TestSupport.stopStandIn();
        // Even with the server unreachable, reopening the screen still preselects session 11 at
        // position 2 from what was stored locally.
        assertEquals(2, ((Spinner) openReadCounts().findViewById(R.id.spinner_sessions)).getSelectedItemPosition());
    }

    @Test
    public void syncMergeRules() throws Exception {
        validateOnline("T1001", 1);
        validateOnline("04A1B2C3", 1);
        long now = System.currentTimeMillis();
        // The last argument marks a read as already synced. Here 04A1B2C3 also exists on the
        // server, T1002 is unsynced and T1003 is marked synced.
        records.insertRecordsBulk(Arrays.asList(
                new OfflineValidRead("04A1B2C3", 10, 100, 100, 1, 0, 0, 0, 0, "Main gate", 0, true),
                new OfflineValidRead("T1002", 10, 101, 101, 2, 1, now, 0, 0, "VIP entrance", 1, false),
                new OfflineValidRead("T1003", 10, 100, 100, 1, 1, now, 0, 0, "Main gate", 1, true)), 1);

        // With lastSync 0 and allReads false, the server's reads are merged in and only unsynced
        // local reads are uploaded.
        sync(0, false);

        HashMap<String, OfflineValidRead> local = records.getAllRecordsInHashMap(1, 10);
        // new barcode inserted, known one updated, the sent one marked synced
        assertEquals(1, local.get("T1001").nin);
        assertEquals(1, local.get("04A1B2C3").nin);
        for (OfflineValidRead read : local.values()) {
            assertTrue(read.barcode, read.synced);
        }
        // The value stored is the 5000 handed to the task, not the lastSync argument of 0.
        assertEquals(5000, new EventSessionDBHelper(ctx).get(1, 10).lastSyncOfflineReads);
        // only the unsynced read was sent
        assertTrue(serverBarcodes().contains("T1002"));
        assertFalse(serverBarcodes().contains("T1003"));

        // allReads true uploads every local read whatever its synced flag, so T1003 now reaches
        // the server.
        sync(5000, true);
        assertTrue(serverBarcodes().contains("T1003"));

        // the same barcode in another session is a read of its own
        records.insertRecordsBulk(Arrays.asList(new OfflineValidRead("T1002", 11, 100, 100, 1, 1, now, 0, 0, "Main gate", 1, false)), 1);
        assertNotNull(records.getRecordByBarcode("T1002", 1, 10));
    }

    @Test
    public void passwordsGuardSyncOfAllReadsAndDelete() throws Exception {
        // A single unsynced read for session 10 gives the sync and delete actions something to act
        // on.
        records.insertRecordsBulk(Arrays.asList(new OfflineValidRead("T1001", 10, 100, 100, 1, 11, 1, 0, 0, "Main gate", 1, false)), 1);
        OfflineReadCountsActivity readCounts = openReadCounts();

        readCounts.findViewById(R.id.btn_sync_reads).performClick();
        // Option 0 of the sync dialog asks for a password before it syncs.
        pick(0);
        typePassword("wrong");
        // A wrong password only shows this toast; the synced count stays unchanged.
        assertEquals(ctx.getString(R.string.access_blocked_wrong_password_msg), ShadowToast.getTextOfLatestToast());
        readCounts.findViewById(R.id.btn_sync_reads).performClick();
        pick(0);
        typePassword(OPERATOR_PASSWORD);
        // With the operator password the read is uploaded and the synced count becomes 1.
        waitFor(() -> text(readCounts, R.id.tv_ticket_synced).equals(ctx.getString(R.string.ticketsValidReadsSynced, 1)));
        assertTrue(serverBarcodes().contains("T1001"));

        // more than 10 reads: the operator password no longer deletes
        readCounts.findViewById(R.id.btn_delete_last_records).performClick();
        typePassword(OPERATOR_PASSWORD);
        assertEquals(ctx.getString(R.string.access_blocked_wrong_password_msg), ShadowToast.getTextOfLatestToast());
        // The refused delete leaves the single stored read in place.
        assertEquals(1, records.getAllRecords(1, 10).size());
        readCounts.findViewById(R.id.btn_delete_last_records).performClick();
        typePassword(ADMIN_PASSWORD);
        // The admin password deletes the reads, and the total drops to 0.
        waitFor(() -> text(readCounts, R.id.tv_ticket_count).equals(ctx.getString(R.string.ticketsValidReadsAll, 0)));
    }

    @Test
    public void exportThenDelete() throws Exception {
        // The same read goes into the offline reads table and the local records table, and a
        // matching history row is added, so the delete below can be checked against all three
        // stores.
        OfflineValidRead read = new OfflineValidRead("T1001", 10, 100, 100, 1, 1, 1, 0, 0, "Main gate", 1, false);
        records.insertRecordsBulk(Arrays.asList(read), 1);
        new LocalAccessRecordDBHelper(ctx).insertRecord(read, 1);
        new AccessValidationHistoryDbHelper(ctx).insertAccessValidationHistory(1, "staff", "T1001", "Day 1 - Main gate", 1, "Ana Silva", "0", "ok", 1, null);
        OfflineReadCountsActivity readCounts = openReadCounts();
        assertEquals(ctx.getString(R.string.ticketsValidReadsLocalAll, 1), text(readCounts, R.id.tv_local_db_ticket_count));
        // Exports are written under external storage, with file names that carry the event and
        // session ids.
        File exports = new File(Environment.getExternalStorageDirectory(), "BlueCAfullCAO/Exports");

        readCounts.findViewById(R.id.btn_export_local_records).performClick();
        // Option 0 exports the local records and option 1 exports all records, each into its own
        // file.
        pick(0);
        readCounts.findViewById(R.id.btn_export_local_records).performClick();
        pick(1);
        File local = new File(exports, "local_access_records_1_10.txt");
        File all = new File(exports, "all_access_records_1_10.txt");
        // The local export holds the read as a comma-separated line that begins with its barcode.
        assertTrue(new String(java.nio.file.Files.readAllBytes(local.toPath())).contains("T1001,1,10,100"));
        assertTrue(all.exists());

        readCounts.findViewById(R.id.btn_delete_last_records).performClick();
        typePassword(OPERATOR_PASSWORD);
        // Deleting clears the local count shown. The asserts below confirm it also empties the
        // offline reads and history tables, removes both export files and resets the last sync
        // time to 0.
        waitFor(() -> text(readCounts, R.id.tv_local_db_ticket_count).equals(ctx.getString(R.string.ticketsValidReadsLocalAll, 0)));
        assertEquals(0, records.getAllRecords(1, 10).size());
        assertEquals(0, new AccessValidationHistoryDbHelper(ctx).getAccessValidationHistoryByEventId(1).size());
        assertFalse(local.exists());
        assertFalse(all.exists());
        assertEquals(0, new EventSessionDBHelper(ctx).get(1, 10).lastSyncOfflineReads);
    }

    @Test
    public void runLooperSyncsAndPostsItselfAgain() throws Exception {
        // An interval of 1000 ms makes the looper post its runnable one second after a sync.
        Preferences.saveInt(ctx, Preferences.TIME_BETWEEN_UPDATES_OFFLINE_READS, 1000);
        validateOnline("T1001", 1);
        final int[] runs = new int[1];
        final String[] result = new String[1];
        Runnable runnable = () -> runs[0]++;

        // runLooper syncs at once and then schedules the runnable on the main-looper handler.
        OfflineUtils.runLooper(ctx, 1, 10, r -> result[0] = r, runnable, new Handler(Looper.getMainLooper()));

        waitFor(() -> result[0] != null);
        // The sync pulled the online read of T1001 into the local table.
        assertEquals(1, records.getAllRecords(1, 10).size());
        // The runnable has not run yet because its delay has not passed on the paused clock.
        assertEquals(0, runs[0]);
        // Advancing the main looper's clock by one second runs the posted runnable exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, runs[0]);
    }
}
