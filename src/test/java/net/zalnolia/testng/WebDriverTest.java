package net.zalnolia.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import grid.StandInHub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import net.zalnolia.AddSeleniumBoxExt;
import net.zalnolia.GridHubCommunication;
import net.zalnolia.Helper;
import net.zalnolia.SeleniumBoxExt;
import net.zalnolia.Settings;

import org.openqa.selenium.Platform;
import org.openqa.selenium.remote.SessionId;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class WebDriverTest {
    private StandInHub hub;
    private String hubUrl;

    @BeforeClass
    public void start() throws Exception {
        hub = new StandInHub(0);
        hubUrl = "http://localhost:" + hub.port();
        Settings.setHubUrl(hubUrl);
    }

    @AfterClass(alwaysRun = true)
    public void stop() {
        hub.stop();
    }

    /**
     * The JSON lines of this type in the result's reporter output.
     */
    private static List<JsonObject> lines(ITestResult result, String type) {
        List<JsonObject> lines = new ArrayList<>();
        for (String line : Reporter.getOutput(result)) {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            if (json.get("type").getAsString().equals(type)) {
                lines.add(json);
            }
        }
        return lines;
    }

    private StandInHub.Session session(ITestResult result) {
        return hub.sessions.get((String) result.getAttribute("sessionId"));
    }

    @Test
    public void webTestGetsOneRemoteDriverWithItsCapabilities() {
        Suites.run(Fixtures.Driven.class);
        ITestResult result = Fixtures.Driven.result;
        assertTrue(result.isSuccess(), String.valueOf(result.getThrowable()));
        String sessionId = (String) result.getAttribute("sessionId");
        StandInHub.Session session = hub.sessions.get(sessionId);

        JsonObject caps = session.capabilities;
        assertEquals(caps.get("browserName").getAsString(), "chrome");
        assertEquals(caps.get("version").getAsString(), "");
        assertEquals(caps.get("platform").getAsString(), "ANY");
        assertEquals(caps.get("l_testName").getAsString(), "drive");
        assertEquals(caps.get("l_runId").getAsString(), Helper.getRunId());
        assertTrue(caps.get("saveScreenshots").getAsBoolean());
        assertTrue(caps.get("video").getAsBoolean());

        assertSame(Fixtures.Driven.second, Fixtures.Driven.first);
        assertTrue(Fixtures.Driven.first instanceof SeleniumBoxExt);
        assertTrue(session.maximized);
        assertTrue(session.ended);

        Metadata metadata = Metadata.getMetadata(result.getMethod());
        assertEquals(metadata.get("sessionId").toString(), sessionId);
        assertEquals(metadata.get("browser"), "chrome");
        assertEquals(metadata.get("platform"), Platform.ANY);
        boolean resent = false;
        for (JsonObject event : Suites.events("NewTestResultEvent", Fixtures.Driven.class)) {
            resent |= event.has("sessionId") && event.get("sessionId").getAsString().equals(sessionId)
                    && event.get("status").getAsInt() == ITestResult.STARTED;
        }
        assertTrue(resent);

        List<JsonObject> video = lines(result, "video");
        assertEquals(video.size(), 1);
        assertEquals(video.get(0).get("url").getAsString(), hubUrl + "/videos/" + sessionId + ".mp4");
    }

    @Test
    public void screenshotsAreNumberedPerSessionAndServedByTheHub() throws Exception {
        Suites.run(Fixtures.Screenshots.class);

        ITestResult twice = Fixtures.Screenshots.RESULTS.get("twice");
        String sessionId = (String) twice.getAttribute("sessionId");
        List<JsonObject> shots = lines(twice, "screenshot");
        assertEquals(shots.size(), 2);
        assertEquals(shots.get(0).get("url").getAsString(), hubUrl + "/screenshots/" + sessionId + "/0.png");
        assertEquals(shots.get(0).get("message").getAsString(), "first");
        assertEquals(shots.get(1).get("url").getAsString(), hubUrl + "/screenshots/" + sessionId + "/1.png");
        HttpResponse<byte[]> png = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(shots.get(1).get("url").getAsString())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(png.statusCode(), 200);
        assertEquals(png.body(), hub.sessions.get(sessionId).screenshots.get(1));

        ITestResult turnedOff = Fixtures.Screenshots.RESULTS.get("turnedOff");
        assertTrue(lines(turnedOff, "screenshot").isEmpty());
        assertNull(turnedOff.getAttribute("sessionId"));

        ITestResult fails = Fixtures.Screenshots.RESULTS.get("fails");
        assertFalse(fails.isSuccess());
        List<JsonObject> failure = lines(fails, "screenshot");
        assertEquals(failure.size(), 1);
        assertEquals(failure.get(0).get("message").getAsString(), "Page where the error occurred :");
        assertEquals(session(fails).screenshots.size(), 1);
        assertTrue(session(fails).ended);

        ITestResult closed = Fixtures.Screenshots.RESULTS.get("closesItsWindowAndFails");
        assertTrue(lines(closed, "screenshot").isEmpty());
        assertTrue(session(closed).ended);
    }

    @Test
    public void driverLogCallsReachTheHubOfTheSession() {
        Suites.run(Fixtures.Extended.class);
        String sessionId = (String) Fixtures.Extended.result.getAttribute("sessionId");
        List<JsonObject> logs = hub.sessions.get(sessionId).logs;

        assertEquals(logs.size(), 3);
        String[][] expected = {{"debug", "looking"}, {"info", "found"}, {"error", "broken"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(logs.get(i).get("sessionId").getAsString(), sessionId);
            assertEquals(logs.get(i).get("type").getAsString(), "log");
            assertEquals(logs.get(i).get("level").getAsString(), expected[i][0]);
            assertEquals(logs.get(i).get("message").getAsString(), expected[i][1]);
        }
    }

    @Test
    public void logCallsThatCannotBeDeliveredAreOnlyPrinted() throws Exception {
        String refused = Suites.printed(true, () ->
                new GridHubCommunication("localhost", hub.port()).log(new SessionId("nobody"), "info", "lost"));
        assertTrue(refused.contains("HTTP 404"), refused);

        String notRemote = Suites.printed(false, () -> new AddSeleniumBoxExt().getImplementation(null)
                .invoke(null, new Object(), SeleniumBoxExt.class.getMethods()[0], "lost"));
        assertEquals(notRemote.trim(), "only available for remote web driver.");
    }

    @Test
    public void highlightRunsTheBorderScriptOnTheElement() {
        Suites.run(Fixtures.Extended.class);
        StandInHub.Session session = session(Fixtures.Extended.result);

        assertEquals(session.scripts.size(), 1);
        JsonObject script = session.scripts.get(0);
        assertEquals(script.get("script").getAsString(), "arguments[0].style.border='3px solid red'");
        String element = script.getAsJsonArray("args").get(0).getAsJsonObject()
                .get("element-6066-11e4-a52e-4f735466cecf").getAsString();
        assertEquals(session.elements.get(element), "css selector=#q");
    }

    @Test
    public void driverIsRefusedOutsideAWebTestAndSetCapabilitiesReplacesBrowserAndVersion() {
        Suites.run(Fixtures.Misused.class);
        ITestResult result = Fixtures.Misused.RESULTS.get("notAWebTest");
        assertEquals(result.getThrowable().getMessage(), "Cannot access driver for this test. Is it annotated with @Webtest?");

        JsonObject caps = session(Fixtures.Misused.RESULTS.get("ownCapabilities")).capabilities;
        assertEquals(caps.get("browserName").getAsString(), "firefox");
        assertEquals(caps.get("version").getAsString(), "60");
        assertEquals(caps.get("platform").getAsString(), "LINUX");
        assertEquals(caps.get("l_testName").getAsString(), "ownCapabilities");
    }
}
