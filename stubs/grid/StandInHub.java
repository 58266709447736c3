/*
 * Stand-in for a Selenium grid hub, for this project's tests and example only. A real hub starts
 * browsers on other machines; this one starts none. It answers, in the W3C dialect, the commands
 * that the project sends as if a browser had run them, keeps the screenshots and log messages that
 * the project links to, and prints what it receives.
 */
package grid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInHub {
    private static final String ELEMENT = "element-6066-11e4-a52e-4f735466cecf";

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static class Session {
        public final JsonObject capabilities;
        /** element reference -> the locator it was found with */
        public final Map<String, String> elements = new ConcurrentHashMap<>();
        /** the bodies of execute/sync: script and args */
        public final List<JsonObject> scripts = new CopyOnWriteArrayList<>();
        public final List<byte[]> screenshots = new CopyOnWriteArrayList<>();
        public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
        public volatile String url;
        public volatile boolean maximized;
        public volatile boolean windowClosed;
        public volatile boolean ended;

        Session(JsonObject capabilities) {
            this.capabilities = capabilities;
        }

        boolean asked(String capability) {
            return capabilities.has(capability) && capabilities.get(capability).getAsBoolean();
        }
    }

    public StandInHub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInHub hub = new StandInHub(args.length > 0 ? Integer.parseInt(args[0]) : 4444);
        System.out.println("[hub] stand-in hub on http://localhost:" + hub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonObject body = bytes.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (method.equals("POST") && path.equals("/wd/hub/session")) {
                newSession(exchange, body);
            } else if (path.startsWith("/wd/hub/session/")) {
                String[] parts = path.substring("/wd/hub/session/".length()).split("/", 2);
                command(exchange, method, parts[0], parts.length > 1 ? parts[1] : "", body);
            } else if (method.equals("GET") && path.matches("/screenshots/[^/]+/\\d+\\.png")) {
                String[] parts = path.split("/");
                Session session = sessions.get(parts[2]);
                int n = Integer.parseInt(parts[3].replace(".png", ""));
                if (session == null || n >= session.screenshots.size()) {
                    notFound(exchange, "no such screenshot");
                } else {
                    reply(exchange, 200, "image/png", session.screenshots.get(n));
                }
            } else if (method.equals("GET") && path.matches("/videos/[^/]+\\.mp4")) {
                Session session = sessions.get(path.substring("/videos/".length()).replace(".mp4", ""));
                if (session == null || !session.asked("video")) {
                    notFound(exchange, "no such video");
                } else {
                    // a placeholder: no browser was recorded
                    reply(exchange, 200, "video/mp4", new byte[0]);
                }
            } else if (method.equals("POST") && path.equals("/messages")) {
                message(exchange, body);
            } else {
                notFound(exchange, "unknown " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "unknown error", e.toString());
        }
    }

    private void newSession(HttpExchange exchange, JsonObject body) throws IOException {
        // Only the legacy desiredCapabilities key is read, so a request carrying just the W3C
        // capabilities object ends in a 500 here, while a real hub accepts it.
        JsonObject capabilities = body.getAsJsonObject("desiredCapabilities").deepCopy();
        Session session = new Session(capabilities);
        if (session.asked("video")) {
            capabilities.addProperty("videoEnabled", true);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, session);
        System.out.println("[hub] new session " + id + " " + capabilities);

        JsonObject value = new JsonObject();
        value.addProperty("sessionId", id);
        value.add("capabilities", capabilities);
        answer(exchange, value);
    }

    private void command(HttpExchange exchange, String method, String id, String command, JsonObject body) throws IOException {
        Session session = sessions.get(id);
        if (session == null || session.ended) {
            error(exchange, 404, "invalid session id", "No active session with id " + id);
            return;
        }
        JsonElement value = JsonNull.INSTANCE;
        switch (method + " " + command) {
            case "DELETE ":
                session.ended = true;
                System.out.println("[hub] session " + id + " ended");
                break;
            case "POST url":
                // The URL is only recorded and nothing is loaded, whereas a real browser navigates
                // and can report a failed load.
                session.url = body.get("url").getAsString();
                System.out.println("[hub] " + id + " opens " + session.url);
                break;
            case "POST element":
                // Any locator gets a fresh reference here, so no such element never comes back,
                // unlike a real browser, which answers with that error when nothing matches.
                String reference = UUID.randomUUID().toString();
                session.elements.put(reference, body.get("using").getAsString() + "=" + body.get("value").getAsString());
                JsonObject element = new JsonObject();
                element.addProperty(ELEMENT, reference);
                value = element;
                break;
            case "POST execute/sync":
                // The script is stored rather than run, and the answer is null whatever it would
                // return, while a real browser returns the script's result.
                session.scripts.add(body);
                System.out.println("[hub] " + id + " runs " + body.get("script") + " with " + body.get("args"));
                break;
            case "POST window/maximize":
                session.maximized = true;
                // The rectangle is fixed at 1920x1080 from the origin, not the size the window
                // actually took, as a real browser would report.
                JsonObject rect = new JsonObject();
                rect.addProperty("x", 0);
                rect.addProperty("y", 0);
                rect.addProperty("width", 1920);
                rect.addProperty("height", 1080);
                value = rect;
                break;
            case "DELETE window":
                session.windowClosed = true;
                value = new JsonArray();
                break;
            case "GET screenshot":
                if (session.windowClosed) {
                    error(exchange, 404, "no such window", "The window of session " + id + " is closed");
                    return;
                }
                // Every capture is the same blank white 320x200 PNG, whereas a real browser
                // returns an image of its current page.
                byte[] png = blankPng();
                if (session.asked("saveScreenshots")) {
                    session.screenshots.add(png);
                    System.out.println("[hub] " + id + " keeps screenshot /screenshots/" + id + "/" + (session.screenshots.size() - 1) + ".png");
                }
                value = new JsonPrimitive(Base64.getEncoder().encodeToString(png));
                break;
            default:
                error(exchange, 404, "unknown command", method + " " + command);
                return;
        }
        answer(exchange, value);
    }

    private void message(HttpExchange exchange, JsonObject body) throws IOException {
        String id = body.get("sessionId").getAsString();
        Session session = sessions.get(id);
        if (session == null) {
            notFound(exchange, "unknown session " + id);
            return;
        }
        session.logs.add(body);
        System.out.println("[hub] [" + body.get("level").getAsString() + "] " + id + ": " + body.get("message").getAsString());
        reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] blankPng() throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, JsonElement value) throws IOException {
        answer(exchange, 200, value);
    }

    private static void answer(HttpExchange exchange, int status, JsonElement value) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("value", value);
        reply(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String error, String message) throws IOException {
        JsonObject value = new JsonObject();
        value.addProperty("error", error);
        value.addProperty("message", message);
        value.addProperty("stacktrace", "");
        answer(exchange, status, value);
    }

    private static void notFound(HttpExchange exchange, String text) throws IOException {
        reply(exchange, 404, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
