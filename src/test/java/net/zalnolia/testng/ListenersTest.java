package net.zalnolia.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnolia.Settings;

import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class ListenersTest {

    @BeforeClass
    public void hub() {
        Settings.setHubUrl("http://localhost:1");
    }

    @Test
    public void webTestExplodesPerBrowserAndVersion() {
        String stderr = Suites.printed(true, () -> Suites.run(Fixtures.Exploded.class));
        assertTrue(stderr.contains("Running a test with 2 browsers, but only 1 versions were specified."), stderr);

        assertEquals(Suites.events("NewTestMethodEvent", Fixtures.Exploded.class).size(), 3);
        Set<String> copies = new HashSet<>();
        for (JsonObject event : Suites.events("NewTestResultEvent", Fixtures.Exploded.class)) {
            if (event.get("method").getAsString().equals("web") && event.get("status").getAsInt() == ITestResult.SUCCESS) {
                JsonObject metadata = event.getAsJsonObject("metadata");
                copies.add(metadata.get("browser").getAsString() + "/" + metadata.get("version").getAsString());
            }
        }
        assertEquals(copies, new HashSet<>(Arrays.asList("internet explorer/1", "MicrosoftEdge/")));
    }

    @Test
    public void eachInvocationGetsAUuidAResultEventsAndABoundSession() {
        Suites.run(Fixtures.Bound.class);

        String uuid = (String) Fixtures.Bound.result.getAttribute("uuid");
        assertNotNull(uuid);
        assertSame(NewTestListener.RESULTS_BY_UUID.get(uuid), Fixtures.Bound.result);
        assertSame(Fixtures.Bound.session.getMetadata(), Metadata.getMetadata(Fixtures.Bound.result.getMethod()));
        List<Integer> statuses = new ArrayList<>();
        for (JsonObject event : Suites.events("NewTestResultEvent", Fixtures.Bound.class)) {
            if (event.get("uuid").getAsString().equals(uuid)) {
                statuses.add(event.get("status").getAsInt());
            }
        }
        assertEquals(statuses.size(), 2);
        assertEquals(statuses.get(1).intValue(), ITestResult.SUCCESS);
    }

    @Test
    public void unsetHubUrlFailsTheInvocation() {
        Settings.setHubUrl("");
        TestListenerAdapter results;
        try {
            results = Suites.run(Fixtures.Bound.class);
        } finally {
            hub();
        }
        Throwable thrown = results.getFailedTests().get(0).getThrowable();
        assertEquals(thrown.getClass(), IllegalStateException.class);
        assertEquals(thrown.getMessage(), "Hub url is not set. Please call Settings.setHubUrl(\"scheme://host:port\") before running your tests.");
    }
}
