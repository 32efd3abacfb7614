/*
 * Domain event carrying a process id and its variables; the partition key is the process id.
 */
package io.lanvilix.workflow.dtos.events.domain;

import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.Variable;

import java.util.List;

public record ProcessCreated(
    String processId,
    List<Variable> variables
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
