/*
 * Serves a JSON HTTP API on the loopback address from an in-memory Store filled from seed JSON,
 * where addRoutes must run before the server starts so every request finds the route table. Each
 * request is matched against routes in registration order by method and path pattern, and the
 * first match wins, its {placeholders} becoming the Call's path array in order. Depending on the
 * route's Access, the Authorization header is resolved to an account, and a request whose API
 * version header is below the store's minimum is refused first. Results are written as JSON or raw
 * Blob bytes, and a Store.ApiError or any other runtime failure becomes a JSON error body with its
 * status.
 */
package server;

/*
 * Stands in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 that
 * serves the endpoints of INetworkApiMethods that the app calls, from data loaded out of a seed
 * file and kept in memory (see Store and Seed). Start it with
 *   java -cp <classes>:<gson.jar> server.Server <port> <seed.json>
 * or, from a test in the same JVM, Server.start(port, seedJson) (port 0 picks a free one).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server replacement: HTTP routing onto the Store. */
public final class Server {

    /** What a route is handed: the path's parameters, the query, the body and the account. */
    private static final class Call {
        final String[] path;
        final Map<String, String> query;
        final JsonObject body;
        final JsonObject user;

        Call(String[] path, Map<String, String> query, JsonObject body, JsonObject user) {
            this.path = path;
            this.query = query;
            this.body = body;
            this.user = user;
        }

        String query(String name) {
            return query.get(name);
        }

        int number(String name) {
            String value = query.get(name);
            try {
                return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Store.ApiError(400, "BadRequest", name + " must be a number.", "InvalidParameter", name);
            }
        }

        boolean flag(String name) {
            return Boolean.parseBoolean(query.get(name));
        }
    }

    private interface Handler {
        Object handle(Call call);
    }

    /** How a route treats the Authorization header. */
    private enum Access { TICKET, OPTIONAL, NONE }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Access access;
        final Handler handler;

        Route(String method, String path, Access access, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile("/" + path.replaceAll("\\{[^}]+\\}", "([^/]+)"));
            this.access = access;
            this.handler = handler;
        }
    }

    private static final String TEAM = "api/tenants/{tenantId}/teams/{teamId}";
    private static final String REQUEST = TEAM + "/shiftRequests/{requestId}";
    private static final String USER_CONVERSATIONS = "api/tenants/{tenantId}/conversations";
    private static final String TEAM_CONVERSATIONS = TEAM + "/conversations";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private Server(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port) with the data of the seed. */
    public static Server start(int port, String seedJson) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        Store store = new Store(url);
        Seed.load(store, seedJson);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "server-replacement");
            thread.setDaemon(true);
            return thread;
        });
        Server server = new Server(http, executor, store);
        server.addRoutes();
        http.createContext("/", server::serve);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app is pointed at, "http://127.0.0.1:<port>/". */
    public String getUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port, seed file. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: server.Server <port> <seed.json>");
            System.exit(2);
        }
        String seed = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        Server server = start(Integer.parseInt(args[0]), seed);
        System.out.println("Server replacement listening on " + server.getUrl());
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, Access.TICKET, handler));
    }

    private void route(String method, String path, Access access, Handler handler) {
        routes.add(new Route(method, path, access, handler));
    }

    private void addRoutes() {
        Store s = store;
        // accounts
        route("POST", "api/account/login", c -> s.login(c.user));
        route("POST", "api/account/logout", c -> new JsonObject());
        route("GET", "api/account/locate", c -> s.locate(c.user));
        route("POST", "api/account/CreateAccount", Access.NONE, c -> s.createAccount(c.body));
        route("POST", "api/account/CreatePhonePinCode", Access.OPTIONAL, c -> s.createPhonePin(c.body));
        route("POST", "api/account/VerifyPhonePinCode", Access.OPTIONAL, c -> s.verifyPhonePin(c.body));
        route("POST", "api/account/VerifyUserPhonePinCode", c -> s.verifyUserPhonePin(c.user, c.body));
        route("POST", "api/account/registerPlatformNotificationClient", c -> s.registerNotificationClient(c.body));
        route("POST", "api/account/unregisterPlatformNotificationClient", c -> new JsonObject());
        route("POST", "api/account/updateUserLocale", c -> s.updateUserLocale(c.user, c.body));
        route("DELETE", "api/account/DeleteDevice", c -> new JsonObject());
        route("POST", "api/account/PushNotificationPing", c -> s.pushNotificationPing(c.user));
        // invites and teams
        route("GET", "api/invites/checkCode/{inviteCode}", Access.OPTIONAL, c -> s.checkInvite(c.path[0]));
        route("GET", "api/invites", c -> s.invites(c.user));
        route("POST", TEAM + "/invites/accept", c -> s.acceptInvite(c.user, c.path[1], c.body));
        route("GET", "api/teams", c -> s.teams(c.user));
        route("GET", TEAM, c -> s.teamInfo(c.user, c.path[1]));
        route("GET", "api/tenants/{tenantId}/publicTenantSettings", c -> s.tenantSettings(c.user, c.path[0]));
        route("GET", TEAM + "/members/{memberId}", c -> s.getMember(c.user, c.path[1], c.path[2]));
        // users
        route("GET", "api/tenants/{tenantId}/users/searchUsers",
                c -> s.searchUsers(c.user, c.query("searchText"), c.number("top"), c.number("skip")));
        route("POST", "api/tenants/{tenantId}/users/fetch", c -> s.getUsers(c.user, c.body));
        route("GET", "api/tenants/{tenantId}/users/{userId}", c -> s.getUser(c.user, c.path[1]));
        // schedule
        route("GET", TEAM + "/bulk/getDataInDateRange", c -> s.dataInRange(c.user, c.path[1], c.query("startTime"),
                c.query("endTime"), c.flag("includeDeletedItems"), !"false".equals(c.query("includeShifts")),
                !"false".equals(c.query("includeNotes"))));
        route("GET", TEAM + "/shifts", c -> s.shifts(c.user, c.path[1], c.query("startTime"), c.query("endTime"),
                c.flag("includeDeletedShifts")));
        route("GET", TEAM + "/shifts/{shiftId}", c -> s.shift(c.user, c.path[1], c.path[2]));
        route("GET", TEAM + "/workpreferences", c -> s.getWorkPreferences(c.user, c.path[1]));
        route("POST", TEAM + "/workpreferences", c -> s.updateWorkPreferences(c.user, c.path[1], c.body));
        // shift requests
        route("GET", TEAM + "/shiftRequests", c -> s.shiftRequests(c.user, c.path[1], c.number("count"), c.query("cursor")));
        route("POST", TEAM + "/shiftRequests/createSwapHandoffShift", c -> s.createSwapHandoff(c.user, c.path[1], c.body));
        route("POST", TEAM + "/shiftRequests/createTimeOffRequest", c -> s.createTimeOffRequest(c.user, c.path[1], c.body));
        route("GET", REQUEST, c -> s.shiftRequest(c.user, c.path[1], c.path[2]));
        route("DELETE", REQUEST + "/deleteRequest", c -> s.deleteRequest(c.user, c.path[1], c.path[2]));
        route("POST", REQUEST + "/swapHandoffReceiverAccept", c -> s.receiverAccept(c.user, c.path[1], c.path[2], c.body));
        route("POST", REQUEST + "/swapHandoffReceiverDecline", c -> s.receiverDecline(c.user, c.path[1], c.path[2], c.body));
        route("POST", REQUEST + "/swapHandoffManagerAccept", c -> s.managerAccept(c.user, c.path[1], c.path[2], c.body));
        route("POST", REQUEST + "/swapHandoffManagerDecline", c -> s.managerDecline(c.user, c.path[1], c.path[2], c.body));
        route("POST", REQUEST + "/timeOffManagerRequestComplete", c -> s.timeOffComplete(c.user, c.path[1], c.path[2], c.body));
        route("POST", REQUEST + "/SetShiftRequestRead", c -> s.setShiftRequestRead(c.user, c.path[1], c.path[2], c.body));
        // conversations: user-based ("api/tenants/{t}/conversations") and team-based (under the team)
        route("GET", USER_CONVERSATIONS, c -> s.conversations(c.user, c.query("teamId"), false,
                c.flag("getOnlyTeamConversations"), c.number("count"), c.query("cursor")));
        route("POST", USER_CONVERSATIONS, c -> s.createConversation(c.user, null, c.body));
        route("GET", USER_CONVERSATIONS + "/{conversationId}", c -> s.getConversation(c.user, null, c.path[1]));
        route("GET", USER_CONVERSATIONS + "/{conversationId}/messages",
                c -> s.messages(c.user, null, c.path[1], c.number("count"), c.query("cursor")));
        route("POST", USER_CONVERSATIONS + "/{conversationId}/messages", c -> s.createMessage(c.user, null, c.path[1], c.body));
        route("POST", USER_CONVERSATIONS + "/{conversationId}/addParticipants",
                c -> s.addParticipants(c.user, null, c.path[1], c.body));
        route("POST", USER_CONVERSATIONS + "/{conversationId}/leaveConversation",
                c -> s.leaveConversation(c.user, null, c.path[1]));
        route("POST", USER_CONVERSATIONS + "/{conversationId}/setConversationTitle",
                c -> s.setConversationTitle(c.user, null, c.path[1], c.body));
        route("POST", USER_CONVERSATIONS + "/{conversationId}/setConversationRead",
                c -> s.setConversationRead(c.user, null, c.path[1], c.body));
        route("PATCH", USER_CONVERSATIONS + "/{conversationId}/setConversationOptions",
                c -> s.setConversationOptions(c.user, null, c.path[1], c.body));
        route("GET", TEAM_CONVERSATIONS, c -> s.conversations(c.user, c.path[1], true, true, c.number("count"), c.query("cursor")));
        route("POST", TEAM_CONVERSATIONS, c -> s.createConversation(c.user, c.path[1], c.body));
        route("GET", TEAM_CONVERSATIONS + "/{conversationId}", c -> s.getConversation(c.user, c.path[1], c.path[2]));
        route("GET", TEAM_CONVERSATIONS + "/{conversationId}/messages",
                c -> s.messages(c.user, c.path[1], c.path[2], c.number("count"), c.query("cursor")));
        route("POST", TEAM_CONVERSATIONS + "/{conversationId}/messages",
                c -> s.createMessage(c.user, c.path[1], c.path[2], c.body));
        route("POST", TEAM_CONVERSATIONS + "/{conversationId}/addParticipants",
                c -> s.addParticipants(c.user, c.path[1], c.path[2], c.body));
        route("POST", TEAM_CONVERSATIONS + "/{conversationId}/leaveConversation",
                c -> s.leaveConversation(c.user, c.path[1], c.path[2]));
        route("POST", TEAM_CONVERSATIONS + "/{conversationId}/setConversationTitle",
                c -> s.setConversationTitle(c.user, c.path[1], c.path[2], c.body));
        route("POST", TEAM_CONVERSATIONS + "/{conversationId}/setConversationRead",
                c -> s.setConversationRead(c.user, c.path[1], c.path[2], c.body));
        route("PATCH", TEAM_CONVERSATIONS + "/{conversationId}/setConversationOptions",
                c -> s.setConversationOptions(c.user, c.path[1], c.path[2], c.body));
        // files and pictures
        route("GET", TEAM + "/files/root", c -> s.files(c.user, c.path[1]));
        route("GET", TEAM + "/files/{itemId}/download", c -> s.download(c.user, c.path[1], c.path[2], c.query("format")));
        route("GET", "api/tenants/{tenantId}/content/blobtoken", c -> s.blobToken(c.user, c.path[0]));
        route("POST", "api/content/uploadPicture", c -> s.uploadPicture(c.user, c.body));
        route("GET", "content/{blobId}", Access.NONE, c -> s.content(c.path[0]));
        // sync feed
        route("GET", "api/sync/all", c -> s.sync(c.user, c.query("key"), c.flag("resetSyncQueue")));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Object result = dispatch(exchange);
            if (result instanceof Store.Blob) {
                Store.Blob blob = (Store.Blob) result;
                send(exchange, 200, blob.contentType, blob.bytes);
            } else {
                send(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Store.ApiError error) {
            send(exchange, error.status, "application/json; charset=utf-8", errorBody(error).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Store.ApiError error = new Store.ApiError(500, "InternalServerError", "The server replacement failed: " + e, null, null);
            send(exchange, 500, "application/json; charset=utf-8", errorBody(error).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String apiVersion = exchange.getRequestHeaders().getFirst("X-MS-SHFT-API-VERSION");
        if (apiVersion != null && Integer.parseInt(apiVersion) < store.minimumApiVersion) {
            throw new Store.ApiError(400, "ClientStale", "This version of the app is no longer supported.", null, null);
        }
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(method) || !matcher.matches()) {
                continue;
            }
            String[] parameters = new String[matcher.groupCount()];
            for (int i = 0; i < parameters.length; i++) {
                parameters[i] = matcher.group(i + 1);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject user = null;
            if (route.access == Access.TICKET || (route.access == Access.OPTIONAL && authorization != null)) {
                user = store.account(authorization);
            }
            return route.handler.handle(new Call(parameters, query(exchange.getRequestURI().getRawQuery()),
                    body(exchange.getRequestBody()), user));
        }
        throw new Store.ApiError(404, "NotFound", "No such endpoint: " + method + " " + path, "EndpointNotFound", null);
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int equals = part.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? part : part.substring(0, equals), "UTF-8");
                String value = equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1), "UTF-8");
                result.put(name, value);
            }
        }
        return result;
    }

    private static JsonObject body(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = new JsonParser().parse(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            JsonObject wrapper = new JsonObject();
            wrapper.add("value", element);
            return wrapper;
        } catch (JsonSyntaxException e) {
            throw new Store.ApiError(400, "BadRequest", "The body is not JSON.", "InvalidJson", null);
        }
    }

    /** {"error":{"code","message","details":[{"code","message","target"}]}} */
    private static String errorBody(Store.ApiError error) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", error.code);
        inner.addProperty("message", error.getMessage());
        JsonArray details = new JsonArray();
        if (error.detailCode != null) {
            JsonObject detail = new JsonObject();
            detail.addProperty("code", error.detailCode);
            detail.addProperty("message", error.getMessage());
            detail.addProperty("target", error.target);
            details.add(detail);
        }
        inner.add("details", details);
        JsonObject body = new JsonObject();
        body.add("error", inner);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
