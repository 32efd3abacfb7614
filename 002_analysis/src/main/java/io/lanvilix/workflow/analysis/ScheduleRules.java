package io.lanvilix.workflow.analysis;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.scheduling.support.CronExpression;

/**
 * The pure rules for scaffold-declared schedules — the {@code cron.yaml} file that declares the
 * times each flow runs at.
 *
 * <p>It works over plain values (a schedule id, a cron expression, a time zone); these checks are
 * the ones that need only one schedule, plus duplicate ids across a list.
 */
public final class ScheduleRules {

    /** A schedule id: starts with a letter or digit, then letters, digits, '.', '_' and '-'. */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    /** Longest schedule id accepted. */
    public static final int MAX_ID_LENGTH = 100;

    /** The file names a project's schedules are declared in. */
    public static final Set<String> CRON_FILE_NAMES = Set.of("cron.yaml", "cron.yml");

    private ScheduleRules() {
    }

    /** Whether {@code id} is usable as a schedule's name, at most {@link #MAX_ID_LENGTH} characters.
     *  Null and blank ids pass this check. */
    public static boolean isValidId(String id) {
        // Null and blank ids count as valid, which lets violations(cron, zone, where) skip the id
        // check by passing null.
        if (id == null || id.isBlank()) {
            return true;
        }
        String trimmed = id.trim();
        // The length limit applies after trimming, so surrounding spaces do not count toward the
        // 100 characters.
        return trimmed.length() <= MAX_ID_LENGTH && ID.matcher(trimmed).matches();
    }

    /** Whether the last path segment of {@code name} is a schedule file name
     *  ({@code cron.yaml} / {@code cron.yml}, case-insensitive). */
    public static boolean isCronFileName(String name) {
        if (name == null) {
            return false;
        }
        // Backslashes are normalised first, so a Windows-style path such as conf\cron.yaml matches
        // too.
        String normalized = name.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String last = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return CRON_FILE_NAMES.contains(last.toLowerCase(Locale.ROOT));
    }

    /** Whether {@code cron} is a valid Spring cron expression. */
    public static boolean isValidCron(String cron) {
        // The expression is trimmed before it is handed to Spring's parser.
        return cron != null && !cron.isBlank() && CronExpression.isValidExpression(cron.trim());
    }

    /** Whether {@code zone} is a parseable time-zone id, or blank. */
    public static boolean isValidZone(String zone) {
        if (zone == null || zone.isBlank()) {
            return true;
        }
        try {
            // An unknown or malformed id throws a DateTimeException, which covers
            // ZoneRulesException; such a zone is reported as invalid.
            ZoneId.of(zone.trim());
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    /** Every format problem with one schedule's {@code cron} and {@code zone}, human-readable — empty
     *  when both are usable. No id check. */
    public static List<String> violations(String cron, String zone, String where) {
        return violations(null, cron, zone, where);
    }

    /** Every format problem with one schedule — its id, cron and zone — human-readable. */
    public static List<String> violations(String id, String cron, String zone, String where) {
        List<String> out = new ArrayList<>();
        String prefix = where == null || where.isBlank() ? "" : where + ": ";
        if (!isValidId(id)) {
            out.add(prefix + "'" + id + "' is not a valid schedule id "
                    + "(letters, digits, '.', '_' and '-', starting with a letter or digit, "
                    + "at most " + MAX_ID_LENGTH + " characters)");
        }
        // A blank cron gets its own message rather than the format hint.
        if (cron == null || cron.isBlank()) {
            out.add(prefix + "a schedule needs a cron expression");
        } else if (!isValidCron(cron)) {
            out.add(prefix + "'" + cron + "' is not a valid cron expression "
                    + "(six fields, seconds first, e.g. \"0 0 9 * * MON-FRI\")");
        }
        if (!isValidZone(zone)) {
            out.add(prefix + "'" + zone + "' is not a valid time zone (an IANA id such as Europe/Madrid)");
        }
        return out;
    }

    /** Ids declared more than once in {@code ids}, compared trimmed — each reported at most once.
     *  Blank ids are ignored. */
    public static List<String> duplicateIdViolations(List<String> ids, String where) {
        HashSet<String> seen = new HashSet<>();
        LinkedHashSet<String> duplicated = new LinkedHashSet<>();
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            // Ids are compared trimmed, so "daily" and " daily " clash. The LinkedHashSet reports
            // each duplicate once, in the order its first repeat appears.
            if (!seen.add(id.trim())) {
                duplicated.add(id.trim());
            }
        }
        String prefix = where == null || where.isBlank() ? "" : where + ": ";
        return duplicated.stream()
                .map(id -> prefix + "schedule id '" + id + "' is declared more than once")
                .toList();
    }
}
