package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The {@code ${…}} templates of a definition: literal text with expressions in between, as in
 * {@code "order ${data.id} for ${customer.name}"}. Only the syntax is read here; the expressions
 * are not evaluated.
 */
public final class TemplateSyntax {

    /**
     * One run of a template: literal text, or the source of one expression without its
     * {@code ${} and {@code }}.
     */
    public record Segment(String text, boolean expression) {
    }

    /** A template that cannot be read; the message names the 1-based position of the fault. */
    public static class TemplateSyntaxException extends IllegalArgumentException {

        public TemplateSyntaxException(String message) {
            super(message);
        }
    }

    private TemplateSyntax() {
    }

    /** Whether the text holds a {@code ${}; null is not a template. */
    public static boolean isTemplate(String text) {
        return text != null && text.contains("${");
    }

    /**
     * The segments of a template, in order. An expression ends at the {@code }} that closes it:
     * braces opened inside it, such as a map literal, and quoted strings are passed over.
     *
     * @throws TemplateSyntaxException for a {@code ${} that is never closed, or an empty expression
     */
    public static List<Segment> parse(String template) {
        ArrayList<Segment> segments = new ArrayList<>();
        int at = 0;
        while (at < template.length()) {
            int open = template.indexOf("${", at);
            if (open < 0) {
                segments.add(new Segment(template.substring(at), false));
                break;
            }
            if (open > at) {
                segments.add(new Segment(template.substring(at, open), false));
            }
            int close = closingBrace(template, open);
            String source = template.substring(open + 2, close);
            if (source.isBlank()) {
                throw new TemplateSyntaxException("empty expression '${}' at position " + (open + 1));
            }
            segments.add(new Segment(source, true));
            at = close + 1;
        }
        return segments;
    }

    /**
     * The expression sources in a value, each paired with where it stands: a string gives its
     * template's expressions under {@code where}, a map's values are walked as
     * {@code where.key} and a list's elements as {@code where[i]}; anything else has none.
     *
     * @throws TemplateSyntaxException as {@link #parse} does
     */
    public static List<Map.Entry<String, String>> expressions(Object value, String where) {
        ArrayList<Map.Entry<String, String>> found = new ArrayList<>();
        if (value instanceof String text) {
            if (isTemplate(text)) {
                for (Segment segment : parse(text)) {
                    if (segment.expression()) {
                        found.add(Map.entry(where, segment.text()));
                    }
                }
            }
        } else if (value instanceof Map<?, ?> map) {
            map.forEach((key, child) -> found.addAll(expressions(child, where + "." + key)));
        } else if (value instanceof Collection<?> list) {
            int i = 0;
            for (Object child : list) {
                found.addAll(expressions(child, where + "[" + i++ + "]"));
            }
        }
        return found;
    }

    /** The index of the brace that closes the expression opened by the {@code ${} at {@code open}. */
    private static int closingBrace(String template, int open) {
        int depth = 0;
        for (int i = open + 2; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '\'' || c == '"') {
                // A quoted string ends at its unescaped closing quote; an unclosed one runs to the
                // end and leaves the expression unclosed.
                for (i++; i < template.length() && template.charAt(i) != c; i++) {
                    if (template.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && depth-- == 0) {
                return i;
            }
        }
        throw new TemplateSyntaxException("unclosed expression: the '${' at position " + (open + 1)
                + " has no closing '}'");
    }
}
