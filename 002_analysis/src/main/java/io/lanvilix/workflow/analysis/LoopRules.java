package io.lanvilix.workflow.analysis;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The pure rules for loops in a workflow definition: a per-step {@code forEach}, a per-step
 * {@code repeat}, and a {@code loopBack} edge that sends the flow back to an upstream step.
 *
 * <p>It works over a small {@link Node} view rather than any runtime flow type.
 *
 * <p>The shapes of the three blocks are validated here; the semantic questions — the target of a
 * {@code loopBack} exists and is reachable upstream and the sections of several loops neither cross
 * nor touch a {@code REPLY}, which replies only once — are answered per loop section.
 */
public final class LoopRules {

    /**
     * Step types whose work can be performed once per item or repeated as a whole: the ones that
     * call something.
     *
     * <p>{@code forEach} or {@code repeat} on any other type is reported as a mistake.
     */
    public static final Set<String> REPEATABLE_TYPES = Set.of(
            "ACTION", "USER_TASK", "PROCESS", "HTTP_CALL", "LLM_CALL", "RULE", "AGENT");

    /**
     * Step types that cannot carry a {@code loopBack}: the terminals themselves and the reply, which
     * a process sends at most once.
     */
    private static final Set<String> NO_LOOP_BACK_TYPES = Set.of("START", "END", "REPLY");

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** What the checks need to know about a step, whatever model it comes from. */
    public record Node(
            String id,
            String type,
            List<String> preconditions,
            /**
             * The step that compensates this one, or null. A compensation runs once per unit of
             * work it undoes, which the engine decides, so giving it a loop of its own is an error.
             */
            String compensationStepId,
            /** The step's {@code forEach:} block, or null. */
            Map<?, ?> forEach,
            /** The step's {@code repeat:} block, or null. */
            Map<?, ?> repeat,
            /** The step's {@code loopBack:} block, or null. */
            Map<?, ?> loopBack,
            /** Whether the step sends a request and suspends until a correlated reply is accepted. */
            boolean awaitsReply) {

        public Node {
            preconditions = preconditions == null ? List.of() : List.copyOf(preconditions);
        }

        public Node(String id, String type, List<String> preconditions, String compensationStepId,
                    Map<?, ?> forEach, Map<?, ?> repeat, Map<?, ?> loopBack) {
            this(id, type, preconditions, compensationStepId, forEach, repeat, loopBack, false);
        }
    }

    /**
     * The findings on a whole step set.
     *
     * @param errors   problems that make the definition invalid
     * @param warnings findings that do not invalidate it, but deserve a look
     */
    public record Report(List<String> errors, List<String> warnings) {
        public boolean isValid() {
            return errors.isEmpty();
        }
    }

    /** Every problem in {@code input}, loops included. */
    public static Report analyze(Collection<Node> input) {
        // Later nodes with the same id replace earlier ones, and first-seen order is kept so
        // errors follow input order. Null nodes and nodes without an id are dropped.
        LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
        for (Node node : input) {
            if (node != null && node.id() != null) {
                nodes.put(node.id(), node);
            }
        }
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Gathered before the per-step checks so that a step is recognised as a compensation
        // whether it comes before or after the step naming it.
        LinkedHashSet<String> compensationTargets = new LinkedHashSet<>();
        nodes.values().forEach(n -> {
            if (set(n.compensationStepId())) {
                compensationTargets.add(n.compensationStepId());
            }
        });

        // Built from every node, so a precondition naming an undeclared step still gets an entry;
        // section() later drops such ids through its known filter.
        Map<String, List<String>> successors = successorsOf(nodes.values());

        for (Node node : nodes.values()) {
            String where = "Step '" + node.id() + "'";
            if (node.forEach() != null) {
                errors.addAll(forEachProblems(node, where));
            }
            if (node.repeat() != null) {
                errors.addAll(repeatProblems(node, where));
            }
            // Reported in addition to any forEach shape problems; the two checks are independent.
            if (node.forEach() != null && node.awaitsReply()) {
                errors.add(where + " declares forEach together with awaitReply. Every iteration "
                        + "would wait for a reply correlated by the same key; one request/reply per "
                        + "item is not supported yet — run the call in a PROCESS step per item instead.");
            }
            if (node.forEach() != null && node.repeat() != null) {
                errors.add(where + " declares both forEach and repeat; a step may declare one of them.");
            }
            // A compensation that itself loops has no place: it runs once per unit of work it undoes.
            if ((node.forEach() != null || node.repeat() != null || node.loopBack() != null)
                    && compensationTargets.contains(node.id())) {
                // Only the first of forEach, repeat and loopBack is named, even when several are
                // declared.
                errors.add(where + " is a compensation and declares "
                        + (node.forEach() != null ? "forEach" : node.repeat() != null ? "repeat" : "loopBack")
                        + "; a compensation runs once per unit of work it undoes, which the engine "
                        + "decides.");
            }
        }

        // loopBack: shapes first — to, maxIterations and delay. Then the sections they describe;
        // a step whose loopBack has any problem belongs to no section.
        LinkedHashMap<String, Set<String>> sections = new LinkedHashMap<>();
        for (Node node : nodes.values()) {
            if (node.loopBack() == null) {
                continue;
            }
            String where = "Step '" + node.id() + "' loopBack";
            List<String> problems = loopBackShapeProblems(node, where);
            // Null when the block has no to; the lookups below run only after the shape check has
            // ruled that out.
            String to = string(node.loopBack().get("to"));
            if (problems.isEmpty()) {
                // An empty problem list guarantees that to is non-null and non-blank here.
                if (!nodes.containsKey(to)) {
                    problems.add(where + " goes back to unknown step '" + to + "'.");
                } else if (to.equals(node.id())) {
                    problems.add(where + " goes back to the step itself; use repeat to run one step again.");
                } else {
                    // Forward from the target, backward from this step. For a → b → c with c
                    // looping back to a, the section is {a, b, c}. It is empty when c is not
                    // downstream of a.
                    Set<String> section = section(to, node.id(), successors, nodes);
                    if (section.isEmpty()) {
                        problems.add(where + " goes back to '" + to + "', which is not upstream of it — a "
                                + "loop can only go back to a step the flow passes through on its way here.");
                    } else {
                        for (String member : section) {
                            Node memberNode = nodes.get(member);
                            if ("REPLY".equals(memberNode.type())) {
                                problems.add(where + " would run REPLY step '" + member + "' again, and a "
                                        + "process replies at most once — move the REPLY out of the loop.");
                            }
                            if ("END".equals(memberNode.type())) {
                                problems.add(where + " would run END step '" + member + "' again.");
                            }
                        }
                        // Only loops without any problem get a section, so the crossing check and
                        // the nesting warning see valid loops only.
                        if (problems.isEmpty()) {
                            sections.put(node.id(), section);
                        }
                    }
                }
            }
            errors.addAll(problems);
        }

        // Sections of different loops must nest or be apart.
        List<String> loopIds = new ArrayList<>(sections.keySet());
        for (int i = 0; i < loopIds.size(); i++) {
            for (int j = i + 1; j < loopIds.size(); j++) {
                Set<String> a = sections.get(loopIds.get(i));
                Set<String> b = sections.get(loopIds.get(j));
                // Example: {a, b, c} and {c, d} share c, and neither contains the other, so they
                // cross. {a, b, c} and {b, c} nest. Equal sections contain each other and pass.
                boolean overlap = a.stream().anyMatch(b::contains);
                if (overlap && !a.containsAll(b) && !b.containsAll(a)) {
                    errors.add("The loops of steps '" + loopIds.get(i) + "' and '" + loopIds.get(j)
                            + "' cross: their sections share steps without one containing the other. "
                            + "Loops must be nested or apart.");
                }
            }
        }

        // A REPLY with a repeat would answer once per repetition — the process replies at most once.
        for (Node node : nodes.values()) {
            if ("REPLY".equals(node.type()) && node.repeat() != null) {
                errors.add("Step '" + node.id() + "' is a REPLY with a repeat; a process replies at most once.");
            }
        }
        for (Map.Entry<String, Set<String>> entry : sections.entrySet()) {
            // Sections only hold loops whose maxIterations passed boundProblems, so the bound is
            // already a whole number of at least 1.
            Integer max = integer(nodes.get(entry.getKey()).loopBack().get("maxIterations"));
            if (max == null) {
                continue;
            }
            for (String member : entry.getValue()) {
                // Only members with a repeat are warned about. Example: a loop with maxIterations
                // 3 around a step repeating up to 5 times may run that step 15 times.
                if (nodes.get(member).repeat() != null) {
                    warnings.add("Step '" + member + "' repeats inside the loop of step '"
                            + entry.getKey() + "': it may run up to " + max + " × its own "
                            + "maxIterations times.");
                }
            }
        }
        return new Report(errors, warnings);
    }

    /**
     * The steps a {@code loopBack} from {@code from} back to {@code to} sends the flow through.
     *
     * <p>The intersection of <em>to</em>'s forward closure with <em>from</em>'s reverse closure:
     * every step reachable from {@code to} that can also reach {@code from}, both included. When
     * {@code known} is given, only steps it contains are kept.
     *
     * <p>Empty when {@code from} cannot be reached from {@code to}.
     */
    public static Set<String> section(String to, String from,
                                      Map<String, List<String>> successors, Map<String, ?> known) {
        // The start node is always part of its own reach, so a non-empty section contains both to
        // and from.
        Set<String> forward = reach(to, successors);
        if (!forward.contains(from)) {
            return Set.of();
        }
        HashMap<String, List<String>> predecessors = new HashMap<>();
        // Inverts the edges so that reach() can walk backwards from the looping step.
        successors.forEach((step, next) -> next.forEach(n -> predecessors.computeIfAbsent(n, k -> new ArrayList<>()).add(step)));
        Set<String> backward = reach(from, predecessors);
        LinkedHashSet<String> section = new LinkedHashSet<>();
        for (String step : forward) {
            // A null known keeps every id, including precondition ids that name no declared step.
            if (backward.contains(step) && (known == null || known.containsKey(step))) {
                section.add(step);
            }
        }
        return section;
    }

    /** Successors of every node, from preconditions. */
    public static Map<String, List<String>> successorsOf(Collection<Node> nodes) {
        LinkedHashMap<String, List<String>> successors = new LinkedHashMap<>();
        for (Node node : nodes) {
            successors.computeIfAbsent(node.id(), k -> new ArrayList<>());
            for (String pre : node.preconditions()) {
                successors.computeIfAbsent(pre, k -> new ArrayList<>()).add(node.id());
            }
        }
        return successors;
    }

    private static Set<String> reach(String start, Map<String, List<String>> edges) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            String next = queue.poll();
            // A node is expanded only the first time it is seen, which ends the walk on cyclic
            // graphs.
            if (seen.add(next)) {
                queue.addAll(edges.getOrDefault(next, List.of()));
            }
        }
        return seen;
    }

    private static List<String> forEachProblems(Node node, String where) {
        List<String> problems = new ArrayList<>();
        Map<?, ?> forEach = node.forEach();
        where = where + " forEach";
        // A step without a type skips the type check; the shape checks still run.
        if (node.type() != null && !REPEATABLE_TYPES.contains(node.type())) {
            problems.add("Step '" + node.id() + "' declares forEach, but a " + node.type()
                    + " step cannot run once per item; forEach is for "
                    + String.join(", ", sorted(REPEATABLE_TYPES)) + ".");
        }
        if (!set(forEach.get("items"))) {
            problems.add(where + " must define items: an expression giving the list to run over.");
        }
        String mode = string(forEach.get("mode"));
        // The mode is compared ignoring case, and an absent or blank mode is accepted.
        if (set(mode) && !"parallel".equalsIgnoreCase(mode) && !"sequential".equalsIgnoreCase(mode)) {
            problems.add(where + " mode '" + mode + "' is not parallel or sequential.");
        }
        if (forEach.get("maxConcurrency") != null) {
            Integer max = integer(forEach.get("maxConcurrency"));
            // Present but unreadable values also land here: a fractional number, a Long outside
            // int range, or non-numeric text.
            if (max == null || max < 1) {
                problems.add(where + " maxConcurrency must be a whole number of at least 1.");
            } else if ("sequential".equalsIgnoreCase(mode)) {
                problems.add(where + " maxConcurrency is for parallel mode; a sequential forEach runs one at a time.");
            }
        }
        String as = string(forEach.get("as"));
        String indexAs = string(forEach.get("indexAs"));
        if (set(as) && !IDENTIFIER.matcher(as).matches()) {
            problems.add(where + " as '" + as + "' is not a valid variable name.");
        }
        if (set(indexAs) && !IDENTIFIER.matcher(indexAs).matches()) {
            problems.add(where + " indexAs '" + indexAs + "' is not a valid variable name.");
        }
        // The defaults take part in the clash check. Example: as: index with no indexAs collides
        // with the default index.
        String item = set(as) ? as : "item";
        String index = set(indexAs) ? indexAs : "index";
        if (item.equals(index)) {
            problems.add(where + " as and indexAs are both '" + item + "'; they must differ.");
        }
        String output = string(forEach.get("output"));
        if (set(output) && !IDENTIFIER.matcher(output).matches()) {
            problems.add(where + " output '" + output + "' is not a valid variable name.");
        }
        // outputElement only counts when it is non-blank.
        if (set(string(forEach.get("outputElement"))) && !set(output)) {
            problems.add(where + " outputElement needs output: the variable the elements are collected into.");
        }
        return problems;
    }

    private static List<String> repeatProblems(Node node, String where) {
        List<String> problems = new ArrayList<>();
        Map<?, ?> repeat = node.repeat();
        if (node.type() != null && !REPEATABLE_TYPES.contains(node.type())) {
            problems.add("Step '" + node.id() + "' declares repeat, but a " + node.type()
                    + " step cannot be repeated; repeat is for "
                    + String.join(", ", sorted(REPEATABLE_TYPES)) + ".");
        }
        where = where + " repeat";
        if (!set(string(repeat.get("until")))) {
            problems.add(where + " must define until: the condition that ends the repetition.");
        }
        problems.addAll(boundProblems(repeat, where));
        return problems;
    }

    private static List<String> loopBackShapeProblems(Node node, String where) {
        List<String> problems = new ArrayList<>();
        if (node.type() != null && NO_LOOP_BACK_TYPES.contains(node.type())) {
            problems.add("Step '" + node.id() + "' is a " + node.type() + " and cannot carry a loopBack.");
        }
        if (!set(string(node.loopBack().get("to")))) {
            problems.add(where + " must define to: the step the loop goes back to.");
        }
        problems.addAll(boundProblems(node.loopBack(), where));
        return problems;
    }

    /** The checks shared by {@code repeat} and {@code loopBack}: the bound and the delay. */
    private static List<String> boundProblems(Map<?, ?> block, String where) {
        List<String> problems = new ArrayList<>();
        Integer max = integer(block.get("maxIterations"));
        // An absent bound and an unreadable one get different messages; integer() returns null for
        // both.
        if (block.get("maxIterations") == null) {
            problems.add(where + " must define maxIterations: the most times it may run, the first included.");
        } else if (max == null || max < 1) {
            problems.add(where + " maxIterations must be a whole number of at least 1.");
        }
        Object delay = block.get("delay");
        // Numbers, and text holding a whole number, are treated as milliseconds and only their
        // sign is checked.
        if (delay instanceof Number n && n.longValue() < 0) {
            problems.add(where + " delay cannot be negative.");
        } else if (delay instanceof String s && !s.isBlank()) {
            try {
                if (s.trim().matches("-?\\d+") ? Long.parseLong(s.trim()) < 0
                        : Duration.parse(s.trim()).isNegative()) {
                    problems.add(where + " delay cannot be negative.");
                }
            } catch (DateTimeParseException | NumberFormatException e) {
                problems.add(where + " delay '" + s + "' is not milliseconds or an ISO-8601 duration "
                        + "(e.g. PT30S).");
            }
        }
        return problems;
    }

    private static List<String> sorted(Set<String> values) {
        return values.stream().sorted().toList();
    }

    private static boolean set(Object value) {
        // Any non-null value counts as set when its string form is non-blank, so a number or a map
        // also counts.
        return value != null && !String.valueOf(value).isBlank();
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Integer integer(Object value) {
        if (value instanceof Integer i) {
            return i;
        }
        // Longs are accepted only within int range; other number types, such as Double, give null.
        if (value instanceof Long l && l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
            return l.intValue();
        }
        if (value instanceof String s) {
            try {
                // Surrounding whitespace is allowed, so " 3 " reads as 3.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private LoopRules() {
    }
}
