/*
 * Event carrying steps as a JSON string for a task execution, keyed by process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record StepsInjected(
    String taskExecutionId,
    String processId,
    String stepsJson
) implements DomainEvent {
    @Override
    public String partitionKey() {
        return processId;
    }
}
