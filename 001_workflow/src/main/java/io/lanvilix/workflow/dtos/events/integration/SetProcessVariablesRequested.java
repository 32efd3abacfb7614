/*
 * Request to set some process variables and remove others by name, with a reason and requester;
 * the partition key is the process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.Variable;

import java.util.List;

public record SetProcessVariablesRequested(
        String processId,
        List<Variable> set,
        List<String> remove,
        String reason,
        String requestedBy
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
