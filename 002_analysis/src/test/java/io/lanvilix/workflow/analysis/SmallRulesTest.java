/*
 * Tests four small rule holders, each checking single fields of a definition: step types that were
 * removed, retention periods as ISO-8601 durations or "forever", schedule ids, cron files, cron
 * expressions and time zones, and tags. Values are generally trimmed before they are checked.
 * Where a method returns a message list, a null location leaves the messages unprefixed.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The rules over single fields: removed step types, retention, schedules and tags. */
class SmallRulesTest {

    /**
     * isRemoved matches case-sensitively and is false for null. message and violation are empty
     * for a type that still exists, such as AGENT or ACTION.
     */
    @Test
    void removedStepTypesNameTheirReplacement() {
        assertThat(RemovedStepTypes.isRemoved("AGENT_CALL")).isTrue();
        assertThat(RemovedStepTypes.isRemoved("agent_call")).isFalse();
        assertThat(RemovedStepTypes.isRemoved(null)).isFalse();
        assertThat(RemovedStepTypes.message("AGENT_CALL")).get().asString().contains(RemovedStepTypes.AGENT_GUIDE);
        assertThat(RemovedStepTypes.message("AGENT")).isEmpty();
        assertThat(RemovedStepTypes.violation("ask", "AGENT_CALL")).get().asString()
                .startsWith("Step 'ask': AGENT_CALL was removed");
        assertThat(RemovedStepTypes.violation("ask", "ACTION")).isEmpty();
    }

    @Test
    void retentionIsADurationOrForever() {
        // Surrounding spaces are trimmed. "forever" gives an empty Optional, but only in lower
        // case: "Forever" is invalid. Years, months, zero, blank input and an empty "P" or "T"
        // part are invalid, while fractional seconds are valid. P1M throws rather than being
        // converted to days.
        assertThat(RetentionRules.parse(" P30D ")).contains(Duration.ofDays(30));
        assertThat(RetentionRules.parse("forever")).isEqualTo(Optional.empty());
        assertThat(RetentionRules.isValid("PT0.5S")).isTrue();
        assertThat(List.of("Forever", "P1Y", "P", "P1DT", "PT0S", " ")).allSatisfy(v ->
                assertThat(RetentionRules.isValid(v)).as(v).isFalse());
        assertThatThrownBy(() -> RetentionRules.parse("P1M")).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("months and years are not durations");

        // A retention for every status together with a per-status map is a conflict. P0D is not
        // longer than zero. running is not a terminal status. All three are reported in that
        // order.
        Map<String, String> byStatus = new LinkedHashMap<>();
        byStatus.put("completed", "P7D");
        byStatus.put("error", "P0D");
        byStatus.put("running", "P1D");
        assertThat(RetentionRules.violations("P1D", byStatus, "retention")).containsExactly(
                "retention: either one retention for every status or one per status, not both",
                "retention: error: 'P0D' is not a retention: it must be longer than zero",
                "retention: 'running' is not a terminal status (one of completed, cancelled, error, compensated,"
                        + " compensationFailed)");
        // An empty per-status map is an error on its own, and this message has no prefix because
        // the location is null.
        assertThat(RetentionRules.violations(null, Map.of(), null)).singleElement().asString()
                .startsWith("a per-status retention must name at least one status");
        assertThat(RetentionRules.violations("P2D", null, "r")).isEmpty();
    }

    @Test
    void schedulesNeedAnIdACronAndAZone() {
        // Ids are trimmed and optional, so null is valid. An id starts with a letter or digit and
        // is at most 100 characters. A cron file name is matched without regard to case, after a
        // backslash path, and only with an exact yaml or yml extension.
        assertThat(ScheduleRules.isValidId(" daily.report_1 ")).isTrue();
        assertThat(ScheduleRules.isValidId(null)).isTrue();
        assertThat(ScheduleRules.isValidId("-daily")).isFalse();
        assertThat(ScheduleRules.isValidId("x".repeat(101))).isFalse();
        assertThat(ScheduleRules.isCronFileName("conf\\CRON.yml")).isTrue();
        assertThat(ScheduleRules.isCronFileName("cron.yaml.bak")).isFalse();
        // A cron expression has six fields, seconds first, so the five-field form is refused. A
        // blank zone counts as valid.
        assertThat(ScheduleRules.isValidCron(" 0 0 9 * * MON-FRI ")).isTrue();
        assertThat(ScheduleRules.isValidCron("0 9 * * *")).isFalse();
        assertThat(ScheduleRules.isValidZone("Europe/Madrid")).isTrue();
        assertThat(ScheduleRules.isValidZone(" ")).isTrue();
        assertThat(ScheduleRules.isValidZone("Mars/Base")).isFalse();

        // The three-argument form takes a cron expression, a zone and a location; the
        // four-argument form puts the schedule id first. A blank cron expression is reported as
        // missing rather than as invalid.
        assertThat(ScheduleRules.violations("0 0 9 * * *", "UTC", "cron.yaml")).isEmpty();
        assertThat(ScheduleRules.violations("-x", "", "Nowhere", "cron.yaml")).containsExactly(
                "cron.yaml: '-x' is not a valid schedule id (letters, digits, '.', '_' and '-', starting with a letter"
                        + " or digit, at most 100 characters)",
                "cron.yaml: a schedule needs a cron expression",
                "cron.yaml: 'Nowhere' is not a valid time zone (an IANA id such as Europe/Madrid)");
        assertThat(ScheduleRules.violations("every day", null, null)).containsExactly(
                "'every day' is not a valid cron expression (six fields, seconds first, e.g. \"0 0 9 * * MON-FRI\")");
        // Ids are trimmed and nulls are skipped, so three spellings of daily give a single
        // message.
        assertThat(ScheduleRules.duplicateIdViolations(Arrays.asList("daily", " daily ", null, "daily", "x"), "cron.yaml"))
                .containsExactly("cron.yaml: schedule id 'daily' is declared more than once");
    }

    @Test
    void tagsAreShortLabelsDeclaredOnce() {
        // Tags are trimmed and at most 50 characters. Duplicates are found without regard to case
        // and reported in lower case. A null entry is reported as 'null', and a null list is
        // accepted.
        assertThat(TagRules.isValidTag(" release-1/eu:v2.0 ")).isTrue();
        assertThat(TagRules.isValidTag("_x")).isFalse();
        assertThat(TagRules.isValidTag("x".repeat(51))).isFalse();
        assertThat(TagRules.isValidTag(" ")).isFalse();
        assertThat(TagRules.violations(Arrays.asList("Blue", "blue ", null, "a b"), "tags")).containsExactly(
                "tags: tag 'blue' is declared more than once",
                "tags: 'null' is not a valid tag (letters, digits, '.', '_', ':', '/' and '-', starting with a letter"
                        + " or digit, at most 50 characters)",
                "tags: 'a b' is not a valid tag (letters, digits, '.', '_', ':', '/' and '-', starting with a letter"
                        + " or digit, at most 50 characters)");
        assertThat(TagRules.violations(null, "tags")).isEmpty();
    }
}
