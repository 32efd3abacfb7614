package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Structural checks of a step's {@code awaitReply} — the declaration that makes an
 * {@code HTTP_CALL} (or a {@code PUBLISH_EVENT}) wait for a reply {@code Message} matched by
 * its correlation. Pure: the rules are decidable from the step's shape alone.
 */
public final class AwaitReplyRules {

    /**
     * The step types that may declare {@code awaitReply}.
     */
    public static final Set<String> STEP_TYPES = Set.of("HTTP_CALL", "PUBLISH_EVENT");

    private AwaitReplyRules() {
    }

    /**
     * Structural problems of one step's {@code awaitReply}. Empty when the step declares
     * none, or a complete awaiting contract; otherwise one message per rule broken.
     *
     * @param messageName the name of the Message that is the reply
     * @param correlationExpression the key the reply must carry to be matched
     * @param hasOnEvent whether the {@code awaitReply} declares an {@code onEvent} source
     * @param onEventDestination the destination of that {@code onEvent}
     * @param onEventType the CloudEvents type of that {@code onEvent}
     */
    public static List<String> violations(String stepId, String stepType, boolean hasAwaitReply,
                                          String messageName, String correlationExpression,
                                          boolean hasOnEvent, String onEventDestination,
                                          String onEventType) {
        // Without awaitReply there is nothing to check, whatever the step type.
        if (!hasAwaitReply) {
            return List.of();
        }
        String where = "Step '" + stepId + "' awaitReply";
        // A wrong step type yields this one message and skips the field checks, so no messageName
        // or correlationExpression problems are stacked on top of it.
        if (stepType == null || !STEP_TYPES.contains(stepType)) {
            return List.of(where + ": only an HTTP_CALL or a PUBLISH_EVENT awaits a reply"
                    + ("WAIT_FOR_MESSAGE".equals(stepType) ? " (a WAIT_FOR_MESSAGE is the wait itself)."
                    : "."));
        }
        ArrayList<String> violations = new ArrayList<>();
        // Both required fields are checked independently, so a step missing both gets two
        // messages.
        if (blank(messageName)) {
            violations.add(where + ": a messageName is required (the message that is the reply).");
        }
        if (blank(correlationExpression)) {
            // without it the reply cannot be matched to the waiting process
            violations.add(where + ": a correlationExpression is required (the key the reply must carry,"
                    + " e.g. businessKey).");
        }
        // The onEvent source follows the registry trigger rules. Its messages read e.g. "Step
        // 'pay' awaitReply.onEvent: a destination is required …".
        if (hasOnEvent) {
            violations.addAll(EventTriggerRules.sourceViolations(onEventDestination, onEventType,
                    where + ".onEvent"));
        }
        return violations;
    }

    /**
     * The warning for a step type that awaits replies inside {@code awaitReply} but declares
     * {@code messageName} or {@code correlationExpression} directly: those fields are ignored
     * there. Empty for every other step type, and when neither field is declared.
     *
     * @param hasMessageName whether the step declares {@code messageName}
     * @param hasCorrelationExpression whether the step declares {@code correlationExpression}
     */
    public static List<String> misplacedWaitFieldWarnings(String stepId, String stepType,
                                                          boolean hasMessageName,
                                                          boolean hasCorrelationExpression) {
        // At most one warning is returned. When both fields are declared, only messageName is
        // named.
        if (stepType == null || !STEP_TYPES.contains(stepType) || !(hasMessageName || hasCorrelationExpression)) {
            return List.of();
        }
        return List.of("Step '" + stepId + "' declares "
                + (hasMessageName ? "messageName" : "correlationExpression") + ", which "
                + withArticle(stepType) + " ignores; to wait for a reply, put it inside awaitReply.");
    }

    // "an HTTP_CALL" / "a PUBLISH_EVENT" — phrasing for the messages above.
    static String withArticle(String stepType) {
        // Only HTTP_CALL takes "an"; every other type gets "a".
        return ("HTTP_CALL".equals(stepType) ? "an " : "a ") + stepType;
    }

    /**
     * Null and whitespace-only text both count as missing.
     */
    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }
}
