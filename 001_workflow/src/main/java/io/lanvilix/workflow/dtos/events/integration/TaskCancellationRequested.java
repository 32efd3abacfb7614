/*
 * Request to cancel a task, optionally for one invocation; a null invocation id is left out of
 * JSON.
 */
package io.lanvilix.workflow.dtos.events.integration;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.lanvilix.workflow.ddd.DomainEvent;

public record TaskCancellationRequested(
    String taskId,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String invocationId
) implements DomainEvent {

    public TaskCancellationRequested(String taskId) {
        this(taskId, null);
    }

}
