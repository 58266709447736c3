/*
 * Singleton dispatcher for per-test detail events. A consumer that registers first receives its
 * test result's history, rebuilt from the TestNG Reporter lines stored for that UUID, and is then
 * added to the live list that send walks. One lock serializes register, unregister and send. An
 * event sent while a consumer registers is therefore delivered after the replay, never during it.
 */
package net.zalnolia.event;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.zalnolia.testng.NewTestListener;

import org.testng.ITestResult;
import org.testng.Reporter;

public class DetailsEvents {
    private static final DetailsEvents INSTANCE = new DetailsEvents();
    private final Lock lock = new ReentrantLock();
    private final List<DetailsConsumer> consumers = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();

    public static DetailsEvents get()
    {
        return INSTANCE;
    }

    public void register(DetailsConsumer consumer) throws Exception {
        try {
            lock.lock();
            for (DetailsEvent e : getHistory(consumer.getUuid())) {
                consumer.accept(e);
            }
            consumers.add(consumer);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The result is looked up in NewTestListener.RESULTS_BY_UUID, which is filled before each test
     * method runs; an unknown UUID raises an exception.
     */
    private List<DetailsEvent> getHistory(String uuid) throws Exception {
        ITestResult result = NewTestListener.RESULTS_BY_UUID.get(uuid);
        if (result == null) {
            throw new Exception("Cannot find result with UUID = " + uuid);
        }
        List<String> all = Reporter.getOutput(result);
        List<DetailsEvent> history = new ArrayList<>();
        // Each Reporter line is parsed as a JSON object and turned into a LogEvent from its uuid,
        // level and message keys; missing keys become null fields.
        for (String raw : all) {
            Map<String, String> map = gson.fromJson(raw, Map.class);
            history.add(new LogEvent(map.get("uuid"), map.get("level"), map.get("message")));
        }
        return history;
    }

    public void unregister(DetailsConsumer consumer)
    {
        try {
            lock.lock();
            consumers.remove(consumer);
        } finally {
            lock.unlock();
        }
    }

    public void send(DetailsEvent event)
    {
        try {
            lock.lock();
            for (DetailsConsumer consumer : consumers) {
                consumer.accept(event);
            }
        } finally {
            lock.unlock();
        }
    }
}
