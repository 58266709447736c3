/*
 * Accepts WebSocket upgrades and picks a socket per request: a path containing "details/" gets a
 * SingleTestResultSocket bound to the text after the last "details/", and any other path gets an
 * EventSocket.
 */
package net.zalnolia.ws;

import java.net.URI;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventServlet extends WebSocketServlet {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void configure(WebSocketServletFactory factory) {
        // The timeout is in milliseconds, so an idle connection closes after ten minutes without
        // traffic.
        factory.getPolicy().setIdleTimeout(600000);

        factory.setCreator(new WebSocketCreator() {
            @Override
            public Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest, ServletUpgradeResponse servletUpgradeResponse) {
                URI url = servletUpgradeRequest.getRequestURI();
                String path = url.toASCIIString();

                if (path.contains("details/")) {
                    // Taking the last split piece keeps only the text after the final "details/",
                    // e.g. "/ws/details/abc" gives "abc".
                    int length = path.split("details/").length;
                    String uuid = path.split("details/")[length - 1];
                    return new SingleTestResultSocket(uuid);
                } else {
                    return new EventSocket();
                }
            }
        });

    }
}
