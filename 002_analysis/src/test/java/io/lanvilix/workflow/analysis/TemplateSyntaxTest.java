/*
 * Tests TemplateSyntax, which splits a string into literal and ${…} expression segments. It skips
 * over braces that sit inside quotes or map literals within an expression, reports unclosed or
 * empty expressions with their position, and walks nested maps and lists to collect every
 * expression together with a path to where it was found.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.lanvilix.workflow.analysis.TemplateSyntax.Segment;
import io.lanvilix.workflow.analysis.TemplateSyntax.TemplateSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateSyntaxTest {

    @Test
    void parsesLiteralsAndExpressionsInOrder() {
        assertThat(TemplateSyntax.isTemplate("order ${id}")).isTrue();
        assertThat(TemplateSyntax.isTemplate("plain {id}")).isFalse();
        assertThat(TemplateSyntax.isTemplate(null)).isFalse();

        // Segments alternate in source order, and each expression is kept without its ${ and }.
        assertThat(TemplateSyntax.parse("order ${data.id} for ${name}!")).containsExactly(
                new Segment("order ", false), new Segment("data.id", true),
                new Segment(" for ", false), new Segment("name", true), new Segment("!", false));
    }

    @Test
    void passesOverMapLiteralsAndQuotedBracesInsideAnExpression() {
        // The '}' inside quotes and the inner map's braces do not end the expression, and the
        // spaces inside it are kept.
        assertThat(TemplateSyntax.parse("${ {'a': '}', \"b\": {'c': 1}}.a }x")).containsExactly(
                new Segment(" {'a': '}', \"b\": {'c': 1}}.a ", true), new Segment("x", false));
    }

    @Test
    void refusesUnclosedAndEmptyExpressionsWithTheirPosition() {
        // The reported position is one past the zero-based index of '$': 4 for "ab ${x" and 2 for
        // "a${ }". A blank expression is refused like an unclosed one.
        assertThatThrownBy(() -> TemplateSyntax.parse("ab ${x"))
                .isInstanceOf(TemplateSyntaxException.class).hasMessageContaining("position 4");
        assertThatThrownBy(() -> TemplateSyntax.parse("a${ }"))
                .isInstanceOf(TemplateSyntaxException.class).hasMessageContaining("position 2");
    }

    @Test
    void expressionsWalkStringsMapsAndLists() {
        // Each expression is paired with the path of the value it came from: map keys are added as
        // ".key" and list items as "[index]", so the second list item gives vars.list[1].y. A
        // plain string or a non-string value yields nothing.
        assertThat(TemplateSyntax.expressions("id ${a}-${b}", "key"))
                .containsExactly(Map.entry("key", "a"), Map.entry("key", "b"));
        assertThat(TemplateSyntax.expressions("plain", "key")).isEmpty();
        assertThat(TemplateSyntax.expressions(7, "key")).isEmpty();

        Map<String, Object> nested = new LinkedHashMap<>();
        nested.put("x", "${one}");
        nested.put("list", List.of("none", Map.of("y", "${two}")));
        assertThat(TemplateSyntax.expressions(nested, "vars"))
                .containsExactly(Map.entry("vars.x", "one"), Map.entry("vars.list[1].y", "two"));
    }
}
