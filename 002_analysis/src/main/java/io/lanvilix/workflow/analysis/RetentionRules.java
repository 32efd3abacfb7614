package io.lanvilix.workflow.analysis;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Retention periods: how long the port keeps a workflow's state once the process has finished.
 *
 * <p>Periods are ISO-8601 durations rather than bare numbers: {@code P30D} and {@code PT12H} say
 * what they mean. The word {@code forever} keeps a kind of ending for good.
 */
public final class RetentionRules {

    /** What a {@code retention:} declaration may be instead of a duration. */
    public static final String FOREVER = "forever";

    /** The kinds of ending a process can reach, and so the only keys a per-status policy may have. */
    public static final List<String> STATUS_KEYS = List.of(
            "completed", "cancelled", "error", "compensated", "compensationFailed");

    /**
     * ISO-8601 restricted to the units a retention may use: days, hours, minutes and seconds.
     * Months and years are rejected — write {@code P90D}.
     */
    private static final Pattern ISO_DAYS_TO_SECONDS = Pattern.compile(
            "P(\\d+D)?(T(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");

    private RetentionRules() {
    }

    /**
     * Reads a retention declaration: a {@link Duration} to keep for, or empty for {@link #FOREVER}.
     *
     * @throws IllegalArgumentException when the declaration is neither.
     */
    public static Optional<Duration> parse(String value) {
        String problem = problem(value);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        String trimmed = value.trim();
        // problem() has already rejected null and blank input, so trim() is safe here. forever is
        // matched case-sensitively, so Forever is rejected.
        return FOREVER.equals(trimmed) ? Optional.empty() : Optional.of(Duration.parse(trimmed));
    }

    /** Whether {@link #parse(String)} would accept {@code value}. */
    public static boolean isValid(String value) {
        return problem(value) == null;
    }

    /**
     * Every way a {@code retention:} declaration can be wrong, all reported at once.
     *
     * <p>{@code where} is where the declaration sits in the definition; when set, it prefixes each
     * violation.
     */
    public static List<String> violations(String all, Map<String, String> byStatus, String where) {
        List<String> out = new ArrayList<>();
        String prefix = where == null || where.isBlank() ? "" : where + ": ";
        // Both forms are still validated after the conflict is reported, so every problem shows at
        // once.
        if (all != null && byStatus != null) {
            out.add(prefix + "either one retention for every status or one per status, not both");
        }
        if (all != null) {
            String problem = problem(all);
            if (problem != null) {
                out.add(prefix + problem);
            }
        }
        if (byStatus != null) {
            // An empty map is an error rather than "no retention".
            if (byStatus.isEmpty()) {
                out.add(prefix + "a per-status retention must name at least one status ("
                        + String.join(", ", STATUS_KEYS) + ")");
            }
            byStatus.forEach((status, period) -> {
                if (!STATUS_KEYS.contains(status)) {
                    out.add(prefix + "'" + status + "' is not a terminal status (one of "
                            + String.join(", ", STATUS_KEYS) + ")");
                } else {
                    String problem = problem(period);
                    if (problem != null) {
                        // Each per-status problem is prefixed with its status so that several
                        // failures can be told apart.
                        out.add(prefix + status + ": " + problem);
                    }
                }
            });
        }
        return out;
    }

    private static String problem(String value) {
        if (value == null || value.isBlank()) {
            return "a retention must be an ISO-8601 duration such as P30D, or '" + FOREVER + "'";
        }
        String trimmed = value.trim();
        if (FOREVER.equals(trimmed)) {
            return null;
        }
        // A bare P or a trailing T matches the pattern but is not a duration.
        if (!ISO_DAYS_TO_SECONDS.matcher(trimmed).matches()
                || "P".equals(trimmed) || trimmed.endsWith("T")) {
            return "'" + value + "' is not a retention: write an ISO-8601 duration in days, hours, "
                    + "minutes or seconds (P30D, PT12H, P1DT12H — months and years are not durations: "
                    + "write P365D), or '" + FOREVER + "'";
        }
        try {
            Duration duration = Duration.parse(trimmed);
            // The pattern allows no sign, so in practice this rejects zero lengths such as PT0S or
            // P0D. Fractions such as PT0.5S pass.
            return duration.isZero() || duration.isNegative()
                    ? "'" + value + "' is not a retention: it must be longer than zero" : null;
        } catch (DateTimeParseException | ArithmeticException e) {
            return "'" + value + "' is not a retention: " + e.getMessage();
        }
    }
}
