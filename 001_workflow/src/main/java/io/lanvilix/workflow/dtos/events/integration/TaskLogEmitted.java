/*
 * Event carrying one log message and its Info or Error kind for a task execution.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.MessageType;

public record TaskLogEmitted(
    String taskExecutionId,
   MessageType messageType,
   String message
) implements DomainEvent {
}
