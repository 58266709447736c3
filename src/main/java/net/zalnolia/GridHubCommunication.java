package net.zalnolia;

import com.google.gson.JsonObject;

import org.openqa.selenium.remote.SessionId;

/**
 * Builds per-session messages for one hub host and port. AddSeleniumBoxEtx creates a new instance
 * for every call.
 */
public class GridHubCommunication {
    private final String host;
    private final int port;


    public GridHubCommunication(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void log(SessionId session, String level, String message) {
        JsonObject request = new JsonObject();
        request.addProperty("sessionId", session.toString());
        request.addProperty("type", "log");
        request.addProperty("level", level);
        request.addProperty("message", message);

        // the request is only built, it is not sent anywhere
    }
}
