/*
 * Base event whose fields live in a map, seeded with the subclass's simple name under "type";
 * toString renders that map as pretty-printed JSON.
 */
package net.zalnolia.event;

import com.google.gson.GsonBuilder;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public abstract class Event {
    protected final Map<String, Object> map = new HashedMap();

    public Event()
    {
        // getClass returns the runtime subclass, so a ResetEvent is typed "ResetEvent" unless a
        // subclass overwrites the key, as LogEvent does.
        map.put("type", getClass().getSimpleName());
    }

    public final String toString()
    {
        return new GsonBuilder().setPrettyPrinting().create().toJson(map);
    }
}
