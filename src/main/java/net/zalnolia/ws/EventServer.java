package net.zalnolia.ws;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves the run's events over websockets: /ws/events streams every event, /ws/details/{uuid} the
 * details of one test result.
 */
public class EventServer {

    /**
     * Starts the server on the given port (0 picks a free one) and returns it running.
     */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(EventServlet.class, "/ws/*");
        server.setHandler(context);
        server.start();
        return server;
    }
}
