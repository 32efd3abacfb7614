/*
 * Tests the step checks for user tasks. They feed assignment maps and escalation lists to
 * UserTaskRules.violations and compare the exact messages it returns. They also check the helpers
 * actionOf, parseDuration and isIsoMoment directly. Each violations call takes a step id, the step
 * type, an assignment, an escalation list, two flags and the known step ids; either object may be
 * null.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UserTaskRulesTest {

    /**
     * These are the step ids that escalateTo may name. "review" is both a known step and the step
     * under test, which lets the test cover self-escalation.
     */
    private static final List<String> STEPS = List.of("review", "manager", "end");

    @Test
    void acceptsAnAssignmentWithTemplatesAndAnOrderedEscalation() {
        Map<String, Object> assignment = Map.of("assignee", "${data.owner}", "candidateGroups", List.of("ops"),
                "candidateUsers", "${data.users}", "priority", "${data.priority}", "dueDate", "${data.due}",
                "followUpDate", "2026-08-20T09:00:00+02:00");
        // The 'after' values PT24H and P1D are equal, and this list passes, so equal deadlines
        // count as in order. The first entry has no action, only 'to', so it is read as a
        // reassign.
        List<Map<String, Object>> escalation = List.of(
                Map.of("after", "PT24H", "to", Map.of("candidateUsers", List.of("bob"))),
                Map.of("after", "P1D", "action", "notify", "publishEvent", Map.of("destination", "d", "type", "t")),
                Map.of("after", "P2D", "action", "ESCALATE", "escalateTo", "manager"));

        assertThat(UserTaskRules.violations("review", "USER_TASK", assignment, escalation, false, false, STEPS)).isEmpty();
        // A numeric priority of 3.0 counts as a whole number. Both flags set, with no escalation
        // and a null step list, still give no violations.
        assertThat(UserTaskRules.violations("review", "USER_TASK", Map.of("priority", 3.0, "dueDate", "P3D"), null,
                true, true, null)).isEmpty();
    }

    @Test
    void onlyAUserTaskHasAnAssignmentOrAnEscalation() {
        // A step counts as declaring an assignment or escalation even when it is empty; an empty
        // map and a list holding one empty map each draw a message.
        assertThat(UserTaskRules.violations("s", "ACTION", Map.of(), List.of(Map.of()), false, false, STEPS)).containsExactly(
                "Step 's' declares an assignment, which only a USER_TASK has.",
                "Step 's' declares an escalation, which only a USER_TASK has.");
    }

    @Test
    void reportsAssignmentProblems() {
        Map<String, Object> assignment = new HashMap<>(Map.of("assignee", 7, "candidateUsers", List.of("ann", 3),
                "candidateGroups", 5, "priority", 2.5, "dueDate", "soon", "followUpDate", 9));
        // The messages are matched in any order because the assignment is a HashMap.
        assertThat(UserTaskRules.violations("r", "USER_TASK", assignment, null, false, false, STEPS))
                .containsExactlyInAnyOrder(
                        "Step 'r' assignment.candidateUsers: a list of names or templates, but it holds 3.",
                        "Step 'r' assignment.candidateGroups: a list of names, or a template giving one — not 5.",
                        "Step 'r' assignment.assignee: a user name or a template, not 7.",
                        "Step 'r' assignment.priority: a whole number from 0 to 100, not 2.5.",
                        "Step 'r' assignment.dueDate: an ISO-8601 duration from the task's creation (P3D, PT4H), an ISO"
                                + " date or date-time, or a template — not 'soon'.",
                        "Step 'r' assignment.followUpDate: an ISO-8601 duration, an ISO date or a template, not 9.");
        // A string priority is trimmed to 101 and rejected as out of range, but the message quotes
        // the raw value with its spaces. A negative duration such as -P1D is not accepted as a due
        // date.
        assertThat(UserTaskRules.violations("r", "USER_TASK", Map.of("priority", " 101 ", "dueDate", "-P1D"), null,
                false, false, STEPS)).containsExactly(
                "Step 'r' assignment.priority: a whole number from 0 to 100, not  101 .",
                "Step 'r' assignment.dueDate: an ISO-8601 duration from the task's creation (P3D, PT4H), an ISO date or"
                        + " date-time, or a template — not '-P1D'.");
        // A non-numeric string priority draws the wording that also offers a template.
        assertThat(UserTaskRules.violations("r", "USER_TASK", Map.of("priority", "high"), null, false, false, STEPS))
                .containsExactly("Step 'r' assignment.priority: a whole number from 0 to 100 or a template, not 'high'.");
    }

    @Test
    void reportsEscalationProblems() {
        // Arrays.asList is used because List.of rejects the null entry at index 1.
        List<Map<String, Object>> escalation = Arrays.asList(
                Map.of("after", "P2D", "action", "escalateTo", "escalateTo", "review"),
                null,
                Map.of("after", "PT24H", "action", "reassign", "to", Map.of("assignee", " ", "candidateUsers", 4)),
                Map.of("action", "notify", "to", Map.of(), "escalateTo", "x", "publishEvent", Map.of("type", "t")),
                Map.of("after", "PT0S", "action", "shout"),
                Map.of("after", "P3D", "escalateTo", "nowhere"));

        // Messages come in a fixed order: the deadline-with-escalation message first, then each
        // entry by index, then the count of escalateTo entries. Entries 0 and 5 both escalate:
        // entry 5 has no action but names escalateTo. Entry 3 carries an escalateTo key but is a
        // notify, so it is not counted.
        assertThat(UserTaskRules.violations("review", "USER_TASK", null, escalation, true, true, STEPS)).containsExactly(
                "Step 'review' declares both a deadline and an escalation; escalations are counted from the task's"
                        + " creation — bound the step with a timeout instead.",
                "Step 'review' escalation[0]: a step cannot escalate to itself.",
                "Step 'review' escalation[0]: a forEach USER_TASK cannot escalateTo — each iteration is a task of its"
                        + " own; reassign or notify instead, or bound the step with a timeout and onTimeoutStepId.",
                "Step 'review' escalation[0]: an escalateTo ends the task, so it must be the last escalation.",
                "Step 'review' escalation[1]: an escalation is an object.",
                "Step 'review' escalation[2]: escalations are listed in the order they fire; 'after' PT24H comes before"
                        + " the previous entry's.",
                "Step 'review' escalation[2].to.candidateUsers: a list of names, or a template giving one — not 4.",
                "Step 'review' escalation[3]: 'after' is required — an ISO-8601 duration from the task's creation, e.g. PT48H.",
                "Step 'review' escalation[3]: 'to' is only read by a reassign.",
                "Step 'review' escalation[3]: 'escalateTo' is only read by an escalateTo action.",
                "Step 'review' escalation[3]: publishEvent needs a destination and a type.",
                "Step 'review' escalation[4]: 'after' must be a positive ISO-8601 duration (e.g. PT48H, P2D), not 'PT0S'.",
                "Step 'review' escalation[4]: action must be reassign, notify or escalateTo, not 'shout'.",
                "Step 'review' escalation[5]: escalateTo references unknown step 'nowhere'.",
                "Step 'review' escalation[5]: a forEach USER_TASK cannot escalateTo — each iteration is a task of its"
                        + " own; reassign or notify instead, or bound the step with a timeout and onTimeoutStepId.",
                "Step 'review' escalation: only one entry may escalateTo.");
        // A blank assignee does not count as a target, so this reassign has none.
        assertThat(UserTaskRules.violations("review", "USER_TASK", null, List.of(Map.of("after", "PT1H", "action",
                "reassign", "to", Map.of("assignee", " "))), false, false, STEPS)).containsExactly(
                "Step 'review' escalation[0]: a reassign needs a 'to' with an assignee, candidateUsers or candidateGroups.");
    }

    @Test
    void actionsDurationsAndMoments() {
        // The escalateTo key takes precedence over 'to'. With neither key and no action, the
        // action is notify, matched without regard to case. An unknown action gives null.
        assertThat(UserTaskRules.actionOf(Map.of("escalateTo", "m", "to", Map.of()))).isEqualTo(UserTaskRules.ESCALATE_TO);
        assertThat(UserTaskRules.actionOf(Map.of("to", Map.of()))).isEqualTo(UserTaskRules.REASSIGN);
        assertThat(UserTaskRules.actionOf(Map.of())).isEqualTo(UserTaskRules.NOTIFY);
        assertThat(UserTaskRules.actionOf(Map.of("action", "NOTIFY"))).isEqualTo(UserTaskRules.NOTIFY);
        assertThat(UserTaskRules.actionOf(Map.of("action", "EscalateTo"))).isEqualTo(UserTaskRules.ESCALATE_TO);
        assertThat(UserTaskRules.actionOf(Map.of("action", "drop"))).isNull();

        // Surrounding spaces are trimmed, only ISO-8601 form is parsed, and a blank string gives
        // null rather than an error.
        assertThat(UserTaskRules.parseDuration(" PT4H ")).isEqualTo(Duration.ofHours(4));
        assertThat(UserTaskRules.parseDuration("4h")).isNull();
        assertThat(UserTaskRules.parseDuration(" ")).isNull();
        // A date-time with or without an offset passes, and so does a plain date with spaces
        // around it.
        assertThat(List.of("2026-08-20T09:00:00Z", "2026-08-20T09:00", " 2026-08-20 "))
                .allMatch(UserTaskRules::isIsoMoment);
        // Arrays.asList is used so the list can hold null, which is rejected along with slash
        // dates and durations.
        assertThat(Arrays.asList("20/08/2026", "P1D", null)).noneMatch(UserTaskRules::isIsoMoment);
    }
}
