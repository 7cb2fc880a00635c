/*
 * Validates a scanned tag code for an event, session and door, either against local offline tables
 * or through an online API call, then opens the result screen. validateAccess picks the path by
 * build flavor: the "fullCAH" flavor runs ValidateOfflineTask, any other flavor needs a connection
 * and goes straight to validateOnlineAccess. The offline task decides in the background from the
 * stored read record, the stored ticket, the sector-door configuration and recent history, and
 * every outcome passes through createAndLogResult, which writes records only for valid accesses
 * and logs the elapsed time. Back on the UI thread it may start a shared offline-count sync and,
 * for an unknown ticket, fall back to online validation.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppFeatures;
import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventSessionDb;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.SectorDoors;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.activities.ValidationResultActivity;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.database.LocalAccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.network.TelnotecACApi;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.network.StatusCodes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ValidationUtils {
    /**
     * Runs one offline validation as an AsyncTask: the constructor and onPreExecute run on the
     * calling thread, doInBackground reads and writes the local databases on a pool thread, and
     * onPostExecute shows the result or hands over to the online path.
     */
    private static class ValidateOfflineTask extends AsyncTask<Void, Void, AccessValidationResult> {
        private     AppCompatActivity       ctx;
        private     ProgressDialog          progress;
        /**
         * Start time for the duration written to the log by createAndLogResult; it is set in
         * onPreExecute, so it does not include the dialog setup done in the constructor.
         */
        private     long                    beginMs;
        private     Event                   selectedEvent;
        private     String                  tagCode;
        private     Session                 selectedSession;
        private     Door                    door;
        private     String                  accessName;
        /**
         * Handled as 1 for entry and 0 for exit throughout; it is unboxed when compared, so it
         * must not be null.
         */
        private     Integer                 state;
        private     Enums.ScanType          scanType;
        private     Enums.TagType           tagType;
        private     boolean                 readFromCamera;
        private     AccessRecordDBHelper            accessRecordsDbHelper;
        private     EventSessionDBHelper            eventSessionDbHelper;
        private     LocalAccessRecordDBHelper       localAccessRecordDBHelper;
        private     OfflineConfigDbHelper           offlineConfigDbHelper;
        private     TicketDatabaseHelper            ticketDatabaseHelper;

        /**
         * Opens every database helper and shows a non-cancelable progress dialog right away, so
         * the task must be built on the UI thread; the dialog stays up until onPostExecute
         * dismisses it.
         */
        public ValidateOfflineTask(AppCompatActivity ctx, Event selectedEvent, String tagCode, Session selectedSession, Door door, String accessName, Integer state, Enums.ScanType scanType, Enums.TagType tagType, boolean readFromCamera) {
            this.ctx = ctx;
            this.selectedEvent = selectedEvent;
            this.tagCode = tagCode;
            this.selectedSession = selectedSession;
            this.door = door;
            this.accessName = accessName;
            this.state = state;
            this.scanType = scanType;
            this.tagType = tagType;
            this.readFromCamera = readFromCamera;

            accessRecordsDbHelper = new AccessRecordDBHelper(ctx);
            eventSessionDbHelper = new EventSessionDBHelper(ctx);
            localAccessRecordDBHelper = new LocalAccessRecordDBHelper(ctx);
            offlineConfigDbHelper = new OfflineConfigDbHelper(ctx);
            ticketDatabaseHelper = new TicketDatabaseHelper(ctx);

            progress = new ProgressDialog(ctx);
            progress.setMessage(ctx.getString(R.string.loading_validating_offline_access));
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            beginMs = Calendar.getInstance().getTimeInMillis();
        }

        @Override
        protected AccessValidationResult doInBackground(Void... params) {
            // Both lookups are keyed by barcode, event and session, and either may return null;
            // the code below treats a null read record as "never used offline" and a null ticket
            // as unknown.
            OfflineValidRead offlineValidRead = this.accessRecordsDbHelper.getRecordByBarcode(tagCode, selectedEvent.eventId, selectedSession.sessionId);
            OfflineTicket offlineTicket = ticketDatabaseHelper.getTicketByBarcode(tagCode, selectedEvent.eventId, selectedSession.sessionId);

            AccessValidationHistoryDbHelper accessValidationHistoryDbHelper = new AccessValidationHistoryDbHelper(ctx);

            long currentDate = Calendar.getInstance().getTimeInMillis();

            // Checked before anything else, so a repeated scan is rejected with beep and LED codes
            // 3 and 3 even when the ticket would otherwise be valid; createAndLogResult writes no
            // record for it because the status is not a valid access.
            boolean duplicatedLess10s = accessValidationHistoryDbHelper.isDuplicateWithin10Seconds(tagCode, state, accessName, currentDate);
            if (duplicatedLess10s) {
                return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_ACCESS_NOT_VALID.getCode(), 3, 3, ctx.getString(R.string.offline_validation_result_duplicated_read), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
            }

            List<SectorDoors> sectorDoors = offlineConfigDbHelper.getSectorDoors(selectedEvent.eventId);

            // The stored read decides the outcome only when its ticket is allowed at this door
            // under the event's sector-door mapping; otherwise control falls through to the ticket
            // checks below.
            if (offlineValidRead != null && offlineValidRead.isAValidTicketForSectorDoor(sectorDoors, door)) {
                // The five branches cover the stored state 0 or 1 against the requested state 0 or
                // 1, with the 0-to-1 case split on whether the session allows reentry; other
                // values fall through to the ticket checks.
                if (offlineValidRead.getCurrentState() == 1 && state == 1) {
                    // Seconds since the last entry, shown in whole seconds under a minute and in
                    // whole minutes after that, using integer division: an entry 45 s ago gives
                    // "45 s", one 95 s ago gives "1 min".
                    long readTimeDif = (currentDate - offlineValidRead.Dtin) / 1000;
                    String timeDif;
                    if (readTimeDif < 60) {
                        timeDif = readTimeDif + " s";
                    } else {
                        timeDif = (readTimeDif / 60) + " min";
                    }

                    return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_ACCESS_NOT_VALID.getCode(), 2, 1, ctx.getString(R.string.offline_validation_result_duplicated_entrance, timeDif), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
                } else if (offlineValidRead.getCurrentState() == 0 && state == 0) {
                    return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_ACCESS_NOT_VALID.getCode(), 2, 1, ctx.getString(R.string.offline_validation_result_exit_without_entrance), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
                } else if (offlineValidRead.getCurrentState() == 0 && state == 1 && !selectedSession.reentry) {
                    return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_ACCESS_NOT_VALID.getCode(), 2, 1, ctx.getString(R.string.offline_validation_result_reentrance_not_allowed), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
                } else if (offlineValidRead.getCurrentState() == 1 && state == 0) {
                    return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_VALID_ACCESS.getCode(), 1, 2, ctx.getString(R.string.offline_validation_result_exit_valid), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
                } else if (offlineValidRead.getCurrentState() == 0 && state == 1 && selectedSession.reentry) {
                    // The ticket's validation text is added to the message when present; otherwise
                    // the same string gets an empty argument.
                    String message = ctx.getString(R.string.offline_validation_result_valid, "");
                    if (offlineTicket != null && offlineTicket.validationText != null)
                        message = ctx.getString(R.string.offline_validation_result_valid, offlineTicket.validationText);
                    return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_VALID_ACCESS.getCode(), 1, 2, message, "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
                }
            }

            // This status code is the one onPostExecute checks before trying the online service,
            // so it must stay distinct from the generic not-valid code.
            if (offlineTicket == null) {
                return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_TICKET_NOT_FOUND.getCode(), 3, 3, ctx.getString(R.string.offline_validation_result_unknown_ticket), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
            } else if (!offlineTicket.isAValidTicketForSectorDoor(sectorDoors, door)) {
                return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_ACCESS_NOT_VALID.getCode(), 2, 1, ctx.getString(R.string.offline_validation_result_door_not_allowed), "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
            } else {
                // First valid use at this door: if no read record exists, createAndLogResult
                // creates one from the ticket's sector and state; if one exists but failed the
                // door check above, that record is updated instead.
                String message = ctx.getString(R.string.offline_validation_result_valid, "");
                if (offlineTicket.validationText != null)
                    message = ctx.getString(R.string.offline_validation_result_valid, offlineTicket.validationText);
                return createAndLogResult(tagCode, "", selectedEvent.photo, -1, "", "", StatusCodes.OFFLINE_VALID_ACCESS.getCode(), 1, 2, message, "", "", accessRecordsDbHelper, localAccessRecordDBHelper, offlineValidRead, offlineTicket, door, state, selectedEvent.eventId, selectedSession.sessionId, beginMs);
            }
        }

        @Override
        protected void onPostExecute(AccessValidationResult result) {
            super.onPostExecute(result);

            // Dismissed before anything else, because the online fallback below opens its own
            // progress dialog.
            progress.dismiss();

            // Interval in milliseconds between syncs of offline reads, falling back to
            // Utils.timeBetweenUpdatesOffline when the preference is unset.
            final int timeBetweenUpdatesOffline = Preferences.getInt(ctx, Preferences.TIME_BETWEEN_UPDATES_OFFLINE_READS, Utils.timeBetweenUpdatesOffline);

            EventSessionDb eventSessionDb = eventSessionDbHelper.get(selectedEvent.eventId, selectedSession.sessionId);

            long currentDate = Calendar.getInstance().getTimeInMillis();
            long timeSinceLastSync = currentDate - eventSessionDb.lastSyncOfflineReads;
            // A last-sync time of 0 always triggers a sync; otherwise the elapsed time must exceed
            // the interval, e.g. with a 60000 ms interval, a sync 90 s ago gives 90000 > 60000 and
            // starts one, while 30 s ago does not.
            if (eventSessionDb.lastSyncOfflineReads == 0 || timeSinceLastSync > timeBetweenUpdatesOffline) {
                // The sync task is a single static instance shared through OfflineUtils, so a new
                // one is started only when none exists or the previous one has finished; a running
                // sync is reported with a toast and a log line instead.
                if (OfflineUtils.updateOfflineTicketsCountsTask == null || OfflineUtils.updateOfflineTicketsCountsTask.getStatus() == AsyncTask.Status.FINISHED) {
                    OfflineUtils.updateOfflineTicketsCountsTask = new OfflineUtils.UpdateOfflineTicketsCountsTask(ctx, selectedEvent.eventId, selectedSession.sessionId, currentDate, eventSessionDb.lastSyncOfflineReads, null, false, false, false);
                    OfflineUtils.updateOfflineTicketsCountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(ctx, "Update Offline Tickets already running...", Toast.LENGTH_SHORT).show();
                    Utils.logToFile("ValidationUtils", "Update Offline Tickets already running...");
                }
            }

            final boolean onlyOfflineReads = Preferences.getBoolean(ctx, Preferences.ONLY_OFFLINE_READS, false);
            // Online fallback is allowed unless the device is set to offline-only reads.
            final boolean validateOnlineIfNotFoundOffline = !onlyOfflineReads;

            // Only an unknown ticket goes online, and only with a connection; every other offline
            // outcome, including denials, is final and shown directly.
            if (StatusCodes.OFFLINE_TICKET_NOT_FOUND.getCode().equals(result.status) && validateOnlineIfNotFoundOffline && NetworkUtils.checkInternetConnection(ctx)) {
                validateOnlineAccess(ctx, selectedEvent, tagCode, selectedSession, door, accessName, state, scanType, tagType, readFromCamera);
            } else {
                // check if event has photo
                List<Event> events = offlineConfigDbHelper.getEventsByEventId(selectedEvent.eventId);
                // The result photo is taken from the stored event only when the selected event has
                // none; the selected event is updated too, so later scans reuse it.
                if (selectedEvent.photo == null && events.size() > 0) {
                    selectedEvent.photo = events.get(0).photo;
                    result.photo = events.get(0).photo;
                }

                ValidationResultActivity.newInstance(ctx, result, tagCode, state, tagType, readFromCamera, selectedEvent, selectedSession, door, accessName);
            }
        }
    }

    /**
     * Entry point for a scan. With the "fullCAH" flavor the offline task runs with no connection
     * check, since it handles the fallback itself; with any other flavor, a missing connection
     * only shows a notice and nothing is validated.
     */
    public static void validateAccess(final AppCompatActivity ctx, final Event selectedEvent, final String tagCode, final Session selectedSession, final Door door, final String accessName, final Integer state, final Enums.ScanType scanType, final Enums.TagType tagType, final boolean readFromCamera) {
        // offline validation is never taken in this build
        if (BuildConfig.FLAVOR.equals("fullCAH")) {
            ValidateOfflineTask validateOfflineTask = new ValidateOfflineTask(ctx, selectedEvent, tagCode, selectedSession, door, accessName, state, scanType, tagType, readFromCamera);
            // The thread pool executor lets this task run alongside the offline sync task rather
            // than waiting behind it on the serial executor.
            validateOfflineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (!NetworkUtils.checkInternetConnection(ctx)) {
                NetworkUtils.showNoInternetConnection(ctx);
            } else {
                validateOnlineAccess(ctx, selectedEvent, tagCode, selectedSession, door, accessName, state, scanType, tagType, readFromCamera);
            }
        }
    }

    /**
     * Sends the scan to the server and opens the result screen from the response; the progress
     * dialog is shown here and dismissed in either callback.
     */
    private static void validateOnlineAccess(final AppCompatActivity ctx, final Event selectedEvent, final String tagCode, final Session selectedSession, final Door door, final String accessName, final Integer state, final Enums.ScanType scanType, final Enums.TagType tagType, final boolean readFromCamera) {
        final long beginMs = Calendar.getInstance().getTimeInMillis();

        final TelnotecACApi acApi = MemoryData.getInstance().getApi();
        final ProgressDialog progress = new ProgressDialog(ctx);
        progress.setMessage(ctx.getString(R.string.loading_validating_online_access));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Uses the stored access token in the standard bearer scheme; a missing token yields
        // "Bearer " with nothing after it.
        String authorization = "Bearer " + Preferences.getString(ctx, Preferences.ACCESS_TOKEN, "");
        Integer terminalId = 0;
        String terminalSerialNumber = Utils.getDeviceSerialNumber(ctx);
        Integer eventType = 1;
        Integer terminalBatteryLevel = Utils.getBatteryLevel(ctx);

        // Tag and scan types are sent as enum ordinals, so reordering those enums changes what the
        // server receives; terminal id 0 and event type 1 are fixed values.
        AccessValidationInfo accessValidationInfo = new AccessValidationInfo(selectedEvent.eventId, selectedSession.sessionId, door.doorId, tagCode, state, tagType.ordinal(), scanType.ordinal(), terminalId, terminalSerialNumber, terminalBatteryLevel, eventType, 1);
        final String callName;
        Call<AccessValidationResult> call;

        // For the "fullCAH" flavor the door's CMS id replaces the door id, but only when it is
        // non-zero.
        if (BuildConfig.FLAVOR.equals("fullCAH") && door.doorIdCMS != 0 ) {
            accessValidationInfo.doorId = door.doorIdCMS;
        }

        // The build's feature setting picks the endpoint; callName only labels the log line so the
        // endpoints can be told apart.
        if (BuildConfig.APP_FEATURES == EnumAppFeatures.EXPRESS) {
            callName = "ValidateExpressAccess";
            call = acApi.validateExpressAccess(authorization, accessValidationInfo);
        } else if (BuildConfig.APP_FEATURES == EnumAppFeatures.ACTIVATE_TAG) {
            callName = "ActivateTagSlot";
            call = acApi.activateTagSlot(authorization, accessValidationInfo);
        } else {
            callName = "ValidateIntegratedAccess";
            call = acApi.validateIntegratedAccess(authorization, accessValidationInfo);
        }

        // On Android, Retrofit runs these callbacks on the main thread, which is why they can
        // dismiss the dialog and start an activity directly.
        call.enqueue(new Callback<AccessValidationResult>() {
            @Override
            public void onResponse(Call<AccessValidationResult> call, Response<AccessValidationResult> response) {
                progress.dismiss();

                // An unauthorized reply sends the user to login instead of showing a result; the
                // call is still logged below.
                if (response.code() == 401) {
                    Utils.gotToLogin(ctx);
                } else {
                    // If opening the result screen throws, it is tried once more with the photo
                    // removed from the response body.
                    try {
                        ValidationResultActivity.newInstance(ctx, response.body(), tagCode, state, tagType, readFromCamera, selectedEvent, selectedSession, door, accessName);
                    } catch (Exception e) {
                        AccessValidationResult result = response.body();
                        result.photo = null;
                        ValidationResultActivity.newInstance(ctx, result, tagCode, state, tagType, readFromCamera, selectedEvent, selectedSession, door, accessName);
                    }
                }

                // Logging runs after the screen is opened, for every response code; the body is
                // serialized through AccessValidationResult's two-argument constructor rather than
                // directly.
                Gson gson = new Gson();
                String responseStr = gson.toJson(new AccessValidationResult(response.body(),false));
                long diffMs = Calendar.getInstance().getTimeInMillis() - beginMs;
                String diff;
                // Durations over one second are logged in whole seconds, otherwise in
                // milliseconds: 1500 ms gives "(1 seconds)", while exactly 1000 ms gives "(1000
                // milliseconds)".
                if (diffMs > 1000) {
                    long diffS = diffMs / 1000;
                    diff = "(" + diffS + " seconds)";
                } else {
                    diff = "(" + diffMs + " milliseconds)";
                }

                Utils.logToFile("ValidationUtils", callName + diff + " for tagCode=" + tagCode + " with code=" + response.code() + " and response=" + responseStr);
            }

            @Override
            public void onFailure(Call<AccessValidationResult> call, Throwable t) {
                progress.dismiss();

                // Stays "empty" only when no throwable is passed; otherwise the message, cause and
                // string form are all written to the log.
                String exceptionMsg = "empty";
                if (t != null) {
                    exceptionMsg = "'message':" + t.getMessage() + " 'cause':" + t.getCause() + " 'toString':" + t.toString();
                }

                long diffMs = Calendar.getInstance().getTimeInMillis() - beginMs;
                String diff;
                if (diffMs > 1000) {
                    long diffS = diffMs / 1000;
                    diff = "(" + diffS + " seconds)";
                } else {
                    diff = "(" + diffMs + " milliseconds)";
                }

                Utils.logToFile("ValidationUtils", callName + diff + " for tagCode=" + tagCode + " failed with Throwable={" + exceptionMsg + "}");

                // On a network failure the result screen is still opened, with a null result.
                ValidationResultActivity.newInstance(ctx, null, tagCode, state, tagType, readFromCamera, selectedEvent, selectedSession, door, accessName);
            }
        });
    }

    /**
     * Builds the result returned to onPostExecute and, for valid accesses only, records the access
     * in both the synced access table and the local table. The not-null ticket needed when no read
     * record exists holds for every caller shown, since a valid status without a read record only
     * comes after the ticket null check.
     */
    private static AccessValidationResult createAndLogResult(String tagCode, String name, String photo, Integer type, String siTicketId, String ticketState, String statusCode, Integer beepTypeId, Integer ledTypeId, String statusText, String extraText, String extraText2, AccessRecordDBHelper accessRecordDBHelper, LocalAccessRecordDBHelper localAccessRecordDBHelper, OfflineValidRead offlineValidRead, OfflineTicket offlineTicket, Door door, Integer state, Integer eventId, Integer sessionId, long beginMs) {
        AccessValidationResult result = new AccessValidationResult(name, photo, type, siTicketId, ticketState, statusCode, beepTypeId, ledTypeId, statusText, extraText, extraText2);
        // Denied, duplicate and unknown results leave the databases untouched; only the
        // offline-valid status changes counts or adds records.
        if (StatusCodes.OFFLINE_VALID_ACCESS.getCode().equals(statusCode)) {
            long currentDate = Calendar.getInstance().getTimeInMillis();
            if (offlineValidRead != null) {
                // An entry raises the entry count and time and an exit raises the exit count and
                // time; a state other than 0 or 1 changes neither but still marks the record
                // unsynced and saves it.
                if (state == 1) {
                    offlineValidRead.nin++;
                    offlineValidRead.Dtin = currentDate;
                } else if (state == 0) {
                    offlineValidRead.nout++;
                    offlineValidRead.DtOut = currentDate;
                }
                // Marked unsynced so a later sync picks up the change; the same record goes to
                // both helpers, with the synced table updated and the local table given a new row.
                offlineValidRead.synced = false;
                accessRecordDBHelper.updateRecordsBulk(Arrays.asList(offlineValidRead), eventId);
                localAccessRecordDBHelper.insertRecord(offlineValidRead, eventId);
            } else {
                // A new record is built with its entry count set to 1 and its entry time set to
                // now, with the door ids, door label, and the ticket's sector and state copied in.
                OfflineValidRead newValidRead = new OfflineValidRead(tagCode, sessionId, door.doorId, door.doorIdCMS , offlineTicket.IdsessaoSector, 1, currentDate , 0, 0L, door.doorLabel, offlineTicket.IdBilheteEstado, false);
                accessRecordDBHelper.insertRecordsBulk(Arrays.asList(newValidRead), eventId);
                localAccessRecordDBHelper.insertRecord(newValidRead, eventId);
            }
        }

        // A second result without the photo is serialized for the log, so photo data never reaches
        // the log line while the returned result keeps it.
        AccessValidationResult logResult = new AccessValidationResult(name, null, type, siTicketId, ticketState, statusCode, beepTypeId, ledTypeId, statusText, extraText, extraText2);
        String logResponse = new Gson().toJson(logResult);
        long diffMs = Calendar.getInstance().getTimeInMillis() - beginMs;
        String diff;
        if (diffMs > 1000) {
            long diffS = diffMs / 1000;
            diff = "(" + diffS + " seconds)";
        } else {
            diff = "(" + diffMs + " milliseconds)";
        }

        Utils.logToFile("ValidationUtils", "ValidatedOffline" + diff + " for tagCode=" + tagCode + " and response=" + logResponse);

        return result;
    }
}
