/*
 * Synchronizes one session's offline data with the server in the background. It downloads the
 * session's tickets into TicketDatabaseHelper, sends local reads through syncOfflineReads, merges
 * the reads the server returns into AccessRecordDBHelper, and records the sync start time in
 * EventSessionDBHelper as the next "since". runLooper drives periodic runs, keeping the task in a
 * static field and starting a new one only when none is pending or running. Each run reports its
 * result string to the log, to an optional toast and to the listener on the main thread.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.EventSessionDb;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.network.TelnotecACApi;

import retrofit2.Response;

public class OfflineUtils {

    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }

    // Only one update runs at a time
    public static UpdateOfflineTicketsCountsTask updateOfflineTicketsCountsTask;

    /**
     * Fetches the session's tickets, sends the session's reads (all of them, or only the unsynced
     * ones) and stores the reads that the server changed since the last sync.
     */
    public static class UpdateOfflineTicketsCountsTask extends AsyncTask<Void, Void, String> {
        private Context ctx;
        private int eventId;
        private int sessionId;
        /**
         * Time in ms taken when the task is built; it is stored as the last sync only after both
         * requests succeed.
         */
        private long currentDate;
        /**
         * The "since" sent to the server, which is 0 when EventSessionDBHelper has no row for the
         * session.
         */
        private long lastSyncOfflineReads;
        private OnTaskCompleted listener;
        private boolean showProgress;
        private boolean showResult;
        /**
         * When true, every local read of the session is sent again, not just those not yet marked
         * synced.
         */
        private boolean allReads;
        private ProgressDialog progress;

        public UpdateOfflineTicketsCountsTask(Context ctx, int eventId, int sessionId, long currentDate, long lastSyncOfflineReads, OnTaskCompleted listener, boolean showProgress, boolean showResult, boolean allReads) {
            this.ctx = ctx;
            this.eventId = eventId;
            this.sessionId = sessionId;
            this.currentDate = currentDate;
            this.lastSyncOfflineReads = lastSyncOfflineReads;
            this.listener = listener;
            this.showProgress = showProgress;
            this.showResult = showResult;
            this.allReads = allReads;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                progress = new ProgressDialog(ctx);
                progress.setMessage(ctx.getString(R.string.loading_syncing_reads));
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String authorization = "Bearer " + Preferences.getString(ctx, Preferences.ACCESS_TOKEN, "");
            TelnotecACApi api = MemoryData.getInstance().getApi();
            try {
                Response<List<OfflineTicket>> tickets = api.getOfflineTickets(authorization, eventId, sessionId).execute();
                if (!tickets.isSuccessful()) {
                    return ctx.getString(R.string.syncReadsFailed);
                }
                // Tickets are stored before the reads are synced, so they stay saved even if the
                // next request fails.
                new TicketDatabaseHelper(ctx).insertTicketsBulk(tickets.body());

                AccessRecordDBHelper accessRecordDBHelper = new AccessRecordDBHelper(ctx);
                HashMap<String, OfflineValidRead> localReads = accessRecordDBHelper.getAllRecordsInHashMap(eventId, sessionId);
                List<OfflineValidRead> sentReads = new ArrayList<>();
                List<String> sentBarcodes = new ArrayList<>();
                for (OfflineValidRead read : localReads.values()) {
                    // Example: with allReads false and local reads A (synced) and B (not synced),
                    // only B is sent, and only B's barcode is later marked synced.
                    if (allReads || !read.synced) {
                        sentReads.add(read);
                        sentBarcodes.add(read.barcode);
                    }
                }

                // On failure here or on IOException, nothing about reads is written and the last
                // sync time stays, so the next run sends the same unsynced reads with the same
                // since.
                Response<List<OfflineValidRead>> changedReads = api.syncOfflineReads(authorization, eventId, sessionId, lastSyncOfflineReads, sentReads).execute();
                if (!changedReads.isSuccessful()) {
                    return ctx.getString(R.string.syncReadsFailed);
                }
                List<OfflineValidRead> newReads = new ArrayList<>();
                List<OfflineValidRead> knownReads = new ArrayList<>();
                for (OfflineValidRead read : changedReads.body()) {
                    // Reads from the server are stored as synced, so they are not sent back on the
                    // next run.
                    read.synced = true;
                    // A barcode already held locally is updated in place; any other becomes a new
                    // row.
                    if (localReads.containsKey(read.barcode)) {
                        knownReads.add(read);
                    } else {
                        newReads.add(read);
                    }
                }
                accessRecordDBHelper.insertRecordsBulk(newReads, eventId);
                accessRecordDBHelper.updateRecordsBulk(knownReads, eventId);
                // Reads are marked synced only after the server accepted them, so a failed request
                // leaves them for the next run.
                accessRecordDBHelper.updateSyncedStatusBulk(sentBarcodes, eventId, sessionId, true);

                // currentDate was taken before the requests began, so the next since is no later
                // than this sync's start.
                new EventSessionDBHelper(ctx).updateOrInsert(new EventSessionDb(eventId, sessionId, currentDate));
                // Example: 2 reads sent and 5 returned fill the message's two counts with 2 and 5.
                return ctx.getString(R.string.syncReadsDone, sentReads.size(), changedReads.body().size());
            } catch (IOException e) {
                return ctx.getString(R.string.syncReadsFailed);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null) {
                progress.dismiss();
            }
            Utils.logToFile("OfflineUtils", "Update offline reads for session " + sessionId + ": " + result);
            if (showResult) {
                Toast.makeText(ctx, result, Toast.LENGTH_LONG).show();
            }
            if (listener != null) {
                listener.onTaskCompleted(result);
            }
        }
    }

    /**
     * Starts an update unless one is running, then posts the runnable again after
     * TIME_BETWEEN_UPDATES_OFFLINE_READS.
     */
    public static void runLooper(Context ctx, int eventId, int sessionId, OnTaskCompleted listener, Runnable runnable, Handler handler) {
        // A PENDING or RUNNING task blocks a new one, while a FINISHED task or none lets one
        // start, so runs started here never overlap.
        if (updateOfflineTicketsCountsTask == null || updateOfflineTicketsCountsTask.getStatus() == AsyncTask.Status.FINISHED) {
            EventSessionDb eventSessionDb = new EventSessionDBHelper(ctx).get(eventId, sessionId);
            updateOfflineTicketsCountsTask = new UpdateOfflineTicketsCountsTask(ctx, eventId, sessionId, Calendar.getInstance().getTimeInMillis(), eventSessionDb.lastSyncOfflineReads, listener, false, false, false);
            // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing
            // behind them on the serial default executor.
            updateOfflineTicketsCountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The repost happens whether or not a task was started, after the interval in ms from
        // preferences, which is 60000 by default.
        handler.postDelayed(runnable, Preferences.getInt(ctx, Preferences.TIME_BETWEEN_UPDATES_OFFLINE_READS, Utils.timeBetweenUpdatesOffline));
    }
}
