package io.lanvilix.workflow.analysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>A running process laid over a target version of its definition.</b>
 *
 * <p>Given the runtime state of every step of a process, this class answers, step by step,
 * what happens to it on a <em>target version</em> of the definition: it keeps running, is
 * dispatched again, is kept as history, is dropped, or the migration is refused because the
 * step has no counterpart. Around that answer it checks that the migrated process can still
 * be executed: that running steps have their preconditions completed, that new steps upstream
 * of a step the process already reached are recorded as passed, that the variables its steps
 * read are present, and that locks stay consistent.</p>
 *
 * <p>The class is deterministic: the same input gives the same plan. Definitions arrive as
 * {@code Map}s of step data.</p>
 */
public final class MigrationRules {

    private MigrationRules() {}

    // ═══ result ══════════════════════════════════════════════════════════════

    public enum Severity { ERROR, WARNING }

    /**
     * One finding. {@code stepId} is the source id it is reported against (a target id
     * when the finding is about a new step), or null for process-wide findings.
     */
    public record Problem(Severity severity, String stepId, String message) {
        @Override
        public String toString() {
            return severity + (stepId == null ? "" : " [" + stepId + "]") + ": " + message;
        }
    }

    /** One step's fate on the target version. */
    public enum Action {
        /** The runtime state follows the step under its new id. */
        REMAP,
        /** The task in flight keeps its contract: the engine keeps it. */
        KEEP_TASK,
        /** The contract changed: the engine cancels the task and dispatches it again. */
        REDISPATCH,
        /** The step waits for something: its deadline and subscription are recomputed. */
        REARM,
        /** Completed or skipped with no counterpart: kept as process history. */
        HISTORY,
        /** Not started and without any counterpart: removed from the process. */
        DROP,
        /** Injected at runtime: carried over with the state it has. */
        CARRY,
        /** A new step of the target: it runs when its preconditions hold. */
        ADD,
        /** A new step upstream of one the process already reached: recorded as passed, it never runs. */
        ADD_PASSED
    }

    /**
     * Runtime state of a step. {@code NOT_STARTED} is also the state of a step with no
     * recorded state.
     */
    public enum State { NOT_STARTED, ACTIVE, COMPLETED, SKIPPED, FAILED }

    /**
     * The fate of one step: the source step (null for a new step), the target step that
     * inherits it (null when it has none), its state and action.
     */
    public record StepPlan(String sourceStepId, String targetStepId, State state,
                           Action action, String note) {}

    public record Plan(Map<String, String> mapping, List<StepPlan> steps, List<Problem> problems) {

        /** True when the plan has no error. */
        public boolean executable() {
            // Warnings never block; only errors do.
            return errors().isEmpty();
        }

        public List<Problem> errors() {
            return problems.stream().filter(problem -> problem.severity() == Severity.ERROR).toList();
        }

        public List<Problem> warnings() {
            return problems.stream().filter(problem -> problem.severity() == Severity.WARNING).toList();
        }

        /** The source step's fate, nullable. */
        public StepPlan ofSource(String sourceStepId) {
            return steps.stream()
                    .filter(step -> Objects.equals(sourceStepId, step.sourceStepId()))
                    .findFirst().orElse(null);
        }
    }

    // ═══ types ═══════════════════════════════════════════════════════════════

    /** Task steps: they are dispatched and wait at a worker. */
    public static final Set<String> TASK_TYPES =
            Set.of("ACTION", "HTTP_CALL", "LLM_CALL", "RULE");

    /** Step kinds that dispatch a job, and so have a contract. */
    public static final Set<String> DISPATCHING_TYPES =
            Set.of("ACTION", "HTTP_CALL", "LLM_CALL", "RULE", "USER_TASK", "PROCESS");

    /** Instant steps: they do their thing and advance without leaving the process in a waiting point. */
    public static final Set<String> INSTANT_TYPES = Set.of(
            "START", "END", "FORK", "JOIN", "CHOICE",
            "REPLY", "SEND_MESSAGE", "UNLOCK");

    /**
     * The fields that make up a step's contract; two steps whose fields are equal one by one
     * have the same contract.
     */
    public static final List<String> CONTRACT_FIELDS = List.of(
            "type", "topic", "task", "formId", "ruleId", "childWorkflowDefinitionId",
            "http", "llm");

    /**
     * Can a step of type {@code from} become one of type {@code to} and keep its runtime
     * state? Yes when the types are the same, or when both are task types.
     */
    public static boolean compatible(String from, String to) {
        String f = normalisedType(from);
        String t = normalisedType(to);
        // A missing or blank type is compatible with nothing, not even another missing type. For
        // example, ACTION → HTTP_CALL is compatible, while USER_TASK → ACTION is not.
        if (f == null || t == null) return false;
        return f.equals(t) || (TASK_TYPES.contains(f) && TASK_TYPES.contains(t));
    }

    /** Equality of two steps' contracts, field by field over {@link #CONTRACT_FIELDS}. */
    public static boolean sameContract(Map<?, ?> a, Map<?, ?> b) {
        for (String field : CONTRACT_FIELDS) {
            // The type goes through normalisedType, so MESSAGE and WAIT_FOR_MESSAGE compare as the
            // same contract type.
            Object x = "type".equals(field) ? normalisedType(text(a, field)) : blankToNull(a.get(field));
            Object y = "type".equals(field) ? normalisedType(text(b, field)) : blankToNull(b.get(field));
            if (!Objects.equals(x, y)) return false;
        }
        return true;
    }

    /** True if a process can wait in the step: it has a type and it is not instant. */
    public static boolean waitable(Map<?, ?> step) {
        String type = normalisedType(text(step, "type"));
        return type != null && !INSTANT_TYPES.contains(type);
    }

    // ═══ planning ════════════════════════════════════════════════════════════

    /**
     * Plans the migration of one process onto the target version.
     *
     * @param in the source and target definitions, their process locks, the step and
     *     variable mappings, the runtime state of the steps and the process facts; steps
     *     with the same id are mapped alone, and an explicit entry, including to null or to
     *     a name that is not in the target, always prevails
     */
    public static Plan plan(Input in) {
        List<Problem> problems = new ArrayList<>();
        ProcessFacts facts = in.facts();

        // A status problem does not stop planning; the rest of the plan is still computed and
        // reported.
        if (facts.status() == null
                || !Set.of("RUNNING", "PAUSED", "ERROR").contains(facts.status())) {
            problems.add(error(null, "only a RUNNING, PAUSED or ERROR process is migrated"
                    + "; this one is " + facts.status()));
        }
        if (facts.rollbackUnderway()) {
            problems.add(error(null, "its saga rollback is under way"));
        }

        Map<String, Node> source = nodes(in.source());
        Map<String, Node> target = nodes(in.target());
        Map<String, StepState> states = new LinkedHashMap<>();
        // Only the first state given for a step id is kept; later duplicates are ignored.
        in.states().forEach(s -> states.putIfAbsent(s.stepId(), s));

        // The source steps: the definition's, plus those with a runtime state that were not injected.
        LinkedHashSet<String> sourceIds = new LinkedHashSet<>(source.keySet());
        // Definition ids come first, then ids known only from runtime state, in the order the
        // states were given. The process step order therefore stays stable.
        states.values().stream().filter(s -> !s.injected()).map(StepState::stepId)
                .forEach(sourceIds::add);

        // An injected state whose id is also in the source definition is not carried. It is
        // planned like any other source step.
        List<String> injected = states.values().stream().filter(StepState::injected)
                .map(StepState::stepId).filter(id -> !source.containsKey(id)).toList();

        // A compensation step that already ran means the saga started rolling back.
        source.values().stream()
                .map(node -> node.compensationStepId)
                .filter(Objects::nonNull).distinct()
                .filter(id -> stateOf(states, id) != State.NOT_STARTED)
                .forEach(id -> problems.add(error(id, "compensation step '" + id + "' has already run"
                        + ": a saga that started rolling back is not migrated")));

        Map<String, String> mapping = mapping(sourceIds, source, target,
                in.stepMapping(), injected, problems);

        // Fates.
        List<StepPlan> steps = new ArrayList<>();
        // reachedTargets counts any started state, including ACTIVE and FAILED. doneTargets counts
        // only COMPLETED and SKIPPED, so a failed step marks its successors' new upstream steps as
        // passed but does not satisfy a precondition.
        LinkedHashSet<String> reachedTargets = new LinkedHashSet<>();
        LinkedHashSet<String> doneTargets = new LinkedHashSet<>();
        for (String id : sourceIds) {
            State state = stateOf(states, id);
            StepState runtime = states.get(id);
            String to = mapping.get(id);
            Node from = source.get(id);
            Node into = to == null ? null : target.get(to);
            // The process reached a target step when its source step has started.
            if (to != null && state != State.NOT_STARTED) reachedTargets.add(to);
            // A completed or skipped source step counts as done on the target.
            if (to != null && (state == State.COMPLETED || state == State.SKIPPED)) {
                doneTargets.add(to);
            }
            steps.add(fate(id, to, state, runtime, from, into, target, problems));
        }
        // Injected steps keep their own id as target id and their current state.
        for (String id : injected) {
            steps.add(new StepPlan(id, id, stateOf(states, id), Action.CARRY,
                    "injected at runtime; carried over as it is"));
        }

        // Target steps no source step maps onto are new: they run when their preconditions
        // hold, except those upstream of a step the process already reached, which are
        // recorded as passed and do not run.
        LinkedHashSet<String> mappedTargets = new LinkedHashSet<>(mapping.values());
        Map<String, Set<String>> successors = successors(target.values());
        for (Node node : target.values()) {
            // A target id taken by any source step is not new, even when the mapping also carries
            // a duplicate-target error.
            if (mappedTargets.contains(node.id)) continue;
            // The reach always contains the start step itself. Removing it leaves only steps
            // strictly downstream.
            Set<String> downstream = reach(node.id, successors);
            downstream.remove(node.id);
            // The downstream set is in breadth-first order, so findFirst names the nearest step
            // the process reached. With new X → B → C and both B and C reached, the warning names
            // B.
            String passed = downstream.stream().filter(reachedTargets::contains).findFirst().orElse(null);
            if (passed != null) {
                // Already passed: from here on it is part of the process' past and can be a dependency.
                doneTargets.add(node.id);
                steps.add(new StepPlan(null, node.id, null, Action.ADD_PASSED,
                        "new, upstream of '" + passed + "' which the process already reached:"
                                + " recorded as passed"));
                problems.add(warning(node.id, "new step '" + node.id + "' is upstream of '" + passed
                        + "', which the process already reached: it is recorded as passed and does"
                        + " not run"));
            } else {
                steps.add(new StepPlan(null, node.id, null, Action.ADD,
                        "new: runs when its preconditions hold"));
            }
        }

        // These checks run only after every fate is decided. New steps recorded as passed are then
        // in doneTargets and count as completed preconditions of the steps after them.
        checkPreconditions(steps, target, doneTargets, problems);
        checkVariables(steps, target, doneTargets, facts, in.variableMapping(), problems);
        checkProcessLock(in.sourceProcessLock(), in.targetProcessLock(), facts, problems);

        // Steps and problems are returned as unmodifiable lists.
        return new Plan(mapping, List.copyOf(steps), List.copyOf(problems));
    }

    /** The mapping rules: explicit entries prevail, otherwise the same id with a compatible type. */
    private static Map<String, String> mapping(Collection<String> sourceIds,
                                               Map<String, Node> source, Map<String, Node> target,
                                               Map<String, String> explicit,
                                               List<String> injected,
                                               List<Problem> problems) {
        explicit.forEach((from, to) -> {
            if (injected.contains(from)) {
                problems.add(error(from, "step '" + from + "' was injected at runtime and is carried"
                        + " over as it is; it cannot be mapped"));
            } else if (!sourceIds.contains(from)) {
                problems.add(error(from, "the mapping names source step '" + from
                        + "', which the process does not have"));
            }
            // Every explicit entry is validated, including entries for unknown or injected source
            // steps. All mapping errors are reported in one pass.
            if (to != null && !to.isBlank() && !target.containsKey(to.strip())) {
                problems.add(error(from, "the mapping sends '" + from + "' to '" + to.strip()
                        + "', which the target version does not have"));
            }
        });

        LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
        for (String id : sourceIds) {
            Node from = source.get(id);
            if (explicit.containsKey(id)) {
                String to = explicit.get(id);
                // An explicit entry to null, blank or an unknown target leaves the step unmapped.
                // The same-id default is never tried for it, so its fate falls to DROP, HISTORY or
                // an error.
                if (to == null || to.isBlank() || !target.containsKey(to.strip())) continue;
                to = to.strip();
                // A step known only from runtime state has no type, so no compatibility check is
                // possible and the explicit entry is accepted.
                if (from != null && !compatible(from.type, target.get(to).type)) {
                    problems.add(error(id, "step '" + id + "' (" + from.type + ") cannot become '"
                            + to + "' (" + target.get(to).type + "): the types are not compatible"));
                    continue;
                }
                mapping.put(id, to);
                continue;
            }
            // Without an explicit entry, a step maps onto the target step of the same id
            // only when the types are compatible.
            if (target.containsKey(id) && (from == null || compatible(from.type, target.get(id).type))) {
                // The same-id default is also taken without a type check for a step that is not in
                // the source definition.
                mapping.put(id, id);
            }
        }

        // Two source steps never inherit the same target step.
        LinkedHashMap<String, List<String>> bySource = new LinkedHashMap<>();
        // Groups source ids by the target id they map onto. For {a→x, b→x} the error is reported
        // against x as "steps [a, b]", and both entries stay in the returned mapping.
        mapping.forEach((from, to) -> bySource.computeIfAbsent(to, k -> new ArrayList<>()).add(from));
        bySource.forEach((to, from) -> {
            if (from.size() > 1) {
                problems.add(error(to, "steps " + from + " are all mapped onto '" + to
                        + "': a target step takes at most one source step"));
            }
        });
        return mapping;
    }

    /** The fate of one source step on the target version. */
    private static StepPlan fate(String id, String to, State state, StepState runtime,
                                 Node from, Node into, Map<String, Node> target,
                                 List<Problem> problems) {
        if (to == null) {
            String hint = from != null && target.containsKey(id)
                    ? " (the target's '" + id + "' is a " + target.get(id).type
                    + ", not compatible with " + from.type + "; map it explicitly)" : "";
            // Without a counterpart, only the state decides: NOT_STARTED is dropped, COMPLETED or
            // SKIPPED is kept as history, and ACTIVE or FAILED is refused.
            return switch (state) {
                case NOT_STARTED -> new StepPlan(id, null, state, Action.DROP, "not started, no counterpart" + hint);
                case COMPLETED, SKIPPED -> {
                    // A completed compensable step without a counterpart can no longer be compensated.
                    if (from != null && from.compensable && from.compensationStepId != null) {
                        problems.add(warning(id, "completed compensable step '" + id
                                + "' has no counterpart: a later rollback will not compensate it"));
                    }
                    yield new StepPlan(id, null, state, Action.HISTORY, "no counterpart: kept as history" + hint);
                }
                default -> {
                    problems.add(error(id, "step '" + id + "' is " + state
                            + " and has no counterpart in the target version" + hint
                            + "; map it to a step of the target"));
                    // A null action marks a step that cannot be placed. The error above keeps the
                    // plan from being executable, and the later checks skip it.
                    yield new StepPlan(id, null, state, null, "no counterpart" + hint);
                }
            };
        }

        // A step holding or queued for a lock needs a LOCK of the same name and key.
        if (runtime != null && (runtime.holdsLock() || runtime.waitingOnLock())) {
            // The lock check runs for every state, before the early REMAP return. A completed step
            // still flagged as holding a lock is checked too.
            boolean sameLock = into != null && "LOCK".equals(into.type)
                    && from != null
                    && Objects.equals(from.lockName, into.lockName)
                    && Objects.equals(from.lockKey, into.lockKey);
            // A lock mismatch is reported, but the step still gets an action. The plan lists every
            // problem rather than stopping at the first.
            if (!sameLock) {
                problems.add(error(id, (runtime.holdsLock()
                        ? "the process holds the lock taken by '" + id + "'"
                        : "step '" + id + "' is queued for a lock")
                        + ", and '" + to + "' is not a LOCK of the same lockName and lockKey"));
            }
        }

        // A step that is not active keeps its state under the new id.
        if (state != State.ACTIVE) return new StepPlan(id, to, state, Action.REMAP, null);

        // A forEach running its iterations needs a forEach over the same items.
        if (from != null && into != null
                && (from.forEachItems != null || into.forEachItems != null)
                && !Objects.equals(from.forEachItems, into.forEachItems)) {
            // forEach, escalation and worker checks apply only to ACTIVE steps, because non-active
            // ones returned as REMAP above. The forEach check fails when only one side has items,
            // and passes when neither has.
            problems.add(error(id, "forEach step '" + id + "' is running its iterations, and '" + to
                    + "' is not a forEach over the same items"));
        }

        // Escalation levels are matched by position: the target must declare at least as
        // many levels as have already fired.
        if (runtime != null && runtime.escalationsFired() > 0
                && into != null && runtime.escalationsFired() > into.escalationLevels) {
            // For example, two fired levels onto a target declaring one is an error; two onto two
            // is allowed.
            problems.add(error(id, "human task '" + id + "' has already fired " + runtime.escalationsFired()
                    + " escalation level(s), and '" + to + "' declares only "
                    + into.escalationLevels + ": a target keeps every level that fired (levels are"
                    + " matched by position)"));
        }

        // A task at the worker is kept if its contract is unchanged, otherwise dispatched again.
        if (runtime != null && runtime.atWorker()) {
            // into is never null here, since the mapping only names existing target steps. A step
            // missing from the source definition has no contract to compare, so its task is kept.
            if (from != null && into != null && !sameContract(from.raw, into.raw)) {
                problems.add(warning(id, "the task of '" + id
                        + "' in flight is cancelled and dispatched again as '" + to
                        + "': its contract changed"));
                return new StepPlan(id, to, state, Action.REDISPATCH,
                        "contract changed: cancelled and dispatched again");
            }
            return new StepPlan(id, to, state, Action.KEEP_TASK, "the task in flight is kept");
        }
        // It will be woken up on the target version: deadline and open subscriptions are recalculated.
        return new StepPlan(id, to, state, Action.REARM, "deadline and subscription recomputed");
    }

    /**
     * A step that keeps running (or failed) on the target version needs its preconditions
     * done there.
     */
    private static void checkPreconditions(List<StepPlan> steps, Map<String, Node> target,
                                           Set<String> done, List<Problem> problems) {
        for (StepPlan step : steps) {
            // A FAILED step remapped as is counts as running here, together with kept,
            // redispatched and re-armed steps.
            boolean running = step.action() == Action.KEEP_TASK
                    || step.action() == Action.REDISPATCH || step.action() == Action.REARM
                    || (step.action() == Action.REMAP && step.state() == State.FAILED);
            if (!running) continue;
            Node node = target.get(step.targetStepId());
            if (node == null || node.preconditions.isEmpty()) continue;

            // All by default; at least one with joinType XOR.
            List<String> missing = node.preconditions.stream().filter(p -> !done.contains(p)).toList();
            // With XOR, one done precondition is enough. For [a, b] with only b done, missing is
            // [a], 1 < 2, and the step is satisfied. Without XOR, missing must be empty.
            boolean satisfied = node.anyOf
                    ? missing.size() < node.preconditions.size()
                    : missing.isEmpty();
            if (!satisfied) {
                // The error is reported against the target id, not the source id.
                problems.add(error(step.targetStepId(), "'" + step.targetStepId()
                        + "' would be " + step.state() + " before its precondition(s) " + missing
                        + " completed in the target version"));
            }
        }
    }

    /**
     * Re-armed, re-dispatched and ready-to-run steps must not read variables the process
     * does not have. Variables given in {@code provided} count as present.
     */
    private static void checkVariables(List<StepPlan> steps, Map<String, Node> target,
                                       Set<String> done, ProcessFacts facts,
                                       Map<String, String> provided, List<Problem> problems) {
        TreeSet<String> present = new TreeSet<>(facts.variables());
        // Only the names in the variable mapping matter here; their values are not inspected.
        present.addAll(provided.keySet());
        for (StepPlan step : steps) {
            Node node = step.targetStepId() == null ? null : target.get(step.targetStepId());
            if (node == null) continue;

            // A waiting step is checked only against what wakes it, and a gap is an error. Steps
            // about to run get only a warning below.
            if (step.action() == Action.REARM) {
                // A waiting step reads these to be woken up: without them nothing wakes it.
                TreeSet<String> missing = new TreeSet<>(node.readsNow);
                missing.removeAll(present);
                if (!missing.isEmpty()) {
                    problems.add(error(node.id, "'" + node.id + "' waits on variable(s) " + missing
                            + " the process does not have; give them in the variable mapping"));
                }
                continue;
            }

            boolean toRun = step.action() == Action.ADD
                    || (step.action() == Action.REMAP && step.state() == State.NOT_STARTED)
                    || step.action() == Action.REDISPATCH;
            // Steps not yet runnable, meaning not every precondition is done (with XOR, none is),
            // are skipped. So are kept tasks, passed new steps and remapped steps in other states.
            if (!toRun || (node.anyOf
                    ? !node.preconditions.isEmpty() && node.preconditions.stream().noneMatch(done::contains)
                    : !done.containsAll(node.preconditions))) continue;

            // TreeSet keeps the names sorted, so the messages are the same for the same input.
            TreeSet<String> missing = new TreeSet<>(node.readsNow);
            missing.addAll(node.readsLater);
            missing.removeAll(present);
            if (!missing.isEmpty()) {
                problems.add(warning(node.id, "'" + node.id + "' is ready to run and reads variable(s) "
                        + missing + " the process does not have"));
            }
        }
    }

    private static void checkProcessLock(Map<?, ?> source, Map<?, ?> target,
                                         ProcessFacts facts, List<Problem> problems) {
        String from = lockOf(source);
        String to = lockOf(target);
        // This also covers the case with no lock on either side.
        if (Objects.equals(from, to)) return;

        // A source lock the process does not hold has nothing to carry. Only a target lock, if
        // any, is reported, as a warning.
        if (from != null && facts.holdsProcessLock()) {
            if (to == null) {
                problems.add(warning(null, "the target version declares no processLock: the one"
                        + " the process holds (" + from + ") stays held until it ends"));
            } else {
                problems.add(error(null, "the process holds processLock " + from
                        + " and the target version's is " + to + ": finish or pause it under the old"
                        + " lock first"));
            }
        } else if (to != null) {
            problems.add(warning(null, "the target version declares processLock " + to
                    + ": the process takes it at its next step"));
        }
    }

    /**
     * A process lock as {@code name/key}; a lock without a name is shown as
     * {@code <definition>}. Null when there is no lock.
     */
    private static String lockOf(Map<?, ?> lock) {
        if (lock == null) return null;
        String name = text(lock, "name");
        // A lock without a key still yields a string. For example, {name: inv, key: k} gives
        // "inv/k", and {key: k} gives "<definition>/k".
        return (name == null ? "<definition>" : name) + "/" + text(lock, "key");
    }

    // ═══ pre-flight of the definitions ═══════════════════════════════════════

    /**
     * Compares two definitions without a process: applies the mapping rules to every source
     * step and reports the ones without a counterpart and the changes that would block or
     * affect a process migrated between them. {@link #plan} is used with a process.
     *
     * @param sourceSteps the source definition's steps
     * @param targetSteps the target definition's steps
     * @param stepMapping explicit entries, as in a process migration; may be null
     */
    public static List<Problem> checkDefinitions(List<? extends Map<?, ?>> sourceSteps,
                                                 List<? extends Map<?, ?>> targetSteps,
                                                 Map<String, String> stepMapping) {
        List<Problem> problems = new ArrayList<>();
        Map<String, Node> source = nodes(sourceSteps);
        Map<String, Node> target = nodes(targetSteps);
        Map<String, String> mapping = mapping(source.keySet(), source, target,
                stepMapping == null ? Map.of() : stepMapping, List.of(), problems);

        for (Node node : source.values()) {
            String to = mapping.get(node.id);
            if (to == null) {
                String hint = target.containsKey(node.id)
                        ? " (the target's '" + node.id + "' is a " + target.get(node.id).type + ")" : "";
                // Without a process, an unmapped step that a process can wait in is an error,
                // because a process parked there would be refused. An instant step only produces a
                // warning.
                if (waitable(node.raw)) {
                    problems.add(error(node.id, "step '" + node.id + "' (" + node.type
                            + ") has no compatible counterpart" + hint
                            + ": a process waiting in it could not be migrated"));
                } else {
                    problems.add(warning(node.id, "step '" + node.id + "' (" + node.type
                            + ") has no counterpart" + hint
                            + "; a process past it keeps it as history"));
                }
                continue;
            }
            Node into = target.get(to);
            // The dispatching check uses the normalised source type.
            if (DISPATCHING_TYPES.contains(node.type) && !sameContract(node.raw, into.raw)) {
                problems.add(warning(node.id, "'" + node.id + "' → '" + to
                        + "': the task contract changed; a task in flight is cancelled"
                        + " and dispatched again"));
            }
            if ((node.forEachItems != null || into.forEachItems != null)
                    && !Objects.equals(node.forEachItems, into.forEachItems)) {
                problems.add(warning(node.id, "'" + node.id + "' → '" + to
                        + "': not a forEach over the same items;"
                        + " a process running its iterations could not be migrated"));
            }
            // Only a reduction in levels is reported. Whether it blocks depends on how many levels
            // a process has already fired.
            if (into.escalationLevels < node.escalationLevels) {
                problems.add(warning(node.id, "'" + node.id + "' → '" + to + "': "
                        + node.escalationLevels + " escalation level(s) become "
                        + into.escalationLevels + "; a task that already escalated past level "
                        + into.escalationLevels + " could not be migrated"));
            }
            if ("LOCK".equals(node.type) && (!Objects.equals(node.lockName, into.lockName)
                    || !Objects.equals(node.lockKey, into.lockKey))) {
                problems.add(warning(node.id, "'" + node.id + "' → '" + to
                        + "': another lock; a process holding or queued for it could not be migrated"));
            }
        }
        return problems;
    }

    /**
     * The change in sensitive variables between two versions, as warnings.
     *
     * @param variables the variables to check, usually the process'; {@code null} compares
     *     the patterns themselves
     */
    public static List<Problem> sensitivityProblems(Collection<String> sourcePatterns,
                                                    Collection<String> targetPatterns,
                                                    Collection<String> variables) {
        List<Problem> problems = new ArrayList<>();
        // List.copyOf throws NullPointerException when a pattern is null. The variables == null
        // branch below tolerates null patterns in its sets.
        Predicate<String> source = SensitiveVariableRules.matcher(
                sourcePatterns == null ? List.of() : List.copyOf(sourcePatterns));
        Predicate<String> target = SensitiveVariableRules.matcher(
                targetPatterns == null ? List.of() : List.copyOf(targetPatterns));

        // Without variables, the pattern strings are compared as written, not by what they match.
        // A pattern that is only rewritten shows up as both added and removed.
        if (variables == null) {
            LinkedHashSet<String> before = new LinkedHashSet<>(
                    sourcePatterns == null ? List.<String>of() : sourcePatterns);
            LinkedHashSet<String> after = new LinkedHashSet<>(
                    targetPatterns == null ? List.<String>of() : targetPatterns);
            List<String> added = after.stream().filter(p -> !before.contains(p)).toList();
            List<String> removed = before.stream().filter(p -> !after.contains(p)).toList();
            if (!added.isEmpty()) {
                problems.add(warning(null, "sensitive variables " + added
                        + " are added: a migrated process has their stored values encrypted"
                        + " (the engine needs workflow.encryption.keys)"));
            }
            if (!removed.isEmpty()) {
                problems.add(warning(null, "sensitive variables " + removed
                        + " are removed: a migrated process stores their values in clear from then on"));
            }
            return problems;
        }

        TreeSet<String> becoming = new TreeSet<>();
        TreeSet<String> ceasing = new TreeSet<>();
        for (String name : variables) {
            // Null variable names are ignored; sets are sorted so messages are stable.
            if (name == null) continue;
            boolean was = source.test(name);
            boolean is = target.test(name);
            if (is && !was) becoming.add(name);
            if (was && !is) ceasing.add(name);
        }
        if (!becoming.isEmpty()) {
            problems.add(warning(null, "variables " + becoming + " become sensitive: their"
                    + " stored values are encrypted by the migration"));
        }
        if (!ceasing.isEmpty()) {
            problems.add(warning(null, "variables " + ceasing + " stop being sensitive: their"
                    + " values are stored in clear from the migration on"));
        }
        return problems;
    }

    /**
     * The mapping {@link #plan} makes without explicit entries, so a manual mapping only
     * needs the exceptions.
     */
    public static Map<String, String> defaultMapping(List<? extends Map<?, ?>> sourceSteps,
                                                     List<? extends Map<?, ?>> targetSteps) {
        Map<String, Node> source = nodes(sourceSteps);
        // Mapping problems are collected into a discarded list. With no explicit entries, only the
        // same-id default with compatible types applies.
        return mapping(source.keySet(), source, nodes(targetSteps), Map.of(), List.of(), new ArrayList<>());
    }

    // ═══ static reading of the definition ════════════════════════════════════
    //
    // A step definition read once: its links, contract fields, locks and the variables it reads.

    private static final class Node {
        final Map<?, ?> raw;
        final String id;
        final String type;
        final List<String> preconditions;
        final boolean anyOf;
        final String compensationStepId;
        final boolean compensable;
        final String onTimeoutStepId;
        final String forEachItems;
        final String lockName;
        final String lockKey;
        final int escalationLevels;
        /** Variables the step reads while it waits. */
        final Set<String> readsNow = new TreeSet<>();
        /** Variables read by precondition guards and forEach items, when the step runs. */
        final Set<String> readsLater = new TreeSet<>();

        Node(Map<?, ?> raw) {
            this.raw = raw;
            this.id = text(raw, "id");
            this.type = normalisedType(text(raw, "type"));
            ArrayList<String> links = new ArrayList<>();
            ArrayList<String> guards = new ArrayList<>();
            // Only the first non-empty form is read: the preconditions list of maps, then
            // preconditionStepIds, then preconditionStepId. An entry without a stepId contributes
            // neither a link nor a guard.
            if (raw.get("preconditions") instanceof List<?> list && !list.isEmpty()) {
                for (Object entry : list) {
                    if (entry instanceof Map<?, ?> link && text(link, "stepId") != null) {
                        links.add(text(link, "stepId"));
                        guards.add(text(link, "expression"));
                    }
                }
            } else if (raw.get("preconditionStepIds") instanceof List<?> ids && !ids.isEmpty()) {
                ids.stream().filter(Objects::nonNull).map(String::valueOf).forEach(links::add);
            } else if (text(raw, "preconditionStepId") != null) {
                links.add(text(raw, "preconditionStepId"));
            }
            // The step-level guard is added whatever form the links took. A null guard yields no
            // identifiers.
            guards.add(text(raw, "preconditionExpression"));
            this.preconditions = List.copyOf(links);
            // XOR: any one precondition is enough
            this.anyOf = "XOR".equals(text(raw, "joinType"));
            this.compensationStepId = text(raw, "compensationStepId");
            // Only Boolean.TRUE counts; a string "true" leaves the step not compensable.
            this.compensable = Boolean.TRUE.equals(raw.get("compensable"))
                    || Boolean.TRUE.equals(raw.get("rollbackable"));
            this.onTimeoutStepId = text(raw, "onTimeoutStepId");
            // Items are read only from a forEach map. Any other forEach value leaves the step with
            // no items.
            this.forEachItems = raw.get("forEach") instanceof Map<?, ?> fe ? text(fe, "items") : null;
            this.lockName = text(raw, "lockName");
            this.lockKey = text(raw, "lockKey");
            // The level count is the size of the escalation list; any other value gives 0.
            this.escalationLevels = raw.get("escalation") instanceof List<?> levels ? levels.size() : 0;

            // the variables the step reads while it waits
            String until = text(raw, "untilVariable");
            if (until != null) readsNow.add(until);
            readsNow.addAll(identifiers(text(raw, "correlationExpression")));
            // A lock's key expression is read while the step is queued, so it counts as read while
            // waiting.
            if ("LOCK".equals(type)) {
                readsNow.addAll(identifiers(lockKey));
            }
            // until and deadline may each be either a map with a date, or the date expression
            // itself as a string.
            for (String moment : List.of("until", "deadline")) {
                if (raw.get(moment) instanceof Map<?, ?> m) {
                    readsNow.addAll(identifiers(text(m, "date")));
                } else if (raw.get(moment) instanceof String date) {
                    readsNow.addAll(identifiers(date));
                }
            }
            if (raw.get("awaitReply") instanceof Map<?, ?> aw) {
                readsNow.addAll(identifiers(text(aw, "correlationExpression")));
                if (aw.get("onEvent") instanceof Map<?, ?> ev) {
                    readsNow.addAll(identifiers(text(ev, "correlationKey")));
                }
            }
            // Both the top-level onEvent and the one nested under awaitReply are read.
            if (raw.get("onEvent") instanceof Map<?, ?> ev) {
                readsNow.addAll(identifiers(text(ev, "correlationKey")));
            }

            // the variables read by precondition guards and the forEach items
            guards.forEach(expression -> readsLater.addAll(identifiers(expression)));
            readsLater.addAll(identifiers(forEachItems));
        }
    }

    private static Map<String, Node> nodes(List<? extends Map<?, ?>> steps) {
        LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
        if (steps == null) return nodes;
        for (Map<?, ?> raw : steps) {
            if (raw == null) continue;
            Node node = new Node(raw);
            // Steps without an id are left out. On duplicate ids the first definition wins.
            if (node.id != null) nodes.putIfAbsent(node.id, node);
        }
        return nodes;
    }

    /** stepId → the steps that follow it: those depending on it, and its {@code onTimeoutStepId}. */
    private static Map<String, Set<String>> successors(Collection<Node> nodes) {
        HashMap<String, Set<String>> successors = new HashMap<>();
        for (Node node : nodes) {
            // Edges run from each precondition to the step that depends on it, and from a step to
            // its timeout step. Keys may name ids that have no step.
            node.preconditions.forEach(pre -> successors
                    .computeIfAbsent(pre, k -> new LinkedHashSet<>()).add(node.id));
            if (node.onTimeoutStepId != null) {
                successors.computeIfAbsent(node.id, k -> new LinkedHashSet<>()).add(node.onTimeoutStepId);
            }
        }
        return successors;
    }

    private static Set<String> reach(String from, Map<String, Set<String>> successors) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            // seen stops cycles from looping; the start step is always in the result.
            if (seen.add(id)) queue.addAll(successors.getOrDefault(id, Set.of()));
        }
        return seen;
    }

    private static State stateOf(Map<String, StepState> states, String id) {
        StepState state = states.get(id);
        return state == null ? State.NOT_STARTED : state.state();
    }

    static String normalisedType(String type) {
        if (type == null || type.isBlank()) return null;
        // Only surrounding whitespace is removed and no case is changed, so types compare
        // case-sensitively.
        String stripped = type.strip();
        // MESSAGE and WAIT_FOR_MESSAGE name the same step kind.
        return "MESSAGE".equals(stripped) ? "WAIT_FOR_MESSAGE" : stripped;
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) return null;
        // Non-string values are turned into their string form. A blank result reads as absent, but
        // the text itself is not stripped.
        String text = String.valueOf(value);
        return text.isBlank() ? null : text;
    }

    /**
     * An empty string, map or collection equals an absent field, so a topic "" and no topic give
     * the same contract.
     */
    private static Object blankToNull(Object value) {
        if (value instanceof String s && s.isBlank()) return null;
        if (value instanceof Map<?, ?> m && m.isEmpty()) return null;
        if (value instanceof Collection<?> c && c.isEmpty()) return null;
        return value;
    }

    private static Problem error(String stepId, String message) {
        return new Problem(Severity.ERROR, stepId, message);
    }

    private static Problem warning(String stepId, String message) {
        return new Problem(Severity.WARNING, stepId, message);
    }

    /**
     * The variables referenced by an expression: identifiers that are not inside string
     * literals, keywords, fields after a dot, function names or literal map keys&mdash;in
     * {@code order.lines} only {@code order} is a variable.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
    private static final Set<String> KEYWORDS = Set.of(
            "true", "false", "null", "and", "or", "not", "eq", "ne", "lt", "gt", "le", "ge",
            "empty", "size", "new", "var", "let", "const", "if", "else", "for", "while", "do",
            "return", "function", "in", "div", "mod", "matches", "instanceof", "NaN", "Infinity");

    /**
     * For example, "order.total > limit && fmt(x)" gives [limit, order, x]: total follows a dot
     * and fmt precedes a parenthesis.
     */
    public static Set<String> identifiers(String expression) {
        TreeSet<String> names = new TreeSet<>();
        if (expression == null || expression.isBlank()) return names;
        // Literals are blanked before matching, so names inside quotes, including escaped quotes,
        // are never taken as variables.
        String text = STRING_LITERAL.matcher(expression).replaceAll("''");
        Matcher matcher = IDENTIFIER.matcher(text);
        while (matcher.find()) {
            String name = matcher.group();
            // Spaces between a dot or digit and the name are skipped, so "order . lines" still
            // yields only order.
            int before = matcher.start() - 1;
            while (before >= 0 && text.charAt(before) == ' ') before--;
            if (before >= 0 && (text.charAt(before) == '.' || Character.isDigit(text.charAt(before)))) {
                continue; // campo de un objeto o sufijo de un número
            }
            int after = matcher.end();
            while (after < text.length() && text.charAt(after) == ' ') after++;
            // A name after '?' whose ':' is not followed directly by a function name is the first
            // branch of a conditional, so it stays a variable.
            if (after < text.length() && (text.charAt(after) == '(' || text.charAt(after) == ':'
                    && !(before >= 0 && text.charAt(before) == '?'
                    && !IDENTIFIER.matcher(text).region(after + 1, text.length()).lookingAt()))) {
                continue; // nombre de función o llave de un map literal
            }
            if (!KEYWORDS.contains(name)) names.add(name);
        }
        return names;
    }

    // ═══ input ═══════════════════════════════════════════════════════════════

    /**
     * The runtime state of one step. {@code escalationsFired} is the number of escalation
     * levels that have already fired for it.
     */
    public record StepState(String stepId, State state,
                            boolean atWorker, boolean waitingOnLock,
                            boolean holdsLock, boolean injected,
                            int escalationsFired) {

        /**
         * A null state reads as NOT_STARTED, matching a step with no recorded state.
         */
        public StepState {
            if (state == null) state = State.NOT_STARTED;
        }

        /** Constructor without {@code escalationsFired}: it is 0. */
        public StepState(String stepId, State state,
                         boolean atWorker, boolean waitingOnLock,
                         boolean holdsLock, boolean injected) {
            this(stepId, state, atWorker, waitingOnLock, holdsLock, injected, 0);
        }

        /** A step state with every flag false. */
        public StepState(String stepId, State state) {
            this(stepId, state, false, false, false, false, 0);
        }
    }

    public record ProcessFacts(String status,
                               boolean rollbackUnderway,
                               boolean holdsProcessLock,
                               Set<String> variables) {
        public ProcessFacts {
            // Set.copyOf rejects null names with NullPointerException, and the stored set cannot
            // be modified.
            variables = variables == null ? Set.of() : Set.copyOf(variables);
        }
    }

    /**
     * Everything the plan needs. Definitions arrive as the step {@code Map}s.
     *
     * @param source the definition the process runs on
     * @param sourceProcessLock its {@code processLock}
     * @param target the candidate version
     * @param targetProcessLock its {@code processLock}
     * @param stepMapping target id by source id, explicit entries
     * @param variableMapping values, by name, of variables the target version needs and the
     *     process does not have
     * @param states the runtime state of the process' steps
     * @param facts process status, rollback, lock and declared variables
     */
    public record Input(List<? extends Map<?, ?>> source,
                        Map<?, ?> sourceProcessLock,
                        List<? extends Map<?, ?>> target,
                        Map<?, ?> targetProcessLock,
                        Map<String, String> stepMapping,
                        Map<String, String> variableMapping,
                        List<StepState> states,
                        ProcessFacts facts) {

        public Input {
            source = source == null ? List.of() : source;
            target = target == null ? List.of() : target;
            stepMapping = stepMapping == null ? Map.of() : stepMapping;
            variableMapping = variableMapping == null ? Map.of() : variableMapping;
            states = states == null ? List.of() : states;
            // Default facts have a null status, so plan always reports the status error for them.
            facts = facts == null ? new ProcessFacts(null, false, false, Set.of()) : facts;
        }
    }
}
