/*
 * Checks the flow-control rules of a definition: the startPolicy block with its key template,
 * debounce, throttle and singleton, plus businessKeyPolicy, step priority, continueAsNew, and keys
 * that must not be built from sensitive variables. Each rule returns message strings that start
 * with where the problem sits. The tests fix those texts and show which inputs count as absent.
 * The last test pins the helpers that turn text into a Duration and loosely typed values into
 * whole numbers.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class FlowControlRulesTest {

    /**
     * Marks ssn and card as sensitive; the key tests below show a read of card.number reported as
     * card.
     */
    private static final Predicate<String> SENSITIVE = SensitiveVariableRules.matcher(List.of("ssn", "card.*"));

    @Test
    void acceptsACompleteStartPolicy() {
        // A period of days plus hours, a limit given as a long and lower-case mode names all pass,
        // and a null policy gives no violation.
        assertThat(FlowControlRules.startPolicyViolations(Map.of("key", "${data.customerId}", "debounce", "PT30S",
                "throttle", Map.of("limit", 5L, "period", "P1DT12H", "onLimit", "drop"), "singleton", "skip"), "startPolicy"))
                .isEmpty();
        assertThat(FlowControlRules.startPolicyViolations(null, "startPolicy")).isEmpty();
    }

    @Test
    void reportsEveryProblemOfAStartPolicy() {
        // Every field is wrong in a different way, and all of the faults come back from one call
        // instead of stopping at the first.
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("key", "${data.id");
        // P1M is one month, which is refused: only days, hours, minutes and seconds are accepted.
        policy.put("debounce", "P1M");
        policy.put("throttle", Map.of("limit", 5.5, "period", "PT0S", "onLimit", "wait"));
        // Mode names are matched case-sensitively, so 'Skip' fails.
        policy.put("singleton", "Skip");
        policy.put("window", 1);
        assertThat(FlowControlRules.startPolicyViolations(policy, "startPolicy")).containsExactlyInAnyOrder(
                "startPolicy: unknown field 'window' (expected debounce, key, singleton, throttle)",
                "startPolicy: key: unclosed expression: the '${' at position 1 has no closing '}'",
                "startPolicy: debounce: 'P1M' is not an ISO-8601 duration in days, hours, minutes or seconds (PT30S, PT1M, P1D)",
                "startPolicy: throttle: limit must be a whole number from 1 to 1000000 (was 5.5)",
                "startPolicy: throttle: period: 'PT0S' must be longer than zero",
                "startPolicy: throttle: onLimit must be one of [queue, drop] (was 'wait')",
                "startPolicy: singleton must be one of [skip, replace] (was 'Skip')");

        // With a null location the messages have no prefix. A key alone does not make a policy, so
        // the missing-mode message follows the key's type error.
        assertThat(FlowControlRules.startPolicyViolations(Map.of("key", 7), null)).containsExactly(
                "key must be a text template such as \"${data.customerId}\"",
                "a startPolicy needs at least one of debounce, throttle or singleton");
        // A policy that is not a map gets one shape message, and nothing else is checked.
        assertThat(FlowControlRules.startPolicyViolations("fast", "p"))
                .containsExactly("p: a startPolicy is an object with key, debounce, throttle and/or singleton");
        // The limit '5' given as text is accepted and onLimit may be left out, so the missing
        // period is the only violation.
        assertThat(FlowControlRules.startPolicyViolations(Map.of("throttle", Map.of("limit", "5")), "p"))
                .containsExactly("p: throttle: period is required (an ISO-8601 duration such as PT1M)");
    }

    @Test
    void debounceCannotApplyToASynchronousDefinition() {
        // Debounce conflicts when the flag is set; singleton does not, and without the flag
        // debounce is allowed.
        assertThat(FlowControlRules.syncInvocationViolations(Map.of("debounce", "PT1S"), true, "startPolicy"))
                .singleElement().asString().startsWith("startPolicy: debounce cannot apply");
        assertThat(FlowControlRules.syncInvocationViolations(Map.of("debounce", "PT1S"), false, "p")).isEmpty();
        assertThat(FlowControlRules.syncInvocationViolations(Map.of("singleton", "skip"), true, "p")).isEmpty();
    }

    @Test
    void businessKeyPolicyAndPriority() {
        // Policy names are case-sensitive, so 'Unique' fails, and null gives no violation.
        assertThat(FlowControlRules.businessKeyPolicyViolations("terminateRunning", "d")).isEmpty();
        assertThat(FlowControlRules.businessKeyPolicyViolations(null, "d")).isEmpty();
        assertThat(FlowControlRules.businessKeyPolicyViolations("Unique", "d")).containsExactly(
                "d: businessKeyPolicy must be one of [unique, allowAfterFinished, allowAfterFailed, terminateRunning] (was 'Unique')");

        // 100 is an allowed priority. A USER_TASK with no priority passes, but 101 on it breaks
        // both the range and the step-type rule, and both are reported.
        assertThat(FlowControlRules.priorityViolations("s", "ACTION", 100)).isEmpty();
        assertThat(FlowControlRules.priorityViolations("s", "USER_TASK", null)).isEmpty();
        assertThat(FlowControlRules.priorityViolations("s", "USER_TASK", 101)).containsExactly(
                "Step 's': priority must be a whole number from 0 to 100 (was 101)",
                "Step 's': priority applies to steps that dispatch a task to a worker (ACTION, HTTP_CALL, LLM_CALL, RULE),"
                        + " not to USER_TASK");
    }

    @Test
    void continueAsNewEndsItsProcess() {
        // A CONTINUE_AS_NEW passes with version latest, a map of variable templates, no following
        // steps and the final flag off. With the flag on, the step is reported as declaring
        // forEach, repeat or loopBack.
        assertThat(FlowControlRules.continueAsNewViolations("c", "CONTINUE_AS_NEW",
                Map.of("version", "latest", "variables", Map.of("total", "${sum}")), List.of(), false)).isEmpty();
        // On another step type only the placement message appears, whatever the successors and the
        // flag.
        assertThat(FlowControlRules.continueAsNewViolations("c", "ACTION", Map.of(), List.of("x"), true))
                .containsExactly("Step 'c': continueAsNew applies only to CONTINUE_AS_NEW steps");
        // Every check fails here, in this order: the following steps listed by id, the loop flag,
        // the unknown version, and the blank name in a variables list.
        assertThat(FlowControlRules.continueAsNewViolations("c", "CONTINUE_AS_NEW",
                Map.of("version", "next", "variables", List.of("a", " ")), List.of("x", "y"), true)).containsExactly(
                "Step 'c': a CONTINUE_AS_NEW ends its process, so no step may follow it (followed by x, y)",
                "Step 'c': a CONTINUE_AS_NEW cannot declare forEach, repeat or loopBack",
                "Step 'c': continueAsNew.version must be one of [same, latest] (was 'next')",
                "Step 'c': continueAsNew.variables lists variable names (found  )");
        // Templates inside a variables map are parsed, and a syntax error is reported under its
        // key path. Null successors count as none.
        assertThat(FlowControlRules.continueAsNewViolations("c", "CONTINUE_AS_NEW",
                Map.of("variables", Map.of("total", "${}")), null, false))
                .containsExactly("Step 'c' continueAsNew.variables.total: empty expression '${}' at position 1");
        // A variables value that is neither a list nor a map is refused.
        assertThat(FlowControlRules.continueAsNewViolations("c", "CONTINUE_AS_NEW", Map.of("variables", 3), null, false))
                .singleElement().asString().contains("is a list of names to carry");
    }

    @Test
    void keysMustNotReadSensitiveVariables() {
        // '${ssn}' reads a sensitive variable and '${region}' does not, and the message lists only
        // the sensitive names found.
        assertThat(FlowControlRules.sensitiveKeyViolations("${ssn}-${region}", SENSITIVE, "startPolicy.key"))
                .containsExactly("startPolicy.key reads the sensitive variable(s) ssn: a flow-control or business key"
                        + " is stored in clear, so it cannot be computed from a sensitive variable");
        // A key without ${…} is still read: 'card.number' is flagged, and it is reported by its
        // root name card.
        assertThat(FlowControlRules.sensitiveKeyViolations("card.number", SENSITIVE, "k")).singleElement()
                .asString().contains("variable(s) card:");
        assertThat(FlowControlRules.sensitiveKeyViolations("${region}", SENSITIVE, "k")).isEmpty();
        // A null matcher turns the check off.
        assertThat(FlowControlRules.sensitiveKeyViolations("${ssn}", null, "k")).isEmpty();
    }

    @Test
    void triggerKeysMustNotReadWhatFlowsIntoSensitiveVariables() {
        // With no variable mapping given, the field data.ssn is taken as feeding the sensitive
        // variable ssn.
        assertThat(FlowControlRules.triggerKeyViolations("${data.ssn}-${data.region}", null, SENSITIVE, "trigger"))
                .singleElement().asString().startsWith("trigger reads the event field(s) the trigger maps into the"
                        + " sensitive variable(s) ssn:");
        // With a mapping, the key's field path is compared with the mapped expression, and blanks
        // inside ${ } are ignored. taxId therefore reaches ssn, while data.region maps to a
        // variable that is not sensitive.
        assertThat(FlowControlRules.triggerKeyViolations("${data.customer.taxId}",
                Map.of("ssn", "${ data.customer.taxId }", "region", "${data.region}"), SENSITIVE, "trigger"))
                .singleElement().asString().contains("sensitive variable(s) ssn:");
        assertThat(FlowControlRules.triggerKeyViolations("${data.region}",
                Map.of("ssn", "${data.customer.taxId}"), SENSITIVE, "trigger")).isEmpty();
        // A key that fails to parse, or that holds no expression, gives no violation here.
        assertThat(FlowControlRules.triggerKeyViolations("${data.ssn", null, SENSITIVE, "trigger")).isEmpty();
        assertThat(FlowControlRules.triggerKeyViolations("plain", null, SENSITIVE, "trigger")).isEmpty();
    }

    @Test
    void durationsAndIntegers() {
        // Blanks are trimmed and fractional seconds are kept, so PT1.5S is 1500 ms. A dangling T
        // is refused, and so is a number instead of text, with the value quoted.
        assertThat(FlowControlRules.duration(" PT1.5S ")).isEqualTo(Duration.ofMillis(1500));
        assertThatThrownBy(() -> FlowControlRules.duration("P1DT")).hasMessageContaining("is not an ISO-8601 duration");
        assertThatThrownBy(() -> FlowControlRules.duration(30)).hasMessageContaining("(was 30)");

        // Ints, longs, whole doubles and trimmed digit text give 7. Null comes back for a
        // fraction, for decimal text, for values beyond int range (1e10 and 5 000 000 000 are over
        // 2 147 483 647) and for a boolean.
        assertThat(List.of(7, 7L, 7.0, " 7 ")).allSatisfy(v -> assertThat(FlowControlRules.integer(v)).isEqualTo(7));
        assertThat(List.of(7.5, "7.0", 1e10, 5_000_000_000L, true))
                .allSatisfy(v -> assertThat(FlowControlRules.integer(v)).isNull());
    }
}
