package net.zalnolia.ws;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.zalnolia.Settings;
import net.zalnolia.event.DetailsConsumer;
import net.zalnolia.event.DetailsEvent;
import net.zalnolia.event.DetailsEvents;
import net.zalnolia.event.Events;
import net.zalnolia.event.LogEvent;
import net.zalnolia.event.ResetEvent;
import net.zalnolia.testng.Fixtures;
import net.zalnolia.testng.Suites;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.testng.Reporter;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class EventServerTest {
    private Server server;
    private int port;

    @BeforeClass
    public void start() throws Exception {
        Settings.setHubUrl("http://localhost:1");
        server = EventServer.start(0);
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass(alwaysRun = true)
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void eventsClientGetsHistoryThenLiveEvents() throws Exception {
        Suites.run(Fixtures.Bound.class);
        Events.get().send(new ResetEvent());

        Client client = new Client(port, "/ws/events");
        Events.get().awaitConsumers(5);
        client.next("clazz", Fixtures.Bound.class.getCanonicalName());
        client.next("type", "ResetEvent");
        Events.get().send(new ResetEvent());
        client.next("type", "ResetEvent");
        client.close();
    }

    @Test
    public void detailsClientGetsTheTestsLogLinesThenItsLiveLogEvents() throws Exception {
        Suites.run(Fixtures.Logging.class);
        String uuid = (String) Fixtures.Logging.result.getAttribute("uuid");

        Client client = new Client(port, "/ws/details/" + uuid);
        assertEquals(client.next("message", "hello details").get("uuid").getAsString(), uuid);
        DetailsEvents.get().send(new LogEvent("another test", "INFO", "not mine"));
        DetailsEvents.get().send(new LogEvent(uuid, "WARN", "live"));
        JsonObject live = client.messages.poll(10, TimeUnit.SECONDS);
        assertEquals(live.get("message").getAsString(), "live");
        client.close();
    }

    @Test
    public void appenderTurnsLogLinesOfATestIntoLogEvents() throws Exception {
        Suites.run(Fixtures.Logging.class);
        String earlier = (String) Fixtures.Logging.result.getAttribute("uuid");
        List<DetailsEvent> sent = new CopyOnWriteArrayList<>();
        DetailsConsumer<DetailsEvent> consumer = new DetailsConsumer<DetailsEvent>() {
            @Override
            public String getUuid() {
                return earlier;
            }

            @Override
            public void accept(DetailsEvent event) {
                sent.add(event);
            }
        };
        DetailsEvents.get().register(consumer);
        Suites.run(Fixtures.Logging.class);
        DetailsEvents.get().unregister(consumer);

        String uuid = (String) Fixtures.Logging.result.getAttribute("uuid");
        String line = null;
        for (DetailsEvent event : sent) {
            if (uuid.equals(event.getUuid()) && event.toString().contains("hello details")) {
                line = event.toString();
            }
        }
        assertTrue(line != null, sent.toString());
        assertTrue(line.contains("\"level\": \"INFO\""), line);
        assertTrue(Reporter.getOutput(Fixtures.Logging.result).contains(line));
    }

    @Test
    public void unknownUuidClosesTheDetailsSocket() throws Exception {
        Client client = new Client(port, "/ws/details/nobody");
        assertEquals(client.closed.get(10, TimeUnit.SECONDS), "Cannot find result with UUID = nobody");
    }

    @Test
    public void awaitConsumersTimesOutWithoutClients() {
        try {
            Events.get().awaitConsumers(0);
            fail("no client is connected");
        } catch (TimeoutException e) {
            assertEquals(e.getMessage(), "Couldn't connect to websocket after 0 sec.");
        }
    }
}
