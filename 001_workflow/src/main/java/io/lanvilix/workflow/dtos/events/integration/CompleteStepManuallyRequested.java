/*
 * Request to finish a step execution by hand, with output variables, a reason and a requester; the
 * partition key is the process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.Variable;

import java.util.List;

public record CompleteStepManuallyRequested(
    String processId,
    String stepExecutionId,
    List<Variable> outputVariables,
    String reason,
    String requestedBy
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
