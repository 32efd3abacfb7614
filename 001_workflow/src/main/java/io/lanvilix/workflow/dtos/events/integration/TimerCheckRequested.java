/*
 * Request for a timer check on one process, keyed by process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record TimerCheckRequested(String processId) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
