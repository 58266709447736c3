package net.zalnolia.ws;

import java.util.function.Consumer;

import net.zalnolia.event.Event;
import net.zalnolia.event.Events;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

/**
 * Streams every event of the run, history first, as its JSON text.
 */
public class EventSocket extends WebSocketAdapter {
    private final Consumer<Event> consumer = event -> send(getSession(), event);

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        Events.get().register(consumer);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        Events.get().unregister(consumer);
        super.onWebSocketClose(statusCode, reason);
    }

    /**
     * Events are sent from inside the test listeners, so a failed send is only printed. Not
     * logged: TestNGAppender would turn the log line into another event to send.
     */
    static void send(Session session, Event event) {
        try {
            session.getRemote().sendString(event.toString());
        } catch (Exception e) {
            System.err.println("Cannot send event to " + session.getRemoteAddress() + ": " + e);
        }
    }
}
