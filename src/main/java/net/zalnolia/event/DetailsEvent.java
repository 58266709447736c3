/*
 * Event belonging to one test result, keeping its UUID both as a field and in the serialized map.
 */
package net.zalnolia.event;

public class DetailsEvent extends Event {
    private final String uuid;

    public DetailsEvent(String uuid) {
        this.uuid = uuid;
        map.put("uuid", uuid);
    }

    public String getUuid() {
        return uuid;
    }
}
