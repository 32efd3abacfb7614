package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules the <em>sensitive variables</em> declarations have to respect, and the checks that keep a
 * sensitive variable out of search attributes, LLM and agent prompts, and correlation or lock keys.
 */
public final class SensitiveVariableRules {

    public static final int MAX_PATTERNS = 100;
    public static final int MAX_PATTERN_LENGTH = 128;
    /** What a sensitive value is replaced with when it is shown. */
    public static final String MASK = "••••";

    /** A variable name, or a glob with the wildcards {@code *} and {@code ?}. */
    private static final Pattern PATTERN = Pattern.compile("[A-Za-z_$*?][A-Za-z0-9_$.*?\\-]*");

    /** A dotted variable path. */
    private static final Pattern PATH = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /** Quoted strings, in single or double quotes. */
    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|\"(?:\\\\.|[^\"\\\\])*\"");

    private SensitiveVariableRules() {
    }

    /**
     * The problems of one declaration, as readable sentences, each prefixed with where it hurts.
     */
    public static List<String> violations(Collection<?> patterns, String where) {
        ArrayList<String> problems = new ArrayList<>();
        if (patterns == null) {
            return problems;
        }
        // Only null falls back to the default label; a blank where is used as it is.
        String label = where == null ? "sensitiveVariables" : where;
        if (patterns.size() > MAX_PATTERNS) {
            problems.add(label + ": at most " + MAX_PATTERNS + " patterns may be declared, found " + patterns.size());
        }
        HashSet<String> seen = new HashSet<>();
        for (Object raw : patterns) {
            // Both non-string entries and blank strings give the same generic sentence.
            if (!(raw instanceof String pattern) || pattern.isBlank()) {
                problems.add(label + ": every entry must be a variable name or a glob");
                continue;
            }
            // Length, syntax and duplicate checks all use the trimmed form. Duplicates are
            // case-sensitive here, unlike search-attribute names and tags.
            String trimmed = pattern.trim();
            if (trimmed.length() > MAX_PATTERN_LENGTH) {
                // The pattern is cut to 40 characters in the message.
                problems.add(label + ": '" + abbreviate(trimmed) + "' is longer than " + MAX_PATTERN_LENGTH + " characters");
                continue;
            }
            if (!PATTERN.matcher(trimmed).matches()) {
                problems.add(label + ": '" + trimmed + "' is not a variable name or a glob "
                        + "(letters, digits, _ $ . - and the wildcards * ?)");
                continue;
            }
            if (!seen.add(trimmed)) {
                problems.add(label + ": '" + trimmed + "' is declared more than once");
            }
        }
        return problems;
    }

    /**
     * A step marked with {@code sensitiveOutputs} must declare the {@code outputVariables} it protects.
     */
    public static List<String> stepViolations(Boolean sensitiveOutputs,
                                              Collection<String> outputVariables, String where) {
        if (Boolean.TRUE.equals(sensitiveOutputs)
                && (outputVariables == null || outputVariables.isEmpty())) {
            return List.of(where + ": sensitiveOutputs is true but the step declares no outputVariables to protect");
        }
        return List.of();
    }

    /**
     * The union of the top-level declarations and the outputs of the steps declared sensitive, trimmed,
     * without blanks or duplicates.
     */
    public static List<String> effectivePatterns(Collection<String> sensitiveVariables,
                                                 Collection<? extends Collection<String>> sensitiveStepOutputs) {
        // The LinkedHashSet keeps first-seen order and drops duplicates across both sources. The
        // returned list is unmodifiable.
        LinkedHashSet<String> all = new LinkedHashSet<>();
        if (sensitiveVariables != null) {
            sensitiveVariables.stream().filter(p -> p != null && !p.isBlank()).map(String::trim).forEach(all::add);
        }
        if (sensitiveStepOutputs != null) {
            for (Collection<String> outputs : sensitiveStepOutputs) {
                if (outputs != null) {
                    outputs.stream().filter(p -> p != null && !p.isBlank()).map(String::trim).forEach(all::add);
                }
            }
        }
        return List.copyOf(all);
    }

    /**
     * The effective patterns of a workflow, read from its definition map: {@code sensitiveVariables} and the
     * {@code outputVariables} of every step with {@code sensitiveOutputs: true}.
     */
    public static List<String> patternsOf(Map<?, ?> definition) {
        if (definition == null) {
            return List.of();
        }
        ArrayList<String> declared = new ArrayList<>();
        // Non-string entries are dropped silently here; violations() is what reports them.
        if (definition.get("sensitiveVariables") instanceof Collection<?> list) {
            list.stream().filter(String.class::isInstance).map(String.class::cast).forEach(declared::add);
        }
        ArrayList<List<String>> outputs = new ArrayList<>();
        if (definition.get("steps") instanceof Collection<?> steps) {
            for (Object step : steps) {
                // Only a Boolean true marks a step; the string "true" does not.
                if (step instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("sensitiveOutputs"))
                        && map.get("outputVariables") instanceof Collection<?> names) {
                    outputs.add(names.stream().filter(String.class::isInstance).map(String.class::cast).toList());
                }
            }
        }
        return effectivePatterns(declared, outputs);
    }

    /**
     * A predicate for a set of patterns: a pattern without wildcards matches the name exactly, a glob
     * ({@code *} any run of characters, {@code ?} one character) must match the whole name.
     */
    public static Predicate<String> matcher(Collection<String> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            // With no patterns, nothing is sensitive.
            return name -> false;
        }
        HashSet<String> exact = new HashSet<>();
        ArrayList<Pattern> globs = new ArrayList<>();
        for (String pattern : patterns) {
            if (pattern == null || pattern.isBlank()) {
                continue;
            }
            String trimmed = pattern.trim();
            // A pattern without wildcards is a hash lookup; anything else is compiled into a
            // whole-name regex.
            if (trimmed.indexOf('*') < 0 && trimmed.indexOf('?') < 0) {
                exact.add(trimmed);
            } else {
                globs.add(Pattern.compile(globToRegex(trimmed)));
                // `a.b.*` also covers `a.b` itself
                if (trimmed.endsWith(".*") && trimmed.length() > 2) {
                    String root = trimmed.substring(0, trimmed.length() - 2);
                    if (root.indexOf('*') < 0 && root.indexOf('?') < 0) {
                        exact.add(root);
                    } else {
                        globs.add(Pattern.compile(globToRegex(root)));
                    }
                }
            }
        }
        if (globs.isEmpty()) {
            // Without globs the predicate is a set lookup only.
            return name -> name != null && exact.contains(name);
        }
        return name -> name != null
                && (exact.contains(name) || globs.stream().anyMatch(g -> g.matcher(name).matches()));
    }

    /** True if the given pattern designates the given variable. */
    public static boolean matches(String pattern, String name) {
        // This compiles a fresh matcher on every call; loops should build one with matcher() and
        // reuse it. List.of rejects a null pattern.
        return matcher(List.of(pattern)).test(name);
    }

    /**
     * The sensitive variables an expression refers to. For each dotted path, its prefixes are tried from the
     * first segment on, and the first one the predicate accepts is reported: {@code order}, then
     * {@code order.details}, then {@code order.details.email}. A quoted string is not a reference.
     */
    public static Set<String> sensitiveReferences(String expression, Predicate<String> sensitive) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        if (expression == null || expression.isBlank()) {
            return found;
        }
        // quoted strings are blanked out so their contents are not read as paths
        String stripped = STRING_LITERAL.matcher(expression).replaceAll(" ");
        Matcher matcher = PATH.matcher(stripped);
        while (matcher.find()) {
            // In foo().bar the path "bar" follows a dot and is skipped, because it is a member of
            // a call result.
            if (matcher.start() > 0 && stripped.charAt(matcher.start() - 1) == '.') {
                continue; // a member access, not the start of a path
            }
            String path = matcher.group();
            StringBuilder prefix = new StringBuilder();
            // With "order.details" sensitive, "order.details.email" is reported as "order.details"
            // only.
            for (String part : path.split("\\.")) {
                if (!prefix.isEmpty()) {
                    prefix.append('.');
                }
                prefix.append(part);
                String candidate = prefix.toString();
                if (sensitive.test(candidate)) {
                    // the shortest sensitive prefix is the reference
                    found.add(candidate);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The search attributes whose template reads a sensitive variable: a sensitive variable cannot be a
     * search attribute.
     */
    public static List<String> searchAttributeViolations(Map<String, ?> searchAttributes,
                                                         Predicate<String> sensitive) {
        ArrayList<String> problems = new ArrayList<>();
        if (searchAttributes == null || searchAttributes.isEmpty()) {
            return problems;
        }
        for (SearchAttributeRules.Declaration declaration : SearchAttributeRules.declarations(searchAttributes)) {
            // A declaration with a null value reads nothing, because templateReferences returns an
            // empty set for null.
            Set<String> read = templateReferences(declaration.value(), sensitive);
            if (!read.isEmpty()) {
                problems.add("searchAttributes." + declaration.name() + " reads the sensitive variable(s) "
                        + String.join(", ", read) + ": a sensitive variable cannot be a search attribute");
            }
        }
        return problems;
    }

    /**
     * The sensitive variables an LLM_CALL's {@code system} or {@code prompt} reads, unless
     * {@code allowSensitiveVariables} is true.
     */
    public static List<String> llmViolations(Map<?, ?> llm, Predicate<String> sensitive, String where) {
        // Only a Boolean true opts out; any other value still triggers the check.
        if (llm == null || Boolean.TRUE.equals(llm.get("allowSensitiveVariables"))) {
            return List.of();
        }
        LinkedHashSet<String> read = new LinkedHashSet<>();
        for (String key : List.of("system", "prompt")) {
            if (llm.get(key) instanceof String template) {
                read.addAll(templateReferences(template, sensitive));
            }
        }
        if (read.isEmpty()) {
            return List.of();
        }
        return List.of(where + ": the prompt reads the sensitive variable(s) " + String.join(", ", read)
                + "; an LLM_CALL only receives sensitive values with llm.allowSensitiveVariables: true");
    }

    /**
     * The sensitive variables an AGENT's {@code taskPrompt} or {@code input} values read, unless
     * {@code allowSensitiveVariables} is true.
     */
    public static List<String> agentViolations(Map<?, ?> agent, Predicate<String> sensitive, String where) {
        if (agent == null || Boolean.TRUE.equals(agent.get("allowSensitiveVariables"))) {
            return List.of();
        }
        LinkedHashSet<String> read = new LinkedHashSet<>();
        if (agent.get("taskPrompt") instanceof String template) {
            read.addAll(templateReferences(template, sensitive));
        }
        collectTemplateReferences(agent.get("input"), sensitive, read);
        if (read.isEmpty()) {
            return List.of();
        }
        return List.of(where + ": the agent's taskPrompt or input reads the sensitive variable(s) "
                + String.join(", ", read)
                + "; an AGENT only receives sensitive values with agent.allowSensitiveVariables: true");
    }

    private static void collectTemplateReferences(Object value, Predicate<String> sensitive, Set<String> found) {
        if (value instanceof String template) {
            found.addAll(templateReferences(template, sensitive));
        } else if (value instanceof Map<?, ?> map) {
            // Only map values are walked, never keys. Nested maps and lists are searched at any
            // depth.
            map.values().forEach(child -> collectTemplateReferences(child, sensitive, found));
        } else if (value instanceof Collection<?> list) {
            list.forEach(child -> collectTemplateReferences(child, sensitive, found));
        }
    }

    /**
     * A correlation or lock key is stored in clear, so it must not read a sensitive variable. The key is read
     * as a template if it is one, otherwise as an expression.
     */
    public static List<String> keyViolations(String key, Predicate<String> sensitive, String where) {
        if (key == null || key.isBlank()) {
            return List.of();
        }
        // A key without ${…} is read as a bare expression, so "order.id" is checked as a path.
        Set<String> read = TemplateSyntax.isTemplate(key)
                ? templateReferences(key, sensitive)
                : sensitiveReferences(key, sensitive);
        if (read.isEmpty()) {
            return List.of();
        }
        return List.of(where + " reads the sensitive variable(s) " + String.join(", ", read)
                + ": a correlation or lock key is stored in clear, so it cannot be computed from a sensitive variable");
    }

    /**
     * The sensitive variables the expressions of a template refer to, under {@link #sensitiveReferences}. A
     * string without template is only a literal.
     */
    public static Set<String> templateReferences(String template, Predicate<String> sensitive) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        if (template == null || !TemplateSyntax.isTemplate(template)) {
            return found;
        }
        try {
            for (TemplateSyntax.Segment segment : TemplateSyntax.parse(template)) {
                if (segment.expression()) {
                    found.addAll(sensitiveReferences(segment.text(), sensitive));
                }
            }
        } catch (TemplateSyntax.TemplateSyntaxException ignored) {
            // a syntax error is reported by the other rules
        }
        return found;
    }

    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            switch (c) {
                // * also crosses dots: "order.*" matches "order.a.b". Every other character is
                // quoted, so "." and "-" stay literal.
                case '*' -> regex.append(".*");
                case '?' -> regex.append('.');
                default -> regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }

    private static String abbreviate(String text) {
        return text.length() <= 40 ? text : text.substring(0, 40) + "…";
    }
}
