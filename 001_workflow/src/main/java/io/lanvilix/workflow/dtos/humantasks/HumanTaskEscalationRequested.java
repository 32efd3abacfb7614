package io.lanvilix.workflow.dtos.humantasks;

import io.lanvilix.workflow.ddd.DomainEvent;

/**
 * A human task is to be escalated: an escalation rule asks for the task to be
 * reassigned or for someone to be notified. {@code level} is the escalation level
 * the request belongs to, and the event carries everything its handling needs.
 *
 * <p>Escalation partitions by process, not by task: see {@link #partitionKey()}.</p>
 */
public record HumanTaskEscalationRequested(
        String taskExecutionId,
        String processId,
        String stepId,
        int level,
        String action,
        HumanTaskAssignment reassignTo,
        String escalateTo,
        String at) implements DomainEvent {

    /** The two actions an escalation can request. */
    public static final String REASSIGN = "reassign";
    public static final String NOTIFY = "notify";

    /** The name of the escalation target field. */
    public static final String ESCALATE_TO = "escalateTo";

    /**
     * Every escalation of every task in one process carries the same key, processId, so they are
     * not spread by task.
     */
    @Override
    public String partitionKey() {
        return processId;
    }
}
