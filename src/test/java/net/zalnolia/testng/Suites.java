package net.zalnolia.testng;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.zalnolia.event.Event;
import net.zalnolia.event.Events;

import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Runs fixture classes as a user's testng.xml does, with the project's listeners, and reads back
 * the events they sent.
 */
public class Suites {

    public static TestListenerAdapter run(Class<?>... fixtures) {
        XmlSuite suite = new XmlSuite();
        suite.setName("fixture suite");
        suite.addListener(TestExploder.class.getName());
        suite.addListener(IInvokedMethodListenerOrderGaranteed.class.getName());
        XmlTest test = new XmlTest(suite);
        test.setName("fixture test");
        for (Class<?> fixture : fixtures) {
            test.getXmlClasses().add(new XmlClass(fixture));
        }
        TestListenerAdapter results = new TestListenerAdapter();
        TestNG testng = new TestNG(false);
        testng.setXmlSuites(Collections.singletonList(suite));
        testng.addListener(results);
        testng.setVerbose(0);
        testng.run();
        return results;
    }

    /**
     * What the action prints on stderr, or on stdout.
     */
    public static String printed(boolean stderr, Runnable action) {
        PrintStream original = stderr ? System.err : System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(captured, true);
        if (stderr) {
            System.setErr(capture);
        } else {
            System.setOut(capture);
        }
        try {
            action.run();
        } finally {
            if (stderr) {
                System.setErr(original);
            } else {
                System.setOut(original);
            }
        }
        return captured.toString();
    }

    /**
     * The events of this type sent so far for the fixture class, oldest first.
     */
    public static List<JsonObject> events(String type, Class<?> fixture) {
        List<JsonObject> events = new ArrayList<>();
        Consumer<Event> history = event -> {
            JsonObject json = JsonParser.parseString(event.toString()).getAsJsonObject();
            if (json.get("type").getAsString().equals(type)
                    && json.has("clazz") && json.get("clazz").getAsString().equals(fixture.getCanonicalName())) {
                events.add(json);
            }
        };
        Events.get().register(history);
        Events.get().unregister(history);
        return events;
    }
}
