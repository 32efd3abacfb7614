/*
 * Builds a JEXL engine from the permissions and namespaces that JsonFunctions exports. It checks
 * that json:parse turns text into plain maps, lists, numbers and booleans that an expression can
 * index into. It also checks that text which is not JSON fails with the parse error kept at the
 * bottom of the cause chain.
 */
package io.lanvilix.workflow.expression;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.junit.jupiter.api.Test;

class JsonFunctionsTest {

    /**
     * The engine takes both its permissions and its namespace map from JsonFunctions, so the test
     * exercises the same setup as anything else built from those constants.
     */
    private final JexlEngine jexl = new JexlBuilder()
            .permissions(JsonFunctions.PERMISSIONS).namespaces(JsonFunctions.NAMESPACES).create();

    /**
     * The JSON is passed in as the context variable text instead of being spliced into the
     * expression, so quotes inside it need no escaping.
     */
    private Object evaluate(String expression, String text) {
        return jexl.createExpression(expression).evaluate(new MapContext(Map.of("text", text)));
    }

    @Test
    void parsesJsonIntoAPlainTreeTheExpressionNavigates() {
        String text = "{\"items\":[1,2.5,\"x\"],\"customer\":{\"vip\":true}}";
        // Integers come back as Integer and decimals as Double, which is why 1 and 2.5 compare
        // equal to plain Java literals in the expected map.
        assertThat(evaluate("json:parse(text)", text))
                .isEqualTo(Map.of("items", List.of(1, 2.5, "x"), "customer", Map.of("vip", true)));
        assertThat(evaluate("json:parse(text).items[1]", text)).isEqualTo(2.5);
        assertThat(evaluate("json:parse(text).customer.vip", text)).isEqualTo(true);
    }

    @Test
    void textThatIsNotJsonFailsWithTheParseErrorAsCause() {
        // The failure surfaces wrapped. Its direct cause is an IllegalArgumentException, and
        // Jackson's JsonProcessingException is the root.
        assertThatThrownBy(() -> evaluate("json:parse(text)", "{oops"))
                .hasRootCauseInstanceOf(JsonProcessingException.class)
                .satisfies(e -> assertThat(e).cause().isInstanceOf(IllegalArgumentException.class));
    }
}
