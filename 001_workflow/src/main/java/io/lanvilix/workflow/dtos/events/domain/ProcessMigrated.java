/*
 * Domain event recording a process moved from one definition version to another, with its step
 * mapping, requester and time, partitioned by process id.
 */
package io.lanvilix.workflow.dtos.events.domain;

import io.lanvilix.workflow.ddd.DomainEvent;

import java.time.LocalDateTime;
import java.util.Map;

public record ProcessMigrated(
        String processId,
        String workflowDefinitionId,
        int fromVersion,
        int toVersion,
        Map<String, String> stepMapping,
        String requestedBy,
        LocalDateTime occurredAt
) implements DomainEvent {

    @Override
    public String partitionKey() {
        return processId;
    }

}
