/*
 * Stand-in for the access-control API that the app's TelnotecACApi calls: the real server can't be
 * had here. A small HTTP server (the JDK's own, with Gson) on 127.0.0.1 that does the work for
 * real from data.json beside this file: users and their events, each event's doors, sessions and
 * the doors each sector may use, and the tickets. It signs users in with a token that every other
 * call must carry, adds and ends sessions, validates codes, inserts tickets, gives an event's
 * offline configuration and tickets, and keeps one read per ticket and session, changed by its
 * own validations and by the reads that devices send.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.ApiStandIn -Dexec.classpathScope=test
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.Models.OfflineConfig;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.SectorDoors;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.network.StatusCodes;

public class ApiStandIn {

    public static final String DATA = "stubs/server/standin/data.json";

    static class User {
        String username;
        String password;
        int accessLevel;
        List<Integer> events;
    }

    static class EventData extends Event {
        boolean canAddSession;
        List<Session> sessions;
        List<Door> doors;
        List<SectorDoors> sectorDoors;
    }

    static class Ticket {
        String barcode;
        int eventId;
        int sessionId;
        int IdsessaoSector;
        int IdBilheteEstado;
        String name;
        String profile;
        String photo;
        boolean enabled;
    }

    static class Data {
        List<User> users;
        List<EventData> events;
        List<Ticket> tickets;
    }

    /** An answer: the HTTP status and the body to send as JSON. */
    static class Answer {
        int code;
        Object body;

        Answer(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private Data data;
    private final Map<String, User> tokens = new HashMap<>();
    // one read per "sessionId/barcode", and when it last changed
    private final Map<String, OfflineValidRead> reads = new HashMap<>();
    private final Map<String, Long> readsChanged = new HashMap<>();
    private int nextSessionId;

    public static void main(String[] args) throws IOException {
        ApiStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DATA);
        System.out.println("Access-control API stand-in on http://127.0.0.1:" + standIn.port() + "/");
    }

    /** Starts on 127.0.0.1 and the port (0: a free one). */
    public static ApiStandIn start(int port, String dataFile) throws IOException {
        return new ApiStandIn(port, dataFile);
    }

    private ApiStandIn(int port, String dataFile) throws IOException {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the data file again and forgets every token, read and added session. */
    public synchronized void load(String dataFile) throws IOException {
        try (FileReader reader = new FileReader(dataFile)) {
            data = gson.fromJson(reader, Data.class);
        }
        tokens.clear();
        reads.clear();
        readsChanged.clear();
        nextSessionId = 1000000000;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (RuntimeException e) {
            answer = new Answer(400, e.toString());
        }
        byte[] out = gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer answer(String method, String path, String query, String authorization, String body) {
        if (method.equals("POST") && path.equals("/api/login")) {
            return login(gson.fromJson(body, LoginInfo.class));
        }
        User user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            return new Answer(401, null);
        }
        // "", "api", then the resource
        String[] p = path.split("/");
        if (method.equals("POST") && path.equals("/api/sessions")) {
            return addSession(gson.fromJson(body, Session.class));
        } else if (method.equals("POST") && path.equals("/api/sessions/end")) {
            return endSession(gson.fromJson(body, Session.class));
        } else if (method.equals("POST") && path.equals("/api/access/integrated")) {
            return new Answer(200, validate(gson.fromJson(body, AccessValidationInfo.class)));
        } else if (method.equals("POST") && path.equals("/api/tickets")) {
            return insertTicket(gson.fromJson(body, OfflineTicket.class));
        }
        EventData event = p.length >= 5 && p[2].equals("events") ? event(Integer.parseInt(p[3])) : null;
        if (event != null) {
            if (method.equals("GET") && p.length == 5 && p[4].equals("sessions-doors")) {
                SessionsDoorsResponse response = new SessionsDoorsResponse();
                response.sessions = event.sessions;
                response.doors = event.doors;
                response.canAddSession = event.canAddSession;
                return new Answer(200, response);
            } else if (method.equals("GET") && p.length == 5 && p[4].equals("offline-config")) {
                return new Answer(200, offlineConfig(event));
            } else if (method.equals("GET") && p.length == 7 && p[6].equals("tickets")) {
                return new Answer(200, offlineTickets(event.eventId, Integer.parseInt(p[5])));
            } else if (method.equals("POST") && p.length == 7 && p[6].equals("reads")) {
                List<OfflineValidRead> sent = gson.fromJson(body, new TypeToken<List<OfflineValidRead>>() {}.getType());
                return new Answer(200, syncReads(Integer.parseInt(p[5]), Long.parseLong(query.replaceFirst("^since=", "")), sent));
            }
        }
        return new Answer(404, null);
    }

    private Answer login(LoginInfo info) {
        for (User user : data.users) {
            if (user.username.equalsIgnoreCase(info.username) && user.password.equals(info.password)) {
                LoginResult result = new LoginResult();
                result.token = UUID.randomUUID().toString();
                result.accessLevel = user.accessLevel;
                result.eventsList = new ArrayList<>();
                for (EventData event : data.events) {
                    if (user.events.contains(event.eventId)) {
                        result.eventsList.add(gson.fromJson(gson.toJson(event), Event.class));
                    }
                }
                tokens.put(result.token, user);
                return new Answer(200, result);
            }
        }
        return new Answer(401, null);
    }

    private EventData event(int eventId) {
        for (EventData event : data.events) {
            if (event.eventId == eventId) {
                return event;
            }
        }
        return null;
    }

    private Answer addSession(Session request) {
        EventData event = event(request.eventId);
        if (event == null) {
            return new Answer(404, null);
        }
        Session session = new Session(event.eventId, nextSessionId++);
        session.sessionName = "Session " + session.sessionId;
        session.reentry = true;
        event.sessions.add(session);
        return new Answer(200, session);
    }

    private Answer endSession(Session request) {
        EventData event = event(request.eventId);
        for (Session session : event == null ? new ArrayList<Session>() : event.sessions) {
            if (session.sessionId == request.sessionId) {
                event.sessions.remove(session);
                return new Answer(200, session);
            }
        }
        return new Answer(404, null);
    }

    private Ticket ticket(String barcode, int eventId, int sessionId) {
        for (Ticket ticket : data.tickets) {
            if (ticket.barcode.equals(barcode) && ticket.eventId == eventId && ticket.sessionId == sessionId) {
                return ticket;
            }
        }
        return null;
    }

    private AccessValidationResult validate(AccessValidationInfo info) {
        Ticket ticket = ticket(info.tagCode, info.eventId, info.sessionId);
        EventData event = event(info.eventId);
        Door door = null;
        for (Door d : event == null ? new ArrayList<Door>() : event.doors) {
            if (d.doorId == info.doorId) {
                door = d;
            }
        }
        String key = info.sessionId + "/" + info.tagCode;
        OfflineValidRead read = reads.get(key);
        boolean entrance = info.state == 1;
        StatusCodes status;
        if (ticket == null) {
            status = StatusCodes.TAG_NOT_IN_DATABASE;
        } else if (!ticket.enabled) {
            status = StatusCodes.TAG_NOT_ENABLED;
        } else if (door == null || !SectorDoors.isDoorOfSector(event.sectorDoors, ticket.IdsessaoSector, door)) {
            status = StatusCodes.NOT_ALLOWED;
        } else if (entrance && read != null && read.getCurrentState() == 1) {
            status = StatusCodes.EXIT_OR_ENTRANCE_DUPLICATED;
        } else if (!entrance && read == null) {
            status = StatusCodes.USER_EXIT_WITHOUT_ENTRANCE;
        } else if (!entrance && read.getCurrentState() == 0) {
            status = StatusCodes.EXIT_OR_ENTRANCE_DUPLICATED;
        } else {
            status = StatusCodes.SUCCESS;
            if (read == null) {
                read = new OfflineValidRead(ticket.barcode, info.sessionId, door.doorId, door.doorIdCMS, ticket.IdsessaoSector, 0, 0, 0, 0, door.doorLabel, 0, true);
                reads.put(key, read);
            }
            long now = System.currentTimeMillis();
            if (entrance) {
                read.nin++;
                read.Dtin = now;
            } else {
                read.nout++;
                read.DtOut = now;
            }
            read.doorId = door.doorId;
            read.doorIdCMS = door.doorIdCMS;
            read.doorName = door.doorLabel;
            read.IdBilheteEstado = ticket.IdBilheteEstado = info.state;
            readsChanged.put(key, now);
        }
        boolean known = ticket != null;
        AccessValidationResult result = new AccessValidationResult(known ? ticket.name : null, known ? ticket.photo : null, null, known ? ticket.barcode : null, known ? String.valueOf(ticket.IdBilheteEstado) : null, status.getCode(), null, null, null, null, null);
        result.profileLabel = known ? ticket.profile : null;
        return result;
    }

    private Answer insertTicket(OfflineTicket request) {
        EventData event = event(request.eventId);
        if (event == null || request.barcode == null || request.barcode.trim().isEmpty()) {
            return new Answer(400, null);
        }
        if (ticket(request.barcode, request.eventId, request.sessionId) != null) {
            return new Answer(409, null);
        }
        Ticket ticket = new Ticket();
        ticket.barcode = request.barcode;
        ticket.eventId = request.eventId;
        ticket.sessionId = request.sessionId;
        // an inserted ticket takes the event's first sector
        ticket.IdsessaoSector = event.sectorDoors.get(0).IdsessaoSector;
        ticket.name = "";
        ticket.profile = "";
        ticket.enabled = true;
        data.tickets.add(ticket);
        request.IdsessaoSector = ticket.IdsessaoSector;
        return new Answer(200, request);
    }

    private OfflineConfig offlineConfig(EventData event) {
        OfflineConfig config = new OfflineConfig();
        config.sessions = event.sessions;
        config.doors = event.doors;
        config.sectorDoors = event.sectorDoors;
        config.loginUsers = new ArrayList<>();
        for (User user : data.users) {
            if (user.events.contains(event.eventId)) {
                LoginUser loginUser = new LoginUser();
                loginUser.username = user.username;
                loginUser.password = user.password;
                loginUser.accessLevel = user.accessLevel;
                loginUser.eventId = event.eventId;
                config.loginUsers.add(loginUser);
            }
        }
        return config;
    }

    private List<OfflineTicket> offlineTickets(int eventId, int sessionId) {
        List<OfflineTicket> tickets = new ArrayList<>();
        for (Ticket ticket : data.tickets) {
            if (ticket.enabled && ticket.eventId == eventId && ticket.sessionId == sessionId) {
                OfflineTicket offlineTicket = new OfflineTicket(ticket.barcode, eventId, sessionId);
                offlineTicket.IdsessaoSector = ticket.IdsessaoSector;
                offlineTicket.IdBilheteEstado = ticket.IdBilheteEstado;
                offlineTicket.validationText = ticket.name;
                tickets.add(offlineTicket);
            }
        }
        return tickets;
    }

    /**
     * Keeps each sent read that is newer than the one known (by its last entrance or exit), then
     * answers with the session's reads changed since the given time.
     */
    private List<OfflineValidRead> syncReads(int sessionId, long since, List<OfflineValidRead> sent) {
        long now = System.currentTimeMillis();
        for (OfflineValidRead read : sent) {
            String key = sessionId + "/" + read.barcode;
            OfflineValidRead known = reads.get(key);
            if (known == null || Math.max(read.Dtin, read.DtOut) > Math.max(known.Dtin, known.DtOut)) {
                reads.put(key, read);
                readsChanged.put(key, now);
            }
        }
        List<OfflineValidRead> changed = new ArrayList<>();
        for (Map.Entry<String, OfflineValidRead> read : reads.entrySet()) {
            if (read.getKey().startsWith(sessionId + "/") && readsChanged.get(read.getKey()) >= since) {
                changed.add(read.getValue());
            }
        }
        return changed;
    }
}
