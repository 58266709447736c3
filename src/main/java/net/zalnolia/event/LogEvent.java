/*
 * Detail event carrying a level and a message; the inherited type is overwritten with "log".
 */
package net.zalnolia.event;

public class LogEvent extends DetailsEvent {
    public LogEvent(String uuid, String level, String message) {
        super(uuid);
        map.put("type", "log");
        map.put("level", level);
        map.put("message", message);
    }
}
