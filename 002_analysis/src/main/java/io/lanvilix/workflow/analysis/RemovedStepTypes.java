package io.lanvilix.workflow.analysis;

import java.util.Map;
import java.util.Optional;

/**
 * Step {@code type} values the port cannot run any more, with the migration each one asks for.
 *
 * <p>A definition that still declares such a type gets a violation that names the replacement,
 * rather than an anonymous schema violation.
 */
public final class RemovedStepTypes {

    /** The {@code code} put on a violation of this rule. */
    public static final String ERROR_CODE = "STEP_TYPE_REMOVED";

    /** The guide the migration message for {@code AGENT_CALL} points at. */
    public static final String AGENT_GUIDE = "https://docs.example/guides/workflow-agents.md";

    private static final Map<String, String> REMOVED = Map.of(
            "AGENT_CALL", "AGENT_CALL was removed in 2.34.0; use the AGENT step (agents from the IA " +
                    "catalogue) — see " + AGENT_GUIDE
    );

    private RemovedStepTypes() {
    }

    /** Whether {@code type} is a type the port no longer runs. */
    public static boolean isRemoved(String type) {
        // Types are matched exactly and case-sensitively; null is never a removed type.
        return type != null && REMOVED.containsKey(type);
    }

    /** The migration message for {@code type}, empty when it is not removed. */
    public static Optional<String> message(String type) {
        // A type that is not in the map gives an empty Optional rather than null.
        return type == null ? Optional.empty() : Optional.ofNullable(REMOVED.get(type));
    }

    /**
     * The violation to report for the step {@code stepId}, or empty when its type still runs. The
     * message names the step and carries the migration.
     */
    public static Optional<String> violation(String stepId, String type) {
        // The step id is not checked, so a null id reads as 'null' in the message.
        return message(type).map(m -> "Step '" + stepId + "': " + m);
    }
}
