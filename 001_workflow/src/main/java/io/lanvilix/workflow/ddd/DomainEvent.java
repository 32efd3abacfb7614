package io.lanvilix.workflow.ddd;

/**
 * An event published by the engine. Every event record implements it.
 */
public interface DomainEvent {

    /**
     * The key the event is published under, so that events with the same key keep their order.
     * Null by default: an event that does not override it is published without a key.
     */
    default String partitionKey() {
        return null;
    }
}
