/*
 * Checks the search text language end to end. SearchQuery.parse turns conditions joined by AND
 * into SearchAttributeFilter values, and format writes them back. Parse errors name the character
 * position. SearchAttributeValue.of types raw values per SearchAttributeType, and
 * SearchAttributeFilter.matchAll tests filters against a list of values. The engine clock is fixed
 * before each test and reset after it, because date values are read in its zone.
 */
package io.lanvilix.workflow.search;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.lanvilix.workflow.search.SearchAttributeFilter.Op;
import io.lanvilix.workflow.time.EngineClock;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SearchQueryTest {

    @BeforeEach
    void clock() {
        // A fixed clock in a zone two hours ahead of UTC at that instant makes date conversion
        // repeatable.
        EngineClock.set(Clock.fixed(Instant.parse("2026-08-01T00:00:00Z"), ZoneId.of("Europe/Madrid")));
    }

    @AfterEach
    void reset() {
        // Resetting stops the fixed clock from leaking into other tests.
        EngineClock.reset();
    }

    private static SearchAttributeValue value(String name, SearchAttributeType type, Object raw) {
        // orElseThrow, because every value built through this helper is expected to be valid.
        // Invalid inputs are checked through of directly.
        return SearchAttributeValue.of(name, type, raw).orElseThrow();
    }

    @Test
    void parsesAndFormatsConditionsBackAndForth() {
        // AND matches in any letter case and spaces around operators are optional. Values may be
        // bare, double-quoted with backslash escapes, or single-quoted.
        List<SearchAttributeFilter> filters = SearchQuery.parse(
                "customer = acme and order>=40 AND note = \"say \\\"hi\\\"\" AND stage = 'in transit'");
        assertThat(filters).containsExactly(
                new SearchAttributeFilter("customer", Op.EQ, "acme"),
                new SearchAttributeFilter("order", Op.GTE, "40"),
                new SearchAttributeFilter("note", Op.EQ, "say \"hi\""),
                new SearchAttributeFilter("stage", Op.EQ, "in transit"));
        assertThat(SearchQuery.parse(SearchQuery.format(filters))).isEqualTo(filters);
        // format puts AND in capitals and one space around each operator, and writes values with
        // spaces or quotes in double quotes. The single-quoted stage therefore comes back
        // double-quoted, and parsing the output gives the same filters.
        assertThat(SearchQuery.format(filters)).isEqualTo(
                "customer = acme AND order >= 40 AND note = \"say \\\"hi\\\"\" AND stage = \"in transit\"");
        assertThat(SearchQuery.parse(" ")).isEmpty();
    }

    @Test
    void refusesBadTextWithThePosition() {
        // Positions count from 1: in customer acme the operator is expected where acme begins, at
        // the tenth character.
        assertThatThrownBy(() -> SearchQuery.parse("customer acme")).hasMessageContaining("operator")
                .hasMessageContaining("position 10");
        // Only AND joins conditions. OR fails where it starts, at character 7, and ANDb fails
        // there too because AND must be followed by a separator.
        assertThatThrownBy(() -> SearchQuery.parse("a = 1 OR b = 2")).hasMessageContaining("'AND' at position 7");
        assertThatThrownBy(() -> SearchQuery.parse("a = 1 ANDb = 2")).hasMessageContaining("'AND' at position 7");
        assertThatThrownBy(() -> SearchQuery.parse("a = \"open")).hasMessageContaining("Unterminated");
        // A missing value is reported one past the end of the four-character text.
        assertThatThrownBy(() -> SearchQuery.parse("a = ")).hasMessageContaining("a value at position 5");
        // A greater-than comparison is refused when the value cannot be compared as shown by the
        // message.
        assertThatThrownBy(() -> SearchQuery.parse("price > cheap")).hasMessageContaining("neither");
        // A name may not start with a digit.
        assertThatThrownBy(() -> SearchQuery.parse("1price = 2")).hasMessageContaining("not a search attribute name");
    }

    @Test
    void typesRawValuesAndDisplaysThem() {
        // Keywords are cut to 255 characters, and booleans are trimmed and lower-cased.
        assertThat(value("k", SearchAttributeType.KEYWORD, "x".repeat(300)).keyword()).hasSize(255);
        assertThat(value("b", SearchAttributeType.BOOL, " TRUE ").keyword()).isEqualTo("true");
        // A whole number displays without a fraction, and 1.0E10 prints in full rather than in
        // scientific notation.
        assertThat(value("n", SearchAttributeType.NUMBER, "40.0").display()).isEqualTo("40");
        assertThat(value("n", SearchAttributeType.NUMBER, 1.0E10).display()).isEqualTo("10000000000");
        // A UTC instant is converted to the engine clock's zone, so 10:00Z reads as 12:00. A bare
        // date displays as midnight.
        assertThat(value("d", SearchAttributeType.DATE, "2026-08-20T10:00:00Z").date())
                .isEqualTo(LocalDateTime.of(2026, 8, 20, 12, 0));
        assertThat(value("d", SearchAttributeType.DATE, "2026-08-20").display()).isEqualTo("2026-08-20T00:00");
        // Values that cannot be typed give an empty Optional: 1e400 is beyond the double range,
        // yes is not a boolean, and the keyword text null is refused.
        assertThat(SearchAttributeValue.of("n", SearchAttributeType.NUMBER, "1e400")).isEmpty();
        assertThat(SearchAttributeValue.of("b", SearchAttributeType.BOOL, "yes")).isEmpty();
        assertThat(SearchAttributeValue.of("k", SearchAttributeType.KEYWORD, "null")).isEmpty();
        // Type names are trimmed and matched in any case, and a null type name falls back to
        // KEYWORD.
        assertThat(SearchAttributeType.of(" Number ")).isEqualTo(SearchAttributeType.NUMBER);
        assertThat(SearchAttributeType.of(null)).isEqualTo(SearchAttributeType.KEYWORD);
    }

    @Test
    void matchesTextNumbersAndDates() {
        // Two values share the name order, so one name can carry several values.
        List<SearchAttributeValue> values = List.of(
                value("customer", SearchAttributeType.KEYWORD, "Acme"),
                value("note", SearchAttributeType.TEXT, "Urgent Delivery"),
                value("order", SearchAttributeType.NUMBER, 10),
                value("order", SearchAttributeType.NUMBER, 45),
                value("due", SearchAttributeType.DATE, "2026-08-20T18:00:00"));

        // A filter passes if any value with its name matches, so order >= 40 is met by 45 and
        // order < 11 by 10. The TEXT note matches delivery regardless of case.
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse(
                "customer = Acme AND note = delivery AND order >= 40 AND order < 11 AND due <= 2026-08-20"), values))
                .isTrue();
        // The KEYWORD comparison is case-sensitive, so acme does not match Acme.
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse("customer = acme"), values)).isFalse();
        // An ordering comparison against a TEXT value does not match.
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse("note > 2"), values)).isFalse();
        // A bare date stands for the whole day. A value at 18:00 on that day meets >= and <= but
        // neither > nor <.
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse("due > 2026-08-20"), values)).isFalse();
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse("due >= 2026-08-20"), values)).isTrue();
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse("due < 2026-08-20"), values)).isFalse();
        // An empty filter list matches even null values, while any filter against null values
        // fails.
        assertThat(SearchAttributeFilter.matchAll(List.of(), null)).isTrue();
        assertThat(SearchAttributeFilter.matchAll(SearchQuery.parse("order > 1"), null)).isFalse();
    }
}
