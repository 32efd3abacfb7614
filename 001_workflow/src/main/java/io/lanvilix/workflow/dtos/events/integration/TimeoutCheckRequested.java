/*
 * Request for a timeout check on one process, keyed by process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record TimeoutCheckRequested(String processId) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
