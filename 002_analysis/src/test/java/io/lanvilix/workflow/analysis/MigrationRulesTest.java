/*
 * Tests that MigrationRules turns a source definition, a target definition, a step mapping and a
 * process's step states into a migration Plan, and checks the exact wording and order of the
 * problems it reports. Step definitions are plain maps built by step, and states are StepState
 * records. fates flattens a plan into one string per step, so a whole plan is checked in a single
 * assertion. The tests also cover the preflight calls defaultMapping and checkDefinitions, the
 * helpers compatible, sameContract and identifiers, and sensitivityProblems. Each test builds its
 * own inputs; only RUNNING is shared.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import io.lanvilix.workflow.analysis.MigrationRules.Input;
import io.lanvilix.workflow.analysis.MigrationRules.Plan;
import io.lanvilix.workflow.analysis.MigrationRules.Problem;
import io.lanvilix.workflow.analysis.MigrationRules.ProcessFacts;
import io.lanvilix.workflow.analysis.MigrationRules.State;
import io.lanvilix.workflow.analysis.MigrationRules.StepState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MigrationRulesTest {

    /**
     * Starts from id and type, then reads the varargs as key/value pairs, so step("t", "ACTION",
     * "topic", "t1") also holds topic=t1. The Map.of result is copied into a HashMap because
     * Map.of is immutable and the loop must put into it. An odd number of fields throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String fails the cast.
     */
    private static Map<String, Object> step(String id, String type, Object... fields) {
        Map<String, Object> step = new HashMap<>(Map.of("id", id, "type", type));
        for (int i = 0; i < fields.length; i += 2) {
            step.put((String) fields[i], fields[i + 1]);
        }
        return step;
    }

    /**
     * An ACTIVE state with only the third boolean flag set. The tests use it for steps whose task
     * is in flight, which is what the KEEP_TASK and REDISPATCH fates below rely on.
     */
    private static StepState atWorker(String id) {
        return new StepState(id, State.ACTIVE, true, false, false, false);
    }

    /**
     * A process in status RUNNING, with both flags false and one known variable, "order". That
     * variable lets the correlation expression order.id of 'wait' resolve without a variable
     * mapping.
     */
    private static final ProcessFacts RUNNING = new ProcessFacts("RUNNING", false, false, Set.of("order"));

    /**
     * Produces "source>target:ACTION" for each step, in plan order. A side with no step prints as
     * "null" through string concatenation, as in "never>null:DROP" and "null>fresh:ADD".
     */
    private static List<String> fates(Plan plan) {
        return plan.steps().stream().map(s -> s.sourceStepId() + ">" + s.targetStepId() + ":" + s.action()).toList();
    }

    /**
     * Uses Problem.toString, so each comparison covers the severity prefix and the bracketed step
     * id as well as the message text.
     */
    private static List<String> messages(List<Problem> problems) {
        return problems.stream().map(Problem::toString).toList();
    }

    /**
     * Expects one plan to hold every Action, in this order: source steps in source order, then
     * 'inj' (which exists only as a state), then target-only steps. 'task' keeps its type and
     * topic while in flight and gets KEEP_TASK. 'changed' goes from HTTP_CALL topic old to ACTION
     * topic new and gets REDISPATCH with a warning. The waiting 'wait' gets REARM. 'old' follows
     * the explicit mapping to 'renamed'. 'gone' is SKIPPED and becomes HISTORY. 'never' has no
     * state and is dropped. 'inj' is carried over.
     */
    @Test
    void plansEveryKindOfFate() {
        // 'old', 'gone' and 'never' have no target step with the same id, so only the explicit
        // mapping or their state can decide what happens to them.
        List<Map<String, Object>> source = List.of(step("start", "START"),
                step("task", "ACTION", "topic", "t1", "preconditionStepId", "start"),
                step("changed", "HTTP_CALL", "topic", "old", "preconditionStepId", "start"),
                step("wait", "WAIT_FOR_MESSAGE", "correlationExpression", "order.id", "preconditionStepId", "start"),
                step("old", "ACTION"), step("gone", "ACTION"), step("never", "ACTION"));
        // 'passed' is new and is a precondition of 'task', which is already active, so it is
        // expected as ADD_PASSED with a warning. 'fresh' depends on 'task' and is a plain ADD. The
        // RULE step 'renamed' accepts the ACTION 'old'.
        List<Map<String, Object>> target = List.of(step("start", "START"),
                step("task", "ACTION", "topic", "t1", "preconditionStepIds", List.of("start", "passed")),
                step("changed", "ACTION", "topic", "new", "preconditionStepId", "start"),
                step("wait", "MESSAGE", "correlationExpression", "order.id", "preconditionStepId", "start"),
                step("renamed", "RULE"), step("passed", "ACTION", "preconditionStepId", "start"),
                step("fresh", "ACTION", "preconditionStepId", "task"));
        // 'inj' has no definition on either side and is set apart only by its last flag being
        // true.
        List<StepState> states = List.of(new StepState("start", State.COMPLETED), atWorker("task"), atWorker("changed"),
                new StepState("wait", State.ACTIVE), new StepState("old", State.COMPLETED),
                new StepState("gone", State.SKIPPED), new StepState("inj", State.ACTIVE, false, false, false, true));

        // The second and fourth arguments are the source and target processLock declarations, and
        // the sixth is the variable mapping; all three are null here.
        Plan plan = MigrationRules.plan(new Input(source, null, target, null, Map.of("old", "renamed"), null, states, RUNNING));

        assertThat(fates(plan)).containsExactly("start>start:REMAP", "task>task:KEEP_TASK", "changed>changed:REDISPATCH",
                "wait>wait:REARM", "old>renamed:REMAP", "gone>null:HISTORY", "never>null:DROP", "inj>inj:CARRY",
                "null>passed:ADD_PASSED", "null>fresh:ADD");
        // The plan stays executable with two warnings, so warnings alone do not block it.
        assertThat(plan.executable()).isTrue();
        assertThat(messages(plan.warnings())).containsExactly(
                "WARNING [changed]: the task of 'changed' in flight is cancelled and dispatched again as 'changed': its contract changed",
                "WARNING [passed]: new step 'passed' is upstream of 'task', which the process already reached: it is"
                        + " recorded as passed and does not run");
        // ofSource looks a step up by its source id. 'old', now mapped to 'renamed', still carries
        // its COMPLETED state.
        assertThat(plan.ofSource("old").state()).isEqualTo(State.COMPLETED);
    }

    /**
     * Expects every refusal to be collected rather than the first one to stop planning: thirteen
     * errors in any order, with executable false. 'u' has fired 2 escalation levels, but 'u2'
     * declares one. 'l' is queued while the target lock has another lockName. 'w' is ACTIVE but
     * 'p' has no state. 'w' also reads 'customer', which no variable set or mapping supplies. 'x'
     * is FAILED and mapped to a missing step, and 'ghost' is not a source step.
     */
    @Test
    void refusesWhatCannotBePlaced() {
        List<Map<String, Object>> source = List.of(step("p", "ACTION"),
                step("w", "WAIT_FOR_MESSAGE", "preconditionStepId", "p", "correlationExpression", "customer"),
                step("x", "ACTION"), step("v", "USER_TASK"), step("u", "USER_TASK", "escalation", List.of(Map.of(), Map.of())),
                step("l", "LOCK", "lockName", "inv", "lockKey", "'k'"), step("comp", "ACTION"),
                step("f", "ACTION", "forEach", Map.of("items", "lines"), "compensationStepId", "comp"));
        List<Map<String, Object>> target = List.of(step("p", "ACTION"),
                step("w", "WAIT_FOR_MESSAGE", "preconditionStepId", "p", "correlationExpression", "customer"),
                step("ut", "ACTION"), step("u2", "USER_TASK", "escalation", List.of(Map.of())),
                step("l", "LOCK", "lockName", "other", "lockKey", "'k'"), step("f", "ACTION"));
        // The seventh constructor argument of the 'u' state, 2, is the number of escalation levels
        // already fired, as the expected message shows.
        List<StepState> states = List.of(new StepState("w", State.ACTIVE), new StepState("x", State.FAILED),
                new StepState("u", State.ACTIVE, false, false, false, false, 2),
                new StepState("l", State.ACTIVE, false, true, false, false), new StepState("comp", State.COMPLETED),
                new StepState("f", State.ACTIVE));

        // The target processLock has a key but no name, and it is printed as <definition>/k.
        Plan plan = MigrationRules.plan(new Input(source, Map.of("name", "a", "key", "k"), target, Map.of("key", "k"),
                Map.of("u", "u2", "v", "ut", "x", "nowhere", "ghost", "ut"), null, states,
                new ProcessFacts("COMPLETED", true, true, Set.of())));

        assertThat(plan.executable()).isFalse();
        assertThat(messages(plan.errors())).containsExactlyInAnyOrder(
                "ERROR: only a RUNNING, PAUSED or ERROR process is migrated; this one is COMPLETED",
                "ERROR: its saga rollback is under way",
                "ERROR [comp]: compensation step 'comp' has already run: a saga that started rolling back is not migrated",
                "ERROR [x]: the mapping sends 'x' to 'nowhere', which the target version does not have",
                "ERROR [ghost]: the mapping names source step 'ghost', which the process does not have",
                "ERROR [v]: step 'v' (USER_TASK) cannot become 'ut' (ACTION): the types are not compatible",
                "ERROR [x]: step 'x' is FAILED and has no counterpart in the target version; map it to a step of the target",
                "ERROR [u]: human task 'u' has already fired 2 escalation level(s), and 'u2' declares only 1: a target"
                        + " keeps every level that fired (levels are matched by position)",
                "ERROR [l]: step 'l' is queued for a lock, and 'l' is not a LOCK of the same lockName and lockKey",
                "ERROR [f]: forEach step 'f' is running its iterations, and 'f' is not a forEach over the same items",
                "ERROR [w]: 'w' would be ACTIVE before its precondition(s) [p] completed in the target version",
                "ERROR [w]: 'w' waits on variable(s) [customer] the process does not have; give them in the variable mapping",
                "ERROR: the process holds processLock a/k and the target version's is <definition>/k: finish or pause it"
                        + " under the old lock first");
        // The incompatible 'v' still appears in the plan, as DROP, so a plan that is not
        // executable is still fully built.
        assertThat(plan.ofSource("v").action()).isEqualTo(MigrationRules.Action.DROP);
    }

    /**
     * Expects errors before warnings, in this exact order. 'd' is mapped onto 'a', which already
     * matches 'a' by id, so two source steps collide. 'c' is a completed compensable step with no
     * counterpart and gets only a warning. 'next' is ready because 'a' completed; its expression
     * reads total, which is known, and limit, which is not, so only limit is named. The XOR join
     * 'j' has a completed branch and gets its key from the variable mapping, so it raises nothing.
     */
    @Test
    void joinsVariablesLocksAndDuplicateTargets() {
        List<Map<String, Object>> source = List.of(step("a", "ACTION"), step("b", "ACTION"),
                step("c", "ACTION", "compensable", true, "compensationStepId", "undo"), step("undo", "ACTION"),
                step("j", "WAIT_FOR_MESSAGE", "preconditionStepIds", List.of("a", "b"), "joinType", "XOR",
                        "correlationExpression", "key"), step("d", "ACTION"));
        List<Map<String, Object>> target = List.of(step("a", "ACTION"), step("b", "ACTION"), step("undo", "ACTION"),
                step("j", "WAIT_FOR_MESSAGE", "preconditionStepIds", List.of("a", "b"), "joinType", "XOR",
                        "correlationExpression", "key"),
                step("next", "ACTION", "preconditions", List.of(Map.of("stepId", "a", "expression", "total > limit"))));
        List<StepState> states = List.of(new StepState("a", State.COMPLETED), new StepState("c", State.COMPLETED),
                new StepState("j", State.ACTIVE));

        Plan plan = MigrationRules.plan(new Input(source, null, target, Map.of("name", "n"), Map.of("d", "a"),
                Map.of("key", "v"), states, new ProcessFacts("PAUSED", false, false, Set.of("total"))));

        assertThat(messages(plan.problems())).containsExactly(
                "ERROR [a]: steps [a, d] are all mapped onto 'a': a target step takes at most one source step",
                "WARNING [c]: completed compensable step 'c' has no counterpart: a later rollback will not compensate it",
                "WARNING [next]: 'next' is ready to run and reads variable(s) [limit] the process does not have",
                "WARNING: the target version declares processLock n/null: the process takes it at its next step");
        // Null step lists, mappings and states raise no error of their own. A source lock n with
        // no key, against a target that declares none, yields just this one message.
        assertThat(MigrationRules.plan(new Input(null, Map.of("name", "n"), null, null, null, null, null,
                new ProcessFacts("ERROR", false, true, null))).problems()).extracting(Problem::message).containsExactly(
                "the target version declares no processLock: the one the process holds (n/null) stays held until it ends");
    }

    /**
     * defaultMapping pairs only the ids present on both sides whose types are compatible. 'wait'
     * (MESSAGE against ACTION), 'start' and 't' are left out, while u, l and h are kept even
     * though their escalations, lock or contract differ. checkDefinitions uses the explicit t→t2
     * as well. It prints the canonical WAIT_FOR_MESSAGE for a source written as MESSAGE, and it
     * flags 'h' as a changed contract even though its http map is the same.
     */
    @Test
    void preflightComparesTwoDefinitions() {
        List<Map<String, Object>> source = List.of(step("start", "START"), step("wait", "MESSAGE"),
                step("t", "ACTION", "topic", "a", "forEach", Map.of("items", "xs")),
                step("u", "USER_TASK", "escalation", List.of(Map.of(), Map.of())),
                step("l", "LOCK", "lockName", "inv", "lockKey", "k"), step("h", "HTTP_CALL", "http", Map.of("url", "x")));
        List<Map<String, Object>> target = List.of(step("wait", "ACTION"), step("t2", "RULE", "topic", "b"),
                step("u", "USER_TASK", "escalation", List.of(Map.of())), step("l", "LOCK", "lockName", "inv"),
                step("h", "ACTION", "http", Map.of("url", "x"), "topic", ""));

        assertThat(MigrationRules.defaultMapping(source, target)).isEqualTo(Map.of("u", "u", "l", "l", "h", "h"));
        assertThat(messages(MigrationRules.checkDefinitions(source, target, Map.of("t", "t2")))).containsExactly(
                "WARNING [start]: step 'start' (START) has no counterpart; a process past it keeps it as history",
                "ERROR [wait]: step 'wait' (WAIT_FOR_MESSAGE) has no compatible counterpart (the target's 'wait' is a"
                        + " ACTION): a process waiting in it could not be migrated",
                "WARNING [t]: 't' → 't2': the task contract changed; a task in flight is cancelled and dispatched again",
                "WARNING [t]: 't' → 't2': not a forEach over the same items; a process running its iterations could not"
                        + " be migrated",
                "WARNING [u]: 'u' → 'u': 2 escalation level(s) become 1; a task that already escalated past level 1"
                        + " could not be migrated",
                "WARNING [l]: 'l' → 'l': another lock; a process holding or queued for it could not be migrated",
                "WARNING [h]: 'h' → 'h': the task contract changed; a task in flight is cancelled and dispatched again");
    }

    /**
     * compatible trims its arguments, treats MESSAGE and WAIT_FOR_MESSAGE as the same type, and is
     * false for null. sameContract ignores the step id and treats an empty topic or llm map as
     * absent.
     */
    @Test
    void compatibilityContractsAndIdentifiers() {
        assertThat(MigrationRules.compatible("ACTION", " HTTP_CALL ")).isTrue();
        assertThat(MigrationRules.compatible("MESSAGE", "WAIT_FOR_MESSAGE")).isTrue();
        assertThat(MigrationRules.compatible("USER_TASK", "ACTION")).isFalse();
        assertThat(MigrationRules.compatible(null, null)).isFalse();
        assertThat(MigrationRules.sameContract(step("a", "MESSAGE", "topic", "", "llm", Map.of()),
                step("b", "WAIT_FOR_MESSAGE"))).isTrue();
        assertThat(MigrationRules.sameContract(step("a", "ACTION", "task", "x"), step("a", "ACTION", "task", "y"))).isFalse();
        // Only the root variable names come back, sorted and without duplicates: member names
        // after '.' (even "order . lines"), the function name fmt, the map key before ':', the
        // quoted 'a b' and the number 1e5 are all skipped.
        assertThat(MigrationRules.identifiers("order.total > limit && fmt(x) ? {key: 'a b'} : 1e5 + order . lines"))
                .containsExactly("limit", "order", "x");
    }

    @Test
    void sensitivityChangesWithAndWithoutVariables() {
        assertThat(messages(MigrationRules.sensitivityProblems(List.of("ssn", "pin"), List.of("ssn", "card.*"),
                List.of("ssn", "card", "card.number", "pin", "name")))).containsExactly(
                "WARNING: variables [card, card.number] become sensitive: their stored values are encrypted by the migration",
                "WARNING: variables [pin] stop being sensitive: their values are stored in clear from the migration on");
        assertThat(messages(MigrationRules.sensitivityProblems(List.of("ssn", "pin"), List.of("ssn", "card.*"), null)))
                .containsExactly(
                "WARNING: sensitive variables [card.*] are added: a migrated process has their stored values encrypted"
                        + " (the engine needs workflow.encryption.keys)",
                "WARNING: sensitive variables [pin] are removed: a migrated process stores their values in clear from"
                        + " then on");
        assertThat(MigrationRules.sensitivityProblems(null, List.of(), List.of("a"))).isEmpty();
    }
}
