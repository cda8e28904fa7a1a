// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// starts the HTTP API under /v1 and the chat socket, routes requests
// to Store, serves images and the web sign-in page, and keeps a log.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class StubServer {
    static final String PREFIX = "/v1";

    private interface Handler { JSONObject run(Req r, String id); }

    final Store store = new Store(this);
    volatile ChatServer chat;
    private HttpServer http;
    private ExecutorService httpThreads;
    private final List<String> log = new ArrayList<>();
    private final Map<String, Map<String, Handler>> routes = new HashMap<>();
    private volatile String cutImage;

    private StubServer() {
        Store s = store;
        on("POST", "auth/phone/prepare", (r, id) -> s.phonePrepare(r));
        on("POST", "auth/phone/verify", (r, id) -> s.phoneVerify(r));
        on("POST", "auth/phone/signup", (r, id) -> s.phoneSignup(r));
        on("POST", "auth/phone", (r, id) -> s.phoneLogin(r));
        on("GET", "u/me", (r, id) -> s.me(r));
        on("POST", "u/me", (r, id) -> s.updateMe(r));
        on("POST", "u/me/unregister", (r, id) -> s.unregister(r));
        on("GET", "u/me/groups", (r, id) -> s.groupsOfMe(r));
        on("GET", "u/me/roomies", (r, id) -> s.roomies(r));
        on("GET", "u/all", (r, id) -> s.allUsers(r));
        on("GET", "u/*", (r, id) -> s.user(r, id));
        on("POST", "u/me/contacts/registered", (r, id) -> s.contacts(r));
        on("POST", "u/me/push-tokens", (r, id) -> s.pushToken(r));
        on("GET", "u/me/notification", (r, id) -> s.notification(r));
        on("POST", "u/me/notification", (r, id) -> s.setNotification(r));
        on("POST", "u/me/notification/pause", (r, id) -> s.pause(r));
        on("GET", "u/me/feeds", (r, id) -> s.userFeeds(r));
        on("POST", "g", (r, id) -> s.createGroup(r));
        on("GET", "g/*", (r, id) -> s.getGroup(r, id));
        on("POST", "g/*", (r, id) -> s.updateGroup(r, id));
        on("GET", "g/*/members", (r, id) -> s.members(r, id));
        on("POST", "g/*/members", (r, id) -> s.setMember(r, id));
        on("POST", "g/*/view", (r, id) -> s.view(r, id));
        on("GET", "g/*/photos", (r, id) -> s.groupPhotos(r, id));
        on("GET", "g/*/places", (r, id) -> s.places(r, id));
        on("POST", "g/*/places", (r, id) -> s.addPlace(r, id));
        on("POST", "g/*/invitations", (r, id) -> s.inviteToGroup(r, id));
        on("POST", "g/*/invite_orbi", (r, id) -> s.inviteOrbi(r));
        on("GET", "u/me/invitations/received", (r, id) -> s.received(r));
        on("GET", "u/me/invitations/sent", (r, id) -> s.sent(r));
        on("POST", "u/me/invitations/*/accept", (r, id) -> s.accept(r, id));
        on("POST", "u/me/invitations/*/decline", (r, id) -> s.decline(r, id));
        on("POST", "u/me/invitations/*/resend", (r, id) -> s.resend(r, id));
        on("POST", "p", (r, id) -> s.post(r, null));
        on("POST", "p/*/reply", (r, id) -> s.post(r, id));
        on("GET", "p/*", (r, id) -> s.getPhoto(r, id));
        on("POST", "p/*/like", (r, id) -> s.like(r, id, true));
        on("POST", "p/*/unlike", (r, id) -> s.like(r, id, false));
        on("POST", "p/*/comment", (r, id) -> s.comment(r, id));
        on("GET", "p/*/feeds", (r, id) -> s.photoFeeds(r, id));
        on("POST", "p/*/overlay-lock", (r, id) -> s.lock(r, id));
        on("POST", "p/*/overlay-unlock", (r, id) -> s.unlock(r, id));
        on("POST", "p/*/overlay", (r, id) -> s.overlay(r, id));
        on("GET", "stickers", (r, id) -> s.stickers(r));
        on("GET", "stopwatch/ranks", (r, id) -> s.ranks(r));
        on("POST", "stopwatch", (r, id) -> s.recordStopwatch(r));
    }

    private void on(String method, String key, Handler h) {
        routes.computeIfAbsent(key, k -> new HashMap<>()).put(method, h);
    }

    /** Starts HTTP on 127.0.0.1:httpPort (0 = ephemeral) and the chat socket on httpPort+1 (ephemeral for 0). */
    public static StubServer start(int httpPort) {
        StubServer s = new StubServer();
        Exception[] failure = new Exception[1];
        // Threads inherit daemon status: the HTTP dispatcher is started from a daemon thread.
        Thread t = daemon(() -> {
            try {
                s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
                s.httpThreads = Executors.newCachedThreadPool(StubServer::daemon);
                s.http.setExecutor(s.httpThreads);
                s.http.createContext("/", s::handle);
                s.http.start();
                s.chat = new ChatServer(s, httpPort == 0 ? 0 : httpPort + 1);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            s.stop();
            throw new IllegalStateException("stub server failed to start: " + failure[0], failure[0]);
        }
        s.log("stub server at " + s.getBaseUrl() + ", chat port " + s.getChatPort());
        return s;
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + PREFIX; }

    public int getPort() { return http.getAddress().getPort(); }

    public int getChatPort() { return chat == null ? -1 : chat.getPort(); }

    public void stop() {
        if (http != null) http.stop(0);
        if (httpThreads != null) httpThreads.shutdown();
        if (chat != null) chat.stop();
    }

    /** Moves the server's clock ms ahead (tests use it to record photos in different weeks). */
    public void skipTime(long ms) {
        synchronized (store) {
            store.skip(ms);
        }
    }

    /** Until it is called again with null, each download of the named image breaks off halfway, as a dropped connection does. */
    public void cutImage(String name) { cutImage = name; }

    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("[stubserver] " + line);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("base URL: " + s.getBaseUrl());
        System.out.println("chat port: " + s.getChatPort());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(PREFIX + "/images/" + cutImage)) {
            byte[] bytes = store.images.get(cutImage).bytes;
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(bytes, 0, bytes.length / 2);
            ex.getResponseBody().flush();
            log("GET " + path + " cut");
            throw new IOException("cut off halfway");
        }
        int status;
        try {
            if (!path.startsWith(PREFIX + "/")) throw ApiError.notFound("There is no such path.");
            Req r = new Req(ex, path.substring(PREFIX.length()), "127.0.0.1:" + getPort());
            if (r.path.equals("/auth/orbi")) {
                status = orbi(ex, r);
            } else if (r.path.startsWith("/images/")) {
                status = image(ex, r);
            } else {
                JSONObject out;
                synchronized (store) {
                    out = route(r);
                }
                status = 200;
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            status = e.status;
            sendError(ex, e);
        } catch (Exception e) {
            status = 500;
            log("internal error on " + path + ": " + e);
            e.printStackTrace();
            sendError(ex, new ApiError(500, "internal-error", "The server failed unexpectedly."));
        } finally {
            ex.close();
        }
        log(ex.getRequestMethod() + " " + path + " " + status);
    }

    private JSONObject route(Req r) {
        String[] segments = r.path.substring(1).split("/");
        String id = null;
        if (segments.length > 1 && (segments[0].equals("g") || segments[0].equals("p")
                || (segments[0].equals("u") && !segments[1].equals("me") && !segments[1].equals("all")))) {
            id = segments[1];
            segments[1] = "*";
        } else if (segments.length > 4 && segments[0].equals("u") && segments[1].equals("me") && segments[2].equals("invitations")) {
            id = segments[3];
            segments[3] = "*";
        }
        String key = String.join("/", segments);
        Map<String, Handler> byMethod = routes.get(key);
        if (byMethod == null) throw ApiError.notFound("There is no such path.");
        Handler h = byMethod.get(r.method);
        if (h == null) throw new ApiError(405, "method-not-allowed", "This method is not allowed here.");
        if (!key.startsWith("auth/")) store.auth(r);
        return h.run(r, id);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendError(HttpExchange ex, ApiError e) throws IOException {
        byte[] body = Req.obj("error", e.code, "message", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        send(ex, e.status, "application/json; charset=utf-8", body);
    }

    private int image(HttpExchange ex, Req r) throws IOException {
        if (!r.method.equals("GET")) throw new ApiError(405, "method-not-allowed", "This method is not allowed here.");
        Images.Img img = store.images.get(r.path.substring("/images/".length()));
        if (img == null) throw ApiError.notFound("There is no such image.");
        send(ex, 200, img.mime, img.bytes);
        return 200;
    }

    /** The web sign-in page standing in for the Orbi service. */
    private int orbi(HttpExchange ex, Req r) throws IOException {
        String orbiId = r.get("orbi_id"), name = r.get("name");
        if (r.method.equals("GET") && orbiId == null) return page(ex, null, "", "");
        if (!r.method.equals("GET") && !r.method.equals("POST")) {
            throw new ApiError(405, "method-not-allowed", "This method is not allowed here.");
        }
        String[] login;
        try {
            synchronized (store) {
                login = store.orbiLogin(orbiId, name);
            }
        } catch (ApiError e) {
            return page(ex, e.getMessage(), orbiId, name);
        }
        String url = "roomie://login?uid=" + URLEncoder.encode(login[0], StandardCharsets.UTF_8)
                + "&token=" + URLEncoder.encode(login[1], StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Location", url);
        String body = "<!DOCTYPE html><html><body><a href=\"" + esc(url) + "\">Continue</a></body></html>";
        send(ex, 302, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        return 302;
    }

    private int page(HttpExchange ex, String error, String orbiId, String name) throws IOException {
        String body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Orbi sign-in</title></head><body>"
                + "<h1>Sign in with Orbi</h1>"
                + (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + PREFIX + "/auth/orbi\">"
                + "<p><label>Orbi id <input type=\"text\" name=\"orbi_id\" value=\"" + esc(orbiId) + "\"></label></p>"
                + "<p><label>Name <input type=\"text\" name=\"name\" value=\"" + esc(name) + "\"></label></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
