/*
 * Request to rerun a process from a given step, with a reason and requester, partitioned by
 * process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record RetryFromStepRequested(
        String processId,
        String stepId,
        String reason,
        String requestedBy
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
