/*
 * Runs loop analysis over small flows built from Node values and pins the order of the errors and
 * warnings in each Report. The analysis checks loopBack, repeat and forEach declarations, the step
 * types that may carry them, and how loops sit against each other. A loop's section runs forward
 * from its target to the looping step. Two sections must be nested or apart.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import io.lanvilix.workflow.analysis.LoopRules.Node;
import io.lanvilix.workflow.analysis.LoopRules.Report;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LoopRulesTest {

    /**
     * A plain step with at most one predecessor; every other part of the Node is null.
     */
    private static Node step(String id, String type, String after) {
        return new Node(id, type, after == null ? null : List.of(after), null, null, null, null);
    }

    /**
     * An ACTION that follows after and loops back to to, with maxIterations passed as given, so
     * tests can vary its type.
     */
    private static Node loop(String id, String after, String to, Object max) {
        return new Node(id, "ACTION", List.of(after), null, null, null, Map.of("to", to, "maxIterations", max));
    }

    /**
     * A valid repeat block, reused where only its presence matters.
     */
    private static final Map<String, Object> REPEAT = Map.of("until", "done", "maxIterations", 5);

    @Test
    void aLoopBackAroundARepeatIsValidAndWarns() {
        // c loops back to a, so its section holds b, which repeats on its own. The run counts
        // multiply, and this is a warning rather than an error.
        List<Node> flow = List.of(step("start", "START", null), step("a", "ACTION", "start"),
                new Node("b", "ACTION", List.of("a"), null, null, REPEAT, null),
                loop("c", "b", "a", 3L), step("end", "END", "c"));

        Report report = LoopRules.analyze(flow);
        assertThat(report.isValid()).isTrue();
        assertThat(report.warnings()).containsExactly(
                "Step 'b' repeats inside the loop of step 'c': it may run up to 3 × its own maxIterations times.");
        // The section from a to c follows successors forward and includes both ends. From c back
        // to a there is no forward path, so it is empty.
        assertThat(LoopRules.section("a", "c", LoopRules.successorsOf(flow), null)).containsExactly("a", "b", "c");
        assertThat(LoopRules.section("c", "a", LoopRules.successorsOf(flow), null)).isEmpty();
    }

    @Test
    void crossingLoopsAndAReplyInsideALoopAreErrors() {
        // c's section a–c and d's section b–d share b and c without one holding the other, so they
        // cross. f's section holds a REPLY and h's holds an END. maxIterations given as an int or
        // as the text '2' raises no error.
        Report report = LoopRules.analyze(List.of(step("a", "ACTION", null), step("b", "ACTION", "a"),
                loop("c", "b", "a", 2), loop("d", "c", "b", "2"),
                step("e", "ACTION", null), step("r", "REPLY", "e"), loop("f", "r", "e", 2),
                step("g", "ACTION", null), step("end", "END", "g"), loop("h", "end", "g", 2)));

        // The errors about what a section contains come before the crossing error.
        assertThat(report.errors()).containsExactly(
                "Step 'f' loopBack would run REPLY step 'r' again, and a process replies at most once — move the REPLY"
                        + " out of the loop.",
                "Step 'h' loopBack would run END step 'end' again.",
                "The loops of steps 'c' and 'd' cross: their sections share steps without one containing the other."
                        + " Loops must be nested or apart.");
    }

    @Test
    void nestedLoopsPass() {
        // c's section is b–c and lies inside d's section a–d, so the loops nest and give no error.
        assertThat(LoopRules.analyze(List.of(step("a", "ACTION", null), step("b", "ACTION", "a"),
                loop("c", "b", "b", 2), loop("d", "c", "a", 2))).errors()).isEmpty();
    }

    @Test
    void loopBackTargetsMustBeKnownUpstreamSteps() {
        // zz does not exist, d targets itself, and x comes after e rather than before it. s is a
        // START whose loopBack has no target, a zero maxIterations and a negative delay, and every
        // fault of s is listed, not only the first.
        Report report = LoopRules.analyze(List.of(step("a", "ACTION", null), step("b", "ACTION", "a"),
                loop("c", "b", "zz", 1), loop("d", "b", "d", 1), loop("e", "b", "x", 1), step("x", "ACTION", "e"),
                new Node("s", "START", null, null, null, null, Map.of("maxIterations", 0, "delay", "-PT1S"))));

        assertThat(report.errors()).containsExactly(
                "Step 'c' loopBack goes back to unknown step 'zz'.",
                "Step 'd' loopBack goes back to the step itself; use repeat to run one step again.",
                "Step 'e' loopBack goes back to 'x', which is not upstream of it — a loop can only go back to a step the"
                        + " flow passes through on its way here.",
                "Step 's' is a START and cannot carry a loopBack.",
                "Step 's' loopBack must define to: the step the loop goes back to.",
                "Step 's' loopBack maxIterations must be a whole number of at least 1.",
                "Step 's' loopBack delay cannot be negative.");
    }

    @Test
    void forEachAndRepeatShapes() {
        // f and g break the forEach rules, and r and comp break the repeat rules. u names comp in
        // its fourth part, and comp is then reported as a compensation. g's trailing true is the
        // flag behind the forEach-with-awaitReply error.
        Report report = LoopRules.analyze(List.of(
                new Node("f", "END", null, null, Map.of("mode", "random", "maxConcurrency", 0, "as", "1x",
                        "indexAs", "i-", "output", "out put", "outputElement", "x"), null, null),
                new Node("g", "ACTION", null, null, Map.of("items", "xs", "mode", "SEQUENTIAL", "maxConcurrency", 2,
                        "as", "index", "outputElement", "x"), REPEAT, null, true),
                new Node("r", "REPLY", null, null, null, Map.of("delay", "soon"), null),
                new Node("u", "ACTION", null, "comp", null, null, null),
                new Node("comp", "ACTION", null, null, null, Map.of("until", "ok", "maxIterations", 2.0, "delay", -1), null)));

        // maxIterations 2.0 is refused even though it is whole, and a numeric delay of -1 is read
        // as negative milliseconds. The REPLY-with-repeat error comes last, after the shape errors
        // of every step.
        assertThat(report.errors()).containsExactly(
                "Step 'f' declares forEach, but a END step cannot run once per item; forEach is for ACTION, AGENT,"
                        + " HTTP_CALL, LLM_CALL, PROCESS, RULE, USER_TASK.",
                "Step 'f' forEach must define items: an expression giving the list to run over.",
                "Step 'f' forEach mode 'random' is not parallel or sequential.",
                "Step 'f' forEach maxConcurrency must be a whole number of at least 1.",
                "Step 'f' forEach as '1x' is not a valid variable name.",
                "Step 'f' forEach indexAs 'i-' is not a valid variable name.",
                "Step 'f' forEach output 'out put' is not a valid variable name.",
                "Step 'g' forEach maxConcurrency is for parallel mode; a sequential forEach runs one at a time.",
                "Step 'g' forEach as and indexAs are both 'index'; they must differ.",
                "Step 'g' forEach outputElement needs output: the variable the elements are collected into.",
                "Step 'g' declares forEach together with awaitReply. Every iteration would wait for a reply correlated"
                        + " by the same key; one request/reply per item is not supported yet — run the call in a"
                        + " PROCESS step per item instead.",
                "Step 'g' declares both forEach and repeat; a step may declare one of them.",
                "Step 'r' declares repeat, but a REPLY step cannot be repeated; repeat is for ACTION, AGENT, HTTP_CALL,"
                        + " LLM_CALL, PROCESS, RULE, USER_TASK.",
                "Step 'r' repeat must define until: the condition that ends the repetition.",
                "Step 'r' repeat must define maxIterations: the most times it may run, the first included.",
                "Step 'r' repeat delay 'soon' is not milliseconds or an ISO-8601 duration (e.g. PT30S).",
                "Step 'comp' repeat maxIterations must be a whole number of at least 1.",
                "Step 'comp' repeat delay cannot be negative.",
                "Step 'comp' is a compensation and declares repeat; a compensation runs once per unit of work it"
                        + " undoes, which the engine decides.",
                "Step 'r' is a REPLY with a repeat; a process replies at most once.");
    }
}
