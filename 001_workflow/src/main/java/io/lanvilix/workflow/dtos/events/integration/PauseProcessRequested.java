/*
 * Request to pause one process, partitioned by its process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record PauseProcessRequested(String processId) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
