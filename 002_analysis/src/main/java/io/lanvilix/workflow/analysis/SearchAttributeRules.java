package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The rules a workflow's <em>search attributes</em> have to respect.
 *
 * <p>At most {@value #MAX_ATTRIBUTES} attributes; a name is a letter then letters, digits and {@code _}, at most
 * {@value #MAX_NAME_LENGTH} characters; each declared once, case-insensitively.
 *
 * <p>Each value is a template string, either given directly or as the {@code value} of a
 * {@code { value, type }} map.
 */
public final class SearchAttributeRules {

    public static final int MAX_ATTRIBUTES = 20;
    public static final int MAX_NAME_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 255;
    /**
     * The length cap is checked on the raw value before any template parsing, so an over-long
     * value is reported without being parsed.
     */
    public static final int MAX_EXPRESSION_LENGTH = 500; // length cap on the declared template

    /**
     * The search-attribute types a declaration may name. {@code keyword} is the type of a declaration that
     * says nothing.
     */
    public static final List<String> TYPES = List.of("keyword", "text", "number", "date", "bool");

    public static final String DEFAULT_TYPE = "keyword";

    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    private static final Set<String> OBJECT_KEYS = Set.of("value", "type");

    private SearchAttributeRules() {
    }

    /** A valid name: a letter, then letters, digits and {@code _}, at most 64 characters. */
    public static boolean isValidName(String name) {
        return name != null && name.length() <= MAX_NAME_LENGTH && NAME.matcher(name).matches();
    }

    /**
     * One declaration, normalised. {@code value} stays un-trimmed, as the author wrote it; {@code type} is
     * trimmed, lower-cased and defaulted to {@link #DEFAULT_TYPE}.
     */
    public record Declaration(String name, String value, String type) {
    }

    /**
     * The declarations of a {@code searchAttributes} block, normalised, in the map's iteration order. An
     * entry that is neither a string nor a map is skipped.
     */
    public static List<Declaration> declarations(Map<String, ?> declared) {
        ArrayList<Declaration> out = new ArrayList<>();
        if (declared == null) {
            return out;
        }
        declared.forEach((name, spec) -> {
            if (spec instanceof String text) {
                // No checks happen here: the shorthand always gets the default type, and a blank
                // or invalid value is still returned for violations() to report.
                out.add(new Declaration(name, text, DEFAULT_TYPE)); // shorthand; the validator owns the rest
            } else if (spec instanceof Map<?, ?> map) {
                Object value = map.get("value");
                Object type = map.get("type");
                // A non-string value becomes its String.valueOf form and an absent one stays null.
                // The type is only normalised, not checked against TYPES.
                out.add(new Declaration(name,
                        value == null ? null : String.valueOf(value),
                        type == null ? DEFAULT_TYPE : String.valueOf(type).trim().toLowerCase(Locale.ROOT)));
            }
        });
        return out;
    }

    /**
     * The search-attribute problems in a {@code searchAttributes} block, as readable sentences, each prefixed
     * with {@code where}.
     */
    public static List<String> violations(Map<String, ?> declared, String where) {
        ArrayList<String> violations = new ArrayList<>();
        if (declared == null) {
            return violations;
        }
        // A null or blank where gives sentences with no prefix at all.
        String prefix = where == null || where.isBlank() ? "" : where + ": ";
        // An oversized block is reported once, and every entry is still checked below.
        if (declared.size() > MAX_ATTRIBUTES) {
            violations.add(prefix + declared.size() + " search attributes declared; at most " + MAX_ATTRIBUTES);
        }
        HashSet<String> seen = new HashSet<>();
        for (Map.Entry<String, ?> entry : new LinkedHashMap<>(declared).entrySet()) {
            String name = entry.getKey();
            // An invalid name stops at this sentence and never enters seen, so it cannot also be
            // reported as a duplicate.
            if (!isValidName(name)) {
                violations.add(prefix + "'" + name + "' is not a valid search attribute name "
                        + "(a letter, then letters, digits and '_', at most " + MAX_NAME_LENGTH + " characters)");
                continue;
            }
            // "Order" after "order" is reported as a duplicate, and its value is still validated.
            if (!seen.add(name.toLowerCase(Locale.ROOT))) {
                violations.add(prefix + "search attribute '" + name + "' is declared more than once"); // case-insensitive
            }
            Object spec = entry.getValue();
            String value;
            String type = DEFAULT_TYPE;
            if (spec instanceof String text) {
                value = text;
            } else if (spec instanceof Map<?, ?> map) {
                // Unknown keys are reported but do not stop the checks on value and type.
                for (Object key : map.keySet()) {
                    if (!OBJECT_KEYS.contains(String.valueOf(key))) {
                        violations.add(prefix + "search attribute '" + name + "' has an unknown key '" + key + "' (value, type)");
                    }
                }
                Object rawValue = map.get("value");
                // A present but non-string value, such as the number 5, is reported here. An
                // absent value is left null and reported below as "no value".
                value = rawValue instanceof String s ? s : null;
                if (rawValue != null && value == null) {
                    violations.add(prefix + "search attribute '" + name
                            + "': value must be a string template such as \"${" + name + "}\"");
                    continue;
                }
                Object rawType = map.get("type");
                if (rawType != null) {
                    // " Number " is accepted as "number". An unknown type is reported, and the
                    // value is still checked.
                    type = String.valueOf(rawType).trim().toLowerCase(Locale.ROOT);
                    if (!TYPES.contains(type)) {
                        violations.add(prefix + "search attribute '" + name + "' has an unknown type '" + rawType
                                + "'; one of " + TYPES);
                    }
                }
            } else {
                violations.add(prefix + "search attribute '" + name + "' must be a template string (\"${"
                        + name + "}\") or { value, type }");
                continue;
            }
            // A whitespace-only value counts as missing.
            if (value == null || value.isBlank()) {
                violations.add(prefix + "search attribute '" + name + "' has no value");
                continue;
            }
            if (value.length() > MAX_EXPRESSION_LENGTH) {
                violations.add(prefix + "search attribute '" + name + "': the value is longer than "
                        + MAX_EXPRESSION_LENGTH + " characters");
                continue;
            }
            // A value like "fixed" with no ${…} is rejected because it would be constant across
            // processes.
            if (!TemplateSyntax.isTemplate(value)) {
                violations.add(prefix + "search attribute '" + name + "': the value '" + value
                        + "' has no ${…} expression, so it would be the same for every process");
                continue;
            }
            try {
                // The parse result is discarded; parsing only surfaces syntax errors as sentences.
                TemplateSyntax.parse(value);
            } catch (TemplateSyntax.TemplateSyntaxException e) {
                violations.add(prefix + "search attribute '" + name + "': " + e.getMessage());
            }
        }
        return violations;
    }
}
