package net.zalnolia.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every event sent so far, in the order it was sent.
 */
public class EventsHistory {
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public void add(Event event)
    {
        events.add(event);
    }

    public List<Event> getEvents()
    {
        return events;
    }
}
