package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Structural checks of a CloudEvents trigger: a {@code destination} plus a {@code type}, with
 * an id when the trigger is declared in a registry. Everything here is decidable from the
 * strings alone.
 *
 * <p>The same source rules govern the inline {@code onEvent} triggers of a step — they are the
 * same shape (a {@code destination} plus a {@code type}), so the two share one implementation.
 */
public final class EventTriggerRules {

    /** The longest valid trigger id. */
    public static final int MAX_ID_LENGTH = 100;

    /** The file names recognized as event trigger files (case-insensitive). */
    public static final Set<String> EVENT_FILE_NAMES = Set.of("events.yaml", "events.yml");

    /**
     * The first character must be a letter or digit, so ".x" and "-x" fail while "orders.v2"
     * passes.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private EventTriggerRules() {
    }

    /** Whether {@code id} is a valid trigger id (the same rules as a schedule id). */
    public static boolean isValidId(String id) {
        // The limit itself comes from ScheduleRules. The MAX_ID_LENGTH quoted in the violation
        // message must agree with it.
        return ScheduleRules.isValidId(id);
    }

    /** Whether {@code name} (a file name or a path) names an event trigger file. */
    public static boolean isEventFileName(String name) {
        if (name == null) {
            return false;
        }
        // Backslashes become slashes so Windows paths work too. For example, "C:\defs\Events.YML"
        // ends in "Events.YML", which matches case-insensitively.
        String normalized = name.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String last = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return EVENT_FILE_NAMES.contains(last.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether {@code destination} is plausibly a name (the catalog reference itself is checked
     * against {@code workflow.events.destinations} elsewhere).
     */
    public static boolean isValidDestination(String destination) {
        // Surrounding whitespace is tolerated, so " orders " is valid.
        return destination != null && !destination.isBlank()
                && NAME.matcher(destination.trim()).matches();
    }

    /**
     * Structural problems of one trigger entry; {@code where} prefixes every message.
     */
    public static List<String> triggerViolations(String id, String destination, String type,
                                                 String where) {
        ArrayList<String> violations = new ArrayList<>();
        String prefix = prefix(where);
        // A null id fails too and appears in the message as 'null'.
        if (!isValidId(id)) {
            violations.add(prefix + "'" + id + "' is not a valid trigger id (letters, digits, '.',"
                    + " '_' and '-', starting with a letter or digit, at most "
                    + MAX_ID_LENGTH + " characters)");
        }
        violations.addAll(sourceViolations(destination, type, where));
        return violations;
    }

    /**
     * The shape of a trigger's source alone — {@code destination} and {@code type}, no id
     * ({@link #triggerViolations} adds it). {@code onEvent} triggers of a step declare a source
     * and nothing else.
     */
    public static List<String> sourceViolations(String destination, String type, String where) {
        ArrayList<String> violations = new ArrayList<>();
        String prefix = prefix(where);
        // Blank and malformed are reported apart, never both. The type is only required to be
        // present; its shape, patterns included, is not checked here.
        if (destination == null || destination.isBlank()) {
            violations.add(prefix + "a destination is required (a name under workflow.events.destinations)");
        } else if (!isValidDestination(destination)) {
            violations.add(prefix + "'" + destination
                    + "' is not a valid destination name (letters, digits, '.', '_' and '-')");
        }
        if (type == null || type.isBlank()) {
            violations.add(prefix + "a type is required (the CloudEvents type, e.g."
                    + " com.acme.booking.created, or a pattern with '*')");
        }
        return violations;
    }

    /**
     * The misplacement of {@code onEvent}: only a {@code WAIT_FOR_MESSAGE} reads it directly; a
     * step that awaits a reply declares it inside {@code awaitReply}.
     */
    public static List<String> onEventPlacementViolations(String stepId, String stepType, boolean hasOnEvent) {
        // Only WAIT_FOR_MESSAGE may hold onEvent directly. A null step type with onEvent is
        // reported.
        if (!hasOnEvent || "WAIT_FOR_MESSAGE".equals(stepType)) {
            return List.of();
        }
        return List.of("Step '" + stepId + "' declares onEvent, which only a WAIT_FOR_MESSAGE reads"
                + (stepType != null && AwaitReplyRules.STEP_TYPES.contains(stepType)
                ? " (" + AwaitReplyRules.withArticle(stepType) + " waiting for a reply takes it inside awaitReply)."
                : "."));
    }

    /**
     * The declared ids that occur more than once (compared trimmed, blanks ignored). One
     * violation per duplicated id.
     */
    public static List<String> duplicateIdViolations(List<String> ids, String where) {
        // Ids are compared trimmed, so "a" and " a " collide. The LinkedHashSet reports each
        // duplicate once, in order of its first repeat.
        HashSet<String> seen = new HashSet<>();
        LinkedHashSet<String> reported = new LinkedHashSet<>();
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            if (!seen.add(id.trim())) {
                reported.add(id.trim());
            }
        }
        String prefix = prefix(where);
        return reported.stream()
                .map(id -> prefix + "trigger id '" + id + "' is declared more than once")
                .toList();
    }

    /**
     * The ids the triggers work with: {@code declaredIds} (parallel to {@code types}) unchanged
     * where present (trimmed), otherwise a {@link #derivedId derived} id suffixed with
     * {@code -2}, {@code -3}, … until it collides with no declared id and no earlier derivation.
     */
    public static List<String> effectiveIds(List<String> declaredIds, List<String> types) {
        // All declared ids are reserved before any derivation, so a derived id cannot take one
        // declared further down the list.
        HashSet<String> taken = new HashSet<>();
        for (String id : declaredIds) {
            if (id != null && !id.isBlank()) {
                taken.add(id.trim());
            }
        }
        HashMap<String, Integer> counts = new HashMap<>();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < declaredIds.size(); i++) {
            String declared = declaredIds.get(i);
            if (declared != null && !declared.isBlank()) {
                // Declared ids pass through even when duplicated; duplicateIdViolations reports
                // those.
                ids.add(declared.trim());
                continue;
            }
            // A trigger with no type at its index derives from "trigger".
            String base = derivedBase(i < types.size() ? types.get(i) : null);
            String candidate = base;
            // counts keeps the last suffix used per base, so the search resumes there. Types
            // "a.b", "a.b", "a.b" with no declared ids give "a.b", "a.b-2", "a.b-3". A declared
            // "a.b-2" elsewhere pushes the second one to "a.b-3".
            int n = counts.getOrDefault(base, 1);
            while (taken.contains(candidate)) {
                n++;
                candidate = base + "-" + n;
            }
            counts.put(base, n);
            taken.add(candidate);
            ids.add(candidate);
        }
        return ids;
    }

    /** A trigger's id when only its type is known ({@code type} with every '*' read as "any"). */
    public static String derivedId(String type) {
        return derivedBase(type);
    }

    /**
     * For example, "com.acme/order *" becomes "com.acme-order-any". A type of symbols only, such
     * as "///", strips to empty and falls back to "trigger".
     */
    private static String derivedBase(String type) {
        if (type == null || type.isBlank()) {
            return "trigger";
        }
        // '*' reads as "any" in an id
        String cleaned = type.trim().replace("*", "any")
                .replaceAll("[^A-Za-z0-9._-]", "-")
                .replaceAll("^[^A-Za-z0-9]+", "");
        if (cleaned.isEmpty()) {
            return "trigger";
        }
        // leave room for a collision suffix within MAX_ID_LENGTH
        return cleaned.length() > 96 ? cleaned.substring(0, 96) : cleaned;
    }

    /**
     * Whether a CloudEvents {@code type} satisfies a trigger pattern. Exact types match exactly;
     * a pattern with '*' stands for any run of characters (possibly none), so {@code
     * com.acme.booking.*} matches every booking subtype and {@code *} alone matches any type at
     * all. A null type matches only {@code *}.
     */
    public static boolean typeMatches(String pattern, String type) {
        if (pattern == null || pattern.isBlank()) {
            return false;
        }
        String p = pattern.trim();
        // "*" is tested before the null check, so it matches a null type too.
        if ("*".equals(p)) {
            return true;
        }
        if (type == null) {
            return false;
        }
        if (!p.contains("*")) {
            return p.equals(type);
        }
        StringBuilder regex = new StringBuilder();
        // "com.acme.*" splits into "com.acme." and "", giving the quoted literal followed by ".*".
        // Quoting keeps the '.' literal. Only the pattern is trimmed, not the type.
        String[] parts = p.split("\\*", -1); // keeps the empty segments the pattern's own '*'s imply
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        // matches() requires the whole type to fit, so "a*" does not match "ba".
        return Pattern.compile(regex.toString()).matcher(type).matches();
    }

    private static String prefix(String where) {
        return where == null || where.isBlank() ? "" : where + ": ";
    }
}
