/*
 * Event with no fields beyond its "ResetEvent" type.
 */
package net.zalnolia.event;

public class ResetEvent extends Event {
    public ResetEvent()
    {
    }
}
