/*
 * Pins the messages of the event-trigger and awaitReply validation rules. These take plain strings
 * and flags and return lists of violation or warning texts. The tests pass nulls and blanks to
 * show what counts as absent, and compare whole messages because a definition author reads them.
 * The later tests cover ids derived from event types, '*' type patterns and which file names count
 * as event files.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The trigger rules, and the awaitReply rules that share their source checks. */
class EventTriggerRulesTest {

    @Test
    void awaitReplyNeedsAMessageACorrelationAndAValidSource() {
        // With awaitReply off, the other arguments are not checked, so nulls give no violation.
        assertThat(AwaitReplyRules.violations("pay", "HTTP_CALL", false, null, null, false, null, null)).isEmpty();
        assertThat(AwaitReplyRules.violations("pay", "HTTP_CALL", true, "Paid", "businessKey", false, null, null))
                .isEmpty();
        // For a WAIT_FOR_MESSAGE the message adds why it cannot await a reply; a null type gets
        // the short form.
        assertThat(AwaitReplyRules.violations("pay", "WAIT_FOR_MESSAGE", true, null, null, false, null, null))
                .containsExactly("Step 'pay' awaitReply: only an HTTP_CALL or a PUBLISH_EVENT awaits a reply"
                        + " (a WAIT_FOR_MESSAGE is the wait itself).");
        assertThat(AwaitReplyRules.violations("s", null, true, "m", "k", false, null, null))
                .containsExactly("Step 's' awaitReply: only an HTTP_CALL or a PUBLISH_EVENT awaits a reply.");
        // There are four violations: the blank message name, the missing correlation, the
        // destination starting with '-', and the blank type. A blank string counts as missing.
        assertThat(AwaitReplyRules.violations("pay", "PUBLISH_EVENT", true, " ", null, true, "-bad", " "))
                .hasSize(4)
                .anySatisfy(v -> assertThat(v).startsWith("Step 'pay' awaitReply.onEvent: '-bad' is not a valid destination"))
                .anySatisfy(v -> assertThat(v).contains("a type is required"));
    }

    @Test
    void misplacedWaitFieldsWarnOnceForAwaitingTypes() {
        // With both flags set only the messageName warning appears, so a step warns once. The
        // correlationExpression warning shows when messageName is absent. WAIT_FOR_MESSAGE reads
        // these fields itself and a null type awaits nothing, so neither warns.
        assertThat(AwaitReplyRules.misplacedWaitFieldWarnings("pay", "HTTP_CALL", true, true)).containsExactly(
                "Step 'pay' declares messageName, which an HTTP_CALL ignores; to wait for a reply, put it inside awaitReply.");
        assertThat(AwaitReplyRules.misplacedWaitFieldWarnings("pay", "PUBLISH_EVENT", false, true))
                .singleElement().asString().contains("correlationExpression, which a PUBLISH_EVENT ignores");
        assertThat(AwaitReplyRules.misplacedWaitFieldWarnings("pay", "WAIT_FOR_MESSAGE", true, true)).isEmpty();
        assertThat(AwaitReplyRules.misplacedWaitFieldWarnings("s", null, true, false)).isEmpty();
        assertThat(AwaitReplyRules.misplacedWaitFieldWarnings("pay", "HTTP_CALL", false, false)).isEmpty();
    }

    @Test
    void triggerAndSourceViolations() {
        // The destination is trimmed before it is checked, a '*' pattern is an accepted type, and
        // the last argument prefixes every message.
        assertThat(EventTriggerRules.triggerViolations("orders.v2", " orders ", "com.acme.*", "events.yaml")).isEmpty();
        // A leading '.' breaks the id rule, and the empty destination and the null type each add a
        // message, in the order id, destination, type.
        assertThat(EventTriggerRules.triggerViolations(".x", "", null, "events.yaml")).containsExactly(
                "events.yaml: '.x' is not a valid trigger id (letters, digits, '.', '_' and '-', starting with a letter"
                        + " or digit, at most 100 characters)",
                "events.yaml: a destination is required (a name under workflow.events.destinations)",
                "events.yaml: a type is required (the CloudEvents type, e.g. com.acme.booking.created, or a pattern with '*')");
        // 101 characters is one over the limit, and with a null location the message starts
        // straight at the quoted id.
        assertThat(EventTriggerRules.triggerViolations("x".repeat(101), "orders", "t", null))
                .singleElement().asString().startsWith("'xxx");
        // The destination name is checked on its own, and a space inside it is refused.
        assertThat(EventTriggerRules.sourceViolations("or ders", "t", null))
                .containsExactly("'or ders' is not a valid destination name (letters, digits, '.', '_' and '-')");
    }

    @Test
    void onEventBelongsToAWaitForMessage() {
        // onEvent is accepted only on a WAIT_FOR_MESSAGE or when it is not declared. An HTTP_CALL
        // gets an extra hint pointing to awaitReply, while other and null types get the plain
        // message.
        assertThat(EventTriggerRules.onEventPlacementViolations("w", "WAIT_FOR_MESSAGE", true)).isEmpty();
        assertThat(EventTriggerRules.onEventPlacementViolations("w", "ACTION", false)).isEmpty();
        assertThat(EventTriggerRules.onEventPlacementViolations("w", "ACTION", true))
                .containsExactly("Step 'w' declares onEvent, which only a WAIT_FOR_MESSAGE reads.");
        assertThat(EventTriggerRules.onEventPlacementViolations("n", null, true))
                .containsExactly("Step 'n' declares onEvent, which only a WAIT_FOR_MESSAGE reads.");
        assertThat(EventTriggerRules.onEventPlacementViolations("w", "HTTP_CALL", true)).containsExactly(
                "Step 'w' declares onEvent, which only a WAIT_FOR_MESSAGE reads (an HTTP_CALL waiting for a reply"
                        + " takes it inside awaitReply).");
    }

    @Test
    void duplicateAndEffectiveIds() {
        // Ids are trimmed before they are compared, so ' a ' duplicates 'a', and nulls and blanks
        // are skipped. 'a' appears three times but is reported once.
        assertThat(EventTriggerRules.duplicateIdViolations(Arrays.asList("a", " a ", null, "b", "a", " "), "events"))
                .containsExactly("events: trigger id 'a' is declared more than once");

        // Each slot uses its explicit id, trimmed, or else derives one from its type. 'a.b' stays,
        // ' mine ' becomes 'mine', and the empty id derives 'a.b' again and gets '-2'. In the
        // fourth type '/' and the space become '-' and '*' becomes 'any'. The fifth slot has no
        // type and falls back to 'trigger'.
        assertThat(EventTriggerRules.effectiveIds(Arrays.asList(null, " mine ", "", null, null),
                Arrays.asList("a.b", "x", "a.b", "com.acme/order *")))
                .containsExactly("a.b", "mine", "a.b-2", "com.acme-order-any", "trigger");
        // A suffix taken by an explicit id is skipped: the second derived 'a.b' cannot use
        // 'a.b-2', so it becomes 'a.b-3'.
        assertThat(EventTriggerRules.effectiveIds(Arrays.asList(null, "a.b-2", null), List.of("a.b", "z", "a.b")))
                .containsExactly("a.b", "a.b-2", "a.b-3");
        // A type with no usable character derives 'trigger'. A long type is cut to 96 characters,
        // and its leading '*' still becomes 'any'.
        assertThat(EventTriggerRules.derivedId("///")).isEqualTo("trigger");
        assertThat(EventTriggerRules.derivedId("*." + "y".repeat(120))).hasSize(96).startsWith("any.y");
    }

    @Test
    void typePatternsAndFileNames() {
        // '.' in a pattern is literal, so 'comXacme' fails. Patterns are anchored at the start, so
        // 'a*' does not match 'ba'. A lone '*' matches even a null type while other patterns do
        // not, and a blank pattern matches nothing.
        assertThat(EventTriggerRules.typeMatches("com.acme.booking.*", "com.acme.booking.created")).isTrue();
        assertThat(EventTriggerRules.typeMatches("com.acme.*.created", "com.acme.booking.created")).isTrue();
        assertThat(EventTriggerRules.typeMatches("com.acme.*", "comXacme.booking")).isFalse();
        assertThat(EventTriggerRules.typeMatches("a*", "ba")).isFalse();
        assertThat(EventTriggerRules.typeMatches("com.acme", "com.acme")).isTrue();
        assertThat(EventTriggerRules.typeMatches("*", null)).isTrue();
        assertThat(EventTriggerRules.typeMatches("a*", null)).isFalse();
        assertThat(EventTriggerRules.typeMatches(" ", "a")).isFalse();

        // A name of events with a yml or yaml extension matches in any case after either path
        // separator; a json extension and null do not.
        assertThat(EventTriggerRules.isEventFileName("C:\\defs\\Events.YML")).isTrue();
        assertThat(EventTriggerRules.isEventFileName("flows/events.yaml")).isTrue();
        assertThat(EventTriggerRules.isEventFileName("events.json")).isFalse();
        assertThat(EventTriggerRules.isEventFileName(null)).isFalse();
    }
}
