/*
 * Request to move a process to a target version, partitioned by process id.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

import java.util.Map;

public record MigrateProcessRequested(
        String processId,
        Integer targetVersion,
        Map<String, String> stepMapping,
        Map<String, String> variableMapping,
        String reason,
        String requestedBy
) implements DomainEvent {

    /**
     * Null mappings become empty maps, and others become unmodifiable copies; Map.copyOf throws on
     * null keys or values.
     */
    public MigrateProcessRequested {
        stepMapping = stepMapping == null ? Map.of() : Map.copyOf(stepMapping);
        variableMapping = variableMapping == null ? Map.of() : Map.copyOf(variableMapping);
    }

    @Override
    public String partitionKey() {
        return processId;
    }

}
