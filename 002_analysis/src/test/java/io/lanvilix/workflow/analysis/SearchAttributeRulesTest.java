/*
 * Tests how SearchAttributeRules handles a searchAttributes map: which names are valid, how the
 * two declaration forms (a template string, or a map of value and type) become Declaration
 * records, and the exact messages from violations. The messages come in declaration order, each
 * prefixed by the given location. The maps are LinkedHashMaps so their order, and with it the
 * expected lists, is fixed.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import io.lanvilix.workflow.analysis.SearchAttributeRules.Declaration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SearchAttributeRulesTest {

    /**
     * A name starts with a letter and is at most 64 characters. A plain string becomes a keyword
     * attribute, the type is trimmed and lower-cased, the number 5 becomes "5", a missing value
     * becomes null, and the entry 3, being neither a string nor a map, is left out with no error.
     */
    @Test
    void namesAndDeclarations() {
        assertThat(SearchAttributeRules.isValidName("order_2")).isTrue();
        assertThat(SearchAttributeRules.isValidName("_order")).isFalse();
        assertThat(SearchAttributeRules.isValidName("a".repeat(65))).isFalse();

        Map<String, Object> declared = new LinkedHashMap<>();
        declared.put("customer", "${data.customer}");
        declared.put("total", Map.of("value", 5, "type", " Number "));
        declared.put("due", Map.of("type", "date"));
        declared.put("skipped", 3);
        assertThat(SearchAttributeRules.declarations(declared)).containsExactly(
                new Declaration("customer", "${data.customer}", "keyword"),
                new Declaration("total", "5", "number"),
                new Declaration("due", null, "date"));
    }

    /**
     * Duplicates are compared without regard to case, so 'Customer' is reported once, under the
     * later spelling, and its other faults are still listed. The '${' in "${data.id" is reported
     * at position 1. The 'long' value is 503 characters, over the limit of 500.
     */
    @Test
    void reportsEveryProblem() {
        Map<String, Object> declared = new LinkedHashMap<>();
        declared.put("customer", "${data.customer}");
        declared.put("Customer", Map.of("value", "${x}", "type", "money", "index", true));
        declared.put("1st", "${x}");
        declared.put("count", Map.of("value", 5));
        declared.put("fixed", "fixed");
        declared.put("blank", " ");
        declared.put("broken", "${data.id");
        declared.put("list", java.util.List.of());
        declared.put("long", "${" + "x".repeat(500) + "}");
        assertThat(SearchAttributeRules.violations(declared, "searchAttributes")).containsExactly(
                "searchAttributes: search attribute 'Customer' is declared more than once",
                "searchAttributes: search attribute 'Customer' has an unknown key 'index' (value, type)",
                "searchAttributes: search attribute 'Customer' has an unknown type 'money'; one of"
                        + " [keyword, text, number, date, bool]",
                "searchAttributes: '1st' is not a valid search attribute name (a letter, then letters, digits and '_',"
                        + " at most 64 characters)",
                "searchAttributes: search attribute 'count': value must be a string template such as \"${count}\"",
                "searchAttributes: search attribute 'fixed': the value 'fixed' has no ${…} expression, so it would be"
                        + " the same for every process",
                "searchAttributes: search attribute 'blank' has no value",
                "searchAttributes: search attribute 'broken': unclosed expression: the '${' at position 1 has no closing '}'",
                "searchAttributes: search attribute 'list' must be a template string (\"${list}\") or { value, type }",
                "searchAttributes: search attribute 'long': the value is longer than 500 characters");

        // 21 entries is one more than the limit of 20. Every entry is otherwise valid, so this is
        // the only message. With a null location it has no prefix.
        Map<String, String> many = new LinkedHashMap<>();
        for (int i = 0; i < 21; i++) {
            many.put("a" + i, "${a}");
        }
        assertThat(SearchAttributeRules.violations(many, null)).containsExactly("21 search attributes declared; at most 20");
    }
}
