package net.zalnolia.ws;

import net.zalnolia.event.DetailsConsumer;
import net.zalnolia.event.DetailsEvent;
import net.zalnolia.event.DetailsEvents;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

/**
 * Streams the details of one test result: its reporter lines first, then its live log events.
 */
public class SingleTestResultSocket extends WebSocketAdapter {
    private final String uuid;
    private final DetailsConsumer<DetailsEvent> consumer = new DetailsConsumer<DetailsEvent>() {
        @Override
        public String getUuid() {
            return uuid;
        }

        /**
         * Events without a uuid, such as replayed screenshot and video lines, belong to the test
         * whose history they come from.
         */
        @Override
        public void accept(DetailsEvent event) {
            if (event.getUuid() == null || uuid.equals(event.getUuid())) {
                EventSocket.send(getSession(), event);
            }
        }
    };

    public SingleTestResultSocket(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        try {
            DetailsEvents.get().register(consumer);
        } catch (Exception e) {
            session.close(StatusCode.POLICY_VIOLATION, e.getMessage());
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        DetailsEvents.get().unregister(consumer);
        super.onWebSocketClose(statusCode, reason);
    }
}
