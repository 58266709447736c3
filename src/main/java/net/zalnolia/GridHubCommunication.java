/*
 * Posts one JSON log message per call to the /messages path of a hub over plain HTTP. The message
 * carries the Selenium session id, the fixed type "log", the level and the text. An instance holds
 * only a host and port, so nothing is shared between calls.
 */
package net.zalnolia;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.remote.SessionId;

/**
 * Sends per-session messages to one hub host and port. AddSeleniumBoxExt creates a new instance
 * for every call.
 */
public class GridHubCommunication {
    private final String host;
    private final int port;


    public GridHubCommunication(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The body is built with Gson and written as UTF-8, then the response code is read to finish
     * the exchange and check the outcome.
     */
    public void log(SessionId session, String level, String message) {
        JsonObject request = new JsonObject();
        request.addProperty("sessionId", session.toString());
        request.addProperty("type", "log");
        request.addProperty("level", level);
        request.addProperty("message", message);

        // Failures are only printed, so a log call never breaks the test.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/messages").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class, so 200 to 299 count as accepted, while
            // 404 gives 4 and is reported.
            if (status / 100 != 2) {
                System.err.println("Hub " + host + ":" + port + " refused log message: HTTP " + status);
            }
        } catch (IOException e) {
            System.err.println("Cannot send log message to hub " + host + ":" + port + ": " + e.getMessage());
        }
    }
}
