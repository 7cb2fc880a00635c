/*
 * Declares the HTTP endpoints the app calls, which Retrofit turns into Call objects through
 * MemoryData.getApi. login and sendReportViaEmail send no Authorization header, while every other
 * call needs the bearer token. Paths are relative, so they resolve under the base URL's path, and
 * event-scoped calls put eventId, and sessionId where needed, into the path. A Call can run with
 * execute on the calling thread, as OfflineUtils does, or with enqueue, whose callback MemoryData
 * posts to the main thread.
 */
package pt.telnotec.accesscontrolapp.network;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.OfflineConfig;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.Report;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The access-control API. authorization is "Bearer " and the token that login gave.
 */
public interface TelnotecACApi {

    @POST("api/login")
    Call<LoginResult> login(@Body LoginInfo loginInfo);

    @GET("api/events/{eventId}/sessions-doors")
    Call<SessionsDoorsResponse> getSessionsAndDoors(@Header("Authorization") String authorization, @Path("eventId") int eventId);

    @POST("api/sessions")
    Call<Session> addSession(@Header("Authorization") String authorization, @Body Session session);

    @POST("api/sessions/end")
    Call<Session> endSession(@Header("Authorization") String authorization, @Body Session session);

    @POST("api/access/integrated")
    Call<AccessValidationResult> validateIntegratedAccess(@Header("Authorization") String authorization, @Body AccessValidationInfo accessValidationInfo);

    @POST("api/access/express")
    Call<AccessValidationResult> validateExpressAccess(@Header("Authorization") String authorization, @Body AccessValidationInfo accessValidationInfo);

    @POST("api/access/activate-tag")
    Call<AccessValidationResult> activateTagSlot(@Header("Authorization") String authorization, @Body AccessValidationInfo accessValidationInfo);

    /**
     * The String reply is read by the scalars converter that MemoryData registers first, so the
     * body arrives as raw text rather than parsed JSON.
     */
    @POST("api/report")
    Call<String> sendReportViaEmail(@Body Report report);

    @POST("api/tickets")
    Call<OfflineTicket> insertTicket(@Header("Authorization") String authorization, @Body OfflineTicket ticket);

    @GET("api/events/{eventId}/offline-config")
    Call<OfflineConfig> getOfflineConfig(@Header("Authorization") String authorization, @Path("eventId") int eventId);

    /**
     * Returns every ticket of one session; OfflineUtils stores the list with
     * TicketDatabaseHelper.insertTicketsBulk.
     */
    @GET("api/events/{eventId}/sessions/{sessionId}/tickets")
    Call<List<OfflineTicket>> getOfflineTickets(@Header("Authorization") String authorization, @Path("eventId") int eventId, @Path("sessionId") int sessionId);

    /**
     * Sends the device's reads and answers with the session's reads changed since the given time.
     */
    @POST("api/events/{eventId}/sessions/{sessionId}/reads")
    Call<List<OfflineValidRead>> syncOfflineReads(@Header("Authorization") String authorization, @Path("eventId") int eventId, @Path("sessionId") int sessionId, @Query("since") long since, @Body List<OfflineValidRead> reads);
}
