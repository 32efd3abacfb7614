/*
 * Named update with a string payload for one process, carrying its own update id and requester,
 * keyed by process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record ProcessUpdateRequested(
        String updateId,
        String processId,
        String updateName,
        String payload,
        String requestedBy
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
