/*
 * Fixes the messages the llm block check reports, each prefixed with the step's location. The
 * tests show that numbers given as text or as doubles are accepted when they fit. They also show
 * that a secret reference anywhere in the block and credentials in a definition are refused.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LlmCallRulesTest {

    private static final String WHERE = "Step 'classify' llm";

    @Test
    void acceptsACompleteBlock() {
        // temperature as the text '0.7' and maxTokens as the whole double 256.0 both pass, and
        // usageVariable may start with '$'.
        assertThat(LlmCallRules.problems(Map.of("connection", "openai", "prompt", "Classify ${text}",
                "temperature", "0.7", "maxTokens", 256.0, "responseSchema", Map.of(), "output", Map.of("label", "answer"),
                "usageVariable", "$usage"), WHERE)).isEmpty();
    }

    @Test
    void reportsEachProblem() {
        assertThat(LlmCallRules.problems(null, WHERE)).containsExactly(WHERE + " must define an llm block.");

        // The expected messages follow a fixed order of checks, not the order of the map: the
        // prompt is absent from the map yet reported second. An empty output map counts as no
        // output.
        Map<String, Object> llm = new LinkedHashMap<>();
        llm.put("connection", " ");
        llm.put("system", "You are ${secret:key}");
        llm.put("temperature", 2.5);
        llm.put("maxTokens", 1.5);
        llm.put("responseSchema", "json");
        llm.put("output", Map.of());
        // A name that starts with a digit is not a valid variable name.
        llm.put("usageVariable", "1st");
        llm.put("apiKey", "sk");
        assertThat(LlmCallRules.problems(llm, WHERE)).containsExactly(
                WHERE + " must name a connection (workflow.llm.connections.<name>).",
                WHERE + " must define a prompt.",
                WHERE + " temperature must be a number between 0 and 2.",
                WHERE + " maxTokens must be a positive integer.",
                WHERE + " responseSchema must be a JSON Schema object.",
                WHERE + " must keep the answer: define output or outputVariable.",
                WHERE + " usageVariable '1st' is not a valid variable name.",
                WHERE + ": ${secret:…} is not allowed in an llm block (found in system) — a secret must never reach a prompt.",
                WHERE + " apiKey: credentials belong to the connection's configuration"
                        + " (workflow.llm.connections.<name>.api-key), never to a definition.");

        // Text that is not numeric fails both number checks. An output that is not a map gets its
        // own message and also the missing-answer one, so it does not count as defined.
        assertThat(LlmCallRules.problems(Map.of("connection", "c", "prompt", "p", "output", "x", "maxTokens", "many",
                "temperature", "hot"), WHERE)).containsExactlyInAnyOrder(
                WHERE + " temperature must be a number between 0 and 2.",
                WHERE + " maxTokens must be a positive integer.",
                WHERE + " output must map variable names to expressions.",
                WHERE + " must keep the answer: define output or outputVariable.");
        // Output keys must be valid variable names, and a hyphen is not allowed.
        assertThat(LlmCallRules.problems(Map.of("connection", "c", "prompt", "p", "output", Map.of("a-b", "x")), WHERE))
                .containsExactly(WHERE + " output 'a-b' is not a valid variable name.");
    }
}
