/*
 * Event linking a task execution to a resource's id, type, name and URL.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record TaskResourceCreated(
    String taskExecutionId,
    String resourceId,
    String resourceType,
    String resourceName,
    String resourceUrl
) implements DomainEvent {
}
