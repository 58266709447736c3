/*
 * Detail-event consumer tied to one test result through its UUID.
 */
package net.zalnolia.event;

import java.util.function.Consumer;

public abstract class DetailsConsumer<E extends DetailsEvent> implements Consumer<E> {

    public abstract String getUuid();
}
