/*
 * Application-wide event bus. send records each event in a history and delivers it to every
 * registered consumer under one lock. A new consumer has the whole history replayed before it
 * joins, so late subscribers see the same sequence. awaitConsumers polls until at least one
 * consumer exists.
 */
package net.zalnolia.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import net.zalnolia.Helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events {
    private static final Events INSTANCE = new Events();
    private final Lock lock = new ReentrantLock();
    private final EventsHistory history = new EventsHistory();
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final List<Consumer<Event>> consumers = new CopyOnWriteArrayList<>();

    public static Events get()
    {
        return INSTANCE;
    }

    public void register(Consumer<Event> consumer)
    {
        try {
            lock.lock();
            for (Event e : history.getEvents()) {
                consumer.accept(e);
            }
            consumers.add(consumer);
        } finally {
            lock.unlock();
        }
        logger.info("now " + consumers.size() + " consumers.");
    }

    public void unregister(Consumer<Event> consumer)
    {
        // Removal skips the lock and relies on the copy-on-write list, so a send already iterating
        // still reaches the removed consumer.
        consumers.remove(consumer);
    }

    public void send(Event event)
    {
        try {
            lock.lock();
            history.add(event);
            for (Consumer<Event> consumer : consumers) {
                consumer.accept(event);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Polls every 500 ms, with the first check after one sleep; a timeout of 10 sets the deadline
     * 10000 ms ahead, and even 0 waits half a second before throwing.
     */
    public void awaitConsumers(long timeoutSeconds) throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000;

        do {
            Helper.sleepTight(500);
            if (consumers.size() > 0) {
                return;
            }
        } while(System.currentTimeMillis() <= deadline);

        throw new TimeoutException("Couldn't connect to websocket after " + timeoutSeconds + " sec.");
    }
}
