/*
 * Request to run one task for a process step, with variables, an optional attempt number, a
 * priority and an invocation id; a null priority or invocation id is left out of JSON, and the
 * partition key is the process id. The shorter constructors fill the trailing fields with null and
 * chain down to the canonical constructor. effectivePriority turns the stored priority into a
 * value within the allowed range.
 */
package io.lanvilix.workflow.dtos.events.integration;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.lanvilix.workflow.analysis.FlowControlRules;
import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.Variable;

import java.util.List;

public record TaskExecutionRequested(
        String taskExecutionId,
        String processId,
        String workflowDefinitionId,
        String stepId,
        String taskId,
        List<Variable> variables,
        Integer attempt,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Integer priority,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        String invocationId
) implements DomainEvent {

    public TaskExecutionRequested(
            String taskExecutionId,
            String processId,
            String workflowDefinitionId,
            String stepId,
            String taskId,
            List<Variable> variables
    ) {
        this(taskExecutionId, processId, workflowDefinitionId, stepId, taskId, variables, null, null);
    }

    public TaskExecutionRequested(
            String taskExecutionId,
            String processId,
            String workflowDefinitionId,
            String stepId,
            String taskId,
            List<Variable> variables,
            Integer attempt
    ) {
        this(taskExecutionId, processId, workflowDefinitionId, stepId, taskId, variables, attempt, null);
    }

    public TaskExecutionRequested(
            String taskExecutionId,
            String processId,
            String workflowDefinitionId,
            String stepId,
            String taskId,
            List<Variable> variables,
            Integer attempt,
            Integer priority
    ) {
        this(taskExecutionId, processId, workflowDefinitionId, stepId, taskId, variables, attempt, priority, null);
    }

    /**
     * A null priority falls back to DEFAULT_PRIORITY; any other value is clamped, so a value above
     * MAX_PRIORITY becomes MAX_PRIORITY and a value below MIN_PRIORITY becomes MIN_PRIORITY.
     */
    public int effectivePriority() {
        return priority == null ? FlowControlRules.DEFAULT_PRIORITY
                : Math.max(FlowControlRules.MIN_PRIORITY, Math.min(FlowControlRules.MAX_PRIORITY, priority));
    }

    @Override
    public String partitionKey() {
        return processId;
    }

}
