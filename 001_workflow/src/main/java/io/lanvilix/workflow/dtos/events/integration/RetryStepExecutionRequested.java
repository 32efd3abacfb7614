/*
 * Request to retry one step execution; the process id, not the execution id, is the partition key.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record RetryStepExecutionRequested(
        String stepExecutionId,
        String processId
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
