package io.lanvilix.workflow.analysis;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shape rules of the flow-control and lifecycle surface of a definition — {@code startPolicy}
 * (debounce, throttle, singleton by key), {@code businessKeyPolicy}, per-step {@code priority},
 * and {@code CONTINUE_AS_NEW}. Pure: every rule works on the parsed shape alone.
 */
public final class FlowControlRules {

    public static final Set<String> START_POLICY_FIELDS = Set.of("key", "debounce", "throttle", "singleton");
    public static final Set<String> THROTTLE_FIELDS = Set.of("limit", "period", "onLimit");
    public static final List<String> ON_LIMIT = List.of("queue", "drop");
    public static final List<String> SINGLETON = List.of("skip", "replace");
    public static final List<String> BUSINESS_KEY_POLICIES =
            List.of("unique", "allowAfterFinished", "allowAfterFailed", "terminateRunning");
    public static final Set<String> CONTINUE_AS_NEW_FIELDS = Set.of("version", "variables");
    public static final List<String> CONTINUE_AS_NEW_VERSIONS = List.of("same", "latest");

    /**
     * The step types a {@code priority} may be set on — the ones that dispatch a task to a
     * worker.
     */
    public static final Set<String> PRIORITY_STEP_TYPES = Set.of("ACTION", "HTTP_CALL", "LLM_CALL", "RULE");

    /** Range of a step {@code priority}. */
    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 100;
    /** The middle of the priority range. */
    public static final int DEFAULT_PRIORITY = 50;

    /** Sanity ceiling on a throttle limit. */
    public static final int MAX_THROTTLE_LIMIT = 1_000_000;

    // ISO-8601 durations in days, hours, minutes and seconds only; years, months and weeks
    // are not accepted.
    private static final Pattern ISO_DAYS_TO_SECONDS =
            Pattern.compile("P(\\d+D)?(T(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");

    private FlowControlRules() {
    }

    /**
     * Structural problems of a {@code startPolicy} block (debounce / throttle / singleton by
     * key). {@code key} is a ${} template like any other; the windows are ISO-8601 durations,
     * parsed against the supported subset.
     */
    public static List<String> startPolicyViolations(Object policy, String where) {
        ArrayList<String> violations = new ArrayList<>();
        // No startPolicy is valid, but an empty object is not (see the final check).
        if (policy == null) {
            return violations;
        }
        String prefix = prefix(where);
        // A non-object stops here, and none of the field checks apply.
        if (!(policy instanceof Map<?, ?> map)) {
            violations.add(prefix + "a startPolicy is an object with key, debounce, throttle and/or singleton");
            return violations;
        }
        // Unknown fields are reported, but the known ones are still checked.
        unknownFields(map, START_POLICY_FIELDS, prefix, violations);
        Object key = map.get("key");
        if (key != null) {
            // A non-text key such as a number is refused. A text key must also parse as a
            // template.
            if (!(key instanceof String s) || s.isBlank()) {
                violations.add(prefix + "key must be a text template such as \"${data.customerId}\"");
            } else {
                templateProblem(s, prefix + "key", violations);
            }
        }
        Object debounce = map.get("debounce");
        if (debounce != null) {
            String problem = durationProblem(debounce);
            if (problem != null) {
                violations.add(prefix + "debounce: " + problem);
            }
        }
        Object throttle = map.get("throttle");
        if (throttle != null) {
            throttleViolations(throttle, prefix + "throttle", violations);
        }
        Object singleton = map.get("singleton");
        // Compared by text and case-sensitively, so "Skip" is refused.
        if (singleton != null && !SINGLETON.contains(String.valueOf(singleton))) {
            violations.add(prefix + "singleton must be one of " + SINGLETON
                    + " (was '" + singleton + "')");
        }
        // key alone is not a policy; only debounce, throttle or singleton make one.
        if (debounce == null && throttle == null && singleton == null) {
            violations.add(prefix + "a startPolicy needs at least one of debounce, throttle or singleton");
        }
        return violations;
    }

    private static void throttleViolations(Object throttle, String where, List<String> violations) {
        if (!(throttle instanceof Map<?, ?> map)) {
            violations.add(where + ": a throttle is { limit, period, onLimit }");
            return;
        }
        unknownFields(map, THROTTLE_FIELDS, where + ": ", violations);
        Object limit = map.get("limit");
        // A missing limit is reported as "(was null)", so limit is effectively required. 5, 5L,
        // 5.0 and "5" pass; 5.5 and "5.0" do not.
        Integer parsed = integer(limit);
        if (parsed == null || parsed < 1 || parsed > MAX_THROTTLE_LIMIT) {
            violations.add(where + ": limit must be a whole number from 1 to "
                    + MAX_THROTTLE_LIMIT + " (was " + limit + ")");
        }
        Object period = map.get("period");
        if (period == null) {
            violations.add(where + ": period is required (an ISO-8601 duration such as PT1M)");
        } else {
            String problem = durationProblem(period);
            if (problem != null) {
                violations.add(where + ": period: " + problem);
            }
        }
        Object onLimit = map.get("onLimit");
        // onLimit is optional, but when given it must be exactly "queue" or "drop".
        if (onLimit != null && !ON_LIMIT.contains(String.valueOf(onLimit))) {
            violations.add(where + ": onLimit must be one of " + ON_LIMIT + " (was '" + onLimit + "')");
        }
    }

    /**
     * Rejects a {@code debounce} on a definition invocable synchronously: its caller waits for
     * a process that the debounce would start later, with another start's data.
     */
    public static List<String> syncInvocationViolations(Object policy, boolean syncInvocable, String where) {
        // A non-object policy is already reported by startPolicyViolations, so it is skipped here.
        // So is any policy on a definition not invocable synchronously.
        if (!syncInvocable || !(policy instanceof Map<?, ?> map)) {
            return List.of();
        }
        // Only debounce conflicts; throttle and singleton are allowed with syncInvocation.
        if (map.get("debounce") != null) {
            return List.of(prefix(where) + "debounce cannot apply to a definition invocable"
                    + " synchronously (syncInvocation): its caller waits for a process that would"
                    + " start later with another start's data. Put the debounce on a trigger instead");
        }
        return List.of();
    }

    /**
     * Whether a definition's {@code businessKeyPolicy} names one of {@link #BUSINESS_KEY_POLICIES}.
     */
    public static List<String> businessKeyPolicyViolations(Object value, String where) {
        // A null value means no policy is declared. The comparison is by text and case-sensitive.
        if (value == null || BUSINESS_KEY_POLICIES.contains(String.valueOf(value))) {
            return List.of();
        }
        return List.of(prefix(where) + "businessKeyPolicy must be one of " + BUSINESS_KEY_POLICIES
                + " (was '" + value + "')");
    }

    /**
     * Structural problems of a step {@code priority}: it must be a whole number in {@link
     * #MIN_PRIORITY}..{@link #MAX_PRIORITY}, and it must sit on one of the
     * {@link #PRIORITY_STEP_TYPES}.
     */
    public static List<String> priorityViolations(String stepId, String type, Object priority) {
        if (priority == null) {
            return List.of();
        }
        ArrayList<String> violations = new ArrayList<>();
        Integer parsed = integer(priority);
        // Range and placement are checked independently, so one step can get both messages.
        if (parsed == null || parsed < MIN_PRIORITY || parsed > MAX_PRIORITY) {
            violations.add("Step '" + stepId + "': priority must be a whole number from "
                    + MIN_PRIORITY + " to " + MAX_PRIORITY + " (was " + priority + ")");
        }
        // A null type skips the placement check.
        if (type != null && !PRIORITY_STEP_TYPES.contains(type)) {
            // The types are sorted so the message text is stable, since Set.of has no fixed
            // iteration order.
            violations.add("Step '" + stepId + "': priority applies to steps that dispatch a task to a worker ("
                    + String.join(", ", PRIORITY_STEP_TYPES.stream().sorted().toList())
                    + "), not to " + type);
        }
        return violations;
    }

    /**
     * Structural problems of a step {@code continueAsNew} block. The step ends its process, so
     * it cannot loop nor be followed by another step. {@code version} is one of
     * {@link #CONTINUE_AS_NEW_VERSIONS}; {@code variables} is a list of names or a map of
     * name to template.
     *
     * @param successors the steps that follow this one — any of them is a violation
     * @param looped     whether the step declares {@code forEach}, {@code repeat} or {@code loopBack}
     */
    public static List<String> continueAsNewViolations(String stepId, String type, Object block,
                                                       Collection<String> successors, boolean looped) {
        ArrayList<String> violations = new ArrayList<>();
        String where = "Step '" + stepId + "'";
        // On other step types only the presence of a block is an error; successors and looping are
        // not checked.
        if (!"CONTINUE_AS_NEW".equals(type)) {
            if (block != null) {
                violations.add(where + ": continueAsNew applies only to CONTINUE_AS_NEW steps");
            }
            return violations;
        }
        // A null successor collection counts as none.
        if (successors != null && !successors.isEmpty()) {
            violations.add(where + ": a CONTINUE_AS_NEW ends its process, so no step may follow it"
                    + " (followed by " + String.join(", ", successors) + ")");
        }
        if (looped) {
            violations.add(where + ": a CONTINUE_AS_NEW cannot declare forEach, repeat or loopBack");
        }
        // The block is optional, and the successor and loop rules above apply without it.
        if (block == null) {
            return violations;
        }
        if (!(block instanceof Map<?, ?> map)) {
            violations.add(where + ": continueAsNew is an object with version and variables");
            return violations;
        }
        unknownFields(map, CONTINUE_AS_NEW_FIELDS, where + " continueAsNew: ", violations);
        Object version = map.get("version");
        if (version != null && !CONTINUE_AS_NEW_VERSIONS.contains(String.valueOf(version))) {
            violations.add(where + ": continueAsNew.version must be one of " + CONTINUE_AS_NEW_VERSIONS
                    + " (was '" + version + "')");
        }
        Object variables = map.get("variables");
        // Every non-text or blank entry is reported on its own.
        if (variables instanceof Collection<?> names) {
            for (Object name : names) {
                if (!(name instanceof String s) || s.isBlank()) {
                    violations.add(where + ": continueAsNew.variables lists variable names (found " + name + ")");
                }
            }
        } else if (variables instanceof Map<?, ?> mapped) {
            mapped.forEach((name, template) -> {
                // The whole map is walked, so each blank name and each template problem gets its
                // own message.
                if (name == null || String.valueOf(name).isBlank()) {
                    violations.add(where + ": continueAsNew.variables has a blank name");
                }
                // Only text values are parsed as templates; other values pass unchecked.
                if (template instanceof String s) {
                    templateProblem(s, where + " continueAsNew.variables." + name, violations);
                }
            });
        } else if (variables != null) {
            violations.add(where + ": continueAsNew.variables is a list of names to carry,"
                    + " or a map of name \u2192 template");
        }
        return violations;
    }

    /**
     * Rejects a flow-control or business key that reads a sensitive variable: such a key is
     * stored in clear. A template key is checked through the references of its expressions,
     * a plain key through the names it mentions. {@code sensitive} tells whether a variable
     * name is sensitive; without it the check is a no-op.
     */
    public static List<String> sensitiveKeyViolations(String key, Predicate<String> sensitive, String where) {
        if (key == null || key.isBlank() || sensitive == null) {
            return List.of();
        }
        Set<String> read = TemplateSyntax.isTemplate(key)
                ? SensitiveVariableRules.templateReferences(key, sensitive)
                : SensitiveVariableRules.sensitiveReferences(key, sensitive);
        if (read.isEmpty()) {
            return List.of();
        }
        return List.of(where + " reads the sensitive variable(s) " + String.join(", ", read)
                + ": a flow-control or business key is stored in clear, so it cannot be computed from"
                + " a sensitive variable");
    }

    /**
     * The trigger twin of {@link #sensitiveKeyViolations}. A trigger's {@code variables} map
     * the event into process data, so an event field flowing into a sensitive variable can
     * reach the key without the key naming that variable. Every event field a sensitive
     * variable receives is treated as a reference of that variable: if the key reads any of
     * those fields, it is refused. Unparseable expressions are skipped.
     *
     * @param keyTemplate the startPolicy.key template, or null when the trigger declares none
     * @param variables   the trigger's variable mappings, or null (the full payload is mapped)
     * @param sensitive   one name → whether the variable is sensitive, or null (no check)
     */
    public static List<String> triggerKeyViolations(String keyTemplate, Map<String, ?> variables,
                                                    Predicate<String> sensitive, String where) {
        // Only template keys can read event fields, so a plain literal key is skipped here.
        if (keyTemplate == null || keyTemplate.isBlank() || sensitive == null
                || !TemplateSyntax.isTemplate(keyTemplate)) {
            return List.of();
        }
        List<Map.Entry<String, String>> keyExpressions;
        try {
            keyExpressions = TemplateSyntax.expressions(keyTemplate, where);
        } catch (TemplateSyntax.TemplateSyntaxException e) {
            return List.of(); // unparseable key syntax is reported by template validation
        }
        LinkedHashSet<String> read = new LinkedHashSet<>();
        if (variables == null) {
            // without a variables map the payload is the data itself, so the key's own
            // data.<name> references are checked
            for (Map.Entry<String, String> expression : keyExpressions) {
                // Whitespace is removed first so "data . ssn" still matches, and \b keeps
                // "mydata.ssn" from counting. E.g. key "${data.ssn}-${data.region}" with ssn
                // sensitive reports ssn.
                String stripped = expression.getValue().replaceAll("\\s+", "");
                Matcher matcher = Pattern.compile("\\bdata\\.([A-Za-z_][A-Za-z0-9_]*)").matcher(stripped);
                while (matcher.find()) {
                    if (sensitive.test(matcher.group(1))) {
                        read.add(matcher.group(1));
                    }
                }
            }
        } else {
            // Only mappings into sensitive variables matter; the rest are skipped.
            for (Map.Entry<String, ?> mapping : variables.entrySet()) {
                if (!sensitive.test(mapping.getKey())) {
                    continue;
                }
                List<Map.Entry<String, String>> mapped;
                try {
                    mapped = TemplateSyntax.expressions(mapping.getValue(), where);
                } catch (TemplateSyntax.TemplateSyntaxException e) {
                    continue;
                }
                for (Map.Entry<String, String> source : mapped) {
                    // Matching is by substring of the expression text with whitespace removed. A
                    // key expression that contains the expression a sensitive variable is mapped
                    // from, e.g. both reading data.customer.ssn, refuses that variable.
                    String field = source.getValue().replaceAll("\\s+", "");
                    boolean readByKey = keyExpressions.stream()
                            .anyMatch(k -> k.getValue().replaceAll("\\s+", "").contains(field));
                    if (readByKey) {
                        // The message names the sensitive variable, not the event field.
                        read.add(mapping.getKey());
                    }
                }
            }
        }
        if (read.isEmpty()) {
            return List.of();
        }
        return List.of(where + " reads the event field(s) the trigger maps into the sensitive variable(s) "
                + String.join(", ", read)
                + ": a flow-control or business key is stored in clear, so it cannot be computed from"
                + " a sensitive variable");
    }

    /**
     * Parses an ISO-8601 duration with only days/hours/min/sec; throws
     * {@link IllegalArgumentException} when the shape is not usable.
     */
    public static Duration duration(Object value) {
        // Validation runs first, so the thrown message is the same one the rules report.
        String problem = durationProblem(value);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        // The trimmed text is parsed, matching what was validated.
        return Duration.parse(String.valueOf(value).trim());
    }

    private static String durationProblem(Object value) {
        if (!(value instanceof String s) || s.isBlank()) {
            return "must be an ISO-8601 duration such as PT30S, PT1M or P1D (was " + value + ")";
        }
        String trimmed = s.trim();
        // Every group of the pattern is optional, so "P", "PT" and "P1DT" match it; the two extra
        // tests refuse them. "P1DT12H" and "PT1.5S" pass.
        if (!ISO_DAYS_TO_SECONDS.matcher(trimmed).matches() || "P".equals(trimmed) || trimmed.endsWith("T")) {
            return "'" + s + "' is not an ISO-8601 duration in days, hours, minutes or seconds"
                    + " (PT30S, PT1M, P1D)";
        }
        try {
            Duration duration = Duration.parse(trimmed);
            // "PT0S" and "P0D" are refused, because a window must be longer than zero.
            if (duration.isZero() || duration.isNegative()) {
                return "'" + s + "' must be longer than zero";
            }
            return null;
        } catch (DateTimeParseException | ArithmeticException e) {
            return "'" + s + "' is not a duration: " + e.getMessage();
        }
    }

    private static void templateProblem(String template, String where, List<String> violations) {
        try {
            TemplateSyntax.parse(template);
        } catch (TemplateSyntax.TemplateSyntaxException e) {
            violations.add(where + ": " + e.getMessage());
        }
    }

    /**
     * Keys are compared by their text, and the expected list is sorted for stable messages.
     */
    private static void unknownFields(Map<?, ?> map, Set<String> known, String prefix, List<String> violations) {
        for (Object field : map.keySet()) {
            if (!known.contains(String.valueOf(field))) {
                violations.add(prefix + "unknown field '" + field + "' (expected "
                        + String.join(", ", known.stream().sorted().toList()) + ")");
            }
        }
    }

    /**
     * Accepts only whole values that fit an int. 7, 7L, 7.0 and " 7 " give 7; 7.5, "7.0", 1e10 and
     * non-numbers give null.
     */
    public static Integer integer(Object value) {
        if (value instanceof Integer i) {
            return i;
        }
        // A Long outside int range falls through to the Number test, which refuses it by size.
        if (value instanceof Long l && l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
            return l.intValue();
        }
        if (value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                && Math.abs(n.doubleValue()) <= Integer.MAX_VALUE) {
            return (int) n.doubleValue();
        }
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String prefix(String where) {
        return where == null || where.isBlank() ? "" : where + ": ";
    }
}
